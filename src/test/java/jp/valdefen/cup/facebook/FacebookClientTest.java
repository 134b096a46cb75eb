/*
 * Robolectric tests of FacebookClient driving the SDK's login screen, with the result fed back in
 * one of three ways: StartActivity's listener, a direct onActivityResult call, or
 * SnsLoginFragment. Every callback value goes into got, so each test asserts the whole sequence at
 * once. reset clears the SDK's private initialized flag by reflection, along with the current
 * token, so each test starts uninitialized and signed out.
 */
package jp.valdefen.cup.facebook;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.List;

import jp.valdefen.app.activity.StartActivity;
import jp.valdefen.app.activity.StartParameter;
import jp.valdefen.cup.core.SnsLoginFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FacebookClientTest {
	final FacebookClient fb = new FacebookClient();
	final List<Object> got = new ArrayList<>();

	@Before public void reset() throws Exception {
		var f = FacebookSdk.class.getDeclaredField("initialized");
		f.setAccessible(true);
		f.set(null, false);
		AccessToken.setCurrentAccessToken(null);
		StartParameter.getInstance().isInitialized = false;
	}

	static Intent token(String t) {
		return new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, t);
	}

	/**
	 * Answers the next activity started for a result, which must carry the SDK's request code,
	 * with the given result code and data.
	 */
	static void answer(Activity a, int code, Intent data) {
		ShadowActivity s = shadowOf(a);
		ShadowActivity.IntentForResult r = s.getNextStartedActivityForResult();
		assertEquals(LoginManager.REQUEST_CODE, r.requestCode);
		s.receiveResult(r.intent, code, data);
	}

	@Test public void gameSignsInFromActivityAndOut() {
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		a.setOnActivityResultListener("fb", fb::onActivityResult);
		fb.initialize(a, "app", got::add);
		fb.login(a, got::add, false);
		answer(a, RESULT_OK, token("tok"));
		fb.isLogin(got::add);
		fb.getAccessToken(got::add);
		fb.logout(got::add);
		fb.isLogin(got::add);
		fb.getAccessToken(got::add);
		// The sequence is: initialized, logged in, isLogin true, token tok, logged out, isLogin
		// false, empty token.
		assertEquals(List.of(true, true, true, "tok", true, false, ""), got);
	}

	@Test public void failedSetupFailsLoginAndKeptTokenSkipsScreen() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// An empty app id fails initialization and so the login; after a real initialization, a
		// current token makes login succeed without a screen.
		fb.initialize(a, "", got::add);
		fb.login(a, got::add, false);
		fb.initialize(a, "app", got::add);
		AccessToken.setCurrentAccessToken(new AccessToken("kept"));
		fb.login(a, got::add, false);
		assertEquals(List.of(false, false, true, true), got);
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}

	@Test public void cancelAndErrorFail() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		fb.initialize(a, "app", got::add);
		fb.login(a, got::add, false);
		// A cancel and a result that carries an error both fail the login and leave the user
		// signed out.
		fb.onActivityResult(LoginManager.REQUEST_CODE, RESULT_CANCELED, null);
		fb.login(a, got::add, false);
		fb.onActivityResult(LoginManager.REQUEST_CODE, RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "x"));
		fb.isLogin(got::add);
		assertEquals(List.of(true, false, false, false), got);
	}

	@Test public void fragmentCarriesLoginAndResultThenLeaves() {
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		fb.initialize(a, "app", got::add);
		// The fragment path adds SnsLoginFragment under FacebookClient.TAG only once the main
		// looper runs the commit, and removes it after the result.
		fb.login(a, got::add, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(SnsLoginFragment.findFragment(a, FacebookClient.TAG));
		answer(a, RESULT_OK, token("tok"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(SnsLoginFragment.findFragment(a, FacebookClient.TAG));
		// A kept token lets a new StartActivity log in at once; without a token, a plain Activity
		// cannot host the fragment and the login fails.
		fb.login(Robolectric.buildActivity(StartActivity.class).setup().get(), got::add, true);
		AccessToken.setCurrentAccessToken(null);
		fb.login(Robolectric.buildActivity(Activity.class).setup().get(), got::add, true);
		assertEquals(List.of(true, true, true, false), got);
	}
}
