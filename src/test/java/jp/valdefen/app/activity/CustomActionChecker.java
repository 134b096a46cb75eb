/*
 * Records every intent it is asked to check in the static seen list, which StartActivityTest
 * clears before each test; fail is read only at construction.
 */
package jp.valdefen.app.activity;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** The game's custom action checker, loaded by name; fail makes it unable to be made. */
public class CustomActionChecker implements StartParameter.ICustomActionChecker {
	static final List<Intent> seen = new ArrayList<>();
	static boolean fail;

	public CustomActionChecker() {
		if (fail) throw new IllegalStateException();
	}

	@Override public void checkCustomAction(Context context, Intent intent) {
		seen.add(intent);
	}
}
