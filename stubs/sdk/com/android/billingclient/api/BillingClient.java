// Stand-in for the Play Billing client's BillingClient (com.android.billingclient:billing), whose
// only served version (4.0.0) lacks Purchase.getSku(). It talks to the phone's Play Store through
// its billing service binding and answers unpaid: the store sells the items of its catalogue
// (the resource /billing-catalogue.json), nothing is owned, and a purchase flow ends without payment.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class BillingClient {
	public interface BillingResponseCode {
		int SERVICE_DISCONNECTED = -1;
		int OK = 0;
		int USER_CANCELED = 1;
		int BILLING_UNAVAILABLE = 3;
		int DEVELOPER_ERROR = 5;
		int ITEM_NOT_OWNED = 8;
	}

	public interface SkuType {
		String INAPP = "inapp";
	}

	public static final class Builder {
		private final Context context;
		private PurchasesUpdatedListener listener;

		private Builder(Context context) {
			this.context = context;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(context, listener);
		}
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	private final Context context;
	private final PurchasesUpdatedListener listener;
	private final Handler main = new Handler(Looper.getMainLooper());
	private boolean ready;

	private BillingClient(Context context, PurchasesUpdatedListener listener) {
		this.context = context.getApplicationContext();
		this.listener = listener;
	}

	public void startConnection(final BillingClientStateListener stateListener) {
		Intent service = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		boolean bound = context.bindService(service, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				ready = true;
				stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				ready = false;
				stateListener.onBillingServiceDisconnected();
			}
		}, Context.BIND_AUTO_CREATE);
		if (!bound)
			post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE)));
	}

	public boolean isReady() {
		return ready;
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		final BillingResult result = new BillingResult(!ready ? BillingResponseCode.SERVICE_DISCONNECTED
			: params.skuDetails == null ? BillingResponseCode.DEVELOPER_ERROR : BillingResponseCode.USER_CANCELED);
		post(() -> listener.onPurchasesUpdated(result, null));
		return result.getResponseCode() == BillingResponseCode.USER_CANCELED ? new BillingResult(BillingResponseCode.OK) : result;
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
		if (!ready) {
			post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null));
			return;
		}
		final List<SkuDetails> found = new ArrayList<>();
		try (InputStream in = BillingClient.class.getResourceAsStream("/billing-catalogue.json")) {
			JSONArray catalogue = new JSONArray(in == null ? "[]" : new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			for (int i = 0; i < catalogue.length(); i++) {
				SkuDetails details = new SkuDetails(catalogue.getJSONObject(i).toString());
				if (params.skus.contains(details.getSku()) && params.type.equals(details.getType()))
					found.add(details);
			}
		} catch (java.io.IOException | JSONException e) {
			post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.DEVELOPER_ERROR), null));
			return;
		}
		post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
	}

	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
		final BillingResult result = ownership();
		post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
		final BillingResult result = ownership();
		post(() -> responseListener.onAcknowledgePurchaseResponse(result));
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		if (!ready)
			return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);
		return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), new ArrayList<Purchase>());
	}

	/** Nothing is owned on this store, so no token names an owned purchase. */
	private BillingResult ownership() {
		return new BillingResult(ready ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.SERVICE_DISCONNECTED);
	}

	private void post(Runnable runnable) {
		main.post(runnable);
	}
}
