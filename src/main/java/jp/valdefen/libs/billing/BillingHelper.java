/*
 * Exposes one static BillingController through static methods, so callers without an instance can
 * drive billing. Init must run first: the forwarding methods use the field unchecked and would
 * throw NullPointerException before it, while resetRunning and destroy tolerate a missing
 * controller. Calling Init again replaces the controller, but the product cache lives statically
 * in BillingController and survives.
 */
package jp.valdefen.libs.billing;

import android.app.Activity;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

import jp.valdefen.libs.logger.Logger;

public class BillingHelper
{
	public static final String TAG = "BillingHelper";

	public static BillingController billingController;

	public static String GetPurchaseType()
	{
		String type = "google";
		Logger.dLog(TAG, "GetPurchaseType : type = " + type);
		return type;
	}

	public static void Init(Activity activity, final BillingResultListener listener)
	{
		billingController = new BillingController(activity, listener);
		Logger.dLog(TAG, "init");
	}

	public static void CheckInventory(boolean silent, String initialMessage, String exitMessage)
	{
		billingController.checkInventory(silent, initialMessage, exitMessage);
	}

	public static void ConsumePurchase(String purchaseToken, String productId)
	{
		billingController.consumePurchase(purchaseToken, productId);
	}

	public static void StartBilling(final String itemId, final String supplement)
	{
		Logger.dLog(TAG, "StartBilling productId: " + itemId);
		billingController.startBilling(itemId, supplement);
	}

	public static void QuerySkuDetails(List<String> skuArray, boolean returnPrice)
	{
		billingController.querySkuDetails(skuArray, returnPrice);
	}

	/**
	 * Returns the cached product title, or an empty string when the id is not cached or its title
	 * is null.
	 */
	public static String GetProductNameById(String productID)
	{
		SkuDetails skuDetails = billingController.getSkuDetails(productID);
		String title = skuDetails != null ? skuDetails.getTitle() : "";
		return title != null ? title : "";
	}

	public static void resetRunning()
	{
		if(billingController != null)
		{
			billingController.resetRunning();
		}
	}

	public static void destroy()
	{
		if(billingController != null)
		{
			billingController.destroy();
		}
	}
}
