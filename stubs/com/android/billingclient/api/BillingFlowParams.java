// Stand-in for Google Play Billing's BillingFlowParams (not available here): what a purchase flow
// buys, and for which obfuscated account.
package com.android.billingclient.api;

public class BillingFlowParams {
	SkuDetails skuDetails;
	String obfuscatedAccountId;

	private BillingFlowParams() {}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private final BillingFlowParams params = new BillingFlowParams();

		public Builder setSkuDetails(SkuDetails skuDetails) {
			params.skuDetails = skuDetails;
			return this;
		}

		public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
			params.obfuscatedAccountId = obfuscatedAccountId;
			return this;
		}

		public BillingFlowParams build() {
			return params;
		}
	}
}
