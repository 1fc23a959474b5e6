/*
 * Tests the extra-data list screen that the portal opens. After a real download for game 101,
 * installGame registers shadow game packages that carry an app_id in their meta-data and may
 * expose the downloader screen. The test then checks which games reach the list and what tapping a
 * row launches. It reuses openPortal and start from ExtraDataDownloadTest, so the portal's header
 * cache and the downloaded rows are in place.
 */
package net.dalrivik.portal.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.jsinterface.WebJSInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ExtraDataUninstallTest {

    /** Installs a game package with its app_id; withDownloader adds the downloader screen it exposes. */
    static void installGame(String pkg, int appId, boolean withDownloader) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.metaData = new Bundle();
        // The game's app_id is carried in its application meta-data.
        pi.applicationInfo.metaData.putInt("app_id", appId);
        pm.installPackage(pi);
        if (withDownloader) {
            ActivityInfo ai = new ActivityInfo();
            ai.packageName = pkg;
            // The downloader entry is an activity in the game's own package whose class name is
            // the portal's ExtraDataDownloadActivity.
            ai.name = ExtraDataDownloadActivity.class.getName();
            ai.applicationInfo = pi.applicationInfo;
            pm.addOrUpdateActivity(ai);
        }
    }

    @Test
    public void listShowsDownloadedGameDataAndOpensTheGamesDataScreen() throws Exception {
        WebActivity web = ExtraDataDownloadTest.openPortal();
        Activity dl = ExtraDataDownloadTest.start(new ArrayList<String>(), () -> { });
        assertEquals(Activity.RESULT_OK, shadowOf(dl).getResultCode());
        // A game the server has no data for is left out; the others are still listed.
        installGame("net.dalrivik.gp.pc0199", 199, true);
        installGame(ExtraDataDownloadTest.PKG, 101, true);
        // Game 102 lacks the downloader entry and 199 has no data on the server; the count of 1
        // below shows that only 101 is listed.
        installGame("net.dalrivik.gp.pc0102", 102, false);

        // Registers stats for external storage so its sizes can be read under Robolectric: 1024
        // blocks, 512 free and 512 available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1024, 512, 512);
        // The portal page asks for the list through the bridge.
        WebView page = web.findViewById(R.id.WebView);
        ((WebJSInterface) shadowOf(page).getJavascriptInterface("Portal")).openExtraDataUninstall();
        Intent open = shadowOf(web).getNextStartedActivity();
        assertEquals(ExtraDataUninstallActivity.class.getName(), open.getComponent().getClassName());
        ExtraDataUninstallActivity list = Robolectric.buildActivity(ExtraDataUninstallActivity.class, open).setup().get();
        ListView rows = list.findViewById(R.id.uninstall_listview);
        // The list fills asynchronously, so this polls for up to 10 seconds, idling the main
        // looper between 20 ms sleeps.
        for (long end = System.currentTimeMillis() + 10000; rows.getAdapter().getCount() == 0 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Example Slot", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("0MB", ((TextView) row.findViewById(R.id.sizeText)).getText().toString());

        // Tapping the row opens the game's own data screen with the member id.
        row.performClick();
        ShadowActivity.IntentForResult game = shadowOf(list).getNextStartedActivityForResult();
        // The game's screen is started for a result with request code 15.
        assertEquals(15, game.requestCode);
        assertEquals(ExtraDataDownloadTest.PKG, game.intent.getComponent().getPackageName());
        // The member id 7 is the one from the portal's header cache, passed on as a string extra.
        assertEquals("7", game.intent.getStringExtra("extra_member_id"));
    }
}
