package jp.valdefen.libs.billing.gpbl;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.valdefen.libs.logger.Logger;

/** Handles all the interactions with Play Store (via Billing library), maintain connection to it through BillingClient
 * and cache temporary states/data if needed */
public class BillingManager implements PurchasesUpdatedListener {

	/** Public key for Google Play Billing.
	 * Set in the constructor.
	 */
	public static String BASE_64_ENCODED_PUBLIC_KEY;

	/** The Activity of caller */
	public final Activity mActivity;
	/** A reference to BillingClient */
	public BillingClient mBillingClient;

	/** True if billing service is connected now. */
	public boolean mIsServiceConnected;

	/**
	 * Receives setup, purchase and consume callbacks. It is called without null checks, so it must
	 * not be null.
	 */
	public final BillingUpdatesListener mBillingUpdatesListener;

	/**
	 * handlePurchase adds verified purchases here. Only a successful purchases query clears the
	 * list, so it can still hold purchases from earlier update callbacks.
	 */
	public final List<Purchase> mPurchases = new ArrayList<>();
	/**
	 * Created on the first consumeAsync call. Because it is a set, a token passed twice is stored
	 * once.
	 */
	public Set<String>          mTokensToBeConsumed;

	public static final String TAG = "BillingManager";

	/** Listener to the updates that happen when purchases list was updated or consumption of the item was finished */
	public interface BillingUpdatesListener {
		/** From this callback, {@link #querySkuDetailsAsync} and {@link #queryPurchases} could be expected to be acquired.
		 */
		void onBillingClientSetupFinished();

		/** When this method is called, features related to purchase should be updated immediately.
		 *
		 * @param responseCode
		 * @param purchases
		 */
		void onPurchasesUpdated(int responseCode, List<Purchase> purchases);

		void onConsumeFinished(String token, int responseCode, String developerPayload);
	}

	public BillingManager(Activity activity, BillingUpdatesListener updatesListener, String base64EncodedPublicKey) {
		Logger.dLog(TAG, "Creating Billing client.");
		// The key is static, so each new BillingManager replaces the key that every instance uses
		// for signature checks.
		BASE_64_ENCODED_PUBLIC_KEY = base64EncodedPublicKey;
		mActivity = activity;
		mBillingUpdatesListener = updatesListener;
		// Pending purchases are enabled, but handlePurchase still skips them until they reach the
		// PURCHASED state.
		mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases()
		                              .build();

		Logger.dLog(TAG, "Starting setup.");

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		startServiceConnection(new Runnable() {
			@Override
			public void run() {
				// Runs only after setup returns OK. If setup fails, the listener is never told.
				mBillingUpdatesListener.onBillingClientSetupFinished();
				// Notifying: BillingManager is initialized, so queries can be performed
				Logger.dLog(TAG, "Setup successful. Querying inventory.");
			}
		});
	}

