/*
 * Hands a stored video to the YouTube app for upload. onCreate reads a media number from the
 * intent and finishes at once when it is missing. Otherwise it launches the upload intent, or,
 * when no app can take that intent, offers the store page. Before the upload, the file is renamed
 * to a fixed name and registered with the MediaStore. The original path is saved in preferences,
 * so onActivityResult, or checkIfYoutubeFileWasRenamedBack on a later run, can move the file back.
 */
package si.dormetro.mirrors.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.android.youtube.player.YouTubeIntents;

import java.io.File;

import si.dormetro.mirrors.R;
import si.dormetro.mirrors.objects.MediaFiles;
import si.dormetro.mirrors.utils.DialogHelper;
import si.dormetro.mirrors.utils.ImageUtils;

public final class YouTubeActivity extends Activity {

	/**
	 * Extra holding the number passed to MediaFiles.getFile; when the extra is missing the value
	 * is -1 and the activity finishes.
	 */
	public static final String INTENT_ID = "number";
	
	private static final String TAG = YouTubeActivity.class.getSimpleName();
	
	private static final String ORIGINAL_FILE_NAME = "PREF_FILENAME";
	/**
	 * Every upload renames its file to this one path, and rename moves it back from here.
	 */
	private static final File mYoutubeFriendlyFile = new File(ImageUtils.getMirrorsDirectory(), "Talking Funny Mirrors");
	
	private File mOrigFile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final int number = getIntent().getIntExtra(INTENT_ID, -1);
		
		if (number == -1) {
			finish();
		} else {
			mOrigFile = MediaFiles.getFile(number);
			
			if (YouTubeIntents.canResolveUploadIntent(this)) {
				upload();
			} else {
				showDialog();
			}
		}
	}

	private void upload() {
		// getUri renames the file as a side effect, so it runs before the intent is built.
		Intent intent = YouTubeIntents.createUploadIntent(this, getUri());
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This runs for any result code, including a cancel, so a move back is attempted before
		// finishing.
		rename(this, mOrigFile, false);
		finish();
	}

	private void showDialog() {
		final int title = R.string.youtube;
		final int msg = R.string.youtube_msg;
		final int positiveBtn = android.R.string.ok;
		final int negativeBtn = android.R.string.cancel;
		final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// The market URI opens the store page of the YouTube app.
				i.setData(Uri.parse("market://details?id=com.google.android.youtube"));
				startActivity(i);
				dialog.dismiss();
			}
		};
		
		Dialog dialog = DialogHelper.createDialog(this, title, msg, positiveBtn, positiveListener, negativeBtn, null, null, null);
		// Dismissing the dialog by either button or by back ends the activity.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}

	private Uri getUri() {
		// The rename comes before the insert because the DATA column below points at the renamed
		// path.
		rename(this, mOrigFile, true);
		
		final ContentValues content = new ContentValues(4);
		content.put(MediaStore.Video.VideoColumns.TITLE, "Talking Funny Mirrors");
		// DATE_ADDED is stored in seconds, hence milliseconds divided by 1000.
		content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		content.put(MediaStore.Video.Media.DATA, mYoutubeFriendlyFile.getAbsolutePath());
		
		final ContentResolver resolver = getApplicationContext().getContentResolver();
		return resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
	}
	
	// The original path is remembered so the file can be renamed back later
	private static boolean rename(Context context, File origFile, boolean renameToYoutubeFriendlyName) {
		
		// Preferences change only when renameTo succeeds: the original path is saved on the way
		// out and cleared on the way back, so a saved path means the file still sits under the
		// fixed name; commit writes it synchronously.
		boolean renamed;
		
		if (renameToYoutubeFriendlyName) {
			renamed = origFile.renameTo(mYoutubeFriendlyFile);
			
			if (renamed) {
				SharedPreferences.Editor edit = context.getSharedPreferences(TAG, MODE_PRIVATE).edit();
				edit.putString(ORIGINAL_FILE_NAME, origFile.getAbsolutePath()).commit();
			}
		} else {
			renamed = mYoutubeFriendlyFile.renameTo(origFile);
			
			if (renamed) {
				SharedPreferences.Editor edit = context.getSharedPreferences(TAG, MODE_PRIVATE).edit();
				edit.clear().commit();
			}
		}
		
		return renamed;
	}
	
	public static void checkIfYoutubeFileWasRenamedBack(Context context) {
		
		final SharedPreferences pref = context.getSharedPreferences(TAG, MODE_PRIVATE);
		// A null path means no rename is pending, so nothing happens; if the move back fails, the
		// path stays saved for the next check.
		final String filename = pref.getString(ORIGINAL_FILE_NAME, null);

		if (filename != null) {
			File origFile = new File(filename);
			rename(context, origFile, false);
		}
	}
}
