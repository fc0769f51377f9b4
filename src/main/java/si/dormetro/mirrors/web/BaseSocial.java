/*
 * Base activity for screens that share a saved photo or video with a social service. Subclasses
 * call the extended onCreate with their own tag, button label and optional text watcher. It
 * inflates the shared layout and picks the media by the "PICTURE" intent index. It then exposes
 * the text, character count, media file and video flag to the subclass. A single error dialog is
 * built lazily and reused, and its button finishes the activity. Subclasses supply init and the
 * onShare click handler.
 */
package si.dormetro.mirrors.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import si.dormetro.mirrors.Consts;
import si.dormetro.mirrors.R;
import si.dormetro.mirrors.objects.MediaFiles;

public abstract class BaseSocial extends Activity {

	public static final String TW_PREF = "twitter";
	public static final String FB_PREF = "facebook";
	static String TAG;
	TextView mCounter;
	ProgressDialog mProgressDialog;
	private MyEditText mEditText;
	private File mMedia;
	private boolean mIsVideo;
	private AlertDialog mDialog;


	protected void onCreate(Bundle savedInstanceState, String TAG,
							String buttonText, TextWatcher counter) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.bottom2top, R.anim.hold);
		setContentView(R.layout.activity_social);

		// TAG is static, so every subclass shares it and the value from the most recent onCreate
		// wins.
		BaseSocial.TAG = TAG;
		mCounter = (TextView) findViewById(R.id.social_counter);
		mEditText = (MyEditText) findViewById(R.id.social_editText);
		if (counter != null) {
			mEditText.addTextChangedListener(counter);
		}

		final Button button = (Button) findViewById(R.id.social_button);
		button.setText(buttonText);

		// The index is -1 when the extra is absent. If MediaFiles throws, mMedia stays null and
		// mIsVideo stays false, and subclasses must cope with that.
		final int pos = getIntent().getIntExtra("PICTURE", -1);
		setMedia(pos);
	}

	void setEditText(String text) {
		mEditText.setText(text);
	}

	File getMedia() {
		return this.mMedia;
	}

	boolean isVideo() {
		return mIsVideo;
	}

	private void setMedia(int pos) {
		try {
			mMedia = MediaFiles.getFile(pos);
			mIsVideo = MediaFiles.isVideo(pos);
		} catch (Exception e) {

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.hold, R.anim.top2bottom);
	}

	public void onBack(View view) {
		onBackPressed();
	}

	public static void log(Object o) {
	}

	String getText() {
		return mEditText.getText().toString();
	}

	int getCharacterCount() {
		return mEditText.length();
	}

	Dialog getDialog(String string) {
		if (mDialog == null) {
			AlertDialog.Builder builder;
			if (Consts.sdkVersion < 11) {
				builder = new AlertDialog.Builder(this);
			} else {
				builder = new AlertDialog.Builder(this,
						AlertDialog.THEME_HOLO_DARK);
			}
			// The dialog is created once. Later calls only replace its message.
			mDialog = builder.setTitle("Error").setNeutralButton("Ok",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create();
		}
		mDialog.setMessage(string);
		return mDialog;
	}

	/******************************** INNER CLASSES ****************************************/

	abstract void init();

	public abstract void onShare(View v);

	private static class MyEditText extends EditText {

		public MyEditText(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event) {
			log("onKeyPreIme: " + keyCode);
			final boolean result;
			// Handling back before the input method means the back key leaves the screen instead
			// of only hiding the keyboard. This relies on the view's context being an Activity.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				((Activity) getContext()).onBackPressed();
				result = true;
			} else {
				result = super.onKeyPreIme(keyCode, event);
			}
			return result;
		}
	}

}