	/** Handle a callback that purchases were updated from the Billing library */
	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		final int responseCode = result.getResponseCode();
		if (isOkResponse(responseCode)) {
			for (Purchase purchase : purchases) {
				handlePurchase(purchase);
			}
			// This checks the whole accumulated list, not just this batch, so earlier entries can
			// make it true even when no purchase in this batch passed.
			if (mPurchases.size() > 0) {
				mBillingUpdatesListener.onPurchasesUpdated(responseCode, mPurchases);
			} else {
				Logger.eLog(TAG, "onPurchasesUpdated successful. But valid purchases were nothing.");
				// An OK result with no verified purchases is reported as ERROR with a null list,
				// the same shape as a failure.
				mBillingUpdatesListener.onPurchasesUpdated(BillingResponseCode.ERROR, null);
			}
		} else {
			// Every non-OK code, including user cancellation, is passed through with a null list.
			mBillingUpdatesListener.onPurchasesUpdated(responseCode, null);
		}
	}

	/** Handles the purchase by adding it to mPurchases if it is purchased and its signature matches the public key.
     *
	 * @param purchase The purchase to handle
	 */
	private void handlePurchase(Purchase purchase) {
		// Pending and unspecified purchases are dropped here, not kept for later.
		if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
			Logger.wLog(TAG, "Got a purchase which is not in purchased state. Skipping.");
			return;
		}
		if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
			Logger.wLog(TAG, "Got a purchase whose signature could not be verified. Skipping.");
			return;
		}
		mPurchases.add(purchase);
	}

	/**
	 * Returns false when the key, data or signature is empty, and when Base64 decoding or key
	 * parsing throws. The key must be an X.509-encoded RSA public key, and the signature is
	 * SHA1withRSA.
	 */
	private static boolean verifyValidSignature(String signedData, String signature) {
		if (TextUtils.isEmpty(BASE_64_ENCODED_PUBLIC_KEY) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			byte[] keyBytes = Base64.decode(BASE_64_ENCODED_PUBLIC_KEY, Base64.DEFAULT);
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(publicKey);
			// The bytes must match the original JSON exactly. Any reformatting of the JSON makes
			// verification fail.
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Logger.eLog(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	/** Start a purchase flow */
	public void initiatePurchaseFlow(final SkuDetails skuDetails, final String obfuscatedAccountId) {
		Runnable purchaseFlowRequest = new Runnable() {
			@Override
			public void run() {
				Logger.dLog(TAG, "Launching in-app purchase flow. sku = " + skuDetails.getSku());
				BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
				                                                    .setObfuscatedAccountId(obfuscatedAccountId).build();
				// The outcome of the flow arrives later through onPurchasesUpdated.
				mBillingClient.launchBillingFlow(mActivity, purchaseParams);
			}
		};

		executeServiceRequest(purchaseFlowRequest);
	}

	/** Query purchases across various use cases and deliver the result in a formalized way through a listener */
	public void queryPurchases(final QueryPurchasesResponseListener listener) {
		Runnable queryToExecute = new Runnable() {
			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				Purchase.PurchasesResult purchasesResult
						= mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

				Logger.iLog(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
				// If there are subscriptions supported, we add subscription rows as well
				if (areSubscriptionsSupported()) {
					Logger.iLog(TAG, "Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
					Purchase.PurchasesResult subscriptionResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
					Logger.iLog(TAG, "Querying subscriptions result code: " + subscriptionResult.getResponseCode());
					// A failed or null subscription result leaves the INAPP result unchanged. If
					// the INAPP result failed or has no list, the subscription result replaces it.
					if (subscriptionResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						Logger.eLog(TAG, "Got an error response trying to query subscription purchases");
					} else if (subscriptionResult.getPurchasesList() == null) {
						Logger.eLog(TAG, "subscriptionResult.getPurchasesList() is null");
					} else if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesResult.getPurchasesList() != null) {
						// Appends to the list held by the INAPP result, so the listener receives
						// the merged list through that result.
						purchasesResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
					} else {
						purchasesResult = subscriptionResult;
					}
				} else if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					Logger.iLog(TAG, "Skipped subscription purchases query since they are not supported");
				} else {
					Logger.wLog(TAG, "queryPurchases() got an error response code: " + purchasesResult.getResponseCode());
				}
				onQueryPurchasesFinished(purchasesResult, listener);
			}
		};

		executeServiceRequest(queryToExecute);
	}

	/** Try to consume a purchase in asynchronous way
     *
	 * @param token A unique value to identify the consumable purchase
	 * @param developerPayload An argument which is called back together with token in listener
     */
	public void consumeAsync(final String token, final String developerPayload) {
		// Created lazily, so the set is null until the first consume request.
		if (mTokensToBeConsumed == null) {
			mTokensToBeConsumed = new HashSet<>();
		}
		mTokensToBeConsumed.add(token);

		// Generating Consume Response listener
		final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult result, String purchaseToken) {
				// developerPayload is the caller's value echoed back here. It is not part of the
				// consume request.
				mBillingUpdatesListener.onConsumeFinished(purchaseToken, result.getResponseCode(), developerPayload);
			}
		};

		// Creating a runnable with the request to execute
		Runnable consumeRequest = new Runnable() {
			@Override
			public void run() {
				ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(
						token).build();

				mBillingClient.consumeAsync(consumeParams, onConsumeListener);
			}
		};

		executeServiceRequest(consumeRequest);
	}

	/** Get purchase SkuDetails list asynchronously
     *
	 * @param skuList
	 * @param listener
     */
	public void querySkuDetailsAsync(List<String> skuList, SkuDetailsResponseListener listener) {
		querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, listener);
	}

	/**
	 * The same runnable either runs now or runs after a reconnect succeeds.
	 */
	public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
		// Creating a runnable that queries SkuDetails later
		Runnable queryRequest = new Runnable() {
			@Override
			public void run() {
				SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
				params.setSkusList(skuList).setType(itemType);
				mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
						listener.onSkuDetailsResponse(result, skuDetailsList);
					}
				});
			}
		};

		executeServiceRequest(queryRequest);
	}

	/** Returns true if the billing client supports subscriptions.
	 */
	public boolean areSubscriptionsSupported() {
		// Called from inside queryPurchases, so it needs a connected client.
		BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
		int billingResponseCode = billingResult.getResponseCode();
		if (billingResponseCode != BillingResponseCode.OK) {
			Logger.wLog(TAG, "areSubscriptionsSupported() got an error response: " + billingResponseCode);
		}
		return billingResponseCode == BillingResponseCode.OK;
	}

    /**
     * Start service connection
     *
     * @param executeOnSuccess the optional Runnable which will be executed
     * after service starts successfully
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
		// On a non-OK setup, executeOnSuccess is dropped and nothing is reported to the caller.
		mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                final int billingResponseCode = billingResult.getResponseCode();
	            Logger.dLog(TAG, "Setup finished. Response code: " + billingResponseCode);

				if (isOkResponse(billingResponseCode)) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is cleared. The next executeServiceRequest call starts a new
                // connection.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Each call made while disconnected starts its own connection attempt. A request whose setup
     * fails is never run.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, reconnect and run the request once setup succeeds.
            startServiceConnection(runnable);
        }
    }

	private void onQueryPurchasesFinished(final Purchase.PurchasesResult result, QueryPurchasesResponseListener listener) {
		// Have we been disposed of in the meantime? If so, or bad result code, then quit
		if (mBillingClient == null || !isOkResponse(result)) {
			Logger.wLog(TAG, "Billing client was null or result code (" + result
					.getResponseCode() + ") was bad - quitting");
			if (listener != null) {
				listener.onQueryPurchaseFinished(result);
			}
			return;
		}
		Logger.dLog(TAG, "Query inventory was successful.");

		// Store the purchases locally to keep the access quick and easy
		mPurchases.clear();

		if (listener != null) {
			listener.onQueryPurchaseFinished(result);
		}
	}

	public static boolean isOkResponse(Purchase.PurchasesResult result) {
		return isOkResponse(result.getResponseCode());
	}

	public static boolean isOkResponse(@BillingResponseCode int responseCode) {
		return responseCode == BillingResponseCode.OK;
	}

	public static boolean isUserCancelled(@BillingResponseCode int responseCode) {
		return responseCode == BillingResponseCode.USER_CANCELED;
	}

    /** Callback for querying purchases from {@link BillingManager#queryPurchases(QueryPurchasesResponseListener)} */
    public interface QueryPurchasesResponseListener {
        /** Called when the purchases query has finished.
         *
         * @param result The result of the purchase queries from Play Store library.
         */
        void onQueryPurchaseFinished(Purchase.PurchasesResult result);
    }

    /** Clean resources. Unbind service if it is previously bound. */
	public void destroy() {
		Logger.dLog(TAG, "Destroying the manager.");

        // A client that is not ready is neither ended nor cleared.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
	}
}
