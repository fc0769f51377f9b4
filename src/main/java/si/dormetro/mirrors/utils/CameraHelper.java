package si.dormetro.mirrors.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;

/**
 * Helper methods to facilitate with: checking if camera is available,
 * retrieving number of cameras if is available and last but not least
 * opening a camera.
 *
 */
public class CameraHelper {

    private static final String TAG = CameraHelper.class.getSimpleName();

    @SuppressWarnings("javadoc")
    private static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
    }

    /**
     * Get the number of available cameras.
     *
     * @param context
     * @return number of available cameras
     */
    public static int getNumberOfCameras(Context context) {
        final int sdkVer = Build.VERSION.SDK_INT;
        int result;
        // A device without the camera feature reports zero, whatever the API level.
        if (!hasCamera(context)) {
            result = 0;
        } else if (sdkVer < 9) {
            result = 1;
        } else {
            result = Camera.getNumberOfCameras();
        }
        return result;
    }

    /**
     * Open requested camera.
     *
     * @param whichCamera
     * @return the opened camera
     */
    public static Camera openCamera(int whichCamera) {
        Camera result = null;
        // Below API 9, whichCamera is ignored and the default camera is opened.
        if (Build.VERSION.SDK_INT < 9) {
            result = android.hardware.Camera.open();
        } else {
            result = android.hardware.Camera.open(whichCamera);
        }
        return result;
    }

}
