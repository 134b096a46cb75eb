// Stand-in for Google Play Billing's SkuDetails (not available here): a store item made from its
// JSON, whose getters read the JSON fields.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final String originalJson;
	private final JSONObject json;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		originalJson = jsonSkuDetails;
		// An empty productId is accepted here; the real constructor throws
		// IllegalArgumentException.
		json = new JSONObject(jsonSkuDetails);
	}

	public String getSku() {
		return json.optString("productId");
	}

	public String getType() {
		return json.optString("type");
	}

	public String getTitle() {
		return json.optString("title");
	}

	@Override
	public String toString() {
		return "SkuDetails: " + originalJson;
	}
}
