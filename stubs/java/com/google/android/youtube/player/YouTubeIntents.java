/*
 * Stand-in for the YouTube Android Player API's intent helpers, which no registry here serves.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeIntents {
	private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

	public static boolean canResolveUploadIntent(Context context) {
		return !context.getPackageManager().queryIntentActivities(createUploadIntent(context, null), 0).isEmpty();
	}

	public static Intent createUploadIntent(Context context, Uri videoUri) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("video/*");
		intent.setPackage(YOUTUBE_PACKAGE);
		intent.putExtra(Intent.EXTRA_STREAM, videoUri);
		return intent;
	}
}
