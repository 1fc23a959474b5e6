/*
 * Robolectric tests for the settings screens the portal page opens through its "Portal" JavaScript
 * interface: push setting, external storage option, per-app config and the DoS notice dialog.
 * setUp builds an agreed portal WebActivity and fetches that interface. A test calls one interface
 * method, then opened() takes the activity the portal started, checks its class and builds it from
 * that same intent, so the screen sees exactly the extras the portal sent. Outcomes are read back
 * from the shared preference stores and the shadow NotificationManager.
 */
package net.dalrivik.portal;

import static net.dalrivik.portal.PortalTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.activity.AppConfigActivity;
import net.dalrivik.portal.activity.DisplayDialogActivity;
import net.dalrivik.portal.activity.ExternalStorageOptionActivity;
import net.dalrivik.portal.activity.PushSettingActivity;
import net.dalrivik.portal.activity.WebActivity;
import net.dalrivik.portal.jsinterface.WebJSInterface;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import net.snw.snwLibs.snwExternalStorageManager;
import pushclient.PushClient;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Application app;
    WebActivity portal;
    WebJSInterface js;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        portal = agreedPortal(new Intent()).get();
        js = (WebJSInterface) shadowOf(view(portal, R.id.WebView)).getJavascriptInterface("Portal");
    }

    /** The screen the portal page's call started, created from the intent it sent. */
    <T extends Activity> T opened(Class<T> screen) {
        // getNextStartedActivity consumes the recorded start. A second call without a new start
        // returns null and fails at getComponent.
        Intent i = shadowOf(portal).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        // setup() drives the screen through create, start and resume, so its views exist before
        // the test touches them.
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    int pushes() {
        // Counts the notifications currently posted, so it shows which deliveries produced one.
        return shadowOf(app.getSystemService(NotificationManager.class)).size();
    }

    @Test
    public void pushSettingSwitchesNotificationsOffAndOn() {
        js.openPushSetting();
        PushSettingActivity s = opened(PushSettingActivity.class);
        SwitchCompat sw = s.findViewById(R.id.push_enable);
        assertTrue(sw.isChecked());
        sw.performClick(); // off
        // Reading with default true proves the key was actually written false, not merely absent.
        assertFalse(app.getSharedPreferences("receive_push", 0).getBoolean("receive_push", true));
        PushClient.getInstance().deliver(app, new Intent().putExtra("url", ApiUrls.noticeUrl).putExtra("title", "a"));
        assertEquals(0, pushes());
        sw.performClick(); // on
        // Default false here likewise proves true was written.
        assertTrue(app.getSharedPreferences("receive_push", 0).getBoolean("receive_push", false));
        PushClient.getInstance().deliver(app, new Intent().putExtra("url", ApiUrls.noticeUrl).putExtra("title", "b"));
        // Exactly one: the "a" delivery made while off left nothing, and the "b" delivery made
        // while on posted one.
        assertEquals(1, pushes());
        s.findViewById(R.id.btn_back).performClick();
        assertTrue(s.isFinishing());
    }

    @Test
    public void sdCardOptionKeepsPickedFolderAndTurnsOffAfterConfirm() {
        js.openExternalStorageOption();
        ExternalStorageOptionActivity s = opened(ExternalStorageOptionActivity.class);
        SwitchCompat sw = s.findViewById(R.id.option_enable);
        // The option starts off because sd_card_flag has not been set yet.
        assertFalse(sw.isChecked());
        sw.performClick();
        s.findViewById(R.id.btn_confirm).performClick();
        // No folder yet: the system folder picker opens.
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(s).receiveResult(pick, Activity.RESULT_CANCELED, null); // backed out: nothing changes
        assertFalse(s.isFinishing());
        // After the cancelled pick no folder is permitted.
        assertNull(snwExternalStorageManager.getPermittedUri());
        s.findViewById(R.id.btn_confirm).performClick(); // tries again and picks a folder
        pick = shadowOf(s).getNextStartedActivityForResult().intent;
        // The tree URI is only compared for equality afterwards; its contents are not inspected.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3Aportal");
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        // A picked folder is stored as the permitted URI, sets sd_card_flag and closes the screen.
        assertTrue(s.isFinishing());
        assertEquals(tree, snwExternalStorageManager.getPermittedUri());
        assertTrue(app.getSharedPreferences("sd_status_pref", 0).getBoolean("sd_card_flag", false));

        // Opened again: on; switching off asks first, "no" keeps it, "ok" turns it off.
        js.openExternalStorageOption();
        s = opened(ExternalStorageOptionActivity.class);
        sw = s.findViewById(R.id.option_enable);
        // The switch now reflects the stored sd_card_flag.
        assertTrue(sw.isChecked());
        sw.performClick();
        s.findViewById(R.id.btn_confirm).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Switching off asks for confirmation with the check_off_sd_card message instead of acting
        // at once.
        assertEquals(s.getString(R.string.check_off_sd_card), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work the button click posted before the screen state is
        // checked.
        ShadowLooper.idleMainLooper();
        assertFalse(s.isFinishing());
        // "No" keeps both the screen and the flag unchanged.
        assertTrue(app.getSharedPreferences("sd_status_pref", 0).getBoolean("sd_card_flag", false));
        s.findViewById(R.id.btn_confirm).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(s.isFinishing());
        // Default true proves false was written.
        assertFalse(app.getSharedPreferences("sd_status_pref", 0).getBoolean("sd_card_flag", true));
        // Turning the option off clears only the flag; the permitted URI stays as picked.
        assertEquals(tree, snwExternalStorageManager.getPermittedUri());
    }

    @Test
    public void appConfigStoresChoicesAndReturnsConfigFlag() {
        // Built directly from an intent rather than through the portal, with the app id and
        // package that AppConfigActivity reads.
        Intent in = new Intent(app, AppConfigActivity.class).putExtra("app_id", 101).putExtra("package_name", "net.dalrivik.gp.ps0101");
        AppConfigActivity c = Robolectric.buildActivity(AppConfigActivity.class, in).setup().get();
        // A back press with no choice made returns RESULT_CANCELED.
        c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); // nothing chosen
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());

        // A fresh activity is needed because the first one has already set its result.
        c = Robolectric.buildActivity(AppConfigActivity.class, in).setup().get();
        LinearLayout root = (LinearLayout) shadowOf(c).getContentView();
        // The content view is a LinearLayout whose children 1 and 3 are the reel speed and push
        // order groups. A layout change that moves them breaks these casts.
        RadioGroup reel = (RadioGroup) root.getChildAt(1), push = (RadioGroup) root.getChildAt(3);
        assertEquals(ApiUrls.reelSpeeds.length, reel.getChildCount());
        assertEquals(ApiUrls.pushOrders.length, push.getChildCount());
        // Button position maps to the array entry: index 2 stores reelSpeeds[2], and index 1 below
        // stores pushOrders[1].
        reel.getChildAt(2).performClick();
        push.getChildAt(1).performClick();
        c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        AppPreferences p = new AppPreferences(app);
        assertEquals(ApiUrls.reelSpeeds[2], p.getInt("reel_speed", 0));
        assertEquals(ApiUrls.pushOrders[1], p.getInt("push_order", -1));
        // Storing any choice also sets config_flag and makes back return RESULT_OK.
        assertTrue(p.getBoolean("config_flag", false));
    }

    @Test
    public void dosDialogShowsAndClosesTheScreen() {
        js.openDisplayDialog();
        DisplayDialogActivity s = opened(DisplayDialogActivity.class);
        // The dialog is shown as the screen is set up, without any click.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s.getString(R.string.dialog_authLogin_dos_title), shadowOf(d).getTitle().toString());
        assertEquals(s.getString(R.string.dialog_authLogin_dos_message), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button closes the dialog and finishes the screen as well.
        assertTrue(s.isFinishing());
    }
}
