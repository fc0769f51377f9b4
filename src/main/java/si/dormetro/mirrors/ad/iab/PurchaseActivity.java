/*
 * Runs a one-product in-app billing screen through IabHelper. Setup is asynchronous. When it
 * succeeds, the inventory for the single sku is queried, and the result is kept in the inventory
 * field. If the product is already owned, it is recorded as purchased; otherwise the product's
 * price is shown on the purchase button. A purchase started by onPurchase returns through
 * onActivityResult to the helper, which then calls purchaseListener. onDestroy sets iabHelper to
 * null, and every callback checks for null so it does nothing after teardown.
 */
package si.dormetro.mirrors.ad.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import java.util.Arrays;

import si.dormetro.mirrors.Consts;
import si.dormetro.mirrors.R;
import si.dormetro.mirrors.ad.iab.utils.IabHelper;
import si.dormetro.mirrors.ad.iab.utils.IabResult;
import si.dormetro.mirrors.ad.iab.utils.Inventory;
import si.dormetro.mirrors.ad.iab.utils.Purchase;
import si.dormetro.mirrors.ad.iab.utils.SkuDetails;
import si.dormetro.mirrors.utils.ToastHelper;

public class PurchaseActivity extends Activity {
	private static final String TAG = PurchaseActivity.class.getSimpleName();

	// The helper object
	private IabHelper iabHelper;

	protected Inventory inventory;

	// (arbitrary) request code for the purchase flow
	private static final int RC_REQUEST = 357;

	/**
	 * Static, so the test-mode replacement made in setupIab stays in place for later instances of
	 * this activity in the same process.
	 */
	private static String sku = "id_unlock_pro";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.bottom2top, R.anim.hold);
		setContentView(R.layout.activity_purchase);

		setupIab();

		// In test mode a button appears that consumes the owned purchase, so the test product can
		// be bought again.
		if (Consts.needsPurchase) {
			Button consumeButton = (Button) findViewById(R.id.purchase_consume_test_purchase);
			consumeButton.setVisibility(View.VISIBLE);
			consumeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// inventory is only set once the inventory query succeeds; before that, a tap
					// does nothing.
					if (inventory != null) {
						Purchase purchase = inventory.getPurchase(sku);
						try {
							iabHelper.consume(purchase);
						} catch (Exception e) {
							Log.e(TAG, "consumePurchase: ", e);
						}
					}

				}
			});
		}
	}

	private void setupIab() {
		// When a test purchase is needed, the sku switches to Google Play's static test product
		// ID.
		sku = Consts.needsPurchase ? "android.test.purchased" : sku;
		iabHelper = new IabHelper(PurchaseActivity.this);
		iabHelper.enableDebugLogging(false);

		// Start the setup; once it succeeds, query the inventory
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// The helper can be disposed and nulled in onDestroy before this asynchronous
				// callback arrives.
				if (result.isSuccess() && iabHelper != null) {
					try {
						iabHelper.queryInventoryAsync(true, Arrays.asList(sku),
								queryInventoryListener);
					} catch (Exception e) {
						Log.e(TAG, "queryInventory", e);
					}
				}
			}
		});
	}

	void showMessage(String message) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After onDestroy there is no helper, so the result is ignored.
		if (iabHelper == null)
			return;

		// Pass on the activity result to the helper for handling
		if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		} 
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Plays the reverse of the slide-in started in onCreate as the screen leaves.
		overridePendingTransition(R.anim.hold, R.anim.top2bottom);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (iabHelper != null)
			try {
				iabHelper.dispose();
			} catch (Exception e) {
				Log.e(TAG, "onDestroy", e);
			} finally {
				// Setting this to null inside finally makes the pending listeners stop even when
				// dispose throws.
				iabHelper = null;
			}
	}

	/**
	 * Listens for an IAB querying inventory
	 */
	IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (iabHelper != null) {

				// Is it a failure?
				if (result.isFailure()) {
					showMessage("Failed to query inventory: " + result);
					return;
				} else {
					PurchaseActivity.this.inventory = inventory;
					SkuDetails details = null;
					// A Purchase is present only if the sku is owned, so an earlier purchase is
					// restored on every launch.
					Purchase cheap = inventory.getPurchase(sku);
					if (cheap != null) {
						markPurchased();
					}
					details = inventory.getSkuDetails(sku);
					if (details != null) {
						String price = details.getPrice();
						if (price != null) {
							Button button = (Button) findViewById(R.id.purchase_btn);
							button.setText(price);
						}
					}
				}
			}
		}
	};

	private void markPurchased() {
		// The "purchased" flag goes into a private preferences file named after this class; commit
		// writes it synchronously.
		SharedPreferences sp = getSharedPreferences(
				PurchaseActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putBoolean("purchased", true);
		edit.commit();
		Consts.resetAds();
		setResult(RESULT_OK);

		// In test mode the screen stays open, so the consume button can still be used.
		if (!Consts.needsPurchase) {
			onClose(null);
		}
	};

	// Callback for when a purchase is finished
	IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(IabResult result, Purchase purchase) {
			if (iabHelper != null) {
				if (result.isFailure()) {
					showMessage("Error purchasing: " + result);
					return;
				} else if (purchase.getSku().equals(sku)) {
					ToastHelper.showToast(PurchaseActivity.this,
							"Thank you for upgrading to PRO!");
					markPurchased();
				}
			}
		}
	};

	public void onPurchase(View view) {
		try {
			// The result returns through onActivityResult with RC_REQUEST. Setup failures or a
			// flow that is already running throw, and these are shown as a connection error toast.
			iabHelper.launchPurchaseFlow(this, sku, RC_REQUEST, purchaseListener);
		} catch (Exception e) {
			Log.e(TAG, "onPurchase", e);
			Toast.makeText(PurchaseActivity.this,
					R.string.there_was_an_error_connecting_to_android_market,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * markPurchased calls this with null, so the view argument must not be used.
	 */
	public void onClose(View view) {
		onBackPressed();
	}
}
