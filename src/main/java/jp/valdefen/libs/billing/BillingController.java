/*
 * Wraps a BillingManager to run an in-app purchase session on an Activity, turning its callbacks
 * into ResultType codes for a single BillingResultListener. A typical path is querySkuDetails to
 * fill the shared product cache, then checkInventory to find owned purchases, then startBilling,
 * whose confirmation dialog leads to initiatePurchaseFlow and then the onPurchasesUpdated
 * callback. The mBillingRunning flag marks a non-silent session in progress: checkInventory sets
 * it, and finishBillingRunning or resetRunning clear it, both also calling the listener's
 * onFinished. Purchases are not consumed here; the caller does that through consumePurchase.
 */
package jp.valdefen.libs.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.valdefen.libs.billing.gpbl.BillingManager;
import jp.valdefen.libs.logger.Logger;

public class BillingController implements BillingManager.BillingUpdatesListener
{
	public static final String TAG = "BillingController";

	/**
	 * Result codes passed as the result argument of the listener callbacks: zero and positive
	 * values are outcomes to act on, negative values are failures or refusals. It is declared as
	 * an annotation so listener parameters can be tagged with it.
	 */
	public @interface ResultType
	{
		int OK = 0;
		int NEW_PURCHASE = 1;
		int RESTORE = 2;
		int CAN_START_BILLING = 3;
		int USER_CANCELLED = -1;
		int API_ERROR = -3;
		int ALREADY_RUNNING = -4;
		int CALL_QUERY_SKU_DETAILS = -2;
		int ITEM_NOT_FOUND = -5;
		int NW_NOT_REACHABLE = -6;
		int NO_PERMITTED = -7;
		int ANOTHER_ERROR = -8;
	}

	public BillingManager mBillingManager;
	/**
	 * True while a non-silent checkInventory session, including a purchase started after it, has
	 * not ended; another checkInventory during that time is refused with ALREADY_RUNNING.
	 */
	public boolean mBillingRunning;
	public Activity mActivity;
	public BillingResultListener mBillingResultListener;
	/**
	 * Product details keyed by SKU id and filled by querySkuDetails; being static, the cache is
	 * shared by every controller instance.
	 */
	public static HashMap<String, SkuDetails> mSkuInfo = new HashMap<>();
	/**
	 * Open dialogs are kept so resetRunning can dismiss them; each field goes back to null when
	 * its dialog is answered or cancelled.
	 */
	public AlertDialog mNewPurchaseAlertDialog = null;
	public AlertDialog mInventoryFoundAlertDialog = null;

	public BillingController(Activity activity, BillingResultListener resultListener)
	{
		try
		{
			// A null listener is rejected because every result path calls it without checks; the
			// checked Exception is rethrown unchecked so the constructor needs no throws clause.
			if(resultListener == null)
			{
				throw new Exception("listener must not be null.");
			}
			mActivity = activity;
			mBillingResultListener = resultListener;
			// Passing this routes the manager's setup, consume and purchase-update callbacks to
			// the overrides below.
			mBillingManager = new BillingManager(mActivity, this, null);
			mBillingRunning = false;
		}
		catch (Exception ex)
		{
			throw sneakyThrow(ex);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	/**
	 * The listener is notified before the flag is cleared, so onFinished still sees
	 * mBillingRunning as true.
	 */
	private void finishBillingRunning()
	{
		mBillingResultListener.onFinished();
		mBillingRunning = false;
	}

	/**
	 * Keeps only purchases in the PURCHASED state, logging and dropping the rest, then picks the
	 * outcome: a silent check reports OK at once. Otherwise, no owned purchases gives
	 * CAN_START_BILLING and leaves mBillingRunning set, so the following startBilling closes the
	 * session, while owned purchases bring up a restore dialog.
	 */
	private void processCheckInventoryResult(final Purchase.PurchasesResult purchases, final boolean silent, final String initialMessage, final String exitMessage)
	{
		final List<Purchase> ownedPurchases = new ArrayList<>();

		if(purchases.getPurchasesList() != null)
		{
			Logger.dLog(TAG, "[IABV3] processCheckInventoryResult " + purchases.getPurchasesList().size());

			if(purchases.getPurchasesList() != null && purchases.getPurchasesList().size() > 0)
			{
				for(Purchase purchase : purchases.getPurchasesList())
				{
					if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
					{
						ownedPurchases.add(purchase);
					}
					else
					{
						Logger.dLog(TAG, "[IABV3] skip purchase Purchase = " + purchase);
					}
				}
			}
		}

		if(silent)
		{
			// No finishBillingRunning here, because a silent check never set mBillingRunning.
			mBillingResultListener.onInventoryChecked(ownedPurchases, ResultType.OK, purchases.getResponseCode(), true, "", "");
		}
		else if(ownedPurchases.size() == 0)
		{
			/*
			 * In case there is no inventory, we skip showing the dialog and report that billing can start.
			 */
			mBillingResultListener.onInventoryChecked(ownedPurchases, ResultType.CAN_START_BILLING, purchases.getResponseCode(), false, initialMessage, exitMessage);
		}
		else
		{
			/*
			 * In case we found inventory in silent = false, we show dialog.
			 */
			final String message = mActivity.getString(R.string.dialog_message_terms_recovery2);
			// Confirming or cancelling both clear the dialog field, report RESTORE or
			// USER_CANCELLED with the original query's response code, and end the session.
			mInventoryFoundAlertDialog = new AlertDialog.Builder(mActivity).setTitle(R.string.dialog_title_terms_recovery).setMessage(message).setPositiveButton(R.string.dialog_button_terms_conditions_exec, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					mInventoryFoundAlertDialog = null;
					mBillingResultListener.onInventoryChecked(ownedPurchases, ResultType.RESTORE, purchases.getResponseCode(), false, "", "");
					finishBillingRunning();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					mInventoryFoundAlertDialog = null;
					mBillingResultListener.onInventoryChecked(ownedPurchases, ResultType.USER_CANCELLED, purchases.getResponseCode(), false, "", "");
					finishBillingRunning();
				}
			}).create();
			mInventoryFoundAlertDialog.show();
		}
	}

