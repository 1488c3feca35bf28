// Stand-in for the Play Billing client's Purchase (see BillingClient), read from its JSON, with
// the getSku() of the client lines before 4.0.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
	public interface PurchaseState {
		int UNSPECIFIED_STATE = 0;
		int PURCHASED = 1;
		int PENDING = 2;
	}

	public static class PurchasesResult {
		private final BillingResult billingResult;
		private final List<Purchase> purchases;

		PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
			this.billingResult = billingResult;
			this.purchases = purchases;
		}

		public int getResponseCode() {
			return billingResult.getResponseCode();
		}

		public BillingResult getBillingResult() {
			return billingResult;
		}

		public List<Purchase> getPurchasesList() {
			return purchases;
		}
	}

	private final String originalJson;
	private final JSONObject json;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		originalJson = jsonPurchaseInfo;
		json = new JSONObject(jsonPurchaseInfo);
	}

	public String getSku() {
		return json.optString("productId");
	}

	public String getOrderId() {
		return json.optString("orderId");
	}

	public String getPurchaseToken() {
		return json.optString("purchaseToken", json.optString("token"));
	}

	public long getPurchaseTime() {
		return json.optLong("purchaseTime");
	}

	/** The JSON's purchaseState is 0 purchased, 4 pending. */
	public int getPurchaseState() {
		switch (json.optInt("purchaseState", 1)) {
			case 0:
				return PurchaseState.PURCHASED;
			case 4:
				return PurchaseState.PENDING;
			default:
				return PurchaseState.UNSPECIFIED_STATE;
		}
	}

	public boolean isAcknowledged() {
		return json.optBoolean("acknowledged");
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Purchase && originalJson.equals(((Purchase) other).originalJson);
	}

	@Override
	public int hashCode() {
		return originalJson.hashCode();
	}
}
