package net.dalrivik.portal.jsinterface;

import android.webkit.JavascriptInterface;

import net.dalrivik.portal.activity.SelectFriendActivity;

public class SelectFriendJSInterface extends JSInterface {

    private final SelectFriendActivity activity;

    public SelectFriendJSInterface(SelectFriendActivity activity) {
        super(activity);
        this.activity = activity;
    }

    /** Ends the screen with the friend chosen (RESULT_OK), on to the item selection. */
    @JavascriptInterface
    public void finish() {
        runOnUi(activity::finish);
    }

    @JavascriptInterface
    public void cancelGame() {
        runOnUi(activity::cancelGame);
    }
}
