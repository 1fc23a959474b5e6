/*
 * Passes the coin charge page's calls to ChargeCoinActivity. Charging waits for the UI thread's
 * boolean answer, cancel and dialog are posted without waiting, and the peace values and ratio are
 * read on the calling thread.
 */
package net.dalrivik.portal.jsinterface;

import android.webkit.JavascriptInterface;

import org.json.JSONArray;

import net.dalrivik.portal.activity.ChargeCoinActivity;

public class ChargeCoinJSInterface extends JSInterface {

    private final ChargeCoinActivity activity;

    public ChargeCoinJSInterface(ChargeCoinActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @JavascriptInterface
    public boolean chargeCoin(final int peace) {
        return callOnUi(() -> activity.chargeCoin(peace));
    }

    @JavascriptInterface
    public void cancel() {
        runOnUi(activity::cancel);
    }

    @JavascriptInterface
    public int peaceToCoin(int peace) {
        return activity.peaceToCoin(peace);
    }

    @JavascriptInterface
    public void dialog(final String message) {
        runOnUi(() -> activity.dialog(message));
    }

    @JavascriptInterface
    public int getGivePeace() {
        return activity.getGivePeace();
    }

    @JavascriptInterface
    public int getPeace() {
        return activity.getPeace();
    }

    /** The peace amounts as a JSON array, e.g. "[10,50,100]". */
    @JavascriptInterface
    public String getPeaceList() {
        // The list is fetched on the UI thread and serialized on the bridge thread. Any exception
        // from getPeaceList reaches the page wrapped in a RuntimeException by callOnUi.
        return new JSONArray(callOnUi(activity::getPeaceList)).toString();
    }

    @JavascriptInterface
    public int getPeaceRatio() {
        return activity.getPeaceRatio();
    }
}
