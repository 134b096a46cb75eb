// Stand-in for androidx.fragment's FragmentActivity: an Activity whose support fragment manager
// (b.k.d.m) hands on to the platform's fragment manager.
package androidx.fragment.app;

import android.app.Activity;

import b.k.d.m;

public class FragmentActivity extends Activity {
	public m getSupportFragmentManager() {
		return new m(getFragmentManager());
	}
}
