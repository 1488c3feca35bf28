/*
 * Wraps the Play Billing client for a native game layer and reports every result through
 * CDAndroidNativeCalls. onCreate must run first, because it builds the client (with this object as
 * purchase listener) and allocates every collection. initGlue then connects; on success it runs
 * QueryPurchases, which caches owned purchases and feeds them through onPurchasesUpdated. The
 * caller registers SKUs with addKnownSKU, fetches their details with requestItemList, and reports
 * them with iterateItemList. startTransaction launches a purchase and records the caller's
 * transaction ID by SKU; onPurchasesUpdated reads that ID when reporting, and consumePurchase
 * removes it.
 */
package com.dorralio.mynba2k20;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the billing client's purchase listener in onCreate, so launchBillingFlow results
 * arrive in onPurchasesUpdated; QueryPurchases also calls that method directly with cached
 * purchases.
 */
public class CDGooglePurchaseGlue implements PurchasesUpdatedListener
{
    public static final String TAG = CDGooglePurchaseGlue.class.getSimpleName();
    public static final boolean DEBUG = false;

    public Activity mActivity = null;

    public BillingClient mBillingClient = null;

    /**
     * Set true only when setup finishes with OK and set false on disconnect; canMakePurchase also
     * requires the client to report ready.
     */
    public boolean bCanMakePurchase = false;
    /**
     * Nothing in this class assigns it, so isInSandbox returns false unless another class writes
     * this public field.
     */
    public boolean bIsInSandbox     = false;

    /**
     * SKU IDs sent to requestItemList's query; addKnownSKU appends without filtering duplicates.
     */
    public List<String> mKnownSKUs = null;
    /**
     * Replaced as a whole by each successful details query; startTransaction and iterateItemList
     * read whatever the last success stored.
     */
    public List<SkuDetails> mSKUDetailsList = null;
    /**
     * Filled only by QueryPurchases, skipping entries already present by equals; alreadyOwnSKU
     * reads it and removePurchaseFromInventory shrinks it.
     */
    public List<Purchase> mOwnedPurchases = null;
    /**
     * Already-acknowledged purchases seen by onPurchasesUpdated, replayed to native code by
     * requestEntitlements.
     */
    public List<Purchase> mEntitlementPurchaseList = null;

    // This map stores a mapping between SKU and the corresponding transactionID for that SKU
    public HashMap<String, String> mTransactionIDSku;

    /**
     * enablePendingPurchases lets PENDING purchases reach onPurchasesUpdated, which reports their
     * SKU to native code.
     */
    public void onCreate(Activity fActivity, Bundle fSavedInstanceState)
    {
        mActivity = fActivity;

        BillingClient.Builder lBuilder = BillingClient.newBuilder(mActivity);
        lBuilder.setListener(this);
        lBuilder.enablePendingPurchases();
        mBillingClient = lBuilder.build();

        mKnownSKUs = new ArrayList<String>();
        mSKUDetailsList = new ArrayList<SkuDetails>();
        mOwnedPurchases = new ArrayList<Purchase>();

        mTransactionIDSku = new HashMap<String, String>();

        mEntitlementPurchaseList = new ArrayList<Purchase>();
    }

    public void onStart(Activity fActivity) {}

    public void onResume() {}

    public void onStop() {}

    public void onDestroy() {}

    public void onActivityResult(Activity fActivity, int requestCode, int resultCode, Intent intent) {}


