/*
 * Exercises SiwaClient.login in a StartActivity: a valid call adds a WebView to the activity's
 * first content child. Every outcome reports a code and token to the callback and takes the
 * WebView away. The codes seen here are 0 with the token posted by the page, 1 for Back, 2 for
 * refused arguments, and 3 for an empty message or a main-frame load error.
 */
package jp.valdefen.siwa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import jp.valdefen.app.activity.StartActivity;
import jp.valdefen.app.activity.StartParameter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SiwaClientTest {
	final List<Object> got = new ArrayList<>();
	StartActivity act;
	SiwaClient siwa;
	ViewGroup unity;

	@Before public void setUp() {
		StartParameter.getInstance().isInitialized = false;
		act = Robolectric.buildActivity(StartActivity.class).setup().get();
		siwa = new SiwaClient(act);
		// The WebView is expected as a child of this view, so its child count shows whether a
		// login is on screen.
		unity = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
	}

	WebView open(String user) {
		siwa.login("com.app-1", "login.example.com", user, (c, t) -> got.add(c + ":" + t));
		assertEquals(1, unity.getChildCount());
		return (WebView) unity.getChildAt(0);
	}

	@Test public void pagePostsTokenAndWebViewLeaves() {
		WebView wv = open("user-1");
		assertTrue(shadowOf(wv).getLastLoadedUrl()
				.matches("https://login\\.example\\.com/app/v1/com\\.app-1/login/user-1\\?t=\\d+"));
		((SiwaClient.JSInterface) shadowOf(wv).getJavascriptInterface("siwainterface")).postMessage("tok");
		assertEquals(0, unity.getChildCount());
		((SiwaClient.JSInterface) shadowOf(open("")).getJavascriptInterface("siwainterface")).postMessage("");
		assertEquals(List.of("0:tok", "3:"), got);
	}

	@Test public void badArgumentsAreRefused() {
		// Each row breaks one rule: empty id, null host, id with a slash, a host other than the
		// login host, and a user with a slash.
		for (String[] a : new String[][] {{"", "login.example.com", "u"}, {"a", null, "u"},
				{"a/b", "login.example.com", "u"}, {"a", "a.com", "u"}, {"a", "login.example.com", "u/1"}})
			siwa.login(a[0], a[1], a[2], (c, t) -> got.add(c + ":" + t));
		assertEquals(List.of("2:", "2:", "2:", "2:", "2:"), got);
		assertEquals(0, unity.getChildCount());
	}

	@Test public void backCancelsAndLoadErrorFails() {
		WebView wv = open("u");
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideKeyEvent(wv, new KeyEvent(0, KeyEvent.KEYCODE_BACK)));
		assertEquals(0, unity.getChildCount());
		wv = open("u");
		// Every method of this proxy request answers false, so isForMainFrame() is false and the
		// error is ignored; the older error callback, which has no request, then ends the login
		// with 3.
		WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {WebResourceRequest.class}, (p, m, x) -> false);
		shadowOf(wv).getWebViewClient().onReceivedError(wv, image, null);
		assertEquals(1, unity.getChildCount());
		shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "down", "https://login.example.com/");
		assertEquals(List.of("1:", "3:"), got);
		assertEquals(0, unity.getChildCount());
	}

	@Test public void otherHostsGoToOutsideApp() {
		WebView wv = open("u");
		WebViewClient c = shadowOf(wv).getWebViewClient();
		// The login host and the appleid host stay in the WebView and start no activity; any other
		// host is handed to an ACTION_VIEW intent.
		assertFalse(c.shouldOverrideUrlLoading(wv, "https://appleid.apple.com/auth"));
		assertFalse(c.shouldOverrideUrlLoading(wv, "https://login.example.com/done"));
		assertNull(shadowOf(act.getApplication()).getNextStartedActivity());
		assertTrue(c.shouldOverrideUrlLoading(wv, "https://help.example.org/x"));
		Intent out = shadowOf(act.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://help.example.org/x", out.getAction() + " " + out.getData());
	}
}
