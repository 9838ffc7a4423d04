// Stand-in for the in-app billing helper and the store's billing service behind it. No store is here, so it
// answers unpaid: setup succeeds, an inventory query finds no purchases and no product details, and a
// purchase flow ends in a failure result. The key is not checked. Answers come on the main thread after the
// call returns. Only a test's own calls change that: queuePurchaseForNextFlow makes the next flow report a
// purchase (the server still decides whether it counts); setStoreForTests says whether subscriptions are
// supported and which product details (prices) the store gives.
package com.drasario.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    private static Purchase sQueuedPurchase;
    private static boolean sSubscriptionsSupported = true;
    private static Map<String, SkuDetails> sStoreDetails = new HashMap<String, SkuDetails>();

    public boolean mAsyncInProgress = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed = false;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public static void queuePurchaseForNextFlow(Purchase purchase) {
        sQueuedPurchase = purchase;
    }

    public static void setStoreForTests(boolean subscriptionsSupported, Map<String, SkuDetails> details) {
        sSubscriptionsSupported = subscriptionsSupported;
        sStoreDetails = details;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        answer(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public boolean subscriptionsSupported() {
        return sSubscriptionsSupported;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // Purchases are never listed, so the inventory holds product details only; a real store
        // query also returns the account's owned items.
        final Inventory inventory = new Inventory();
        for (String sku : moreSkus) {
            if (querySkuDetails && sStoreDetails.containsKey(sku)) {
                inventory.mSkuDetails.put(sku, sStoreDetails.get(sku));
            }
        }
        answer(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        // A real store returns the purchase of the requested SKU; here sku, itemType, the activity
        // and extraData are ignored, and whatever purchase is queued is reported, once only.
        final Purchase purchase = sQueuedPurchase;
        sQueuedPurchase = null;
        answer(new Runnable() {
            public void run() {
                if (purchase != null) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "No store is available to take payment."), null);
                }
            }
        });
    }

    // No store screen is ever started, so no activity result belongs to this helper.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mDisposed = true;
        mAsyncInProgress = false;
    }

    private void answer(final Runnable callback) {
        mAsyncInProgress = true;
        mHandler.post(new Runnable() {
            public void run() {
                mAsyncInProgress = false;
                if (!mDisposed) {
                    callback.run();
                }
            }
        });
    }
}
