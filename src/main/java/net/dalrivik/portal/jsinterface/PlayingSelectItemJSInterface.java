/*
 * Adds the mid-play values of PlayingSelectItemActivity to the shared item selection calls. Its
 * activity field hides the one in SelectItemJSInterface with a narrower type, and both refer to
 * the same object. Every call here, setForceFlag included, runs on the JavaBridge thread rather
 * than the UI thread.
 */
package net.dalrivik.portal.jsinterface;

import android.webkit.JavascriptInterface;

import net.dalrivik.portal.activity.PlayingSelectItemActivity;

public class PlayingSelectItemJSInterface extends SelectItemJSInterface {

    private final PlayingSelectItemActivity activity;

    public PlayingSelectItemJSInterface(PlayingSelectItemActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @JavascriptInterface
    public int getMedalCount() {
        return activity.getMedalCount();
    }

    @JavascriptInterface
    public int getDiffCoin() {
        return activity.getDiffCoin();
    }

    @JavascriptInterface
    public int getTotalPlayCount() {
        return activity.getTotalPlayCount();
    }

    @JavascriptInterface
    public String getForceFlag() {
        return activity.getForceFlag();
    }

    @JavascriptInterface
    public void setForceFlag(String flag) {
        activity.setForceFlag(flag);
    }

    @JavascriptInterface
    public String getBonusEntryList() {
        return activity.getBonusEntryList();
    }
}
