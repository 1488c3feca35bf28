// Stand-in for the Play Billing client's ConsumeResponseListener (see BillingClient).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
