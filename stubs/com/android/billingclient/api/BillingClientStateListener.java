// Stand-in for Google Play Billing's BillingClientStateListener (not available here): told when
// the connection setup finishes or the service disconnects.
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult billingResult);

	void onBillingServiceDisconnected();
}
