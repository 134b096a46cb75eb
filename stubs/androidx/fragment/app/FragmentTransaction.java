// Stand-in for androidx.fragment's FragmentTransaction: hands on to the platform's
// android.app.FragmentTransaction.
package androidx.fragment.app;

public class FragmentTransaction {
	public final android.app.FragmentTransaction transaction;

	public FragmentTransaction(android.app.FragmentTransaction transaction) {
		this.transaction = transaction;
	}

	/** Adds the fragment under the tag. */
	public FragmentTransaction add(Fragment fragment, String tag) {
		transaction.add(fragment, tag);
		return this;
	}

	/** Removes the fragment. */
	public FragmentTransaction remove(Fragment fragment) {
		transaction.remove(fragment);
		return this;
	}

	/** Commits; the platform runs the transaction on the main thread. */
	public int commit() {
		return transaction.commit();
	}
}
