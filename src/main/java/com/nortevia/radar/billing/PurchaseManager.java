/*
 * Tracks whether the user owns the "pro_version" in-app product and sells it through IabHelper.
 * startSetup checks the network, builds the helper and, once setup succeeds, queries the
 * inventory. inventoryListener then sets proStatus and posts onDetermined to the UI thread.
 * launchPurchaseFlow needs the helper from a successful startSetup, and its result arrives in
 * purchaseListener, which updates proStatus and runs onPurchased. Every failure goes through
 * showError, which records the message, resets proStatus to 2 and still posts onDetermined, so a
 * caller waiting on the check is released.
 */
package com.nortevia.radar.billing;

import android.app.Activity;

import com.nortevia.radar.RadarUtils;

public class PurchaseManager {
    private Activity activity;
    public IabHelper helper;
    /**
     * Three states: 2 at start and after any error, 1 when pro_version is owned or was just
     * bought, and 0 when the query found no such purchase or a different SKU was bought.
     */
    public int proStatus = 2;
    public String errorMessage = null;
    /**
     * Callers assign these before startSetup or launchPurchaseFlow, and a null callback is simply
     * skipped. onDetermined is posted to the UI thread, while onPurchased runs directly on the
     * purchase listener's thread.
     */
    public Runnable onDetermined = null;
    public Runnable onPurchased = null;

    public PurchaseManager(Activity activity) {
        this.activity = activity;
    }

    private void log(String message) {
        RadarUtils.logDebug("Purchases: " + message, activity);
    }

    private void showError(String message) {
        RadarUtils.logDebug("**** Purchases: In-App Purchase Error: " + message, activity);
        // Nothing clears errorMessage, so after a later success it still holds the last error
        // text.
        errorMessage = message;
        proStatus = 2;
        if (onDetermined != null) {
            log("Running OnDetermined");
            activity.runOnUiThread(onDetermined);
        } else {
            log("OnDetermined is null, cannot run.");
        }
    }

    public void startSetup() {
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        // On this path the helper is never created, so helper stays null and a later
        // launchPurchaseFlow call would throw NullPointerException.
        if (!RadarUtils.isNetworkAvailable(activity)) {
            showError("You need to be connected the internet in order to upgrade. Please make sure airplane mode is turned off and that you are connected to a WiFi or cellular network.");
            return;
        } else {
            log("Creating IAB helper.");
            helper = new IabHelper(activity, base64EncodedPublicKey);
            helper.enableDebugLogging(false);
            log("Starting setup.");
            helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    log("Setup finished.");
                    if (!result.isSuccess()) {
                        showError("Sorry, but an error occurred while upgrading. Please try again later. Details: " + "Problem setting up in-app billing: " + result);
                        return;
                    }
                    // Have we been disposed of in the meantime? If so, quit.
                    if (helper == null) return;
                    log("Setup successful. Querying inventory.");
                    // The inventory query starts only after setup succeeds, and its outcome is
                    // handled by inventoryListener.
                    helper.queryInventoryAsync(inventoryListener);
                }// onIabSetupFinished
            });
        }
    }

    boolean verifyPurchase(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();
        log("Payload of Purchase: " + payload);
        return true;
    }

    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            log("Query inventory finished.");
            // Have we been disposed of in the meantime? If so, quit.
            if (helper == null) return;
            // Is it a failure?
            if (result.isFailure()) {
                showError("Sorry, but an error occurred while upgrading. Please try again later. Details: " + "Failed to query inventory: " + result);
                return;
            }
            log("Query inventory was successful.");
            // Do we have the premium upgrade?
            Purchase premiumPurchase = inventory.getPurchase("pro_version");
            // Because of the short-circuit, verifyPurchase is consulted only when a pro_version
            // purchase exists; a missing purchase gives hasPro false and proStatus 0.
            boolean hasPro = premiumPurchase != null && verifyPurchase(premiumPurchase);
            log("Inventory query finished. Has Pro? " + hasPro);
            if (hasPro) {
                proStatus = 1;
            } else {
                proStatus = 0;
            }
            if (onDetermined != null) {
                // Run the supplied on-determined callback.
                log("Running OnDetermined.");
                activity.runOnUiThread(onDetermined);
            } else {
                log("OnDetermined is null, can't run.");
            }
        }
    };

    public void launchPurchaseFlow() {
        log("Launching Purchase Flow For Upgrade...");
        // The helper must come from a finished startSetup. The empty string is the developer
        // payload that verifyPurchase later logs.
        helper.launchPurchaseFlow(activity, "pro_version", 10001, purchaseListener, "");
    }

    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            log("Purchase finished: Response Code: " + result.getResponse() + ", " + result + ", Purchase: " + purchase);
            // if we were disposed of in the meantime, quit.
            if (helper == null) return;
            if (result.isFailure()) {
                // This one response code gets a cancellation message, and every other failure gets
                // the generic error with the result details appended.
                if (result.getResponse() == -1005) {
                    showError("You have canceled the upgrade. No charges were made.");
                } else {
                    showError("Sorry, but an error occurred while upgrading. Please try again later. Details: " + "Error purchasing: " + result);
                }
                return;
            }
            if (!verifyPurchase(purchase)) {
                showError("Sorry, but an error occurred while upgrading. Please try again later. Details: Error purchasing. Authenticity verification failed.");
                log("Error details: payload string: " + purchase.getDeveloperPayload());
                return;
            }
            log("Purchase successful.");
            // Resetting first means a successful purchase of any other SKU ends at 0, and only
            // pro_version raises it to 1 and triggers onPurchased. onDetermined is not run on this
            // path.
            proStatus = 0;
            if (purchase.getSku().equals("pro_version")) {
                // bought the premium upgrade!
                log("Purchase is pro upgrade. Thanking user.");
                proStatus = 1;
                if (onPurchased != null) {
                    onPurchased.run();
                }
            }
        }

    };
}
