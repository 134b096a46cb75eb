// Stand-in for Unity's UnityPlayerActivity (the engine is not here): shows a UnityPlayer as the
// content view and makes this activity UnityPlayer.currentActivity. It is a FragmentActivity, so the
// game's activity holds the plug-ins' fragments.
package com.unity3d.player;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Extends FragmentActivity, unlike Unity's UnityPlayerActivity, which extends Activity.
 */
public class UnityPlayerActivity extends FragmentActivity {
	protected UnityPlayer mUnityPlayer;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		UnityPlayer.currentActivity = this;
	}

	@Override protected void onDestroy() {
		mUnityPlayer.quit();
		super.onDestroy();
	}
}
