/*
 * Runs the pro upgrade screen. onCreate builds a PurchaseManager, registers a callback, and starts
 * setup. Once the manager knows the pro status, the callback either launches the purchase flow,
 * reports the item as already owned, or shows the manager's error. Every outcome fills the status
 * and final texts and reveals the OK button, which closes the activity. Purchase results returning
 * through onActivityResult are forwarded to the manager's helper, and onDestroy disposes of that
 * helper. The two IabHelper listeners handle inventory and purchase results against the iabHelper
 * field, and they share the proUnlocked flag.
 */
package com.nortevia.radar.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortevia.radar.R;
import com.nortevia.radar.RadarUtils;
import com.nortevia.radar.billing.IabHelper;
import com.nortevia.radar.billing.IabResult;
import com.nortevia.radar.billing.Inventory;
import com.nortevia.radar.billing.Purchase;
import com.nortevia.radar.billing.PurchaseManager;

public class PurchaseActivity extends Activity {

	/**
	 * Both listeners return early while this is null.
	 */
	IabHelper iabHelper;
	PurchaseManager billingService;

	/**
	 * Set by the listeners once a "pro_version" purchase is found or completed.
	 */
	boolean proUnlocked = false;

	/**
	 * Lets the anonymous listener classes reach the activity, since inside them "this" means the
	 * inner object.
	 */
	private PurchaseActivity self = this;
	public PurchaseActivity() {
		MainActivity.currentActivity = this;
	}




	/**
	 * Installed as the manager's onPurchased before the purchase flow launches. It shows the
	 * success texts and the OK button.
	 */
	Runnable upgradeRunnable = new Runnable() {

		@Override
		public void run() {
			TextView statusText = (TextView)findViewById(R.id.purchaseStatusText);
			statusText.setText("Upgrade Complete!");
			TextView finalText = (TextView)findViewById(R.id.purchaseFinalText);
			finalText.setText("Thank you for upgrading Weather Radar Widget! All pro features have been unlocked.");
			findViewById(R.id.purchaseOkButton).setVisibility(View.VISIBLE);
		}

	};

	/**
	 * After a successful query, it checks for an owned "pro_version" purchase. If none is owned it
	 * starts a purchase, otherwise it shows the already-purchased message.
	 */
	IabHelper.QueryInventoryFinishedListener mInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			logMessage("Query inventory finished.");

			if (iabHelper == null) return;

			if (result.isFailure()) {
				showError("Sorry, but an error occurred while upgrading. Please try again later. Details: Failed to query inventory: " + result);
				return;
			}

			logMessage("Query inventory was successful.");


			Purchase premiumPurchase = inventory.getPurchase("pro_version");
			// Unlocked only when the purchase exists and also passes verifyPurchase.
			proUnlocked = (premiumPurchase != null && verifyPurchase(premiumPurchase));
			logMessage("Inventory query finished. User is " + (proUnlocked?"Pro":"NOT PRO"));

