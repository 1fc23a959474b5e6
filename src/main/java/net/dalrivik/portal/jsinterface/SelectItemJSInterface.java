/*
 * Keeps the activity typed as BaseSelectItemActivity, so both item selection screens can use these
 * page calls. playGame and cancel are posted to the UI thread and return at once. The item flag,
 * item list, transaction id and button label are read on the calling JavaBridge thread.
 */
package net.dalrivik.portal.jsinterface;

import android.webkit.JavascriptInterface;

import net.dalrivik.portal.activity.BaseSelectItemActivity;

/**
 * The methods both item selection screens share.
 */
public class SelectItemJSInterface extends JSInterface {

    private final BaseSelectItemActivity activity;

    public SelectItemJSInterface(BaseSelectItemActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @JavascriptInterface
    public void playGame() {
        runOnUi(activity::playGame);
    }

    @JavascriptInterface
    public void cancel() {
        runOnUi(activity::cancel);
    }

    @JavascriptInterface
    public boolean itemFlagOn() {
        return activity.itemFlagOn();
    }

    @JavascriptInterface
    public String getAppItemList() {
        return activity.getAppItemList();
    }

    @JavascriptInterface
    public String getGameTransactionId() {
        return activity.getGameTransactionId();
    }

    @JavascriptInterface
    public String getNegativeButtonString() {
        return activity.getNegativeButtonString();
    }
}