	private void showSimpleDialog(final int title, final String message, final int okButtonTitle)
	{
		(new AlertDialog.Builder(mActivity)).setTitle(title).setMessage(message).setPositiveButton(okButtonTitle, null).create().show();
	}

	public void checkInventory(final boolean silent, String initialMessage, String exitMessage)
	{
		// A refused call reports ALREADY_RUNNING but leaves the running session and its flag
		// untouched; ITEM_UNAVAILABLE stands in as the response code since no query was made.
		if(mBillingRunning)
		{
			Logger.dLog(TAG, "[IABV3] Billing Process is already running");
			mBillingResultListener.onInventoryChecked(new ArrayList<Purchase>(), ResultType.ALREADY_RUNNING, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, silent, "", "");
			return;
		}

		/*
		 * In case not silent, we should mark current state as running.
		 */
		if(!silent)
		{
			// Silent checks do not mark a session, so they end without onFinished and do not block
			// a later interactive check.
			mBillingRunning = true;
		}

		Logger.dLog(TAG, "[IABV3] checkInventory start querying inventory");
		mBillingManager.queryPurchases(new BillingManager.QueryPurchasesResponseListener()
		{
			@Override
			public void onQueryPurchaseFinished(Purchase.PurchasesResult purchasesResult)
			{
				// On a failed query the listener gets API_ERROR with an empty list; only a
				// non-silent check ends its session here.
				if(!BillingManager.isOkResponse(purchasesResult))
				{
					Logger.eLog(TAG, "[IABV3] onQueryPurchaseFinished problem : " + purchasesResult.getResponseCode());
					mBillingResultListener.onInventoryChecked(new ArrayList<Purchase>(), ResultType.API_ERROR, purchasesResult.getResponseCode(), silent, "", "");
					if(!silent)
					{
						finishBillingRunning();
					}
					return;
				}
				Logger.dLog(TAG, "[IABV3] onQueryPurchaseFinished success");
				processCheckInventoryResult(purchasesResult, silent, initialMessage, exitMessage);
			}
		});
	}

	public void consumePurchase(final String purchaseToken, final String consumeProductId)
	{
		mBillingManager.consumeAsync(purchaseToken, consumeProductId);
	}

