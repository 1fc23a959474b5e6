/*
 * Robolectric tests for AppEntryActivity, which a game app starts and which chains activities for
 * result. The chain runs from the game package's downloader through AdActivity,
 * SelectFriendActivity and StartingSelectItemActivity to the game itself, with result_code, the
 * flags and the transaction id choosing other routes. setUp clears WebActivity's static
 * downloadService so each test begins without one. entry() builds the starting intent. next()
 * polls for the following start because the entry does background work first. answer() feeds a
 * result back for a started activity and waits for the next step.
 */
package net.dalrivik.portal.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import net.dalrivik.portal.TestServer;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.AppPreferences;
import net.dalrivik.portal.model.ExtraDataDao;
import net.dalrivik.portal.model.ResourceFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class AppEntryTest {
    /**
     * Both the downloader and the game are started inside this package.
     */
    static final String PKG = "net.dalrivik.gp.ps0101";

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // As when a game app starts the entry before any WebActivity ran in this process.
        Field f = WebActivity.class.getDeclaredField("downloadService");
        f.setAccessible(true);
        f.set(null, null);
    }

    static Intent entry(String gtid, int resultCode) {
        Intent i = new Intent().putExtra("app_id", 101).putExtra("package_name", PKG)
                .putExtra("game_transaction_id", gtid);
        // A code below -5 leaves result_code out entirely, as in entry("gt-4", -9) for the
        // missing-extra case; -5 and above are put as given.
        return resultCode < -5 ? i : i.putExtra("result_code", resultCode);
    }

    static Intent next(ShadowActivity sa) throws InterruptedException {
        // Up to 100 tries with 100 ms sleeps, about 10 s in all. It returns null on timeout, which
        // makes the caller's next assertion fail.
        for (int i = 0; i < 100; i++) {
            // Idling the main looper lets results posted from background work reach the activity
            // before the check.
            shadowOf(Looper.getMainLooper()).idle();
            Intent n = sa.getNextStartedActivity();
            if (n != null) return n;
            Thread.sleep(100);
        }
        return null;
    }

    static void rm(File f) {
        File[] c = f.listFiles();
        // Deletes children before the parent, since File.delete fails on a non-empty directory.
        // listFiles returns null for plain files and missing paths, which ends the recursion.
        for (int i = 0; c != null && i < c.length; i++) rm(c[i]);
        f.delete();
    }

    /** Answers the activity started last with code, returns the one started next. */
    static Intent answer(ShadowActivity sa, Intent started, int code) throws InterruptedException {
        // receiveResult matches started to the request code the activity used, so the answer
        // reaches the right branch of onActivityResult.
        sa.receiveResult(started, code, new Intent());
        return next(sa);
    }

    @Test
    public void entryCopiesRenamesDownloadsAndLaunchesGame() throws Exception {
        // An old app folder "old" outside the new base dir, and the app's record pointing at it.
        File oldApp = new File(ExtraDataDao.getExternalBaseDir(), "ps0101");
        File root = new File(ExtraDataDao.getBaseDir(), "ps0101");
        try {
            new File(oldApp, "old").mkdirs();
            // Three bytes; only the existence of the copied file is checked later.
            try (FileOutputStream o = new FileOutputStream(new File(oldApp, "old/reel.pb"))) {
                o.write(new byte[] {1, 2, 3});
            }
            // A bare Activity serves only as the context for ExtraDataDao.
            Activity ctx = Robolectric.buildActivity(Activity.class).get();
            // The record for app 101 names "old" as its folder, matching the directory created
            // above; the other fields are not checked here.
            new ExtraDataDao(ctx).insert(new ResourceFile("101", PKG, 3, "old", "u", "t", "l", 3, 0, 1, null));

            // result_code 0 takes the full path: download, ad, friend selection, item selection
            // and then the game.
            AppEntryActivity a = Robolectric.buildActivity(AppEntryActivity.class, entry("gt-1", 0)).setup().get();
            ShadowActivity sa = shadowOf(a);
            Intent dl = next(sa);
            assertEquals(PKG, dl.getComponent().getPackageName());
            assertTrue(dl.getBooleanExtra("extra_in_dl_flag", false));
            assertEquals("gt-1", dl.getStringExtra("game_transaction_id"));
            // The entry fetched the app's index.txt from the server before starting the
            // downloader.
            assertTrue(PortalServer.getRequests().toString().contains("GET /res/101/index.txt"));
            // copied, then renamed to "data", and the record follows
            assertTrue(new File(root, "data/reel.pb").exists());
            assertFalse(new File(root, "old").exists());
            // The source stays in place, so the data was copied rather than moved.
            assertTrue(new File(oldApp, "old/reel.pb").exists());
            assertEquals("data", new ExtraDataDao(ctx).getInfo("101").getFolderName());

            Intent ad = answer(sa, dl, Activity.RESULT_OK);
            assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
            Intent friend = answer(sa, ad, Activity.RESULT_OK);
            assertEquals(SelectFriendActivity.class.getName(), friend.getComponent().getClassName());
            Intent item = answer(sa, friend, Activity.RESULT_OK);
            assertEquals(StartingSelectItemActivity.class.getName(), item.getComponent().getClassName());
            assertEquals("gt-1", item.getStringExtra("game_transaction_id"));
            Intent game = answer(sa, item, Activity.RESULT_OK);
            assertEquals(PKG, game.getComponent().getPackageName());
            assertEquals("gt-1", game.getStringExtra("game_transaction_id"));
            assertTrue(game.getBooleanExtra("init_flag", false));
            // After starting the game the entry returns RESULT_OK and finishes.
            assertEquals(Activity.RESULT_OK, sa.getResultCode());
            assertTrue(a.isFinishing());
        } finally {
            // The external base dir is emptied and removed, then its parent. Its delete succeeds
            // only if that parent is left empty.
            rm(oldApp.getParentFile());
            oldApp.getParentFile().getParentFile().delete();
            rm(root);
        }
    }

    @Test
    public void resumeUnmatchAndMissingExtra() throws Exception {
        // result_code 1 also starts the downloader first.
        AppEntryActivity a = Robolectric.buildActivity(AppEntryActivity.class, entry("gt-2", 1)).setup().get();
        ShadowActivity sa = shadowOf(a);
        Intent dl = next(sa);
        assertEquals(PKG, dl.getComponent().getPackageName());
        assertTrue(dl.getBooleanExtra("extra_in_dl_flag", false));
        // the downloader answers 32 (no data): the game list opens, 32 goes back
        Intent web = answer(sa, dl, 32);
        assertEquals(ApiUrls.gameAppUrl, web.getStringExtra("url"));
        assertEquals(32, sa.getResultCode());

        // result_code 5 starts AppUnmatchActivity right away during setup, so no polling is
        // needed, and the entry reports RESULT_CANCELED.
        a = Robolectric.buildActivity(AppEntryActivity.class, entry("gt-3", 5)).setup().get();
        Intent unmatch = shadowOf(a).getNextStartedActivity();
        assertEquals(AppUnmatchActivity.class.getName(), unmatch.getComponent().getClassName());
        assertEquals(101, unmatch.getIntExtra("app_id", -1));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

        // With no result_code extra the entry finishes at once, starts nothing and reports
        // RESULT_CANCELED.
        a = Robolectric.buildActivity(AppEntryActivity.class, entry("gt-4", -9)).setup().get();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void emptyTransactionIdShowsRetryDialog() throws Exception {
        AppEntryActivity a = Robolectric.buildActivity(AppEntryActivity.class, entry("", 1)).setup().get();
        ShadowActivity sa = shadowOf(a);
        // The downloader answers OK, but the empty transaction id stops the chain and shows a
        // dialog instead of the next activity.
        sa.receiveResult(next(sa), Activity.RESULT_OK, new Intent());
        assertNull(sa.getNextStartedActivity());
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The message is compared to this exact fixed text.
        assertEquals("ゲームを開始できませんでした。もう一度お試しください。",
                shadowOf(d).getMessage().toString());
        assertFalse(a.isFinishing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming opens the error page with machine_id=101 and error_flg=3.
        assertEquals(ApiUrls.errorPageUrl + "?machine_id=101&error_flg=3", next(sa).getStringExtra("url"));
    }

    @Test
    public void trialAndTutorialFlagsRouteAfterAd() throws Exception {
        AppEntryActivity a = Robolectric.buildActivity(AppEntryActivity.class, entry("gt-5", 1)).setup().get();
        ShadowActivity sa = shadowOf(a);
        next(sa);
        AppPreferences pref = new AppPreferences(a);
        // tutorial_flag is set after the downloader started but before the ad result arrives, so
        // the route after the ad sees it.
        pref.putBoolean("tutorial_flag", true);
        // Request code 3 is answered directly, as the test name's ad step. With the tutorial on,
        // friend selection is skipped and item selection comes next.
        a.onActivityResult(3, Activity.RESULT_OK, null);
        Intent item = next(sa);
        assertEquals(StartingSelectItemActivity.class.getName(), item.getComponent().getClassName());
        // item selection cancelled with the tutorial on: the entry ends
        a.onActivityResult(7, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
        assertNull(sa.getNextStartedActivity());

        a = Robolectric.buildActivity(AppEntryActivity.class, entry("gt-6", 1)).setup().get();
        sa = shadowOf(a);
        next(sa);
        // tutorial_flag is still set from above; with trial_flag also set, the route after the ad
        // goes straight to the game.
        pref.putBoolean("trial_flag", true);
        a.onActivityResult(3, Activity.RESULT_OK, null);
        Intent game = next(sa);
        assertEquals(PKG, game.getComponent().getPackageName());
        assertEquals("gt-6", game.getStringExtra("game_transaction_id"));
        // Default true proves init_flag was written false for the trial route.
        assertFalse(game.getBooleanExtra("init_flag", true));
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
    }
}
