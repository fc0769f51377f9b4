/*
 * Builds AlertDialogs from string resource ids, using the dark Holo theme when Consts.sdkVersion
 * is 11 or higher. The short overload forwards to the full one with nulls for the positive
 * listener and for the other two buttons. The full overload sets the title and message and then
 * adds each button only when its label id is non-null, so any button can be left out by passing
 * null.
 */
package si.dormetro.mirrors.utils;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;

import si.dormetro.mirrors.Consts;

public class DialogHelper {
    @SuppressWarnings("javadoc")
    public static Dialog createDialog(Context context, Integer title, Integer text, Integer positiveButton) {
        // Only the positive button is shown, and it has no click listener.
        return createDialog(context, title, text, positiveButton, null, null, null, null, null);
    }

    /**
     * Create new dialog.
     */
    public static Dialog createDialog(Context context, Integer title, Integer text, Integer positiveButton, OnClickListener positiveListener, Integer negativeButton, OnClickListener negativeListener, Integer neutralButton, OnClickListener neutralListener) {
        AlertDialog.Builder builder;
        // The two-argument Builder constructor that takes a theme is used only from 11 up. Below
        // that, the default theme applies.
        if (Consts.sdkVersion < 11) {
            builder = new AlertDialog.Builder(context);
        } else {
            builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
        }
        // title and text are unboxed to int resource ids here, so both must be non-null or a
        // NullPointerException is thrown.
        builder.setTitle(title);
        builder.setMessage(text);
        addPositiveButton(builder, positiveButton, positiveListener);
        addNegativeButton(builder, negativeButton, negativeListener);
        addNeutralButton(builder, neutralButton, neutralListener);
        return builder.create();
    }

    @SuppressWarnings("javadoc")
    private static void addPositiveButton(Builder builder, Integer positiveButton, OnClickListener listener) {
        // A null label id skips the button entirely, and any listener passed with it is ignored.
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, listener);
        }
    }

    @SuppressWarnings("javadoc")
    private static void addNeutralButton(Builder builder, Integer neutralButton, OnClickListener listener) {
        if (neutralButton != null) {
            builder.setNeutralButton(neutralButton, listener);
        }
    }

    @SuppressWarnings("javadoc")
    private static void addNegativeButton(Builder builder, Integer negativeButton, OnClickListener listener) {
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, listener);
        }
    }
}