			if(!proUnlocked) startPurchase();
			else {
				TextView statusText = (TextView)findViewById(R.id.purchaseStatusText);
				statusText.setText("Already Purchased!");
				TextView finalText = (TextView)findViewById(R.id.purchaseFinalText);
				finalText.setText("You already own Weather Radar Widget! All pro features have been unlocked; no charges were made.");
				findViewById(R.id.purchaseOkButton).setVisibility(View.VISIBLE);
			}

		}
	};


	IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			logMessage("Purchase finished: Response Code: "+result.getResponse()+", " + result + ", Purchase: " + purchase);

			if (iabHelper == null) return;

			if (result.isFailure()) {

				// -1005: the user canceled the purchase
				if(result.getResponse() == -1005)
					showError("You have canceled the upgrade. No charges were made.");
				else
					showError("Sorry, but an error occurred while upgrading. Please try again later. Details: Error purchasing: " + result);

				return;
			}

			// A failed check stops here with an error, and the payload is logged for diagnosis.
			if (!verifyPurchase(purchase)) {
				showError("Sorry, but an error occurred while upgrading. Please try again later. Details: Error purchasing. Authenticity verification failed.");
				logMessage("Error details: payload string: "+purchase.getDeveloperPayload());
				return;
			}

			logMessage("Purchase successful.");

			// Only the "pro_version" SKU updates the screen, so a success for any other SKU leaves
			// the UI unchanged.
			if (purchase.getSku().equals("pro_version")) {
				logMessage("Purchase is pro upgrade. Thanking user.");
				proUnlocked = true;

				TextView statusText = (TextView)findViewById(R.id.purchaseStatusText);
				statusText.setText("Upgrade Complete!");
				TextView finalText = (TextView)findViewById(R.id.purchaseFinalText);
				finalText.setText("Thank you for upgrading Weather Radar Widget! All pro features have been unlocked.");
				findViewById(R.id.purchaseOkButton).setVisibility(View.VISIBLE);
			}

		}
	};

	private void startPurchase() {
		TextView statusText = (TextView)findViewById(R.id.purchaseStatusText);
		statusText.setText("Upgrade In Progress...");
		logMessage("Launching Purchase Flow For Upgrade...");
		// Request code 10001 tags this flow's result when it comes back through onActivityResult.
		// The developer payload is empty.
		iabHelper.launchPurchaseFlow(self, "pro_version", 10001, purchaseListener, "");
	}

	private void logMessage(String msg) {
		RadarUtils.logDebug("Purchases: "+msg, self);
	}


	/**
	 * Logs with a visible marker, then shows "Upgrade Error" with the message and reveals OK so
	 * the user can leave.
	 */
	void showError(String msg) {
		RadarUtils.logDebug("**** Purchases: In-App Purchase Error: "+msg, this);
		TextView statusText = (TextView)findViewById(R.id.purchaseStatusText);
		statusText.setText("Upgrade Error");
		TextView finalText = (TextView)findViewById(R.id.purchaseFinalText);
		finalText.setText(msg);
		findViewById(R.id.purchaseOkButton).setVisibility(View.VISIBLE);
	}

	boolean verifyPurchase(Purchase p) {

		logMessage("Payload of Purchase: "+p.getDeveloperPayload());
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		logMessage("onActivityResult("+requestCode+","+resultCode+","+data);
		// Returns at once when the manager has no helper.
		if (billingService.helper == null) return;

		// The helper returns true when it consumed the result. Otherwise the result goes to the
		// default handling.
		if (!billingService.helper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			logMessage("onActivityResult handled by IABUtil.");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.purchase_layout);
		// OK only finishes the activity, and each outcome path makes it visible.
		Button okButton = (Button)self.findViewById(R.id.purchaseOkButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				self.finish();
			}
		});





		billingService = new PurchaseManager(this);

		// proStatus: 0 = inactive, 1 = active, 2 = error
		Runnable determinedRunnable = new Runnable(){

			@Override
			public void run() {

				// These are three separate checks, but proStatus holds one value, so at most one
				// branch runs. onPurchased is assigned before launching, so the success callback
				// is in place before the flow can complete.
				if(billingService.proStatus == 0) {
					logMessage("INACTIVE");
					TextView statusText = (TextView)findViewById(R.id.purchaseStatusText);
					statusText.setText("Upgrade In Progress...");
					billingService.onPurchased = upgradeRunnable;
					billingService.launchPurchaseFlow();
				}

				if(billingService.proStatus == 1) {
					logMessage("ACTIVE");
					TextView statusText = (TextView)findViewById(R.id.purchaseStatusText);
					statusText.setText("Already Purchased!");
					TextView finalText = (TextView)findViewById(R.id.purchaseFinalText);
					finalText.setText("You already own Weather Radar Widget! All pro features have been unlocked; no charges were made.");
					findViewById(R.id.purchaseOkButton).setVisibility(View.VISIBLE);
				}
				if(billingService.proStatus == 2) {
					logMessage("ERROR");
					TextView statusText = (TextView)findViewById(R.id.purchaseStatusText);
					statusText.setText("Upgrade Error");
					TextView finalText = (TextView)findViewById(R.id.purchaseFinalText);
					finalText.setText(billingService.errorMessage);
					findViewById(R.id.purchaseOkButton).setVisibility(View.VISIBLE);
				}

			}
		};
		// Assigned before startSetup so the callback is already set whenever setup reports a
		// status.
		billingService.onDetermined = determinedRunnable;
		billingService.startSetup();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		logMessage("Destroying helper.");
		// The helper is disposed and cleared before the manager itself is dropped.
		if (billingService.helper != null) {
			billingService.helper.dispose();
			billingService.helper = null;
		}
		billingService = null;
	}


}
