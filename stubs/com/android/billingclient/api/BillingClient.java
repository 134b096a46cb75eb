// Stand-in for Google Play Billing's BillingClient (3.x, not available here): a plain store that
// answers unpaid. Its catalogue, owned purchases and next purchase-flow outcome are set only by a
// test's own call to the static methods below. Callbacks are posted to the main looper, as the
// real client delivers them on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

	public @interface BillingResponseCode {
		int OK = 0;
		int USER_CANCELED = 1;
		int ITEM_UNAVAILABLE = 4;
		int ERROR = 6;
		int ITEM_NOT_OWNED = 8;
	}

	public @interface SkuType {
		String INAPP = "inapp";
		String SUBS = "subs";
	}

	public @interface FeatureType {
		String SUBSCRIPTIONS = "subscriptions";
	}

	// The store, shared by all clients: the catalogue by sku, owned purchases by sku type.
	private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
	private static final Map<String, List<Purchase>> owned = new HashMap<>();
	private static int nextCode = BillingResponseCode.USER_CANCELED;
	private static List<Purchase> nextPurchases;
	private static int queryCode = BillingResponseCode.OK;

	private final PurchasesUpdatedListener listener;
	private final Handler main = new Handler(Looper.getMainLooper());
	private boolean ready;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	/** Test call: puts an item in the catalogue (replacing one with the same sku). */
	public static void addSkuDetails(SkuDetails skuDetails) {
		catalogue.put(skuDetails.getSku(), skuDetails);
	}

	/** Test call: the account owns this purchase. */
	public static void addOwnedPurchase(String skuType, Purchase purchase) {
		owned(skuType).add(purchase);
	}

	/** Test call: how the next purchase flow ends; OK purchases become owned. */
	public static void setNextPurchaseResult(int responseCode, List<Purchase> purchases) {
		nextCode = responseCode;
		nextPurchases = purchases;
	}

	/** Test call: queries answer this code, with no list unless OK (a failing store). */
	public static void setQueryResponseCode(int responseCode) {
		queryCode = responseCode;
	}

	/** Test call: empties the store; queries answer OK and purchase flows end USER_CANCELED again. */
	public static void reset() {
		catalogue.clear();
		owned.clear();
		queryCode = BillingResponseCode.OK;
		setNextPurchaseResult(BillingResponseCode.USER_CANCELED, null);
	}

	private static List<Purchase> owned(String skuType) {
		return owned.computeIfAbsent(skuType, t -> new ArrayList<>());
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	public static class Builder {
		private final Context context;
		private PurchasesUpdatedListener listener;
		private boolean pendingPurchases;

		private Builder(Context context) {
			this.context = context;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			pendingPurchases = true;
			return this;
		}

		/** Like the real builder, refuses a missing context or listener and disabled pending purchases. */
		public BillingClient build() {
			if (context == null || listener == null || !pendingPurchases) {
				throw new IllegalArgumentException("Context, listener and pending purchases are required.");
			}
			return new BillingClient(listener);
		}
	}

	public void startConnection(BillingClientStateListener stateListener) {
		main.post(() -> {
			ready = true;
			// Setup always ends OK here, and onBillingServiceDisconnected is never called, unlike
			// the real client, which can report BILLING_UNAVAILABLE or lose the service.
			stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
		});
	}

	public void endConnection() {
		ready = false;
	}

	public boolean isReady() {
		return ready;
	}

	/** The store sells subscriptions as well. */
	public BillingResult isFeatureSupported(String feature) {
		// Any feature string gives OK here, unlike the real client, which answers
		// FEATURE_NOT_SUPPORTED where the device's store lacks the feature.
		return new BillingResult(BillingResponseCode.OK);
	}

	/** Answers at once, with a new list the caller may change. */
	public Purchase.PurchasesResult queryPurchases(String skuType) {
		// The ready flag is not checked here; the real client answers SERVICE_DISCONNECTED until
		// setup has finished.
		return new Purchase.PurchasesResult(new BillingResult(queryCode), queryCode == BillingResponseCode.OK ? new ArrayList<>(owned(skuType)) : null);
	}

	/** Answers the catalogue items of the asked type among the asked skus. */
	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
		int code = queryCode;
		List<SkuDetails> found = new ArrayList<>();
		for (String sku : params.skusList) {
			SkuDetails skuDetails = catalogue.get(sku);
			if (skuDetails != null && skuDetails.getType().equals(params.skuType)) {
				found.add(skuDetails);
			}
		}
		main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(code),
				code == BillingResponseCode.OK ? found : null));
	}

	/** The flow's outcome (USER_CANCELED unless a test set another) reaches the listener later. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		// No purchase screen opens and activity is ignored here; the real client shows the store's
		// purchase UI over that activity.
		int code = nextCode;
		List<Purchase> purchases = nextPurchases;
		setNextPurchaseResult(BillingResponseCode.USER_CANCELED, null);
		main.post(() -> {
			if (code == BillingResponseCode.OK && purchases != null) {
				owned(params.skuDetails.getType()).addAll(purchases);
			}
			listener.onPurchasesUpdated(new BillingResult(code), purchases);
		});
		return new BillingResult(BillingResponseCode.OK);
	}

	/** Consumes an owned in-app purchase with the token; only in-app items can be consumed. */
	public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
		String token = params.purchaseToken;
		boolean consumed = owned(SkuType.INAPP).removeIf(p -> p.getPurchaseToken().equals(token));
		main.post(() -> responseListener.onConsumeResponse(
				new BillingResult(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), token));
	}
}
