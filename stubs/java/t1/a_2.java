// Stand-in for the app-indexing service's user action: the indexing SDK is not served by any registry here.
package t1;

public class a_2 {
    public final String name;
    public final String url;

    public a_2(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
