// Stand-in for the app-indexing service's action builder: the indexing SDK is not served by any registry here.
package u1;

public class a_2 {
    public static t1.a_2 a(String title, String url) {
        return new t1.a_2(title, url);
    }
}
