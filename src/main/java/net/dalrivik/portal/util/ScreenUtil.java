/*
 * Adds or clears the window's FLAG_FULLSCREEN, then runs the optional callback right away on the
 * calling thread.
 */
package net.dalrivik.portal.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Applies the "full_scale" setting: full screen hides the status bar.
 */
public final class ScreenUtil {

    public static void setFullScale(boolean fullScale, Activity activity, Runnable after) {
        if (fullScale) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The callback runs only after the window flag has changed; a null callback is skipped.
        if (after != null) {
            after.run();
        }
    }

    public static void applyScale(boolean fullScale, Activity activity, Runnable after) {
        setFullScale(fullScale, activity, after);
    }
}
