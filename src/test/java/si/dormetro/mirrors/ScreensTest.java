/*
 * Checks three secondary screens under Robolectric: the info screen's YouTube link and its reset
 * of stored sharing data, the unlock screen's face sequence and its silence after destruction, and
 * the purchase screen's refusal to record a purchase the store does not hold. Each test begins
 * from TestApp.reset(), so shared preferences and Consts start fresh.
 */
package si.dormetro.mirrors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import si.dormetro.mirrors.ad.FbUnlockActivity;
import si.dormetro.mirrors.ad.iab.PurchaseActivity;
import si.dormetro.mirrors.ad.iab.utils.IabHelper;
import si.dormetro.mirrors.web.InfoActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() {
		TestApp.reset();
	}

	@Test
	public void infoOpensLinksAndResetsSharing() {
		final Context context = RuntimeEnvironment.getApplication();
		// Both sharing stores are seeded so that onReset has data to clear.
		context.getSharedPreferences("facebook", Context.MODE_PRIVATE).edit().putInt("count", 2).commit();
		context.getSharedPreferences("twitter", Context.MODE_PRIVATE).edit().putString("access_token", "t").commit();
		final InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();

		info.onYoutube(null);
		final Intent intent = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Only the action and a host containing "youtube" are checked, not the full link.
		assertTrue(intent.getData().getHost().contains("youtube"));

		info.onReset(null);
		assertTrue(context.getSharedPreferences("facebook", Context.MODE_PRIVATE).getAll().isEmpty());
		assertTrue(context.getSharedPreferences("twitter", Context.MODE_PRIVATE).getAll().isEmpty());
		assertEquals(context.getString(R.string.all_reset), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fbUnlockShowsFacesInOrder() {
		final ActivityController<FbUnlockActivity> controller = Robolectric.buildActivity(FbUnlockActivity.class).setup();
		final FbUnlockActivity unlock = controller.get();
		final int[] ids = { R.id.fbunlock_iv1, R.id.fbunlock_iv2, R.id.fbunlock_iv3, R.id.fbunlock_iv4 };
		// Every further 500 ms of main-looper time must bring the next face, 2 to 4, onto any of
		// the four views.
		for (int face = 2; face <= 4; face++) {
			ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
			boolean shown = false;
			for (int id : ids) {
				final ImageView view = (ImageView) unlock.findViewById(id);
				// A drawable matches when it was created from the resource named superpack_face_N.
				shown |= view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId()
						== unlock.getResources().getIdentifier("superpack_face_" + face, "drawable", unlock.getPackageName());
			}
			assertTrue("face " + face, shown);
		}

		// closed, it changes no face
		controller.pause().stop().destroy();
		final Drawable[] faces = new Drawable[ids.length];
		for (int i = 0; i < ids.length; i++)
			faces[i] = ((ImageView) unlock.findViewById(ids[i])).getDrawable();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		for (int i = 0; i < ids.length; i++)
			assertSame(faces[i], ((ImageView) unlock.findViewById(ids[i])).getDrawable());
	}

	@Test
	public void purchaseIsRecordedOnlyWhenTheStoreHasIt() {
		final Activity unpaid = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
		final Button buy = (Button) unpaid.findViewById(R.id.purchase_btn);
		final CharSequence label = buy.getText();
		// Without a store record the click changes nothing: same label, still open, ads still on,
		// no stored flag.
		buy.performClick();
		assertEquals(label, buy.getText());
		assertFalse(unpaid.isFinishing());
		assertTrue(Consts.showAds);
		assertFalse(unpaid.getSharedPreferences("PurchaseActivity", Context.MODE_PRIVATE).getBoolean("purchased", false));
		assertEquals(View.GONE, unpaid.findViewById(R.id.purchase_consume_test_purchase).getVisibility());

		// Once the store holds the purchase, a fresh PurchaseActivity stores the flag, turns ads
		// off and finishes.
		IabHelper.recordPurchase("id_unlock_pro");
		final Activity paid = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
		assertTrue(paid.getSharedPreferences("PurchaseActivity", Context.MODE_PRIVATE).getBoolean("purchased", false));
		assertFalse(Consts.showAds);
		assertTrue(paid.isFinishing());
	}
}
