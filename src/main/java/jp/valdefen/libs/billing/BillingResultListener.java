package jp.valdefen.libs.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Receives every billing outcome from BillingController. onFinished marks the end of an
 * interactive flow.
 */
public interface BillingResultListener
{
	/**
	 * initialMessage and exitMessage carry the initial and exit messages only with
	 * CAN_START_BILLING, and are empty otherwise.
	 */
	void onInventoryChecked(List<Purchase> purchases, @BillingController.ResultType int result, int code, boolean silent, String initialMessage, String exitMessage);

	void onPurchasesUpdated(List<Purchase> purchases, @BillingController.ResultType int result, int code);

	void onConsumeFinished(String token, String productId, int responseCode);

	void onFinished();

	void onSetupFinished();

	void onSkuDataReceived(List<SkuDetails> skuDetails, int billingResponse);
}
