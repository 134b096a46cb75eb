// Stand-in for Unity's player view (the engine is not here): a plain FrameLayout that the game
// would render into, and the activity that Unity's scripts reach through currentActivity.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;

	public UnityPlayer(Context context) {
		super(context);
	}

	/** Ends the player: its activity is no longer the current one. */
	public void quit() {
		removeAllViews();
		if (currentActivity == getContext()) {
			currentActivity = null;
		}
	}
}
