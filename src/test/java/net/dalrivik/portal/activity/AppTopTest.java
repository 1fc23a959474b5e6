/*
 * Robolectric tests for the screen that hands a game's launch over to its portal page. start
 * builds the activity from an app_id extra plus an optional package_name and runs it through
 * setup; each test then reads the intent the screen started and the result it set. One test
 * follows the normal route, the other the refusals while a download is on screen and when the
 * package name is left out.
 */
package net.dalrivik.portal.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTopTest {
    /**
     * Leaving pkg null omits the package_name extra entirely, which is the bad-input case of the
     * second test.
     */
    static AppTopActivity start(int appId, String pkg) {
        Intent i = new Intent().putExtra("app_id", appId);
        return Robolectric.buildActivity(AppTopActivity.class, pkg == null ? i : i.putExtra("package_name", pkg)).setup().get();
    }

    @Test
    public void opensAppPortalPage() {
        AppTopActivity a = start(101, "net.dalrivik.gp.ps0101");
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The target is the machine page with the app id as machine_id, so app 101 gives
        // "?machine_id=101".
        assertEquals(ApiUrls.MACHINE_PAGE_URL + "?machine_id=101", web.getStringExtra("url"));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void refusedWhileDownloaderShowsAndBadInput() {
        // The screen learns that a download is on screen from this flag in the PrefStore named
        // "DownloadActivity".
        PrefStore dl = new PrefStore("DownloadActivity", Robolectric.buildActivity(Activity.class).get());
        dl.putBoolean("DOWNLOADER_SHOWING", true);
        AppTopActivity a = start(101, "p.q");
        assertNull(shadowOf(a).getNextStartedActivity());
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("追加データのダウンロード中は起動できません。", shadowOf(d).getMessage().toString());
        assertFalse(a.isFinishing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dismissal work is posted to the main looper, so it has to run before isFinishing can
        // turn true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

        a = start(101, null);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
