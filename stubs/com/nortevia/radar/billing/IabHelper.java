/**
 * Stand-in for the in-app billing helper (the billing service is not available here): setup succeeds,
 * the inventory holds only skus a test marked owned, and a purchase flow fails at once as there is no store.
 */
package com.nortevia.radar.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private static final Set<String> owned = Collections.synchronizedSet(new HashSet<String>());

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnIabSetupFinishedListener setupListener;
    private QueryInventoryFinishedListener inventoryListener;
    private OnIabPurchaseFinishedListener purchaseListener;
    /** Set by launchPurchaseFlow; cleared by dispose. */
    private boolean flowLaunched = false;
    private int requestCode;

    /**
     * Unlike the real helper, which keeps the application context and the key used to check
     * purchase signatures, this one ignores both arguments.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Only a test calls this; nothing in the app, a start or a setting may. */
    public static void setOwnedForTest(String sku) {
        owned.add(sku);
    }

    public static void clearOwnedForTest() {
        owned.clear();
    }

    public void enableDebugLogging(boolean enable) {
    }

    /**
     * Unlike the real helper, which binds to the billing service and can report failure, setup
     * here always posts success to the main thread.
     */
    public void startSetup(OnIabSetupFinishedListener l) {
        setupListener = l;
        handler.post(new Runnable() {
            public void run() {
                OnIabSetupFinishedListener target = setupListener;
                if (target != null) target.onIabSetupFinished(new IabResult(0, "Setup successful."));
            }
        });
    }

    /**
     * There is no setup check here; the real helper throws when it is queried before setup.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener l) {
        inventoryListener = l;
        final Inventory inventory = new Inventory();
        synchronized (owned) {
            for (String sku : new ArrayList<String>(owned)) inventory.addPurchase(new Purchase(sku, ""));
        }
        handler.post(new Runnable() {
            public void run() {
                QueryInventoryFinishedListener target = inventoryListener;
                if (target != null) target.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    /** There is no store to sell anything, so the flow fails at once. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener l, String payload) {
        this.flowLaunched = true;
        this.requestCode = requestCode;
        this.purchaseListener = l;
        handler.post(new Runnable() {
            public void run() {
                OnIabPurchaseFinishedListener target = purchaseListener;
                if (target != null) target.onIabPurchaseFinished(new IabResult(3, "Billing service unavailable on device."), null);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (!flowLaunched || requestCode != this.requestCode) return false;
        IabResult result = resultCode == Activity.RESULT_CANCELED
                ? new IabResult(-1005, "User canceled.")
                : new IabResult(-1002, "Null data in IAB activity result.");
        if (purchaseListener != null) purchaseListener.onIabPurchaseFinished(result, null);
        return true;
    }

    public void dispose() {
        flowLaunched = false;
        setupListener = null;
        inventoryListener = null;
        purchaseListener = null;
    }
}
