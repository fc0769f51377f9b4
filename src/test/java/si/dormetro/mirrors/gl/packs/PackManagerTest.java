/*
 * Checks how PackManager and PackLoader read the mirror packs: which files count as packs, their
 * order, sizes and pitches, and how the Facebook share count in preferences unlocks pack 2.
 * Because PackManager is a singleton, each load clears its static instance, so the next
 * getInstance reads the preferences anew.
 */
package si.dormetro.mirrors.gl.packs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import si.dormetro.mirrors.objects.MirrorInfo;

@RunWith(RobolectricTestRunner.class)
public class PackManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The count is committed before the singleton is cleared, so the instance built next sees it.
	 */
	private PackManager load(int shares) {
		context.getSharedPreferences("facebook", Context.MODE_PRIVATE).edit().putInt("count", shares).commit();
		ReflectionHelpers.setStaticField(PackManager.class, "instance", null);
		return PackManager.getInstance(context);
	}

	@Test
	public void shippedPacksLoadSortedById() throws Exception {
		final PackManager packs = load(0);
		// the .dat files beside the JSON files are skipped
		assertEquals(4, packs.packCount);
		final List<String> names = new ArrayList<String>();
		for (int i = 0; i < packs.packCount; i++) {
			names.add(packs.getPackName(i));
			// 480 × 320 × 4 = 614,400 bytes, which is four bytes for each cell of a 480 × 320
			// grid.
			assertEquals(480 * 320 * 4, packs.getPackData(i).length);
		}
		assertEquals(List.of("Straight", "Wide", "Tall", "Thin"), names);
		assertEquals(1.0f, packs.getPack(0).getPitch(), 0);
		assertEquals(0.75f, packs.getPack(1).getPitch(), 0);
		assertEquals(1.4f, packs.getPack(-3).getPitch(), 0);
		assertEquals(1, packs.getPack(3).getPackId());
	}

	@Test
	public void packThatCannotBeReadIsDropped() {
		// Of the four names, missing.json can't be read and the .dat file is skipped, leaving two;
		// Straight comes back before Wide although wide.json is listed first.
		final ArrayList<MirrorInfo> packs = new PackLoader().loadPacks(context,
				new String[] { "wide.json", "missing.json", "straight_0_480x320_640x480.dat", "straight.json" });
		assertEquals(2, packs.size());
		assertEquals("Straight", packs.get(0).getName());
		assertEquals("Wide", packs.get(1).getName());
	}

	@Test
	public void facebookLockIsClearedBySharing() {
		assertTrue(load(0).getPack(2).isFacebook());
		assertFalse(load(1).getPack(2).isFacebook());
		assertFalse(load(2).getPack(2).isFacebook());
	}
}
