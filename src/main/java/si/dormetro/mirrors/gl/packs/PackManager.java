/*
 * Lazily creates one shared PackManager that loads the pack list through PackLoader from the
 * effects assets, then clears facebook flags according to the count stored in the facebook
 * preferences. Callers look packs up by list position, and getPackId maps a position to the
 * texture pack index used for drawing.
 */
package si.dormetro.mirrors.gl.packs;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;

import si.dormetro.mirrors.Consts;
import si.dormetro.mirrors.objects.MirrorInfo;

public class PackManager {
	private final String TAG = PackManager.class.getSimpleName();
	public int facebookPackId;
	public int tapItPackId;
	private ArrayList<MirrorInfo> packs;
	private static PackManager instance;
	
	public int packCount;

	private PackManager(Context context) {
		loadPacks(context);

		packCount = packs.size();
	}
	
	/**
	 * The instance is built from the first caller's context and reused for every later call.
	 */
	public static PackManager getInstance(Context context) {
		if (instance == null) {
			instance = new PackManager(context);
		}
		
		return instance;
	}
	
	public void clearFacebookFlags(int sharedCount) {
		
		// A count of 1 clears only the first flagged pack in id order; any other nonzero count
		// clears every flagged pack, because sharedCount is never decremented.
		if(sharedCount == 0) return;
		
		for (MirrorInfo mirror : packs) {
			if(mirror.isFacebook()) {
				mirror.setFacebook(false);
				
				if(sharedCount == 1) return;
			}
		}
	}
	
	public MirrorInfo getPack(int position) {
		// The absolute value is used, so position -3 reads the same pack as 3; the other lookups
		// use the position as given.
		return packs.get(Math.abs(position));
	}
	
	public byte[] getPackData(int position) {
		return packs.get(position).getTransformation();
	}

	public int getPackId(int position) {
		MirrorInfo mirrorInfo = packs.get(position);
		
		int packId = 0;
		
		// While ads are shown, a pack that is neither flagged facebook nor has pack id 1 maps to
		// 0.
		if(Consts.showAds) {
			if(mirrorInfo.isFacebook())
				packId = facebookPackId;
			else
			if(mirrorInfo.getPackId() == 1)
				packId = tapItPackId;
		} else {
			packId = mirrorInfo.getPackId();
		}

		return packId;
	}

	public String getPackName(int position) {
		String name = "";
		try {
			name = packs.get(position).getName();
		} catch (NullPointerException e) {
			
		}
		return name;
	}

	private void loadPacks(Context context) {
		try {
			String[] assets = context.getAssets().list("effects");

			packs = new PackLoader().loadPacks(context, assets);
			
			 // Clear Facebook flags
			final SharedPreferences prefs = context.getSharedPreferences("facebook", Context.MODE_PRIVATE);

			final int sharedCount = prefs.getInt("count", 0);
			clearFacebookFlags(sharedCount);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
