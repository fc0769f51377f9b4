/*
 * Shares a media file to Twitter with an editable message. onCreate hands the share button label
 * and a text watcher to the base class, fills in a default message, builds the TwitterHelper from
 * resource keys and starts authorization when no token is stored. As the user types, the watcher
 * keeps a remaining-character counter up to date. onShare either rejects over-long text with a
 * dialog or uploads the picture and text in a background task, then reports the result on the UI
 * thread.
 */
package si.dormetro.mirrors.web;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.InputStream;

import si.dormetro.social.TwitterHelper;
import si.dormetro.social.TwitterHelper.AuthListener;
import si.dormetro.mirrors.Consts;
import si.dormetro.mirrors.R;
import si.dormetro.mirrors.objects.AsyncTaskSerial;
import si.dormetro.mirrors.utils.ToastHelper;

public final class TwitterActivity extends BaseSocial {

	private static final String TAG = TwitterActivity.class.getSimpleName();
	
	/**
	 * Used by both the live counter and onShare: text of 115 characters still passes, and 116 is
	 * rejected.
	 */
	private static final int MAX_TWEET_LENGTH = 115;
	private static final String COUNTER_TEXT = "Image + ";
	
	private TwitterHelper mTwitter;

	/**
	 * Authorization callbacks: an error shows a dialog only while the activity is not finishing, a
	 * cancel leaves the screen through onBackPressed, and completion reports the connected user
	 * name.
	 */
	private final AuthListener mListener = new AuthListener() {

		@Override
		public void onError(String value) {
			if (!isFinishing()) {
				getDialog(value).show();
			}
		}

		@Override
		public void onCancel() {
			onBackPressed();
		}

		@Override
		public void onComplete(String value) {
			
			String username = mTwitter.getUsername();
			ToastHelper.showToast(TwitterActivity.this, "Connected to Twitter as " + username, Toast.LENGTH_LONG);
		}
	};
	private final TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// Example: if getCharacterCount returns 120, the counter is -5, drawn red and shown as
			// "Image + -5"; at 115 it is 0 and stays black.
			int counter = MAX_TWEET_LENGTH - getCharacterCount();
			
			if (counter >= 0) {
				mCounter.setTextColor(Color.BLACK);
			} else {
				mCounter.setTextColor(Color.RED);
			}
			
			mCounter.setText(COUNTER_TEXT + counter);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		final String buttonText = getString(R.string.share_to_twitter);
		// The watcher is a field initializer, so it already exists when it is handed to the base
		// class here.
		super.onCreate(savedInstanceState, TAG, buttonText, mTextWatcher);
		
		final String editTextMsg = getString(R.string.checkout_my_funny_picture_) + " #TFM\n@app_studio";
		setEditText(editTextMsg);
		
		final String consumerKey = getString(R.string.twitter_consumer_key);
		final String secretKey = getString(R.string.twitter_secret_key);
		
		// TW_PREF is the same preferences name that is cleared below after an authentication
		// failure.
		mTwitter = new TwitterHelper(this, consumerKey, secretKey, TW_PREF);
		mTwitter.setListener(mListener);
		// init runs only after the listener is set, so any result of authorize reaches mListener.
		init();
	}
	
	@Override
	void init() {
		
		// Start authorization when no access token is stored yet
		if (!mTwitter.hasAccessToken()) {
			mTwitter.authorize();
		}
	}
	
	@Override
	public void onShare(View view) {
		
		final int characterCount = getCharacterCount();
		
		// Exactly MAX_TWEET_LENGTH characters is allowed; anything longer only shows the warning
		// and uploads nothing.
		if (characterCount > MAX_TWEET_LENGTH) {
			
			AlertDialog.Builder builder = null;

			// The Builder constructor that takes a theme exists from API level 11, so older
			// devices use the plain one.
			if (Consts.sdkVersion < 11) {
				builder = new AlertDialog.Builder(this);
			} else {
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			}

			builder.setTitle(R.string.message_is_too_long)
				   .setMessage(R.string.twitter_posts_can_only_be_140_characters_in_length_)
				   .setNeutralButton("Ok", null)
				   .show();
		} else {
			
			new AsyncTaskSerial<Void, Void, Exception>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// The dialog is indeterminate and cancelable, and it is kept in a field so
					// onPostExecute can dismiss it.
					mProgressDialog = ProgressDialog.show(TwitterActivity.this, "", getString(R.string.sharing_on_twitter), true, true);
				}

				@Override
				protected Exception doInBackground(Void... params) {

					// A failure while opening the file or uploading is returned rather than
					// thrown, so onPostExecute can pick the message on the UI thread; null means
					// success.
					Exception e = null;

					try {
						final InputStream picture = new FileInputStream(getMedia());
						final String text = getText();
						mTwitter.uploadPicture("", picture, text);
					} catch (Exception ex) {
						e = ex;
					}

					return e;
				}

				@Override
				protected void onPostExecute(Exception result) {
					super.onPostExecute(result);
					
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}

					if (result != null) {
						// An authentication failure invalidates the stored credentials
						if (result.getMessage() != null && result.getMessage().contains("authentication")) {
							SharedPreferences pref = getSharedPreferences(TW_PREF, MODE_PRIVATE);
							pref.edit().clear().apply();
							getDialog(getString(R.string.error_share_authentication)).show();
						} else {
							getDialog(getString(R.string.unknown_error_occured)).show();
						}
					} else {
						ToastHelper.showToast(TwitterActivity.this, getString(R.string.shared), Toast.LENGTH_LONG);
						// The activity closes only after a successful upload; after an error it
						// stays open so the user can try again.
						finish();
					}
				}

			}.execute();
		}
	}
}