	/**
	 * Neither checks nor sets mBillingRunning; it relies on a preceding non-silent checkInventory
	 * having opened the session.
	 */
	public void startBilling(final String productId, final String supplement)
	{
		// An empty cache means querySkuDetails has not filled it and yields
		// CALL_QUERY_SKU_DETAILS, while a non-empty cache lacking the id yields ITEM_NOT_FOUND;
		// either way the session ends.
		SkuDetails skuDetails = mSkuInfo.get(productId);
		if(skuDetails == null)
		{
			mBillingResultListener.onPurchasesUpdated(new ArrayList<Purchase>(), mSkuInfo.size() == 0 ? ResultType.CALL_QUERY_SKU_DETAILS : ResultType.ITEM_NOT_FOUND, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
			finishBillingRunning();
			return;
		}

		mNewPurchaseAlertDialog = new AlertDialog.Builder(mActivity).setTitle(R.string.dialog_title_terms_conditions).setMessage(R.string.dialog_message_terms_conditions2).setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Cancelling is reported with response code OK because the billing library was
				// never called.
				mBillingResultListener.onPurchasesUpdated(new ArrayList<Purchase>(), ResultType.USER_CANCELLED, BillingClient.BillingResponseCode.OK);
				mNewPurchaseAlertDialog = null;
				finishBillingRunning();
			}
		}).setPositiveButton(R.string.dialog_button_terms_conditions_continue, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// The purchase flow is posted to the thread's message queue so it starts after the
				// click handling returns, and the SKU details are looked up again when it runs.
				new Handler().post(new Runnable()
				{
					@Override
					public void run()
					{
						mNewPurchaseAlertDialog = null;
						mBillingManager.initiatePurchaseFlow(mSkuInfo.get(productId), supplement);
					}
				});
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				mNewPurchaseAlertDialog = null;
				mBillingResultListener.onPurchasesUpdated(new ArrayList<Purchase>(), ResultType.USER_CANCELLED, BillingClient.BillingResponseCode.OK);
				finishBillingRunning();
			}
		}).create();

		mNewPurchaseAlertDialog.show();
	}

	public void destroy()
	{
		Logger.eLog(TAG, "destroy");
		mBillingManager.destroy();
	}

	@Override
	public void onBillingClientSetupFinished()
	{
		mBillingResultListener.onSetupFinished();
	}

	@Override
	public void onConsumeFinished(String token, int result, String consumeProductId)
	{
		// Arguments are reordered from the manager's token, result, product id to the listener's
		// token, product id, result.
		mBillingResultListener.onConsumeFinished(token, consumeProductId, result);
	}

	/**
	 * Every update ends the session, success or not. On failure a dialog titled cancel (for a user
	 * cancellation) or network error (with the response code formatted into the message) is shown,
	 * then the listener gets USER_CANCELLED or API_ERROR with whatever purchase list arrived.
	 */
	@Override
	public void onPurchasesUpdated(int responseCode, List<Purchase> purchases)
	{
		Logger.dLog(TAG, "[IABV3] onPurchasesUpdated: " + responseCode + ", purchase: " + purchases);

		// purchases updated response process
		if (!BillingManager.isOkResponse(responseCode))
		{
			Logger.eLog(TAG, "[IABV3] onPurchasesUpdated : " + responseCode);

			// show error message.
			showSimpleDialog(BillingManager.isUserCancelled(responseCode) ? android.R.string.cancel : R.string.network_error, BillingManager.isUserCancelled(responseCode) ? mActivity.getString(R.string.payment_user_cancelled) : String.format(mActivity.getString(R.string.network_purchase_error), responseCode), R.string.dialog_button_ok);

			// Response to caller
			mBillingResultListener.onPurchasesUpdated(purchases, BillingManager.isUserCancelled(responseCode) ? ResultType.USER_CANCELLED : ResultType.API_ERROR, responseCode);

			finishBillingRunning();
			return;
		}

		// consume purchases and deposit.
		Logger.dLog(TAG, "[IABV3] onPurchasesUpdated successful. Start deposit.");
		// Success is forwarded as NEW_PURCHASE without consuming anything; consuming is left to
		// the caller through consumePurchase.
		mBillingResultListener.onPurchasesUpdated(purchases, ResultType.NEW_PURCHASE, responseCode);

		finishBillingRunning();
	}

	/**
	 * The cache is replaced only on an OK response with a non-null list, so a failed refresh keeps
	 * the previous entries. With returnPrice the listener is called in every case and may receive
	 * a null list together with a non-OK code.
	 */
	public void querySkuDetails(final List<String> skuArray, final boolean returnPrice)
	{
		mBillingManager.querySkuDetailsAsync(skuArray, new SkuDetailsResponseListener()
		{
			@Override
			public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList)
			{
				int billingResponse = result.getResponseCode();
				if(billingResponse != BillingClient.BillingResponseCode.OK)
				{
					Logger.eLog(TAG, "Unsuccessful query. Error code: " + billingResponse);
				}
				else if(skuDetailsList == null)
				{
					Logger.eLog(TAG, "SkuDetails is null");
				}
				else
				{
					// Clearing first drops products missing from the new response: a cache holding
					// A and B refreshed with only B ends up holding just B.
					mSkuInfo.clear();
					StringBuilder builder = new StringBuilder();
					for(SkuDetails skuDetails : skuDetailsList)
					{
						mSkuInfo.put(skuDetails.getSku(), skuDetails);
						builder.append(skuDetails.toString());
						builder.append(", ");
					}
					Logger.eLog(TAG, "GetSkuDetails result=" + builder);
				}
				if(returnPrice)
				{
					mBillingResultListener.onSkuDataReceived(skuDetailsList, billingResponse);
				}
			}
		});
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuInfo.get(sku);
	}

	/**
	 * Ends a marked session from outside: any open dialog is dismissed and forgotten, then the
	 * listener gets onFinished. Nothing happens when no session is marked.
	 */
	public void resetRunning()
	{
		if(mBillingRunning)
		{
			Logger.eLog(TAG, "resetRunning");

			if(mNewPurchaseAlertDialog != null)
			{
				mNewPurchaseAlertDialog.dismiss();
				mNewPurchaseAlertDialog = null;
			}

			if(mInventoryFoundAlertDialog != null)
			{
				mInventoryFoundAlertDialog.dismiss();
				mInventoryFoundAlertDialog = null;
			}

			mBillingRunning = false;
			finishBillingRunning();
		}
	}
}
