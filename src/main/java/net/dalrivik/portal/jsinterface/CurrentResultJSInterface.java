/*
 * Gives the current result page its one call, going back, which is posted to
 * CurrentResultActivity's UI thread without waiting.
 */
package net.dalrivik.portal.jsinterface;

import android.webkit.JavascriptInterface;

import net.dalrivik.portal.activity.CurrentResultActivity;

public class CurrentResultJSInterface extends JSInterface {

    private final CurrentResultActivity activity;

    public CurrentResultJSInterface(CurrentResultActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @JavascriptInterface
    public void goBackInJava() {
        runOnUi(activity::goBackInJava);
    }
}
