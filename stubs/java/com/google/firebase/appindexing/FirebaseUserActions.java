// Stand-in for the app-indexing service's user actions: the indexing SDK is not served by any registry here.
// It records which actions were started and ended.
package com.google.firebase.appindexing;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUserActions {
    private static final FirebaseUserActions instance = new FirebaseUserActions();
    public final List<Action> started = new ArrayList<>();
    public final List<Action> ended = new ArrayList<>();

    public static FirebaseUserActions getInstance() {
        return instance;
    }

    /**
     * Only records the action, while the SDK's start returns a Task.
     */
    public synchronized void start(Action action) {
        started.add(action);
    }

    public synchronized void end(Action action) {
        ended.add(action);
    }
}
