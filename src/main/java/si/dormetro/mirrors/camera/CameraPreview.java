/*
 * Runs a 640x480 camera preview on this SurfaceView and passes each frame to a PreviewListener.
 * startCamera launches CameraStartTask, which opens the camera chosen by the static cameraId in
 * the background and sets up one reusable callback buffer. When the task finishes, it either
 * attaches the preview to the surface or reports an error string. The camera, buffer and cameraId
 * are static, so all instances share one open camera. setControls must run before startCamera, and
 * stopCamera releases the camera and clears the reference.
 */
package si.dormetro.mirrors.camera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.List;

import si.dormetro.mirrors.Consts;
import si.dormetro.mirrors.R;
import si.dormetro.mirrors.objects.AsyncTaskSerial;
import si.dormetro.mirrors.utils.CameraHelper;

public final class CameraPreview extends SurfaceView
    {
    public interface PreviewListener
        {
        void onStart();
        void onFrame(byte[] data);
        }


    private final static String logTag = CameraPreview.class.getSimpleName();

    /**
     * Shared by all instances and null when no camera is open. startPreview checks it before
     * opening another, and stopCamera resets it in its finally block.
     */
    private static Camera camera;
    /**
     * Allocated once and reused by every later start. It is the very array handed to onFrame, so a
     * listener must copy any data it keeps beyond the call.
     */
    public static byte[] previewBuffer;
    /**
     * Index passed to CameraHelper.openCamera. The constructor sets it to the last camera index,
     * and switchCamera flips it between 0 and 1.
     */
    public static int cameraId;
    /**
     * Cleared by stopCamera and set by the first delivered frame, so it tells whether the current
     * session has produced output yet.
     */
    public boolean firstFrameSeen;

    private SurfaceHolder      surfaceHolder;
    private ProgressDialog     progressDialog;
    private PreviewListener    listener;
    private View               progressView, cameraSwitchView;


    public CameraPreview(Context context, AttributeSet attrs)
        {
        super(context, attrs);
        if (isInEditMode())
            return;

        // With two cameras this starts at index 1, with one camera at index 0. setControls hides
        // the switch control whenever it is below 1.
        cameraId = CameraHelper.getNumberOfCameras(context) - 1;

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(surfaceCallback);
        // Push buffers are the surface type camera previews need on older platforms; newer ones
        // set it on their own and ignore the call.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder = null; // set again when the surface is created
        }


    /**
     * Call this before startCamera. onPreExecute, the frame callback and showResult use these
     * fields without null checks.
     */
    public void setControls(PreviewListener listen, View progress, View camSwitch)
        {
        listener = listen;
        progressView = progress;
        cameraSwitchView = camSwitch;

        if (cameraId < 1)
            cameraSwitchView.setVisibility(View.GONE);
        }


    public void startCamera()
        {
        // Each call creates a new task. startPreview closes any camera left open before reopening
        // with the current cameraId.
        new CameraStartTask().execute();
        }

    /**
     * Checks whether the camera supports a 640x480 preview.
     */
    private boolean hasPreviewSize(Camera.Parameters params)
        {
        final List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        // Only an exact 640x480 entry counts; larger sizes are not accepted in its place.
        for (Camera.Size size : sizes)
            if (size.width == 640 && size.height == 480)
                return true;
        return false;
        }


    public void stopCameraAsync()
        {
        // Runs stopCamera on the task's background thread, so releasing the camera does not block
        // the caller.
        new AsyncTaskSerial()
            {
            @Override protected Object doInBackground(Object... params) {
                stopCamera();
                return null;
                }
            }
        .execute();
        }


    public void stopCamera()
        {
        // Any exception is swallowed, including one caused by camera already being null. The
        // finally block still clears the reference, so the next start opens the camera afresh.
        try
            {
            firstFrameSeen = false;
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            }
        catch (Exception ignored) { }
        finally
            { camera = null; }
        }


    public void switchCamera()
        {
        // Every id other than 0 maps to 0, and 0 maps to 1. The restart then reopens the camera
        // through CameraStartTask.
        cameraId = cameraId == 0 ? 1 : 0;
        startCamera();
        }


    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback()
        {
        public void onPreviewFrame(byte[] data, Camera camera)
            {
            if (!firstFrameSeen)
                firstFrameSeen = true;

            // data is previewBuffer itself. It is queued back only after the listener returns, so
            // the camera cannot refill it while onFrame is reading it, and at most one frame is in
            // flight at a time.
            listener.onFrame(data);
            camera.addCallbackBuffer(previewBuffer);
            }
        };


    /**
     * surfaceHolder is non-null only while the surface exists. showResult hands it to
     * setPreviewDisplay.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
        {
        public void surfaceCreated(SurfaceHolder holder)
            {
            surfaceHolder = holder;
            }

        public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height)
            { }

        public void surfaceDestroyed(SurfaceHolder holder)
            {
            surfaceHolder = null;
            }
        };



    /**
     * Order of work: onPreExecute shows progress and calls listener.onStart, then doInBackground
     * opens and configures the camera. onPostExecute passes the resulting string to showResult,
     * where null means the preview is running.
     */
    private final class CameraStartTask extends AsyncTaskSerial
        {

        @Override
        protected void onPreExecute()
            {
            progressView.setVisibility(VISIBLE);
            listener.onStart();
            }

        @Override
        protected Object doInBackground(Object... params)
            {
            return startPreview();
            }

        @Override
        protected void onPostExecute(Object message)
            {
            showResult((String) message);
            }


        protected void showResult(String message)
            {
            if (progressDialog != null)
                 progressDialog.dismiss();
            if (message == null)
                {
                // The surface is attached only after startPreview has begun the preview. A failure
                // here is swallowed, so no error dialog appears for it.
                try
                    { camera.setPreviewDisplay(surfaceHolder); }
                catch (Exception ignored) { }
                }
            else
                {
                // In the unsupported-camera case, startPreview has already switched cameraId and
                // started a new task, so only the switch control is hidden. Every other message
                // gets a dialog.
                if (message.equals(getContext().getString(R.string.unsuported_camera)))
                    cameraSwitchView.setVisibility(View.GONE);
                else
                    {
                    // The themed Builder constructor exists only from API 11, hence the version
                    // check.
                    AlertDialog.Builder builder =
                        Consts.sdkVersion < 11
                        ? new AlertDialog.Builder(getContext())
                        : new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_DARK);

                    builder.setTitle("Error")
                        .setMessage(message)
                        .setNeutralButton("Ok", new DialogInterface.OnClickListener()
                            {
                            public void onClick(DialogInterface dialog, int which)
                                { dialog.dismiss(); }
                            })
                        .show();
                    }
                }
            // Reached on every path, hiding the progress view shown in onPreExecute.
            progressView.setVisibility(GONE);
            }


        private String startPreview()
            {
            try
                {
                if (camera != null)
                    stopCamera();

                camera = CameraHelper.openCamera(cameraId);

                Camera.Parameters params = camera.getParameters();
                // Example: if camera 1 lacks 640x480, switchCamera sets cameraId to 0 and starts a
                // fresh task, and this task returns the unsupported message. Camera 0 has no
                // fallback, so it returns the minimum-resolution message instead.
                if (!hasPreviewSize(params))
                    if (cameraId == 1)
                        {
                        switchCamera();
                        return getContext().getString(R.string.unsuported_camera);
                        }
                    else
                        return getContext().getString(R.string.minimum_resolution_support);
                else
                    {
                    params.setPreviewSize(640, 480);
                    camera.setParameters(params);

                    if (previewBuffer == null)
                        {
                        // Allocate a buffer for camera preview data. Size has to be obtained after
                        // setting preferred resolution.
                        final int len =
                            640 * 480 * ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8;
                        // With a 12-bit format such as NV21 this is 640*480*12/8 = 460800 bytes.
                        // It is sized only on first use, so later starts reuse that length.
                        previewBuffer = new byte[len];
                        }

                    // The buffer is queued before the buffered callback is installed and the
                    // preview starts, so the first frame has a buffer to land in.
                    camera.addCallbackBuffer(previewBuffer);
                    camera.setPreviewCallbackWithBuffer(previewCallback);
                    camera.startPreview();
                    return null;
                    }
                }
            catch (Exception e)
                { return getContext().getString(R.string.problem_starting_camera); }
            }
        }
    }
