// Stand-in for androidx.fragment's FragmentActivity: an Activity whose support fragment manager
// hands on to the platform's fragment manager.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
	/**
	 * Makes a new wrapper each call, unlike androidx's one manager per activity.
	 */
	public FragmentManager getSupportFragmentManager() {
		return new FragmentManager(getFragmentManager());
	}
}
