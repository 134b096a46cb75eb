// Stand-in for Google Play Billing's PurchasesUpdatedListener (not available here): told how a
// purchase flow ended, with its purchases (null when there are none).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
