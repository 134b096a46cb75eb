// Stand-in for androidx.fragment's FragmentTransaction under its obfuscated name: hands on to the
// platform's android.app.FragmentTransaction.
package b.k.d;

import android.app.FragmentTransaction;

import androidx.fragment.app.Fragment;

public class u {
	public final FragmentTransaction transaction;

	public u(FragmentTransaction transaction) {
		this.transaction = transaction;
	}

	/** Adds the fragment under the tag. */
	public u a(Fragment fragment, String tag) {
		transaction.add(fragment, tag);
		return this;
	}

	/** Removes the fragment. */
	public u b(Fragment fragment) {
		transaction.remove(fragment);
		return this;
	}

	/** Commits; the platform runs the transaction on the main thread. */
	public int a() {
		return transaction.commit();
	}
}
