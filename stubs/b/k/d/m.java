// Stand-in for androidx.fragment's FragmentManager under its obfuscated name: hands on to the
// platform's android.app.FragmentManager.
package b.k.d;

import android.app.FragmentManager;

import androidx.fragment.app.Fragment;

public class m {
	public final FragmentManager manager;

	public m(FragmentManager manager) {
		this.manager = manager;
	}

	/** The fragment added under the tag, or null. */
	public Fragment b(String tag) {
		return (Fragment) manager.findFragmentByTag(tag);
	}

	/** Begins a transaction. */
	public u b() {
		return new u(manager.beginTransaction());
	}
}
