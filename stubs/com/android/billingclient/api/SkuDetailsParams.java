// Stand-in for Google Play Billing's SkuDetailsParams (not available here): the skus and the sku
// type that a SkuDetails query asks for.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
	List<String> skusList;
	String skuType;

	private SkuDetailsParams() {}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private final SkuDetailsParams params = new SkuDetailsParams();

		public Builder setSkusList(List<String> skusList) {
			params.skusList = skusList;
			return this;
		}

		public Builder setType(String type) {
			params.skuType = type;
			return this;
		}

		public SkuDetailsParams build() {
			// Unset skus or type pass here; the real build() throws for either.
			return params;
		}
	}
}
