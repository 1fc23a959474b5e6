/*
 * Routes the forced game close page's three buttons to ForceGameCloseActivity. Each runs on the UI
 * thread with the page's machine id, and the page blocks until the activity's boolean answer comes
 * back.
 */
package net.dalrivik.portal.jsinterface;

import android.webkit.JavascriptInterface;

import net.dalrivik.portal.activity.ForceGameCloseActivity;

public class ForceGameCloseJSInterface extends JSInterface {

    private final ForceGameCloseActivity activity;

    public ForceGameCloseJSInterface(ForceGameCloseActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @JavascriptInterface
    public boolean ok(final int machineId) {
        return callOnUi(() -> activity.ok(machineId));
    }

    @JavascriptInterface
    public boolean cancel(final int machineId) {
        return callOnUi(() -> activity.cancel(machineId));
    }

    @JavascriptInterface
    public boolean close(final int machineId) {
        return callOnUi(() -> activity.close(machineId));
    }
}
