/*
 * Exposes the starting item selection screen's own page calls to JavaScript, each forwarding to
 * the activity received in the constructor.
 */
package net.dalrivik.portal.jsinterface;

import android.webkit.JavascriptInterface;

import net.dalrivik.portal.activity.StartingSelectItemActivity;

public class StartingSelectItemJSInterface extends SelectItemJSInterface {

    private final StartingSelectItemActivity activity;

    public StartingSelectItemJSInterface(StartingSelectItemActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @JavascriptInterface
    public void setStartTutorialFlag(boolean flag) {
        // Called straight from the WebView's JavaScript bridge thread rather than through runOnUi
        // like the two methods below.
        activity.setStartTutorialFlag(flag);
    }

    @JavascriptInterface
    public void selectFriend() {
        runOnUi(activity::selectFriend);
    }

    @JavascriptInterface
    public void downloadFigureData() {
        runOnUi(activity::downloadFigureData);
    }
}
