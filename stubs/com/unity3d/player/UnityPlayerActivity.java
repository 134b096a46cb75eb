// Stand-in for Unity's UnityPlayerActivity (the engine is not here): shows a UnityPlayer as the
// content view and makes this activity UnityPlayer.currentActivity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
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
