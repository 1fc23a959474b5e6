/*
 * Passes the unmatch page's calls to AppUnmatchActivity. The play entry and bonus entry list are
 * read on the calling thread, while resume and close are posted to the UI thread without waiting.
 */
package net.dalrivik.portal.jsinterface;

import android.webkit.JavascriptInterface;

import net.dalrivik.portal.activity.AppUnmatchActivity;

public class AppUnmatchJSInterface extends JSInterface {

    private final AppUnmatchActivity activity;

    public AppUnmatchJSInterface(AppUnmatchActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @JavascriptInterface
    public String getPlayEntry() {
        return activity.getPlayEntry();
    }

    @JavascriptInterface
    public void gameResume() {
        runOnUi(activity::gameResume);
    }

    @JavascriptInterface
    public void gameClose() {
        runOnUi(activity::gameClose);
    }

    @JavascriptInterface
    public String getBonusEntryList() {
        return activity.getBonusEntryList();
    }
}
