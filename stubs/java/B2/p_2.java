// Stand-in for the Kakao share SDK's result callback (a two-argument function): the SDK is not served by any registry here.
package B2;

public interface p_2 {
    Object g(Object result, Object error);
}
