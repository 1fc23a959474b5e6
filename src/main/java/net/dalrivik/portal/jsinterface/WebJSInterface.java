package net.dalrivik.portal.jsinterface;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import net.dalrivik.portal.activity.BaseWebActivity;
import net.dalrivik.portal.activity.DisplayDialogActivity;
import net.dalrivik.portal.activity.ExternalStorageOptionActivity;
import net.dalrivik.portal.activity.ExtraDataUninstallActivity;
import net.dalrivik.portal.activity.PushSettingActivity;

/**
 * WebActivity's interface: the portal's pages open the settings screens through it.
 */
public class WebJSInterface extends JSInterface {

    public WebJSInterface(BaseWebActivity activity) {
        super(activity);
    }

    private void open(Class<? extends Activity> screen) {
        activity.startActivity(new Intent(activity, screen));
    }

    /** The SD card option. */
    @JavascriptInterface
    public void openExternalStorageOption() {
        open(ExternalStorageOptionActivity.class);
    }

    @JavascriptInterface
    public void openPushSetting() {
        open(PushSettingActivity.class);
    }

    /** The list of the games' extra data, to delete or move. */
    @JavascriptInterface
    public void openExtraDataUninstall() {
        open(ExtraDataUninstallActivity.class);
    }

    /** The dialog of a refused (too frequent) login. */
    @JavascriptInterface
    public void openDisplayDialog() {
        open(DisplayDialogActivity.class);
    }
}
