/*
 * Declares an empty abstract base on the AndroidX Fragment class for subclasses.
 */
package app.common;

public abstract class BaseFragment extends androidx.fragment.app.Fragment {
}
