// Stand-in for Google Play Billing's BillingFlowParams (not available here): what a purchase flow
// buys (the obfuscated account id is not used by this store).
package com.android.billingclient.api;

public class BillingFlowParams {
	SkuDetails skuDetails;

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
			return this;
		}

		public BillingFlowParams build() {
			// Missing SkuDetails passes here; the real build() throws IllegalArgumentException.
			return params;
		}
	}
}
