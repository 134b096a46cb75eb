/*
 * Robolectric tests of how StartActivity fills the shared StartParameter singleton from launch and
 * new intents, and of how it forwards activity results and push messages, resets billing and looks
 * up resources. StartParameter, CustomActionChecker.seen and BillingHelper's controller are
 * static, so resetSharedParameter clears them before every test. link builds a VIEW intent for a
 * URI, and start runs the activity's full setup.
 */
package jp.valdefen.app.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.messaging.MessageForwardingService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import jp.valdefen.app.R;
import jp.valdefen.libs.billing.BillingController;
import jp.valdefen.libs.billing.BillingHelper;
import jp.valdefen.libs.billing.BillingResultListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	private final StartParameter parameter = StartParameter.getInstance();

	@Before public void resetSharedParameter() {
		parameter.isInitialized = false;
		parameter.packagePrefs = null;
		parameter.customChecker = null;
		parameter.clear();
		CustomActionChecker.seen.clear();
		BillingHelper.billingController = null;
	}

	private static Intent link(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	private static ActivityController<StartActivity> start(Intent intent) {
		return Robolectric.buildActivity(StartActivity.class, intent).setup();
	}

	@Test public void startByLinkStoresPathAndQueryAndSavesAllowedKey() {
		start(link("valdefen://open/news?k=lt&v=42"));

		assertEquals("valdefen", parameter.targetSchemeName);
		assertEquals("/news?k=lt&v=42", parameter.getDefaultSchemeParam());
		assertEquals("42", parameter.loadPlayerPrefs("lt"));
	}

	@Test public void launcherStartHasNoParameter() {
		// Before any start nothing is saved under lt; a plain launcher start then saves false
		// there, and the manifest routes the app's own scheme and host back to StartActivity.
		assertEquals("", parameter.loadPlayerPrefs("lt"));
		StartActivity a = start(new Intent(Intent.ACTION_MAIN)).get();
		assertEquals("open", parameter.targetSchemeHostName);
		assertEquals("", parameter.getDefaultSchemeParam());
		assertEquals("false", parameter.loadPlayerPrefs("lt"));
		assertEquals(StartActivity.class.getName(),
				a.getPackageManager().resolveActivity(link("valdefen://open/x"), 0).activityInfo.name);
	}

	@Test public void missingStringStopsCreationWithItsName() {
		// Adding a name that has no string resource makes creation fail before initialization
		// completes; the finally restores the static list for later tests.
		AppResource.stringResIdList.add("no_such");
		try {
			assertTrue(assertThrows(RuntimeException.class, () -> start(null)).getMessage().contains("R.string.no_such"));
		} finally {
			AppResource.stringResIdList.remove("no_such");
		}
		assertFalse(parameter.isInitialized);
	}

	@Test public void checkerThatCannotBeMadeLeavesStartGoingOn() {
		// A checker whose constructor throws must leave customChecker null while the link is still
		// read.
		CustomActionChecker.fail = true;
		try {
			start(link("valdefen://open/z"));
		} finally {
			CustomActionChecker.fail = false;
		}
		assertNull(parameter.customChecker);
		assertEquals("/z", parameter.getDefaultSchemeParam());
	}

	@Test public void newLinksAreReadRemovedAndClearedAndCheckerSeesAll() {
		// The checker sees all four intents, the launch included; the foreign scheme and the bare
		// push intent leave valdefen's /b?x=1 in place, and other stays empty.
		ActivityController<StartActivity> c = start(link("valdefen://open/a"));
		c.newIntent(link("valdefen://open/b?x=1"));
		c.newIntent(link("other://open/c"));
		c.newIntent(new Intent("push"));
		assertEquals("/b?x=1", parameter.getStartParam("valdefen"));
		assertEquals("", parameter.getStartParam("other"));
		assertEquals(4, CustomActionChecker.seen.size());
		assertEquals("push", CustomActionChecker.seen.get(3).getAction());
		// Removing a scheme with nothing stored changes nothing, and removing valdefen empties the
		// default parameter.
		parameter.remove("other");
		assertEquals("/b?x=1", parameter.getDefaultSchemeParam());
		parameter.remove("valdefen");
		assertEquals("", parameter.getDefaultSchemeParam());
		// clear() must also drop a parameter stored by a later link.
		c.newIntent(link("valdefen://open/d"));
		parameter.clear();
		assertEquals("", parameter.getDefaultSchemeParam());
	}

	@Test public void newLinkSavesOnlyAllowedKeyOnSchemeHost() {
		// Each link misses one condition (allowed key lt, app scheme, host open, non-empty value),
		// so none overwrites the false saved at start.
		ActivityController<StartActivity> c = start(null);
		for (String u : new String[] {"valdefen://open/?k=xx&v=1", "other://open/?k=lt&v=2",
				"valdefen://other/?k=lt&v=3", "valdefen://open/?k=lt&v="}) {
			c.newIntent(link(u));
		}
		assertEquals("false", parameter.loadPlayerPrefs("lt"));
		assertEquals("false", parameter.loadPlayerPrefs("xx"));
		c.newIntent(link("valdefen://open/?k=lt&v=7"));
		assertEquals("7", parameter.loadPlayerPrefs("lt"));
	}

	@Test public void resultsReachListenersUntilRemoved() {
		StartActivity a = start(null).get();
		List<String> got = new ArrayList<>();
		// Setting a key a second time replaces its listener, a null key or null listener is
		// ignored, and removal stops delivery; sorting makes the check independent of call order.
		a.setOnActivityResultListener("a", (q, r, d) -> got.add("old"));
		a.setOnActivityResultListener("a", (q, r, d) -> got.add("a" + q + r));
		a.setOnActivityResultListener("b", (q, r, d) -> got.add("b" + q + r));
		a.setOnActivityResultListener(null, (q, r, d) -> got.add("null"));
		a.setOnActivityResultListener("c", null);
		a.onActivityResult(1, 2, null);
		a.removeOnActivityResultListener("b");
		a.onActivityResult(3, 4, null);
		got.sort(null);
		assertEquals(List.of("a12", "a34", "b12"), got);
	}

	@Test public void pushMessageIsForwarded() {
		ActivityController<StartActivity> c = start(null);
		// Either extra marks the intent as a push, which must be restarted as a c2dm RECEIVE
		// intent to MessageForwardingService with the same extra and data; an intent with neither
		// extra starts nothing.
		for (String key : new String[] {"google.message_id", "message_id"}) {
			Intent push = new Intent("a", Uri.parse("x:m")).putExtra(key, "7");
			c.newIntent(push);
			Intent sent = shadowOf(c.get()).getNextStartedService();
			assertEquals(MessageForwardingService.class.getName(), sent.getComponent().getClassName());
			assertEquals("com.google.android.c2dm.intent.RECEIVE", sent.getAction());
			assertEquals("7", sent.getStringExtra(key));
			assertEquals(push.getData(), sent.getData());
		}
		c.newIntent(new Intent().putExtra("id", "1"));
		assertNull(shadowOf(c.get()).getNextStartedService());
	}

	@Test public void newIntentResetsRunningBillingAndDestroyEndsIt() throws Exception {
		ActivityController<StartActivity> c = start(null);
		List<String> calls = new ArrayList<>();
		// Raises a purchase prompt first: billing starts with a proxy listener that records method
		// names, SKU g is seeded, the inventory is checked and buying g begins.
		BillingClient.reset();
		BillingHelper.Init(c.get(), (BillingResultListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {BillingResultListener.class}, (p, m, x) -> calls.add(m.getName()) ? null : null));
		BillingController.mSkuInfo.put("g", new SkuDetails("{\"productId\":\"g\"}"));
		BillingHelper.CheckInventory(false, "", "");
		shadowOf(Looper.getMainLooper()).idle();
		BillingHelper.StartBilling("g", "");
		BillingController.mSkuInfo.clear();
		BillingController b = BillingHelper.billingController;
		AlertDialog d = b.mNewPurchaseAlertDialog;
		assertTrue(d.isShowing());
		// A new intent must dismiss the prompt, stop the purchase and end with onFinished, yet
		// leave the billing client connected until destroy.
		c.newIntent(new Intent());
		assertFalse(d.isShowing() || b.mBillingRunning);
		assertEquals("onFinished", calls.get(calls.size() - 1));
		BillingClient client = b.mBillingManager.mBillingClient;
		assertTrue(client.isReady());
		c.destroy();
		assertFalse(client.isReady());
		assertNull(b.mBillingManager.mBillingClient);
	}

	@Test public void appResourceLookups() {
		StartActivity a = start(null).get();
		assertEquals("valdefen", AppResource.getAppScheme(a));
		assertEquals("open", AppResource.getAppSchemeHost(a));
		assertEquals("https://localhost/terms", AppResource.getString("url_terms", a));
		assertArrayEquals(new String[] {"gem_100"}, AppResource.getStringArray("iab_product", a));
		assertEquals(R.drawable.ic_notification_large, AppResource.getDrawableResourceId("ic_notification_large", a));
		assertEquals(R.array.iab_product, AppResource.getArrayResourceId("iab_product", a));
		// Lookups by name give 0 when no resource has that name or it belongs to another type;
		// iab_product is an array, not a drawable.
		assertEquals(0, AppResource.getDrawableResourceId("iab_product", a));
		assertEquals(0, AppResource.getArrayResourceId("nope", a));
	}
}
