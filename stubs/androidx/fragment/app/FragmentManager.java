// Stand-in for androidx.fragment's FragmentManager: hands on to the platform's
// android.app.FragmentManager.
package androidx.fragment.app;

public class FragmentManager {
	public final android.app.FragmentManager manager;

	public FragmentManager(android.app.FragmentManager manager) {
		this.manager = manager;
	}

	/** The fragment added under the tag, or null. */
	public Fragment findFragmentByTag(String tag) {
		return (Fragment) manager.findFragmentByTag(tag);
	}

	/** Begins a transaction. */
	public FragmentTransaction beginTransaction() {
		return new FragmentTransaction(manager.beginTransaction());
	}
}