    /**
     * Connection is asynchronous: bCanMakePurchase becomes true only later in the callback, so
     * canMakePurchase called right after initGlue still returns false. Does nothing if onCreate
     * has not built the client.
     */
    public void initGlue()
    {
        if (mBillingClient != null)
        {
            mBillingClient.startConnection(new BillingClientStateListener()
            {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult)
                {

                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
                    {
                        bCanMakePurchase = true;
                        // Runs only after a successful setup, because querying cached purchases
                        // needs a connected client.
                        QueryPurchases();
                    }
                }

                @Override
                public void onBillingServiceDisconnected()
                {
                    bCanMakePurchase = false;
                    // 11: can make payments
                    CDAndroidNativeCalls.deliverBoolean(11, false);
                }
            });
        }
    }


    /**
     * Finds the SKU details case-insensitively in the list from the last successful
     * requestItemList, so that query must have completed first. Returns the caller's ID unchanged.
     * Example: startTransaction("coins_100", "7") maps coins_100 to "7", and a later purchase
     * update for coins_100 reports transaction "7". A second call for the same SKU overwrites the
     * stored ID.
     */
    public String startTransaction(String fItemIdentifier, String fTransactionID)
    {
        SkuDetails lProductDetails = null;

        for (SkuDetails lSKUDetails : mSKUDetailsList)
        {
            if (lSKUDetails.getSku().compareToIgnoreCase(fItemIdentifier) == 0)
            {
                lProductDetails = lSKUDetails;
                break;
            }
        }

        BillingFlowParams.Builder lBillingFlowBuilder = BillingFlowParams.newBuilder();
        lBillingFlowBuilder.setSkuDetails(lProductDetails);
        BillingFlowParams flowParams = lBillingFlowBuilder.build();
        mBillingClient.launchBillingFlow(mActivity, flowParams);

        mTransactionIDSku.put (fItemIdentifier, fTransactionID);

        return  fTransactionID;
    }

    /**
     * True only when setup succeeded, no disconnect has been seen since, and the client currently
     * reports ready.
     */
    public boolean canMakePurchase()
    {
        if (bCanMakePurchase  && (mBillingClient != null) && mBillingClient.isReady())
            return  true;

        return false;
    }

    public boolean isInSandbox()
    {
        return bIsInSandbox;
    }

    /**
     * For each stored entitlement, sends the purchase object before its SKU, then sends the
     * completion flag, even when the list is empty.
     */
    public void requestEntitlements()
    {
        for (Purchase lPurchase : mEntitlementPurchaseList)
        {
            // 34: purchase object, 13: entitlement product id
            CDAndroidNativeCalls.deliverObject(34, lPurchase);
            CDAndroidNativeCalls.deliverString(13, lPurchase.getSku());
        }

        // 14: entitlements received
        CDAndroidNativeCalls.deliverBoolean(14, true);
    }



    public void addKnownSKU(String fItemID)
    {
        mKnownSKUs.add(fItemID);
    }

    /**
     * Queries only in-app SKU details. When the client is missing or not ready, nothing is
     * delivered at all, not even the failure flag.
     */
    public void requestItemList()
    {
        if ((mBillingClient != null) && mBillingClient.isReady())
        {
            List<String> lSkuList = mKnownSKUs;
            SkuDetailsParams.Builder lSkuDetailsParami = SkuDetailsParams.newBuilder();
            lSkuDetailsParami.setSkusList(lSkuList).setType(BillingClient.SkuType.INAPP);

            mBillingClient.querySkuDetailsAsync(lSkuDetailsParami.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
                        {
                            // Process the result; 9: item list received
                            if ((billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) || (skuDetailsList == null))
                            {
                                CDAndroidNativeCalls.deliverBoolean(9, false);
                            }
                            else
                            {
                                // Replaces the previous details; a failed query leaves the old
                                // list in place.
                                mSKUDetailsList = skuDetailsList;
                                CDAndroidNativeCalls.deliverBoolean(9, true);
                            }
                        }
                    });
        }
    }

    /**
     * Reports every cached SKU with an empty country code and the original price in micros as a
     * decimal string (e.g. 1990000 micros, i.e. 1.99 units, becomes "1990000"), then sends the
     * completion flag even if the list is empty.
     */
    public void iterateItemList()
    {
        for (SkuDetails fSkuDetails : mSKUDetailsList)
        {
            String lCountryCode = "";
            CDAndroidNativeCalls.deliverPurchaseItemDescription(
                    fSkuDetails.getDescription(),
                    "GOOGLE_PLAY",
                    fSkuDetails.getPrice(),
                    fSkuDetails.getSku(),
                    lCountryCode,
                    fSkuDetails.getTitle(),
                    Long.toString(fSkuDetails.getOriginalPriceAmountMicros()),
                    fSkuDetails.getPriceCurrencyCode());
        }

        // 10: item list iteration completed
        CDAndroidNativeCalls.deliverBoolean(10, true);
    }



    /**
     * Consumes by purchase token and silently does nothing if the client is not ready or the
     * purchase is null. The numeric transaction ID is passed back both as a string and as an int,
     * together with the SKU, purchase and pre-purchase flag.
     */
    public void consumePurchase(final Purchase fPurchase, boolean fPrePurchaseConsumption, final int fTransactionID)
    {
        if ((mBillingClient != null) && mBillingClient.isReady() && (fPurchase != null))
        {
            final String strTransactionID = Integer.toString(fTransactionID);
            ConsumeResponseListener listener = new ConsumeResponseListener()
            {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
                {
                    CDAndroidNativeCalls.deliverConsumptionResponse(billingResult.getResponseCode(),
                            strTransactionID,
                            fPurchase.getSku(),
                            fPurchase,
                            fPrePurchaseConsumption,
                            fTransactionID);

                    // Runs for any response code, so afterwards a purchase of this SKU reports an
                    // empty transaction ID until startTransaction records a new one.
                    if (mTransactionIDSku.containsKey(fPurchase.getSku()))
                    {
                        mTransactionIDSku.remove(fPurchase.getSku());
                    }
                }
            };

            ConsumeParams.Builder lConsumeParams = ConsumeParams.newBuilder();
            lConsumeParams.setPurchaseToken(fPurchase.getPurchaseToken());
            ConsumeParams consumeParams = lConsumeParams.build();
            mBillingClient.consumeAsync(consumeParams, listener);
        }
    }


    /**
     * Returns the first owned purchase whose SKU matches case-insensitively, or null. Only
     * purchases loaded by QueryPurchases are searched, not ones that arrived later through
     * onPurchasesUpdated.
     */
    public Purchase alreadyOwnSKU(String fProductID)
    {
        try
        {
            if (mOwnedPurchases != null)
            {
                for (Purchase lPurchase : mOwnedPurchases)
                {
                    if (lPurchase.getSku().compareToIgnoreCase(fProductID) == 0)
                    {
                        return  lPurchase;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.d (TAG, Log.getStackTraceString(ex.getCause().getCause()));
        }

        return  null;
    }

    /**
     * Match uses Purchase.equals; returns whether an entry was removed.
     */
    public boolean removePurchaseFromInventory(Purchase fPurchase)
    {
        if (mOwnedPurchases.contains(fPurchase))
        {
            mOwnedPurchases.remove(fPurchase);
            return  true;
        }

        return  false;
    }

    // Purchase lifecycle
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        // With OK and a non-null list, each purchase goes to one branch. Purchased and
        // unacknowledged ones are reported with JSON details. Pending ones report only their SKU.
        // Acknowledged ones are stored as entitlements without immediate delivery. Any other
        // purchase is ignored. Other result codes send an empty purchase response carrying just
        // the code.
        if ((billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) && (purchases != null))
        {
            for (Purchase lPurchase : purchases)
            {
                if (lPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !lPurchase.isAcknowledged())
                {
                    String lTransactionID;

                    if (mTransactionIDSku.containsKey(lPurchase.getSku()))
                    {
                        lTransactionID = mTransactionIDSku.get(lPurchase.getSku());
                    }
                    else
                    {
                        // Empty for SKUs not started through startTransaction, e.g. purchases
                        // surfaced by QueryPurchases.
                        lTransactionID = "";
                    }

                    // If any put throws, message stays empty and the purchase is still delivered
                    // below.
                    JSONObject purchaseObject = new JSONObject();
                    String message = "";
                    try
                    {
                        purchaseObject.put("purchaseToken", lPurchase.getPurchaseToken());
                        purchaseObject.put("sku", lPurchase.getSku());
                        purchaseObject.put("orderID", lPurchase.getOrderId());
                        purchaseObject.put("transactionID", lTransactionID);
                        purchaseObject.put("time", lPurchase.getPurchaseTime());
                        purchaseObject.put("state", lPurchase.getPurchaseState());
                        // Requires mActivity, set in onCreate.
                        purchaseObject.put("packageName", mActivity.getApplicationContext().getPackageName());
                        message = purchaseObject.toString();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    // 34: purchase object
                    CDAndroidNativeCalls.deliverObject(34, lPurchase);
                    // The purchase object is delivered before the purchase response.
                    CDAndroidNativeCalls.deliverPurchaseResponse(billingResult.getResponseCode(), lTransactionID, lPurchase.getSku(), message);

                }
                else if (lPurchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                {
                    // 9: purchase pending
                    CDAndroidNativeCalls.deliverString (9, lPurchase.getSku());
                }
                else if (lPurchase.isAcknowledged())
                {
                    mEntitlementPurchaseList.add (lPurchase);
                }
            }
        }
        else if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.USER_CANCELED)
        {
            // Cancellation and other failures deliver the same empty response; only the response
            // code tells them apart.
            CDAndroidNativeCalls.deliverPurchaseResponse (billingResult.getResponseCode(), "", "", "");
        }
        else
        {
            CDAndroidNativeCalls.deliverPurchaseResponse (billingResult.getResponseCode(), "", "", "");
        }
    }

    /**
     * Acknowledges by purchase token; nothing happens when the client is not ready or the purchase
     * is null.
     */
    public void acknowledgePurchase(Purchase fPurchase, boolean fPrePurchaseAcknowledgement, final int fTransactionID)
    {
        if ((mBillingClient != null) && mBillingClient.isReady() && (fPurchase != null))
        {
            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener()
            {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                {
                }
            };

            AcknowledgePurchaseParams.Builder lConsumeParams = AcknowledgePurchaseParams.newBuilder();
            lConsumeParams.setPurchaseToken(fPurchase.getPurchaseToken());
            AcknowledgePurchaseParams acknowledgePurchaseParams = lConsumeParams.build();
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
        }
    }



    /**
     * Synchronously reads the client's cached in-app purchases and merges them into
     * mOwnedPurchases without duplicates. It then passes the full list through onPurchasesUpdated,
     * so unacknowledged purchases are reported, pending ones announced and acknowledged ones
     * stored as entitlements.
     */
    public void QueryPurchases()
    {
        Purchase.PurchasesResult queryPurchaseResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

        if ((mBillingClient != null) && (queryPurchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK))
        {
            List<Purchase> purchasesList = queryPurchaseResult.getPurchasesList();
            for (Purchase lPurchase : purchasesList)
            {
                if (!mOwnedPurchases.contains(lPurchase))
                {
                    mOwnedPurchases.add(lPurchase);
                }
            }

            onPurchasesUpdated (queryPurchaseResult.getBillingResult(), queryPurchaseResult.getPurchasesList());
        }
    }
}
