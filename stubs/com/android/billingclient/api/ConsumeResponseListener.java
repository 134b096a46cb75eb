// Stand-in for Google Play Billing's ConsumeResponseListener (not available here): told how a
// consume request for a token ended.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
