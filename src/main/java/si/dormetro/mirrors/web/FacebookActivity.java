/*
 * Posts the chosen photo or video to the user's Facebook account through the Facebook SDK Session
 * and Request classes. onCreate prefills a caption and calls init, which opens the active session
 * with the status callback. onStart and onStop attach and detach that callback. onShare posts
 * right away when publish_actions is granted; otherwise it requests that permission using a
 * one-shot callback. The upload callback counts successful shares in the facebook preferences,
 * which InfoActivity's reset clears, and then finishes the activity.
 */
package si.dormetro.mirrors.web;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Toast;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import si.dormetro.mirrors.Consts;
import si.dormetro.mirrors.R;
import si.dormetro.mirrors.gl.packs.PackManager;
import si.dormetro.mirrors.utils.ToastHelper;

public final class FacebookActivity extends BaseSocial {

    private static final String TAG = FacebookActivity.class.getSimpleName();

    /**
     * Counts successful uploads. While ads are shown it only rises to 2, and each new value is
     * passed to PackManager.
     */
    public static final String ACCESS_COUNT = "count";

    private SharedPreferences mPrefs;

    private Session.StatusCallback mStatusCallback = new SessionStatusCallback();
    private Request.Callback mRequestCallback = new RequestCallback();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final String buttonText = getString(R.string.share_to_facebook);
        // Passing a null watcher means no text listener is added, so the counter only shows the
        // fixed text set below.
        super.onCreate(savedInstanceState, TAG, buttonText, null);

        final String checkout = isVideo() ? getString(R.string.checkout_my_funny_video)
                : getString(R.string.checkout_my_funny_picture_);
        setEditText(checkout + " !");

        // ACCESS_COUNT lives in these preferences.
        mPrefs = getSharedPreferences(FB_PREF, MODE_PRIVATE);
        mCounter.setText("+ Image");
        init();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Add the callback to the Active Session for the current
        // Activity, so that the session can notify the
        // callback about any changes in the session state
        Session.getActiveSession().addCallback(mStatusCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Remove the callback from the Active Session for the
        // current Activity
        Session.getActiveSession().removeCallback(mStatusCallback);
    }

    @Override
    void init() {
        // The true argument allows the login UI to be shown when there is no cached token.
        Session.openActiveSession(this, true, mStatusCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result lets the session finish a login or permission request, which in
        // turn fires the status callbacks.
        Session.getActiveSession()
                .onActivityResult(this, requestCode, resultCode, data);
    }

    private boolean hasPublishPermission() {
        boolean result = false;
        final Session session = Session.getActiveSession();
        if (session != null && session.getPermissions().contains(
                "publish_actions")) {
            result = true;
        }
        return result;
    }

    @Override
    public void onShare(View v) {
        final Session session = Session.getActiveSession();
        if (hasPublishPermission()) {
            postMedia();
        } else {
            // The normal callback is swapped out so that only the one-shot callback sees the
            // permission outcome. That callback puts the normal one back on its first state
            // change, whatever the state is.
            session.removeCallback(mStatusCallback);
            session.addCallback(new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state,
                                 Exception exception) {
                    session.removeCallback(this);
                    session.addCallback(mStatusCallback);
                    // Posting happens only when the token was updated with the new permission. Any
                    // other state just restores the normal callback.
                    if (state == SessionState.OPENED_TOKEN_UPDATED) {
                        postMedia();
                    }
                }
            });
            session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this,
                    Arrays.asList("publish_actions")));
        }
    }

    private void postMedia() {
        try {
            // The progress dialog is indeterminate and cancelable. It is dismissed in the catch
            // below or when the request completes.
            mProgressDialog = ProgressDialog.show(this, "",
                    getString(R.string.sharing_on_facebook), true, true);
            log("postMedia");

            final Session session = Session.getActiveSession();
            if (session == null) {
                // Throwing here sends the missing session to the catch below, which shows the
                // error dialog.
                throw new NullPointerException(
                        "postMedia::active session was null");
            }
            final Request request = createUploadMediaRequest(session,
                    getMedia(), mRequestCallback, getText(), isVideo());
            request.executeAsync();

        } catch (Exception e) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            e.printStackTrace();
            getDialog(getString(R.string.unknown_error_occured)).show();
        }
    }

    private static Request createUploadMediaRequest(
            Session session,
            File media,
            Request.Callback callback,
            String message,
            boolean isVideo) throws FileNotFoundException {
        // A video is sent to me/videos under the file's own name with its text as description. A
        // photo is sent to me/photos under "picture" with its text as caption.
        final String pathFormat = isVideo ? "me/videos" : "me/photos";
        final String fieldName = isVideo ? media.getName() : "picture";
        final String messageField = isVideo ? "description" : "caption";
        final ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(media,
                ParcelFileDescriptor.MODE_READ_ONLY);

        // The 2 is only an initial capacity and does not limit the Bundle.
        Bundle params = new Bundle(2);
        params.putParcelable(fieldName, descriptor);
        if (message != null) {
            params.putString(messageField, message);
        }

        return new Request(session, pathFormat, params, HttpMethod.POST,
                callback);
    }

    static boolean closeAndClearTokenInformation() {
        final Session session = Session.getActiveSession();
        final boolean result;
        if (session != null) {
            session.closeAndClearTokenInformation();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Publish the install to Facebook with the application id of the free or
     * the pro version, depending on the package name.
     *
     * @param context
     */
    public static void publishInstallAsync(Context context) {
        String applicationId;
        // Only this exact package name selects the free application id; every other package uses
        // the pro id.
        if (context.getPackageName().equals("si.dormetro.mirrorsfree")) {
            applicationId = context.getString(R.string.facebook_free);
        } else {
            applicationId = context.getString(R.string.facebook_pro);
        }
        Settings.publishInstallAsync(context, applicationId);
    }

    /******************************** LISTENERS ****************************************/

    /**
     * Class that will react to any state change on a Facebook session.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state,
                         Exception exception) {
            log("sessionState: " + state);
            if (exception != null) {
                log(exception.getMessage());
                getDialog(getString(R.string.error_share_authentication)).show();
                // On a cancel or an authorization failure the token is cleared, so the next open
                // starts a fresh login.
                if (exception instanceof FacebookOperationCanceledException
                        || exception instanceof FacebookAuthorizationException) {
                    closeAndClearTokenInformation();
                }
            } else if (state == SessionState.OPENED_TOKEN_UPDATED) {

            }
        }
    }

    /**
     * Callback class to keep track when media was uploaded to facebook.
     */
    private class RequestCallback implements Request.Callback {
        @Override
        public void onCompleted(Response response) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            final FacebookRequestError error = response.getError();
            if (error == null) {
                log("photo uploaded");
                // For example, a stored count of 0 becomes 1 and clearFacebookFlags(1) is called,
                // and 1 becomes 2. From 2 on, nothing more is stored.
                int count = mPrefs.getInt(ACCESS_COUNT, 0);
                if (Consts.showAds && count < 2) {
                    final SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putInt(ACCESS_COUNT, ++count).commit();
                    PackManager.getInstance(getApplicationContext()).clearFacebookFlags(count);
                }
                ToastHelper.showToast(FacebookActivity.this,
                        getString(R.string.shared), Toast.LENGTH_LONG);
                finish();
            } else {
                // Any request error clears the token, so the next share asks for login again.
                closeAndClearTokenInformation();
                getDialog(getString(R.string.error_share_authentication)).show();
            }
        }
    }


}
