/*
 * Stand-in for the maker's Twitter client (a sign-in and posting service), which can't be had
 * here. Authorizing signs in at once; an upload reads the picture and needs a stored token that
 * the service issued.
 */
package si.dormetro.social;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class TwitterHelper {
	public interface AuthListener {
		void onComplete(String value);
		void onError(String value);
		void onCancel();
	}

	private static final String TOKEN = "access_token";
	private static final String USERNAME = "username";
	/** The tokens the service has issued. */
	private static final Set<String> issued = new HashSet<String>();

	private final SharedPreferences prefs;
	private AuthListener listener;

	public TwitterHelper(Context context, String consumerKey, String secretKey, String prefsName) {
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	public void setListener(AuthListener listener) {
		this.listener = listener;
	}

	public boolean hasAccessToken() {
		return prefs.getString(TOKEN, null) != null;
	}

	public String getUsername() {
		return prefs.getString(USERNAME, null);
	}

	public void authorize() {
		final String token = UUID.randomUUID().toString();
		issued.add(token);
		prefs.edit().putString(TOKEN, token).putString(USERNAME, "mirrors_user").commit();
		listener.onComplete(token);
	}

	public void uploadPicture(String url, InputStream picture, String text) throws Exception {
		try {
			if (!issued.contains(prefs.getString(TOKEN, null))) {
				throw new Exception("Twitter authentication failed: no valid access token");
			}
			final byte[] buffer = new byte[8192];
			while (picture.read(buffer) >= 0) {
			}
		} finally {
			picture.close();
		}
	}
}
