// Stand-in for the app-indexing service's user actions: the indexing SDK is not served by any registry here.
// It records which actions were started (c) and ended (a).
package t1;

import java.util.ArrayList;
import java.util.List;

public class f_2 {
    private static final f_2 instance = new f_2();
    public final List<a_2> started = new ArrayList<>();
    public final List<a_2> ended = new ArrayList<>();

    public static f_2 b() {
        return instance;
    }

    public synchronized void c(a_2 action) {
        started.add(action);
    }

    public synchronized void a(a_2 action) {
        ended.add(action);
    }
}
