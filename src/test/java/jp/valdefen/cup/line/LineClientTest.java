/*
 * Robolectric tests of LineClient against the LINE SDK, whose answers can come later, so results
 * go into a blocking queue and next waits up to five seconds for each. reset signs out through a
 * freshly built API client. result fakes the login screen's reply with a given response code and
 * display name. screen waits until the client has started that screen with request code RC and
 * channel ch.
 */
package jp.valdefen.cup.line;

import static android.app.Activity.RESULT_OK;
import static com.linecorp.linesdk.auth.LineLoginApi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.api.LineApiClientBuilder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
public class LineClientTest {
	/**
	 * The request code the client is initialized with; results under any other code are ignored.
	 */
	static final int RC = 3938;
	final LineClient line = new LineClient();
	final BlockingQueue<Object> q = new LinkedBlockingQueue<>();

	@Before public void reset() {
		new LineApiClientBuilder(null, "ch").build().logout();
		StartParameter.getInstance().isInitialized = false;
	}

	Object next() throws InterruptedException {
		Object o = q.poll(5, TimeUnit.SECONDS);
		assertNotNull(o);
		return o;
	}

	void init(Activity a) throws Exception {
		line.initialize(a, "ch", RC, q::add);
		assertEquals(true, next());
	}

	static Intent result(LineApiResponseCode code, String name) {
		return new Intent().putExtra(EXTRA_CODE, code.name()).putExtra(EXTRA_CHANNEL_ID, "ch")
				.putExtra(EXTRA_ACCESS_TOKEN, "tok").putExtra(EXTRA_USER_ID, "u1")
				.putExtra(EXTRA_DISPLAY_NAME, name).putExtra(EXTRA_PICTURE_URL, "https://p/1.png");
	}

	static ShadowActivity.IntentForResult screen(Activity a) throws Exception {
		// Up to 500 rounds of 10 ms, about five seconds, because the screen is started
		// asynchronously.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
			if (r != null) {
				assertEquals(RC, r.requestCode);
				assertEquals("ch", r.intent.getStringExtra(EXTRA_CHANNEL_ID));
				return r;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no login screen");
	}

	LineClient.LineProfile profile() throws Exception {
		line.getProfile(q::add);
		return (LineClient.LineProfile) next();
	}

	@Test public void gameSignsInFromActivityAndOut() throws Exception {
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		a.setOnActivityResultListener("line", line::onActivityResult);
		init(a);
		line.login(a, q::add, false);
		shadowOf(a).receiveResult(screen(a).intent, RESULT_OK, result(LineApiResponseCode.SUCCESS, "Name"));
		assertEquals(true, next());
		line.isLogin(q::add);
		assertEquals(true, next());
		line.getAccessToken(q::add);
		assertEquals("tok", next());
		LineClient.LineProfile p = profile();
		assertEquals("Name|u1|https://p/1.png", p.getDisplayName() + "|" + p.getUserId() + "|" + p.getPictureURL());
		line.logout(q::add);
		assertEquals(true, next());
		line.isLogin(q::add);
		// Both calls are queued before reading, so their answers are checked in call order.
		line.getAccessToken(q::add);
		assertEquals(false, next());
		assertEquals("", next());
	}

	@Test public void onlySuccessOfOwnRequestSignsIn() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		init(a);
		line.login(a, q::add, false);
		screen(a);
		// A success under another request code must produce nothing; then every response code is
		// tried, only SUCCESS reports true, and each answer arrives at once because poll does not
		// wait here.
		line.onActivityResult(RC + 1, RESULT_OK, result(LineApiResponseCode.SUCCESS, "N"));
		for (LineApiResponseCode c : LineApiResponseCode.values()) {
			line.onActivityResult(RC, RESULT_OK, result(c, "N"));
			assertEquals(c == LineApiResponseCode.SUCCESS, q.poll());
		}
		// The success left the user signed in, so login answers true without a new screen.
		line.login(a, q::add, false);
		assertEquals(true, next());
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}

	@Test public void withoutClientEverythingFailsAtOnce() throws Exception {
		// The activity is not set up and the channel id is empty, so initialization fails and
		// every call answers at once with false, an empty string or an empty profile.
		Activity a = Robolectric.buildActivity(Activity.class).get();
		line.initialize(a, "", RC, q::add);
		assertEquals(false, next());
		assertEquals("", profile().getDisplayName());
		line.login(a, q::add, false);
		line.isLogin(q::add);
		line.getAccessToken(q::add);
		line.logout(q::add);
		assertArrayEquals(new Object[] {false, false, "", false}, q.toArray());
	}

	@Test public void profileErrorGivesEmptyProfile() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).get();
		init(a);
		// Before login the profile fetch fails and gives empty fields; after a reply with no
		// display name the profile is empty again.
		assertEquals("", profile().getUserId());
		line.login(a, q::add, false);
		screen(a);
		line.onActivityResult(RC, RESULT_OK, result(LineApiResponseCode.SUCCESS, null));
		assertEquals(true, next());
		assertEquals("", profile().getUserId());
	}

	@Test public void fragmentCarriesLoginAndResultThenLeaves() throws Exception {
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		init(a);
		// During a fragment login SnsLoginFragment stays under LineClient.TAG while the screen is
		// open; a CANCEL reply fails the login, and the fragment is gone once the looper runs.
		line.login(a, q::add, true);
		ShadowActivity.IntentForResult r = screen(a);
		assertNotNull(SnsLoginFragment.findFragment(a, LineClient.TAG));
		shadowOf(a).receiveResult(r.intent, RESULT_OK, result(LineApiResponseCode.CANCEL, "N"));
		assertEquals(false, next());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(SnsLoginFragment.findFragment(a, LineClient.TAG));
		// A plain Activity cannot host the fragment, so the login fails.
		line.login(Robolectric.buildActivity(Activity.class).setup().get(), q::add, true);
		assertEquals(false, next());
	}
}
