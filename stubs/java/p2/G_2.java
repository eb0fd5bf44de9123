// Stand-in for the Kakao share SDK's "no value" return of its callback: the SDK is not served by any registry here.
package p2;

public final class G_2 {
    public static final G_2 a = new G_2();

    private G_2() {
    }
}
