/*
 * Robolectric tests that drive the item-selection and friend-selection screens through the
 * JavaScript object each screen binds to its WebView as "Portal", then check the result code and
 * finishing state the screen is left in. A local test server is started before each test, and the
 * stub server's copy of the figure file is the reference for the download check. The interface is
 * looked up only after the WebView reports the expected page URL, so each call reaches the object
 * bound to that page. The first test walks the success paths: download then play, play while
 * playing, and finish friend selection. The second walks the cancel paths, including their
 * confirmation dialogs.
 */
package net.dalrivik.portal.activity;

import static net.dalrivik.portal.activity.ChargeCoinTest.waitForUrl;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;

import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.TestServer;
import net.dalrivik.portal.jsinterface.PlayingSelectItemJSInterface;
import net.dalrivik.portal.jsinterface.SelectFriendJSInterface;
import net.dalrivik.portal.jsinterface.StartingSelectItemJSInterface;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.AppPreferences;
import net.dalrivik.portal.model.ExtraDataDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SelectItemTest {
    /**
     * Preferences for the test application, used to seed the values the playing screen reports
     * through its interface.
     */
    AppPreferences pref;

    @Before
    public void setUp() throws Exception {
        // Starts the local test server again before each test, so the figure download in the first
        // test has something to fetch.
        TestServer.start();
        pref = new AppPreferences(RuntimeEnvironment.getApplication());
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.WebView);
    }

    /**
     * Fails the test unless the WebView has reached the expected page, and only then returns the
     * object registered under "Portal". Callers cast the result to the interface type that belongs
     * to that screen.
     */
    private static Object portal(Activity a, String page) {
        assertEquals(page, waitForUrl(web(a)));
        return shadowOf(web(a)).getJavascriptInterface("Portal");
    }

    /** Item selection at start downloads the figure data and plays; while playing, play/back; friend selection. */
    @Test
    public void selectItemsAndFriend() throws Exception {
        // The same intent is reused for the friend screen further down, so both screens see
        // transaction "gt-3".
        Intent in = new Intent().putExtra("game_transaction_id", "gt-3");
        StartingSelectItemActivity s = Robolectric.buildActivity(StartingSelectItemActivity.class, in).setup().get();
        StartingSelectItemJSInterface sjs = (StartingSelectItemJSInterface) portal(s, "file:///android_asset/2-3-3-1-3.html");
        assertEquals("gt-3", sjs.getGameTransactionId());
        assertEquals(s.getString(R.string.dialog_item_nega_start), sjs.getNegativeButtonString());
        File figure = new File(ExtraDataDao.getBaseDir(), "portal/figure.pb");
        // The old figure file is removed first, so the checksum comparison below can only pass on
        // a freshly downloaded copy.
        figure.delete();
        sjs.downloadFigureData();
        // Polls for up to 200 rounds of 50 ms, about ten seconds, and stops as soon as the screen
        // finishes. Each round idles the main looper so callbacks posted by the download run.
        for (int i = 0; i < 200 && !s.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // Equal CRC32 values for the stub file and the downloaded file show that the download
        // wrote the server's bytes unchanged.
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(new File("stubs/server/data/figure.pb").toPath()));
        CRC32 got = new CRC32();
        got.update(Files.readAllBytes(figure.toPath()));
        assertEquals(crc.getValue(), got.getValue());

        // These are stored before the playing screen is built, and its interface reports 300 and
        // 12 back.
        pref.putInt("play_medal", 300);
        pref.putInt("total_play_count", 12);
        PlayingSelectItemActivity p = Robolectric.buildActivity(PlayingSelectItemActivity.class).setup().get();
        PlayingSelectItemJSInterface pjs = (PlayingSelectItemJSInterface) portal(p, "file:///android_asset/2-3-3-1-4.html");
        assertEquals(300, pjs.getMedalCount());
        assertEquals(12, pjs.getTotalPlayCount());
        // The force flag is passed and returned as the string "1". After it is set, itemFlagOn
        // reports true.
        pjs.setForceFlag("1");
        assertEquals("1", pjs.getForceFlag());
        assertTrue(pjs.itemFlagOn());
        pjs.playGame();
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());

        SelectFriendActivity f = Robolectric.buildActivity(SelectFriendActivity.class, in).setup().get();
        SelectFriendJSInterface fjs = (SelectFriendJSInterface) portal(f, ApiUrls.selectFriendUrl);
        fjs.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
    }

    /** "Play without items": at start a yes calls the page's backKeyFunc; while playing a yes cancels; friend cancel cancels. */
    @Test
    public void playWithoutItems() {
        StartingSelectItemActivity s = Robolectric.buildActivity(StartingSelectItemActivity.class,
                new Intent().putExtra("game_transaction_id", "gt-4")).setup().get();
        StartingSelectItemJSInterface sjs = (StartingSelectItemJSInterface) portal(s, "file:///android_asset/2-3-3-1-3.html");
        // Cancelling at start shows the "go with no item" dialog. A yes does not close the screen;
        // it loads a javascript: URL that calls the page's backKeyFunc inside try/catch.
        sjs.cancel();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s.getString(R.string.item_dialog_go_with_no_item), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the click run before the WebView's last loaded URL is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:try{backKeyFunc();}catch(e){console.log(e);}", shadowOf(web(s)).getLastLoadedUrl());
        assertFalse(s.isFinishing());

        PlayingSelectItemActivity p = Robolectric.buildActivity(PlayingSelectItemActivity.class).setup().get();
        PlayingSelectItemJSInterface pjs = (PlayingSelectItemJSInterface) portal(p, "file:///android_asset/2-3-3-1-4.html");
        pjs.cancel();
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(p.getString(R.string.item_dialog_confirm_back_menu), shadowOf(d).getMessage().toString());
        // A no on the playing screen's back-to-menu dialog leaves the screen open. A second cancel
        // raises a fresh dialog, and a yes there finishes the screen with RESULT_CANCELED.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(p.isFinishing());
        pjs.cancel();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
        assertTrue(p.isFinishing());

        // This friend screen gets no extras, and cancelGame still leaves it with RESULT_CANCELED.
        SelectFriendActivity f = Robolectric.buildActivity(SelectFriendActivity.class).setup().get();
        ((SelectFriendJSInterface) portal(f, ApiUrls.selectFriendUrl)).cancelGame();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(f).getResultCode());
    }
}
