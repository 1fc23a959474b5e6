// Stand-in for the external-storage helper library net.snw.snwLibs, which can't be had here: a
// Storage Access Framework folder pick whose tree Uri is kept with a persisted read/write
// permission.
package net.snw.snwLibs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;

import java.io.File;

import net.dalrivik.portal.android.PortalApplication;

public class snwExternalStorageManager {

    public interface ICancelCallback {
        void onCancel();
    }

    static final int REQUEST_CODE = 0x5a7f;
    private static Activity activity;
    private static ICancelCallback cancelCallback;

    public static void Initialize(Activity act) {
        activity = act;
    }

    private static Context context() {
        return activity != null ? activity.getApplicationContext() : PortalApplication.getContext();
    }

    /** Starts the system folder picker; backing out or having no picker calls onCancel. */
    public static void requestStorageAccess(ICancelCallback callback) {
        cancelCallback = callback;
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            callback.onCancel();
        }
    }

    public static void k(ICancelCallback callback) {
        requestStorageAccess(callback);
    }

    /** True when the result is the picked tree, whose permission is now persisted. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        Uri uri = data == null ? null : data.getData();
        if (resultCode != Activity.RESULT_OK || uri == null) {
            if (cancelCallback != null) {
                cancelCallback.onCancel();
            }
            return false;
        }
        context().getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return true;
    }

    /** The tree Uri whose read/write permission is still held, or null. */
    public static Uri getPermittedUri() {
        for (UriPermission p : context().getContentResolver().getPersistedUriPermissions()) {
            if (p.isReadPermission() && p.isWritePermission()) {
                return p.getUri();
            }
        }
        return null;
    }

    /** True when a removable volume is mounted (a second app-specific external dir exists). */
    public static boolean isExternalStorageEnabled() {
        File[] dirs = context().getExternalFilesDirs(null);
        return dirs.length > 1 && dirs[1] != null;
    }
}
