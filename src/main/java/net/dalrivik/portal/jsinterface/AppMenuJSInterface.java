/*
 * Passes the app menu page's calls to AppMenuActivity. The trial flag and remaining time are read
 * directly on the JavaBridge thread. Menu selection, close and the current-result request run on
 * the UI thread, and the page waits for their boolean answer.
 */
package net.dalrivik.portal.jsinterface;

import android.webkit.JavascriptInterface;

import net.dalrivik.portal.activity.AppMenuActivity;

public class AppMenuJSInterface extends JSInterface {

    private final AppMenuActivity activity;

    public AppMenuJSInterface(AppMenuActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @JavascriptInterface
    public boolean getTrialFlag() {
        return activity.getTrialFlag();
    }

    @JavascriptInterface
    public boolean selectMenu(final String tag) {
        return callOnUi(() -> activity.selectMenu(tag));
    }

    @JavascriptInterface
    public boolean close() {
        return callOnUi(activity::close);
    }

    @JavascriptInterface
    public long getRemainingPalyTime() {
        return activity.getRemainingPalyTime();
    }

    @JavascriptInterface
    public boolean currentResult() {
        return callOnUi(activity::currentResult);
    }
}
