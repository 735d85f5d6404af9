/*
 * Drives the upgrade screen under Robolectric through three outcomes: a billing error, a cancelled
 * purchase, and an already-owned upgrade followed by a lost network. Each test opens the activity
 * through upgrade(), which waits until the OK button is visible, and then reads the status and
 * final text views by id. Any purchase marked owned through IabHelper.setOwnedForTest is cleared
 * after every test, so ownership set in one test cannot change the outcome of another.
 */
package com.nortevia.radar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.nortevia.radar.activities.PurchaseActivity;
import com.nortevia.radar.billing.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** Job 14: the upgrade screen (PurchaseActivity with PurchaseManager and the billing stand-in). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobTest extends JobTestSupport {

    /**
     * Holds the activity from the latest upgrade() call, and text() reads from it. The third test
     * calls upgrade() twice, so its second set of checks reads the newer screen.
     */
    private PurchaseActivity a;

    @After
    public void clearOwned() {
        IabHelper.clearOwnedForTest();
    }

    /** Opens the upgrade screen and waits for its outcome (the OK button). */
    private void upgrade() throws Exception {
        // setup() takes the activity through create, start and resume, so the purchase flow has
        // begun by the time this returns.
        a = Robolectric.buildActivity(PurchaseActivity.class, new Intent(app, PurchaseActivity.class)).setup().get();
        // The OK button turning visible marks every outcome the tests check (error, cancel, owned,
        // no network), so one wait serves all of them.
        waitFor("the upgrade's outcome", () -> a.findViewById(R.id.purchaseOkButton).getVisibility() == View.VISIBLE);
    }

    /**
     * Assumes the id belongs to a TextView; a view of another type would fail the cast.
     */
    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test
    public void unpaidUserGoesThroughPurchaseFlowToBillingErrorAndOkCloses() throws Exception {
        upgrade();
        // With nothing marked owned, the purchase attempt fails, and the whole message, including
        // the IabResult with response 3, is compared word for word.
        assertEquals("Upgrade Error", text(R.id.purchaseStatusText));
        assertEquals("Sorry, but an error occurred while upgrading. Please try again later. Details: Error purchasing: "
                + "IabResult: Billing service unavailable on device. (response: 3)", text(R.id.purchaseFinalText));
        // The OK button finishes the screen, which isFinishing() then reports as true.
        a.findViewById(R.id.purchaseOkButton).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void cancelledPurchaseSaysNoCharges() throws Exception {
        upgrade();
        // onActivityResult is protected in Activity, so it is fetched by reflection and made
        // accessible. Method.invoke still dispatches to PurchaseActivity's override.
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        // Request code 10001, RESULT_CANCELED and a null data intent model the user backing out of
        // the purchase.
        result.invoke(a, 10001, Activity.RESULT_CANCELED, null);
        // Polled rather than checked at once, because the cancel text may be set after invoke
        // returns.
        waitFor("the cancel text", () -> text(R.id.purchaseFinalText).equals("You have canceled the upgrade. No charges were made."));
    }

    @Test
    public void ownedUpgradeAndNoNetworkNeedNoPurchase() throws Exception {
        // Marks "pro_version" as owned before the screen opens, so the flow ends with the
        // already-purchased result.
        IabHelper.setOwnedForTest("pro_version");
        upgrade();
        assertEquals("Already Purchased!", text(R.id.purchaseStatusText));
        assertTrue(text(R.id.purchaseFinalText).startsWith("You already own Weather Radar Widget!"));

        // A null active network makes ConnectivityManager report no connection. Even though
        // "pro_version" is still owned, the second screen is expected to end with the connection
        // error.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        upgrade();
        assertEquals("Upgrade Error", text(R.id.purchaseStatusText));
        assertTrue(text(R.id.purchaseFinalText).startsWith("You need to be connected the internet in order to upgrade."));
    }
}
