/*
 * Builds non-cancelable AlertDialogs through one private build method, which every create and show
 * method reaches by way of createOneButtonDialog, createTwoButtonDialog or
 * createTwoButtonDialogRes. The int overloads first turn string resource ids into text with
 * Context.getString. The show methods call show on the new dialog before returning it, while the
 * create methods leave showing to the caller. Beside the dialogs are small static helpers: a
 * volatile boolean holder, one-line info and debug logs through Logger, the SIM carrier id, and an
 * SD card check handed to the storage library.
 */
package net.dalrivik.portal.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import net.dalrivik.portal.model.AppConfig;
import net.snw.snwLibs.snwExternalStorageManager;

/**
 * Builds the portal's alert dialogs. A null message is kept as "" so that the dialog has a message
 * view and setMessage works before each show.
 */
public final class DialogFactory {

    /**
     * A flag that a worker thread sets and the UI thread reads after join().
     */
    public static class ContentUnionFlag {
        /**
         * Because the field is volatile, a write on one thread is seen by a reader on another
         * without locking. Both accessor pairs read and write this one field, so setUnion(true)
         * also makes getValue() return true.
         */
        private volatile boolean value;

        public void setUnion(boolean union) {
            value = union;
        }

        public boolean isUnion() {
            return value;
        }

        public void setValue(boolean v) {
            value = v;
        }

        public boolean getValue() {
            return value;
        }
    }

