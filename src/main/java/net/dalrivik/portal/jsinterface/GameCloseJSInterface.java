/*
 * Passes the game close page's calls to GameCloseActivity. The medal count, transaction id, entry
 * lists and cancel flag are read on the calling thread. cancel and gameClose are posted to the UI
 * thread and return at once, so the page gets no signal when they finish.
 */
package net.dalrivik.portal.jsinterface;

import android.webkit.JavascriptInterface;

import net.dalrivik.portal.activity.GameCloseActivity;

public class GameCloseJSInterface extends JSInterface {

    private final GameCloseActivity activity;

    public GameCloseJSInterface(GameCloseActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @JavascriptInterface
    public int getMedalCount() {
        return activity.getMedalCount();
    }

    @JavascriptInterface
    public void cancel() {
        runOnUi(activity::cancel);
    }

    @JavascriptInterface
    public void gameClose() {
        runOnUi(activity::gameClose);
    }

    @JavascriptInterface
    public String getGameTransactionId() {
        return activity.getGameTransactionId();
    }

    @JavascriptInterface
    public String getBonusEntryList() {
        return activity.getBonusEntryList();
    }

    @JavascriptInterface
    public String getPlayEntry() {
        return activity.getPlayEntry();
    }

    @JavascriptInterface
    public boolean getEnableCancelFlag() {
        return activity.getEnableCancelFlag();
    }
}
