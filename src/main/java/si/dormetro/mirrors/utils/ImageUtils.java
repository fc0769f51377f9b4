/*
 * Saves rendered frames as PNG photos with thumbnails, manages the Mirrors and .thumbnails storage
 * directories, and declares native routines from the "mirrors" library for colour conversion and
 * picture transformation. savePhoto copies pixels into a shared 480x320 bitmap, optionally stamps
 * the watermark, rotates the result 90 degrees, and writes the full image plus a 101-pixel square
 * thumbnail under one timestamped name. Directory lookups are cached in static fields until
 * clearDirectories resets them. The frame bitmap and the rotation matrix are static and reused by
 * every save.
 */
package si.dormetro.mirrors.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import si.dormetro.mirrors.Consts;
import si.dormetro.mirrors.R;

public final class ImageUtils {

    private static final String TAG = ImageUtils.class.getSimpleName();

    private static Bitmap watermark;

    /**
     * Every save reuses this bitmap. The buffer given to savePhoto must hold 480x320 ARGB_8888
     * pixels, that is 480*320*4 = 614400 bytes.
     */
    private static final Bitmap frameBitmap = Bitmap.createBitmap(
            480,
            320, Config.ARGB_8888);

    private static final Matrix rotateMatrix = new Matrix();

    private static File mirrorsDirectory;
    private static File thumbnailsDirectory;

    public static native void transformPictureJNI(Buffer frameBuffer, byte[] packData, Buffer outBuffer, int frameSize, int outWidth, boolean isHighRes);

    static {
        // Loading the library in the static initialiser makes the native methods usable once the
        // class is initialised. The rotation is set once, so every save turns the picture by the
        // same 90 degrees.
        System.loadLibrary("mirrors");
        rotateMatrix.postRotate(90);
    }

    public static InputStream openAsset(Context context, String assetName) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(assetName);
        } catch (IOException e) {

        }
        return inputStream;
    }

    /**
     * Delete file from both mirrors and .thumbnails directory
     */
    public static boolean deleteFile(File file) {
        // The result reflects only the main file. The thumbnail with the same name is also
        // deleted, but whether that delete succeeds is ignored.
        final boolean result = file.delete();
        file = new File(getThumbnailsDirectory(), file.getName());
        file.delete();
        return result;
    }

    public static File savePhoto(Buffer bufferedPixels, Context context) throws Exception {
        frameBitmap.copyPixelsFromBuffer(bufferedPixels);
        // clear resets the buffer's position and limit so the caller can refill it. The pixel data
        // itself stays in place.
        bufferedPixels.clear();

        if (Consts.showAds) {
            // The watermark is drawn into the unrotated frame, so it ends up rotated together with
            // the picture.
            applyWatermark(frameBitmap, rotateMatrix, context);
        }

        // Rotating the 480x320 frame by 90 degrees gives a 320x480 bitmap, and filtering is on for
        // the transform.
        final Bitmap result = Bitmap.createBitmap(frameBitmap,
                0,
                0,
                480,
                320,
                rotateMatrix, true);

        final File[] outputFiles = createOutputFiles();

        // Real full screen photo.
        FileOutputStream os = new FileOutputStream(outputFiles[0]);
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        result.compress(CompressFormat.PNG, 100, os);
        os.close();

        //Thumbnail scaled.
        saveScaledBitmap(outputFiles[1], 101, result);

        // The bitmap is recycled only after both files are written, because the thumbnail is
        // scaled from it.
        result.recycle();

        return outputFiles[0];
    }

    private static void applyWatermark(Bitmap bitmap, Matrix rotatematrix,
                                       Context context) {
        // The watermark is decoded on first use and kept for later saves.
        if (watermark == null) {
            watermark = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.watermark);
        }
        final Canvas c = new Canvas(bitmap);

        c.drawBitmap(watermark, 0, 0, null);
    }

    public static Bitmap saveThumbnail(String name, int thumbDimensions,
                                       Bitmap bitmap) {
        final File file = new File(getThumbnailsDirectory(), name);
        return saveScaledBitmap(file, thumbDimensions, bitmap);
    }

    private static Bitmap saveScaledBitmap(File file, int thumbDimensions,
                                           Bitmap bitmap) {
        FileOutputStream fos;
        Bitmap scaled = null;
        try {
            fos = new FileOutputStream(file);
            // The bitmap is scaled to a square, so non-square input is stretched. For example,
            // 320x480 becomes 101x101.
            scaled = Bitmap.createScaledBitmap(bitmap, thumbDimensions,
                    thumbDimensions, false);
            scaled.compress(CompressFormat.PNG, 100, fos);

            fos.close();
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        }
        // Returns null if the file could not be opened, because that happens before any scaling.
        return scaled;
    }

    private static File[] createOutputFiles() {
        final File mirrorsDirectory = getMirrorsDirectory();
        final File thumbnailsDirectory = getThumbnailsDirectory();

        // The photo and its thumbnail share one name, which is how deleteFile finds the thumbnail.
        // The name is "mirrors_", an 8-digit date, an underscore, a 6-digit time, then the
        // extension.
        final String file = createFileName(".png");
        final File photo = new File(mirrorsDirectory.getPath()
                + File.separator + file);
        final File thumb = new File(thumbnailsDirectory.getPath()
                + File.separator + file);

        return new File[]{photo, thumb};
    }

    public static String createFileName(String extension) {
        final SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd" + "_"
                + "HHmmss");
        final String timestamp = timeStampFormat.format(new Date());
        return "mirrors" + "_" + timestamp + extension;
    }

    public static File getMirrorsDirectory() {
        // If a NullPointerException occurs, the field stays null and null is returned, so the next
        // call tries again.
        if (mirrorsDirectory == null) {
            try {
                final File externalStorageDirectory = Environment
                        .getExternalStorageDirectory();
                File imageDir = new File(externalStorageDirectory, "Mirrors");
                if (!imageDir.exists()) {
                    imageDir.mkdirs();
                }
                mirrorsDirectory = imageDir;
            } catch (NullPointerException e) {

            }
        }
        return mirrorsDirectory;
    }

    public static File getThumbnailsDirectory() {
        if (thumbnailsDirectory == null) {
            try {
                // The thumbnails folder lives inside the Mirrors directory, so resolving it also
                // resolves and creates the parent first.
                final File imageDir = new File(getMirrorsDirectory(),
                        ".thumbnails");

                if (!imageDir.exists()) {
                    imageDir.mkdirs();
                }
                thumbnailsDirectory = imageDir;
            } catch (NullPointerException e) {

            }
        }
        return thumbnailsDirectory;
    }

    public static void clearDirectories() {
        // Clearing both fields makes the next getter calls resolve and create the directories
        // again.
        thumbnailsDirectory = null;
        mirrorsDirectory = null;
    }

    public static native void initTabJNI();

    public static native void yuvToRgbJNI(byte[] data, int width, int height, int frameSize, Buffer rgbaBuffer, int cameraId);

    public static native void rgbaToYuv420pJNI(Buffer rgbaBuffer, byte[] data, int width, int height);
}
