package si.dormetro.mirrors.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * Helper methods to manipulate with android views.
 *
 */
public class ToastHelper {

    /**
     * One toast is shared, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private static Toast toast;

    @SuppressWarnings("javadoc")
    public static void showToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * Show toast with requested text.
     *
     * @param text
     * @param length
     */
    public static void showToast(Context context, String text, int length) {
        if (toast == null) {
            // The application context and the length from the first call are kept. Later length
            // arguments have no effect.
            toast = Toast.makeText(context.getApplicationContext(), text, length);
            // Removes the toast's default background.
            if (toast.getView() != null)
                toast.getView().setBackgroundResource(0);
        }
        toast.setText(text);
        toast.show();
    }

    /**
     * Keep screen turned on while the activity's window is visible.
     *
     * @param activity
     */
    public static void keepScreenOn(Activity activity) {
        activity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Set the same visibility on all given views.
     */
    public static void setVisibility(int visibility, View... views) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

}
