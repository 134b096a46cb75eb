/*
 * Robolectric tests of TwitterClient with the SDK's authorize screen, which is answered through
 * StartActivity's listener or by a direct onActivityResult call. reset initializes the client
 * against a throwaway activity and clears the active session, so each test starts signed out. All
 * callback values and secrets collect in got, which each test checks with a single assertion.
 */
package jp.valdefen.cup.twitter;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.twitter.sdk.android.core.identity.TwitterAuthClient.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.twitter.sdk.android.core.TwitterCore;

import java.util.ArrayList;
import java.util.List;

import jp.valdefen.app.activity.StartActivity;
import jp.valdefen.app.activity.StartParameter;
import jp.valdefen.cup.facebook.FacebookClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TwitterClientTest {
	final TwitterClient tw = new TwitterClient();
	final List<Object> got = new ArrayList<>();

	@Before public void reset() {
		tw.initialize(Robolectric.buildActivity(Activity.class).get(), "k", "s", false, r -> {});
		TwitterCore.getInstance().getSessionManager().clearActiveSession();
		StartParameter.getInstance().isInitialized = false;
	}

	/**
	 * Returns the next authorize screen, which must use the SDK's request code.
	 */
	static Intent screen(Activity a) {
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(REQUEST_CODE, r.requestCode);
		return r.intent;
	}

	static Intent session() {
		return new Intent().putExtra(EXTRA_TOKEN, "tk").putExtra(EXTRA_TOKEN_SECRET, "ts");
	}

	@Test public void gameSignsInFromActivityAndOut() {
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		a.setOnActivityResultListener("tw", tw::onActivityResult);
		tw.initialize(a, "k", "s", true, got::add);
		tw.login(a, got::add, false);
		shadowOf(a).receiveResult(screen(a), RESULT_OK, session());
		tw.isLogin(got::add);
		tw.getAccessToken(got::add);
		got.add(tw.getSecret());
		tw.logout(got::add);
		tw.isLogin(got::add);
		tw.getAccessToken(got::add);
		got.add(tw.getSecret());
		// The sequence is: initialized, logged in, isLogin true, token, secret, logged out, then
		// false with an empty token and secret.
		assertEquals(List.of(true, true, true, "tk", "ts", true, false, "", ""), got);
	}

	@Test public void ownResultOnlyAndKeptSessionSkipsScreen() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		tw.login(a, got::add, false);
		screen(a);
		// A reply under a foreign request code is ignored and a cancel fails; the later success
		// signs in, so the third login returns true without a screen.
		tw.onActivityResult(REQUEST_CODE + 1, RESULT_OK, session());
		tw.onActivityResult(REQUEST_CODE, RESULT_CANCELED, null);
		tw.login(a, got::add, false);
		screen(a);
		tw.onActivityResult(REQUEST_CODE, RESULT_OK, session());
		tw.login(a, got::add, false);
		assertEquals(List.of(false, true, true), got);
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}

	// Twitter authorizes from the activity even on its fragment path, so its result comes through
	// the listener that the game sets on StartActivity.
	@Test public void fragmentLoginCompletesThroughGameBesideFacebookLogin() {
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		a.setOnActivityResultListener("tw", tw::onActivityResult);
		// A Facebook fragment login is left waiting first, so the Twitter result must reach its
		// own client, and both logins then report true.
		FacebookClient fb = new FacebookClient();
		fb.initialize(a, "app", got::add);
		fb.login(a, got::add, true);
		shadowOf(Looper.getMainLooper()).idle();
		Intent fbScreen = shadowOf(a).getNextStartedActivityForResult().intent;
		tw.login(a, got::add, true);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(a).receiveResult(screen(a), RESULT_OK, session());
		shadowOf(a).receiveResult(fbScreen, RESULT_OK, new Intent().putExtra("access_token", "f"));
		// With the session kept, a plain login succeeds at once; after logout, the fragment path
		// opens the screen again.
		tw.login(a, got::add, false);
		tw.logout(got::add);
		tw.login(a, got::add, true);
		shadowOf(a).receiveResult(screen(a), RESULT_OK, session());
		tw.logout(got::add);
		// A plain Activity cannot take the fragment, so the last login fails.
		tw.login(Robolectric.buildActivity(Activity.class).setup().get(), got::add, true);
		assertEquals(List.of(true, true, true, true, true, true, true, false), got);
	}
}
