/*
 * Builds the sorted list of mirror packs from asset configuration files. loadPacks walks the given
 * asset names and keeps only those with a json extension. readJsonFile reads each one from the
 * effects asset folder and wraps it in square brackets so it parses as a JSON array. parsePack
 * takes the first object of that array, loads its transformation bytes from a second asset named
 * after its file field, and appends a MirrorInfo to the shared packs list, which loadPacks then
 * sorts by id.
 */
package si.dormetro.mirrors.gl.packs;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.dormetro.mirrors.objects.MirrorInfo;
import si.dormetro.mirrors.utils.ImageUtils;

public class PackLoader {
	
	private static final String TAG = PackLoader.class.getSimpleName();
	private ArrayList<MirrorInfo> packs;

	ArrayList<MirrorInfo> loadPacks(Context context, String[] filterListInAssets) {
		
		// Half the asset count is only the starting capacity; the list grows if more packs parse.
		packs = new ArrayList<MirrorInfo>(filterListInAssets.length / 2);
		
		// Iterate through filter list
		for (String filterFile : filterListInAssets) {
			// FilenameUtils.getExtension gives an empty string for names without a dot, so those
			// are skipped as well.
			String extension = FilenameUtils.getExtension(filterFile);
			
			// Skip non-configuration files
			if(!extension.equalsIgnoreCase("json")) continue;
			
			String fileContents = readJsonFile(context, filterFile);
			
			parsePack(context, fileContents);
		}
		
		// Sort packs by ID
		Collections.sort(packs);
		
		return packs;
	}

	private void parsePack(Context context, String fileContents) {
		// A JSONException from a missing key, a wrong value type or an empty array drops only this
		// pack; nothing is added for it.
		try {
			// Read json file to JSON array
			JSONArray jArray = new JSONArray(fileContents);
			
			// Get first element of array
			JSONObject jsonObject = jArray.getJSONObject(0);
			
			// Read values
			int packID = jsonObject.getInt("packID");
			float pitch = parsePitch(jsonObject);
			int id = jsonObject.getInt("id");
			// The data asset name is the file value plus a fixed suffix, e.g. file "abc" loads
			// effects/abc_0_480x320_640x480.dat.
			String file = jsonObject.getString("file") + "_0_480x320_640x480.dat";
			byte[] transformation = readTransformation(context, file);
			String name = jsonObject.getString("name");
			boolean facebook = parseFacebook(jsonObject);
			boolean tapIt = parseTapIt(jsonObject);
			
			// Add to list
			packs.add(new MirrorInfo(packID, pitch, id, transformation, name, facebook, tapIt));
			
		} catch (JSONException e) {
		}
	}

	private float parsePitch(JSONObject jsonObject) throws JSONException {
		// pitch is read as a string and parsed, so a non-numeric value throws
		// NumberFormatException, which parsePack does not catch.
		return Float.parseFloat(jsonObject.getString("pitch"));
	}

	private boolean parseTapIt(JSONObject jsonObject) throws JSONException {
		// A missing or null tapit key yields false; a value getBoolean cannot read as a boolean
		// throws JSONException and drops the pack.
		return jsonObject.isNull("tapit") ? false : 
			jsonObject.getBoolean("tapit");
	}

	private boolean parseFacebook(JSONObject jsonObject) throws JSONException {
		return jsonObject.isNull("facebook") ? false : 
			jsonObject.getBoolean("facebook");
	}

	private String readJsonFile(Context context, String filterFile) {
		
		// The brackets let a file holding a single object parse as a one-element array; lines are
		// joined with no separator between them.
		StringBuilder sb = new StringBuilder("[");
		
		// If the asset cannot be opened the text stays "[]", which parsePack rejects because it
		// has no first element.
		try {
			Scanner sc = new Scanner(context.getAssets().open("effects" + File.separator + filterFile));
			
			while(sc.hasNextLine()) {
				sb.append(sc.nextLine());
			}
			sc.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		
		sb.append(']');
		
		return sb.toString();
	}
	
	/**
	 * Loads transformation from assets.
	 * @param context Context
	 * @param filterName File in assets dir
	 * @return Transformation data
	 */
	private byte[] readTransformation(Context context, String filterName) {
		String fileInAssets = "effects" + File.separator + filterName;
		byte[] result = null;
		final InputStream is = ImageUtils.openAsset(context, fileInAssets);
		
		try {
			// With a size argument, toByteArray expects exactly that many bytes and throws
			// IOException on a shorter stream, leaving the result null.
			result = IOUtils.toByteArray(is, 614400);
			
		} catch (IOException e) {
		} finally {
			IOUtils.closeQuietly(is);
		}
		
		return result;
	}

}
