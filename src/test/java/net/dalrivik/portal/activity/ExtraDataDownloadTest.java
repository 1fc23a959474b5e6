/*
 * Tests for the extra-data download screen a game opens, run against the stub PortalServer that
 * TestServer starts. start plays the user: it polls the main looper, answers the dialogs and
 * records every text shown. requestsFrom and dataDir then let a test check what reached the server
 * and what landed on external storage. newProcess clears WebActivity's static download service
 * before each test, and openPortal also opens the portal so that its header cache can supply the
 * member id.
 */
package net.dalrivik.portal.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.TestServer;
import net.dalrivik.portal.model.AppPreferences;
import net.dalrivik.portal.model.CommonDataManager;
import net.dalrivik.portal.model.ExtraDataDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import stubs.server.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ExtraDataDownloadTest {
    static final String PKG = "net.dalrivik.gp.ps0101";
    static final String BROKEN = "ダウンロードしたデータが壊れています。もう一度ダウンロードしてください。";

    /** Opens the portal as a new process, consent given before. */
    static WebActivity openPortal() throws Exception {
        newProcess();
        Context app = RuntimeEnvironment.getApplication();
        // Consent is stored beforehand so the portal goes on without asking for the Google
        // account.
        new AppPreferences(app).setBoolean("is_agree_get_google_account", true);
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        // The portal keeps the server's header JSON; the download and move logs take member_id from it.
        for (int i = 0; i < 100 && !new File(app.getFilesDir(), "header.json").exists(); i++) {
            // Polls up to 100 times at 100 ms, about 10 seconds; if header.json never appears the
            // portal is returned anyway.
            Thread.sleep(100);
        }
        return web;
    }

    /** A new process: the server runs, no download service is made yet. */
    @Before
    public void setUp() throws Exception {
        newProcess();
    }

    static void newProcess() throws Exception {
        TestServer.start();
        // Being static, the field outlives any one activity; nulling it through reflection makes
        // the next screen start without a service, as in a new process.
        Field f = WebActivity.class.getDeclaredField("downloadService");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Starts the screen as game app 101 does and answers as a user: runs beforeConfirm, then
     * confirms the download dialog; says yes to mobile data and OK to "done". Stops at any other
     * dialog. Collects the texts shown.
     */
    static ExtraDataDownloadActivity start(List<String> seen, Runnable beforeConfirm) throws Exception {
        Intent i = new Intent().putExtra("app_id", 101).putExtra("package_name", PKG);
        ExtraDataDownloadActivity a = Robolectric.buildActivity(ExtraDataDownloadActivity.class, i).setup().get();
        Dialog last = null;
        // Loops until the screen finishes or 20 seconds pass; on timeout the unfinished activity
        // is returned and the caller's asserts see it.
        for (long end = System.currentTimeMillis() + 20000; !a.isFinishing() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            // Null, already-answered, hidden and progress dialogs need no answer, so the loop
            // waits 20 ms and looks again.
            if (d == null || d == last || !d.isShowing() || d instanceof ProgressDialog) {
                Thread.sleep(20);
                continue;
            }
            last = d;
            // The resource-to-portal dialog is tried first; when its download button is absent,
            // the ids of the other confirm dialog are used.
            View ok = d.findViewById(R.id.confirm_download_res2pt_dialog_download);
            TextView text = d.findViewById(R.id.confirm_download_res2pt_dialog_text);
            if (ok == null) {
                ok = d.findViewById(R.id.confirm_download_dialog_confirm);
                text = d.findViewById(R.id.confirm_download_dialog_text);
            }
            if (ok != null) {
                seen.add(text.getText().toString());
                // The hook runs while the question is still on screen, before the click, so a test
                // can change conditions such as storage at exactly that point.
                beforeConfirm.run();
                ok.performClick();
                continue;
            }
            // Any other dialog is taken to be an AlertDialog, and its message is recorded even
            // when the loop stops on it.
            String msg = String.valueOf(shadowOf((AlertDialog) d).getMessage());
            seen.add(msg);
            // Only the mobile-data question and the completion notice are agreed to; any other
            // message ends the loop with its dialog still shown, for answer to press.
            if (!msg.startsWith("モバイルデータ") && !msg.endsWith("完了しました。")) {
                return a;
            }
            ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        return a;
    }

    /** Presses the shown error dialog's button; returns the screen's result code. */
    static int answer(Activity a) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dismissal runs on the main looper, so it is idled before the result code is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getResultCode();
    }

    static File dataDir() {
        // ps0101 matches the tail of PKG, the package of game 101.
        return new File(Environment.getExternalStorageDirectory(), "slotportal/ps0101/data");
    }

    static String requestsFrom(int n) {
        // n is the request count taken before the action, so only the requests made after it are
        // joined, one per line.
        List<String> r = PortalServer.getRequests();
        return String.join("\n", r.subList(n, r.size()));
    }

    @Test
    public void downloadsCheckedPartsJoinsThemThenReusesThem() throws Exception {
        openPortal();
        Context app = RuntimeEnvironment.getApplication();
        int n = PortalServer.getRequests().size();
        List<String> seen = new ArrayList<>();
        ExtraDataDownloadActivity a = start(seen, () -> { });
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(Arrays.asList("Example Slotの追加データをダウンロードします。ダウンロードするデータを選んでください。",
                "モバイルデータ通信でダウンロードします。通信量が多くなりますがよろしいですか？",
                "Example Slotの追加データのダウンロードが完了しました。"), seen);
        // Each part is compared byte for byte with the stub server's copy for app 101.
        for (String f : new String[] {"reel.pb", "symbol.pb"}) {
            assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/apps/101/normal/" + f).toPath()),
                    Files.readAllBytes(new File(dataDir(), f).toPath()));
        }
        // Sorting removes any dependence on listing order; the folder holds exactly the two parts.
        assertEquals(Arrays.asList("reel.pb", "symbol.pb"), Arrays.asList(dataDir().list()).stream().sorted().collect(java.util.stream.Collectors.toList()));
        assertTrue(new ExtraDataDao(app).isComplete("101"));
        assertEquals(3, new CommonDataManager(app).loadMetaData().getVersion());
        String log = requestsFrom(n);
        for (String s : new String[] {"GET /common/3/common.dat", "GET /res/101/reel_2.zip", "GET /res/101/symbol_0.zip", "GET /api/figure/data"}) {
            assertTrue(s, log.contains(s));
        }
        // member_id=7 comes from the header JSON the portal kept during openPortal.
        assertTrue(log.matches("(?s).*POST /downloader/downloadLog member_id=7&output_type=2.*game_id=101.*"));

        // Started again: the kept common data and the complete rows lead straight to the game.
        n = PortalServer.getRequests().size();
        seen.clear();
        a = start(seen, () -> { });
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(Arrays.asList(), seen);
        log = requestsFrom(n);
        // Only the common info is queried, with the kept version 3; no part and no common data is
        // fetched again.
        assertTrue(log.contains("GET /api/common/info?v=3"));
        assertFalse(log, log.contains(".zip") || log.contains("common.dat"));

        // Rows that can't be updated in place are registered again, with the server's version.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("resource.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        ContentValues noUpdate = new ContentValues();
        noUpdate.put("version", -1);
        // A version of -1 marks every row of app 101 as one that can't be updated in place.
        db.update("Resource", noUpdate, "appid = ?", new String[] {"101"});
        db.close();
        a = start(new ArrayList<>(), () -> { });
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // After being registered again, the rows carry the server's version, 3.
        assertEquals(3, new ExtraDataDao(app).getVersion("101"));
    }

    /** A game starts the downloader before the portal was opened: no header cache, so no member id. */
    @Test
    public void downloadsBeforeThePortalWasOpened() throws Exception {
        int n = PortalServer.getRequests().size();
        ExtraDataDownloadActivity a = start(new ArrayList<>(), () -> { });
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(new File(dataDir(), "reel.pb").exists() && new File(dataDir(), "symbol.pb").exists());
        // Without a header cache the log is posted with an empty member_id.
        assertTrue(requestsFrom(n).matches("(?s).*POST /downloader/downloadLog member_id=&.*game_id=101.*"));
    }

    @Test
    public void corruptPartsShowBrokenDataThenResumeStopsOnFullStorage() throws Exception {
        // The server sends damaged parts, so the download fails its check and the broken-data
        // message is the last text shown.
        PortalServer.setCorrupt(true);
        List<String> seen = new ArrayList<>();
        ExtraDataDownloadActivity a = start(seen, () -> { });
        assertEquals(BROKEN, seen.get(seen.size() - 1));
        assertEquals(Activity.RESULT_CANCELED, answer(a));
        assertFalse(new ExtraDataDao(a).isComplete("101"));
        assertFalse(new File(dataDir(), "reel.pb").exists());

        // Next start resumes the kept rows; storage runs out while the user reads the question.
        PortalServer.setCorrupt(false);
        seen.clear();
        // The hook points external storage at a path under the data folder just before the confirm
        // click, so the space check fails and the full-storage message follows.
        a = start(seen, () -> ShadowEnvironment.setExternalStorageDirectory(new File(dataDir(), "gone").toPath()));
        // Unlike the first test's selection prompt, the first text here states a size of 1MB for
        // what is left to download.
        assertEquals(Arrays.asList("Example Slotの追加データをダウンロードします。\n(1MB)\n\nWi-Fi環境でのダウンロードをおすすめします。",
                "空き容量が不足しているためダウンロードできません。"), seen);
        assertEquals(Activity.RESULT_CANCELED, answer(a));
    }

    @Test
    public void missingAppIdIsRefusedAndNetworkFailureShowsItsDialog() throws Exception {
        Intent noId = new Intent().putExtra("package_name", PKG);
        try {
            Robolectric.buildActivity(ExtraDataDownloadActivity.class, noId).setup();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("appid is not specified in Intent.", e.getMessage());
        }
        // With the server stopped every request fails, including the common data fetch.
        PortalServer.stop();
        try {
            // The download and move logs can't be posted: each comes back at once, with null.
            long posted = System.currentTimeMillis();
            assertNull(ExtraDataDownloadActivity.requestLogPost(1));
            assertNull(ExtraDataUninstallActivity.requestLogPost(1));
            // Each log post returns null instead of waiting on the network, and the two together
            // must take under 20 seconds.
            assertTrue(System.currentTimeMillis() - posted < 20000);
            List<String> seen = new ArrayList<>();
            ExtraDataDownloadActivity a = start(seen, () -> { });
            assertEquals(Arrays.asList("共通データの取得に失敗しました。電波の良い場所で再度お試しください。"), seen);
            assertEquals(Activity.RESULT_CANCELED, answer(a));
        } finally {
            // The server is started again even when an assertion fails, so later tests find it
            // running.
            TestServer.start();
        }
    }
}
