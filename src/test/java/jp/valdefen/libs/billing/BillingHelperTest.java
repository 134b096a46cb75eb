/*
 * Runs BillingHelper inside a StartActivity against BillingClient, whose static calls here set the
 * catalogue, the owned purchases and the response codes. Every listener callback is read back as a
 * line in log. Init starts the connection, and querying SKUs fills a cache used by product names
 * and purchases. CheckInventory reports owned purchases either silently or through a restore
 * dialog, and StartBilling goes through a terms dialog to the store. Callbacks and dialogs appear
 * only after the main looper is idled, which take() does before handing back and clearing the log.
 */
package jp.valdefen.libs.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import jp.valdefen.app.activity.StartActivity;
import jp.valdefen.app.activity.StartParameter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
	private final List<String> log = new ArrayList<>();
	private StartActivity activity;

	private final BillingResultListener listener = new BillingResultListener() {
		public void onInventoryChecked(List<Purchase> p, int r, int c, boolean s, String m, String m1) {
			// Logged as "inv", the two codes, the silent flag, the purchase count, and the two
			// messages joined by "|"; the messages are expected only in the result readyToBuy
			// checks.
			log.add("inv " + r + " " + c + " " + s + " " + p.size() + " " + m + "|" + m1);
		}
		public void onPurchasesUpdated(List<Purchase> p, int r, int c) { log.add("buy " + r + " " + c + " " + p); }
		public void onConsumeFinished(String t, String id, int c) { log.add("consume " + t + " " + id + " " + c); }
		public void onFinished() { log.add("finished"); }
		public void onSetupFinished() { log.add("setup"); }
		public void onSkuDataReceived(List<SkuDetails> d, int c) { log.add("sku " + c + " " + (d == null ? null : d.size())); }
	};

	@Before public void setUp() throws Exception {
		StartParameter.getInstance().isInitialized = false;
		// Static client state and the SKU cache outlive a test, so both are cleared before
		// registering gem_100, which has a title, and gem_5, which has none.
		BillingClient.reset();
		BillingController.mSkuInfo.clear();
		activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		BillingClient.addSkuDetails(new SkuDetails("{\"productId\":\"gem_100\",\"type\":\"inapp\",\"title\":\"Gem\"}"));
		BillingClient.addSkuDetails(new SkuDetails("{\"productId\":\"gem_5\",\"type\":\"inapp\"}"));
		BillingHelper.Init(activity, listener);
	}

	private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * Idles first so posted callbacks are included, then returns a copy and empties log for the
	 * next step.
	 */
	private List<String> take() {
		idle();
		List<String> l = new ArrayList<>(log);
		log.clear();
		return l;
	}

	private static Purchase purchase(String token, int state) throws Exception {
		// The purchase JSON carries only a token and a purchaseState, and the signature is a fixed
		// string.
		return new Purchase("{\"purchaseToken\":\"" + token + "\",\"purchaseState\":" + state + "}", "sig");
	}

	/**
	 * Fails unless the latest dialog is showing with exactly this title and message.
	 */
	private AlertDialog dialog(String title, String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(title, shadowOf(d).getTitle().toString());
		assertEquals(message, shadowOf(d).getMessage().toString());
		return d;
	}

	private void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	/**
	 * Drains the setup callback, caches gem_100 without a callback, and runs one interactive check
	 * with nothing owned. That check reports 3 and 0 with the passed messages echoed, and no
	 * "finished".
	 */
	private void readyToBuy() {
		take();
		BillingHelper.QuerySkuDetails(List.of("gem_100"), false);
		BillingHelper.CheckInventory(false, "im", "em");
		assertEquals(List.of("inv 3 0 false 0 im|em"), take());
	}

	@Test public void initConnectsAndQueriesCatalogue() {
		// Init calls nothing synchronously; "setup" arrives only after idling.
		assertEquals(List.of(), log);
		assertEquals(List.of("setup"), take());
		// Only gem_100 is known, so the query returns one detail; the unknown id then gives an
		// empty name.
		BillingHelper.QuerySkuDetails(List.of("gem_100", "gem_x"), true);
		assertEquals(List.of("sku 0 1"), take());
		assertEquals("Gem", BillingHelper.GetProductNameById("gem_100"));
		assertEquals("", BillingHelper.GetProductNameById("gem_x"));
		assertEquals("google", BillingHelper.GetPurchaseType());
	}

	@Test public void skuQueryReplacesCacheOnlyOnSuccess() {
		take();
		BillingHelper.QuerySkuDetails(List.of("gem_100"), false);
		assertEquals(List.of(), take());
		// A failed query reports the store's ERROR code, 6, with no list and leaves the cache
		// alone. A successful query of gem_5 replaces the cache, so gem_100 loses its name.
		BillingClient.setQueryResponseCode(BillingClient.BillingResponseCode.ERROR);
		BillingHelper.QuerySkuDetails(List.of("gem_5"), true);
		assertEquals(List.of("sku 6 null"), take());
		assertEquals("Gem", BillingHelper.GetProductNameById("gem_100"));
		BillingClient.setQueryResponseCode(BillingClient.BillingResponseCode.OK);
		BillingHelper.QuerySkuDetails(List.of("gem_5"), true);
		assertEquals(List.of("sku 0 1"), take());
		assertEquals("", BillingHelper.GetProductNameById("gem_100"));
	}

	@Test public void interactiveCheckWithNothingOwnedCanStartAndStaysRunning() {
		readyToBuy();
		// A second interactive check right after readyToBuy reports -4 and 4 with no "finished",
		// so the earlier check still counts as running.
		BillingHelper.CheckInventory(false, "im", "em");
		assertEquals(List.of("inv -4 4 false 0 |"), take());
	}

	@Test public void ownedPurchasesAreReportedSilentlyOrRestoredByDialog() throws Exception {
		// Two INAPP purchases, one of them in purchaseState 4, plus one SUBS purchase; the silent
		// check reports two purchases with no dialog and no "finished".
		BillingClient.addOwnedPurchase(BillingClient.SkuType.INAPP, purchase("a", 0));
		BillingClient.addOwnedPurchase(BillingClient.SkuType.INAPP, purchase("p", 4));
		BillingClient.addOwnedPurchase(BillingClient.SkuType.SUBS, purchase("s", 0));
		take();
		BillingHelper.CheckInventory(true, "im", "em");
		assertEquals(List.of("inv 0 0 true 2 |"), take());
		// The value 0 stands for closing the dialog by cancel instead of a button. The positive
		// button reports 2, cancelling reports -1, and both then send "finished".
		for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, 0}) {
			BillingHelper.CheckInventory(false, "im", "em");
			AlertDialog d = dialog("Purchase found", "A purchase that was not delivered was found. It will be restored now.");
			// No callback arrives while the restore dialog is open.
			assertEquals(List.of(), take());
			if (which == 0) d.cancel(); else click(d, which);
			assertEquals(List.of("inv " + (which == 0 ? -1 : 2) + " 0 false 2 |", "finished"), take());
			assertFalse(d.isShowing());
		}
	}

	@Test public void storeErrorGivesApiError() {
		take();
		BillingClient.setQueryResponseCode(BillingClient.BillingResponseCode.ERROR);
		BillingHelper.CheckInventory(true, "im", "em");
		// The query error shows up as -3 with the store code 6; only the interactive check adds
		// "finished".
		assertEquals(List.of("inv -3 6 true 0 |"), take());
		BillingHelper.CheckInventory(false, "im", "em");
		assertEquals(List.of("inv -3 6 false 0 |", "finished"), take());
		// A repeat interactive check after the error still reports the same result first.
		BillingHelper.CheckInventory(false, "im", "em");
		assertEquals("inv -3 6 false 0 |", take().get(0));
	}

	@Test public void purchaseGoesThroughTermsToStoreWhichAnswersUnpaid() {
		readyToBuy();
		// The terms dialog comes first, and only its positive button passes the purchase on to the
		// store.
		BillingHelper.StartBilling("gem_100", "acct");
		AlertDialog d = dialog("Terms of purchase", "Please read the terms of purchase before you continue.");
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertFalse(d.isShowing());
		// The store's answer here brings up a dialog titled with the platform's cancel string, and
		// the purchase callback reports -1 and 1 with a null list.
		dialog(activity.getString(android.R.string.cancel), "The purchase was cancelled.");
		assertEquals(List.of("buy -1 1 null", "finished"), take());
	}

	@Test public void startBillingWithoutProductEndsAtOnce() {
		take();
		// Before any SKU query the cache is empty, so StartBilling ends at once with -2; once the
		// cache is filled, an unknown product ends with -5.
		BillingHelper.StartBilling("gem_100", "acct");
		assertEquals(List.of("buy -2 4 []", "finished"), take());
		BillingHelper.QuerySkuDetails(List.of("gem_100"), false);
		idle();
		BillingHelper.StartBilling("gem_x", "acct");
		assertEquals(List.of("buy -5 4 []", "finished"), take());
	}

	@Test public void termsCancelEndsFlow() {
		readyToBuy();
		BillingHelper.StartBilling("gem_100", "acct");
		// The negative button and cancelling the dialog end the same way, with -1, 0 and an empty
		// list.
		click(dialog("Terms of purchase", "Please read the terms of purchase before you continue."), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(List.of("buy -1 0 []", "finished"), take());
		BillingHelper.StartBilling("gem_100", "acct");
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		assertEquals(List.of("buy -1 0 []", "finished"), take());
	}

	@Test public void storeErrorsAndUnverifiedPurchasesEndInApiError() throws Exception {
		List<Purchase> paid = List.of(purchase("t", 0));
		// An ERROR answer, and an OK answer carrying a purchase in state 0, both end in the
		// "Network error" dialog with code 6 and a null list.
		for (int code : new int[] {BillingClient.BillingResponseCode.ERROR, BillingClient.BillingResponseCode.OK}) {
			readyToBuy();
			BillingClient.setNextPurchaseResult(code, code == 0 ? paid : null);
			BillingHelper.StartBilling("gem_100", "acct");
			click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
			dialog("Network error", "The purchase failed (code 6).");
			assertEquals(List.of("buy -3 6 null", "finished"), take());
		}
	}

	@Test public void resetRunningDismissesOpenDialogOnce() throws Exception {
		readyToBuy();
		BillingHelper.StartBilling("gem_100", "acct");
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		// The owned purchase is added now so the later interactive check opens a restore dialog,
		// which the reset must also close.
		BillingClient.addOwnedPurchase(BillingClient.SkuType.INAPP, purchase("a", 0));
		// The first reset dismisses the terms dialog and sends one "finished"; the second adds no
		// callback.
		BillingHelper.resetRunning();
		BillingHelper.resetRunning();
		assertFalse(terms.isShowing());
		assertEquals(List.of("finished"), take());
		BillingHelper.CheckInventory(false, "im", "em");
		idle();
		AlertDialog restore = ShadowAlertDialog.getLatestAlertDialog();
		BillingHelper.resetRunning();
		assertFalse(restore.isShowing());
		assertEquals(List.of("finished"), take());
	}

	@Test public void consumeAndDestroy() throws Exception {
		BillingClient.addOwnedPurchase(BillingClient.SkuType.INAPP, purchase("t", 0));
		take();
		// The first consume of token t reports 0, and the repeat reports 8.
		BillingHelper.ConsumePurchase("t", "gem_100");
		BillingHelper.ConsumePurchase("t", "gem_100");
		assertEquals(List.of("consume t gem_100 0", "consume t gem_100 8"), take());
		// The client is reached through package-private fields so the test can see destroy end the
		// connection.
		BillingClient client = BillingHelper.billingController.mBillingManager.mBillingClient;
		assertTrue(client.isReady());
		BillingHelper.destroy();
		assertFalse(client.isReady());
	}
}