    /**
     * A null negative text with a null listener gives a dialog with only the positive button, and
     * the one-button methods depend on this. With setCancelable(false), Back and outside touches
     * do not close the dialog, so only a button does; a button with a null listener still
     * dismisses it when clicked.
     */
    private static AlertDialog build(Context context, CharSequence title, CharSequence message,
                                     CharSequence positive, OnClickListener positiveListener,
                                     CharSequence negative, OnClickListener negativeListener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message == null ? "" : message)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener)
                .setCancelable(false)
                .create();
    }

    // One button, texts given.
    public static AlertDialog createOneButtonDialog(Context context, String title, String message,
                                                    String button, OnClickListener listener) {
        return build(context, title, message, button, listener, null, null);
    }

    /**
     * createDialog, createDialogWithText, createNoticeDialog and createMessageDialog pass their
     * arguments on unchanged, so each builds the same dialog as createOneButtonDialog.
     */
    public static AlertDialog createDialog(Context context, String title, String message,
                                           String button, OnClickListener listener) {
        return createOneButtonDialog(context, title, message, button, listener);
    }

    public static AlertDialog createDialogWithText(Context context, String title, String message,
                                                   String button, OnClickListener listener) {
        return createOneButtonDialog(context, title, message, button, listener);
    }

    public static AlertDialog createNoticeDialog(Context context, String title, String message,
                                                 String button, OnClickListener listener) {
        return createOneButtonDialog(context, title, message, button, listener);
    }

    public static AlertDialog createMessageDialog(Context context, String title, String message,
                                                  String button, OnClickListener listener) {
        return createOneButtonDialog(context, title, message, button, listener);
    }

    public static AlertDialog showDialog(Context context, String title, String message,
                                         String button, OnClickListener listener) {
        // The dialog is built and shown at once. It is returned so the caller can dismiss it or
        // change its message later.
        AlertDialog dialog = createOneButtonDialog(context, title, message, button, listener);
        dialog.show();
        return dialog;
    }

    // One button, string resource ids.
    public static AlertDialog createDialog(Context context, int title, int message, int button,
                                           OnClickListener listener) {
        // Each id goes through Context.getString before any dialog is built, so an id that names
        // no string throws Resources.NotFoundException here.
        return createOneButtonDialog(context, context.getString(title), context.getString(message),
                context.getString(button), listener);
    }

    public static AlertDialog showDialog(Context context, int title, int message, int button,
                                         OnClickListener listener) {
        AlertDialog dialog = createDialog(context, title, message, button, listener);
        dialog.show();
        return dialog;
    }

    /**
     * showResourceDialog and showSimpleDialog make the same call as the id overload of showDialog,
     * which both builds and shows.
     */
    public static AlertDialog showResourceDialog(Context context, int title, int message, int button,
                                                 OnClickListener listener) {
        return showDialog(context, title, message, button, listener);
    }

    public static AlertDialog showSimpleDialog(Context context, int title, int message, int button,
                                               OnClickListener listener) {
        return showDialog(context, title, message, button, listener);
    }

    // Two buttons, texts given.
    public static AlertDialog createTwoButtonDialog(Context context, String title, String message,
                                                    String positive, OnClickListener positiveListener,
                                                    String negative, OnClickListener negativeListener) {
        // Both texts are passed through, so the dialog has a positive and a negative button unless
        // a text is null.
        return build(context, title, message, positive, positiveListener, negative, negativeListener);
    }

    public static AlertDialog createDialog(Context context, String title, String message,
                                           String positive, OnClickListener positiveListener,
                                           String negative, OnClickListener negativeListener) {
        return createTwoButtonDialog(context, title, message, positive, positiveListener, negative, negativeListener);
    }

    public static AlertDialog showConfirmDialog(Context context, String title, String message,
                                                String positive, OnClickListener positiveListener,
                                                String negative, OnClickListener negativeListener) {
        // Like the one-button showDialog, this shows the dialog before returning it, so the
        // caller's listeners are active as soon as it returns.
        AlertDialog dialog = createTwoButtonDialog(context, title, message, positive, positiveListener,
                negative, negativeListener);
        dialog.show();
        return dialog;
    }

    // Two buttons, string resource ids.
    public static AlertDialog createTwoButtonDialogRes(Context context, int title, int message,
                                                       int positive, OnClickListener positiveListener,
                                                       int negative, OnClickListener negativeListener) {
        // All four ids are resolved to text first, so a two-button dialog made from ids always
        // gets both buttons.
        return build(context, context.getString(title), context.getString(message),
                context.getString(positive), positiveListener, context.getString(negative), negativeListener);
    }

    public static AlertDialog createConfirmDialog(Context context, int title, int message,
                                                  int positive, OnClickListener positiveListener,
                                                  int negative, OnClickListener negativeListener) {
        return createTwoButtonDialogRes(context, title, message, positive, positiveListener, negative, negativeListener);
    }

    /**
     * Records a file deletion: the pairs of names and values given, in the log.
     */
    public static void logEvent(String... keyValues) {
        // TextUtils.join puts a comma between the arguments, so logEvent("name", "a.txt") logs
        // "delete name,a.txt", and a call with no arguments logs "delete " alone.
        Logger.info("delete " + TextUtils.join(",", keyValues));
    }

    public static void report(String key, String value) {
        // report and showFileError both pass one pair, so each logs "delete key,value" whatever
        // the method name suggests.
        logEvent(key, value);
    }

    public static void showFileError(String key, String value) {
        logEvent(key, value);
    }

    /**
     * Logs the screen that passed input validation with the configured app state.
     */
    public static void checkAppState(Activity activity) {
        // Only logs the activity's simple class name and AppConfig.appState; nothing is checked or
        // changed.
        Logger.debug("checkAppState " + activity.getClass().getSimpleName() + " appState=" + AppConfig.appState);
    }

    /**
     * The SIM carrier id, or 0 when it is unknown.
     */
    public static int getCarrierId(Activity activity) {
        // TelephonyManager.getSimCarrierId exists only from Android 9 (API 28), so older systems
        // get 0 without a TelephonyManager call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // getSimCarrierId returns TelephonyManager.UNKNOWN_CARRIER_ID (-1) when no carrier is
        // identified, and Math.max maps that to 0. For example, -1 becomes 0 and 42 stays 42.
        return Math.max(tm.getSimCarrierId(), 0);
    }

    /**
     * True when a removable SD card volume is mounted, as the storage library sees it.
     */
    public static boolean isSdCardAvailable(Context context) {
        return snwExternalStorageManager.isExternalStorageEnabled();
    }
}
