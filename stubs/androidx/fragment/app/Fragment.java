// Stand-in for androidx.fragment's Fragment (its AAR is not used here): hands on to the platform's
// android.app.Fragment, which does the attaching, lifecycle and activity results.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
