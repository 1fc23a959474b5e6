package net.dalrivik.portal.jsinterface;

import android.webkit.JavascriptInterface;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import net.dalrivik.portal.activity.BaseWebActivity;
import net.dalrivik.portal.service.PortalAudioService;

/**
 * The "Portal" object the pages call: the activity's methods that only the page calls. The
 * WebView calls them on its JavaBridge thread, so view and dialog work is run on the UI thread.
 * Each activity's interface adds that activity's own methods.
 */
public class JSInterface {

    protected final BaseWebActivity activity;

    public JSInterface(BaseWebActivity activity) {
        this.activity = activity;
    }

    /** Runs work on the UI thread (at once when called there). */
    protected void runOnUi(Runnable work) {
        activity.runOnUiThread(work);
    }

    /** Runs work on the UI thread and waits for its answer. */
    protected <T> T callOnUi(Callable<T> work) {
        FutureTask<T> task = new FutureTask<>(work);
        activity.runOnUiThread(task);
        try {
            return task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @JavascriptInterface
    public String getAppIconString() {
        return activity.getAppIconString();
    }

    @JavascriptInterface
    public String getAppName() {
        return activity.getAppName();
    }

    @JavascriptInterface
    public boolean getLastAppInstallStatus() {
        return activity.getLastAppInstallStatus();
    }

    @JavascriptInterface
    public int getRealPlayCount() {
        return activity.getRealPlayCount();
    }

    @JavascriptInterface
    public long getRemainingPlayCount() {
        return activity.getRemainingPlayCount();
    }

    @JavascriptInterface
    public String getSlotMode() {
        return activity.getSlotMode();
    }

    @JavascriptInterface
    public boolean getTutorialFlag() {
        return activity.getTutorialFlag();
    }

    @JavascriptInterface
    public void goTo(final String url) {
        runOnUi(() -> activity.goTo(url));
    }

    @JavascriptInterface
    public boolean hasRealPlayCount() {
        return activity.hasRealPlayCount();
    }

    @JavascriptInterface
    public void hideMenuView() {
        runOnUi(activity::hideMenuView);
    }

    @JavascriptInterface
    public boolean isAppInstalled(String packageName) {
        return activity.isAppInstalled(packageName);
    }

    @JavascriptInterface
    public boolean isOmakaseMode() {
        return activity.isOmakaseMode();
    }

    @JavascriptInterface
    public boolean isPachislot() {
        return activity.isPachislot();
    }

    @JavascriptInterface
    public void loadUrl(final String url) {
        runOnUi(() -> activity.loadUrl(url));
    }

    @JavascriptInterface
    public void loadUrlMainMenu(final String url) {
        runOnUi(() -> activity.loadUrlMainMenu(url));
    }

    @JavascriptInterface
    public void resumeLastPlayGameApp() {
        runOnUi(activity::resumeLastPlayGameApp);
    }

    /** The page's BGM switch; the audio service follows it. */
    @JavascriptInterface
    public void setBgmFlag(boolean isPlay) {
        activity.setBgmFlag(isPlay);
        PortalAudioService.setBgmFlag(activity, isPlay);
    }

    @JavascriptInterface
    public void showMainMenuPage() {
        runOnUi(activity::showMainMenuPage);
    }

    @JavascriptInterface
    public void showMenuView() {
        runOnUi(activity::showMenuView);
    }

    @JavascriptInterface
    public void showMenuWindow(final String url, final String base) {
        runOnUi(() -> activity.showMenuWindow(url, base));
    }

    @JavascriptInterface
    public void showNoticePage() {
        runOnUi(activity::showNoticePage);
    }
}
