/*
 * Stand-in for the Facebook Android SDK (sign-in and posting service), which no registry here
 * serves. A post reads its media and succeeds when the session may publish.
 */
package com.facebook;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.callback = callback;
	}

	/**
	 * Answers the callback on the main thread.
	 */
	public void executeAsync() {
		new AsyncTask<Void, Void, Response>() {
			@Override
			protected Response doInBackground(Void... params) {
				return new Response(post());
			}

			@Override
			protected void onPostExecute(Response response) {
				callback.onCompleted(response);
			}
		}.execute();
	}

	private FacebookRequestError post() {
		if (session == null || !session.isOpened() || !session.getPermissions().contains("publish_actions")) {
			return new FacebookRequestError("Posting to " + graphPath + " needs publish_actions");
		}
		try {
			for (String key : parameters.keySet()) {
				final Object value = parameters.get(key);
				if (value instanceof ParcelFileDescriptor) {
					final InputStream in = new ParcelFileDescriptor.AutoCloseInputStream((ParcelFileDescriptor) value);
					final byte[] buffer = new byte[8192];
					while (in.read(buffer) >= 0) {
					}
					in.close();
				}
			}
		} catch (IOException e) {
			return new FacebookRequestError(e.getMessage());
		}
		return null;
	}
}
