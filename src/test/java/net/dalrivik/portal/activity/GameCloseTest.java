/*
 * Tests the game-close and force-close screens; both load a page into their WebView and answer
 * through a "Portal" bridge. setUp seeds AppPreferences with a game in progress, and game builds
 * the launch intent with its enable_cancel_flag. Each test reads the loaded URL with
 * ChargeCoinTest.waitForUrl before calling the bridge, then checks the result code, the started
 * intent and which preferences were kept or cleared.
 */
package net.dalrivik.portal.activity;

import static net.dalrivik.portal.activity.ChargeCoinTest.waitForUrl;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.TestServer;
import net.dalrivik.portal.jsinterface.ForceGameCloseJSInterface;
import net.dalrivik.portal.jsinterface.GameCloseJSInterface;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.AppPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameCloseTest {
    AppPreferences pref;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        pref = new AppPreferences(RuntimeEnvironment.getApplication());
        // These play values are what the bridge getters must echo back and what force close must
        // remove.
        pref.putInt("total_play_left", 3);
        pref.putInt("coin", 120);
        pref.putInt("total_play_count", 40);
        pref.putString("gametransaction_id", "gt-7");
    }

    private static Intent game(boolean cancel) {
        return new Intent().putExtra("app_id", 101).putExtra("package_name", "net.dalrivik.gp.ps0101")
                .putExtra("enable_cancel_flag", cancel);
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.WebView);
    }

    /** The close page shows the play and bonuses and its close button returns close_flag; force close clears the play and opens the game's portal page. */
    @Test
    public void gameCloseAndForceClose() throws Exception {
        pref.putInt("play_medal", 500);
        pref.putString("bonus_name_0", "BIG");
        pref.putInt("bonus_count_0", 2);
        GameCloseActivity a = Robolectric.buildActivity(GameCloseActivity.class, game(true)).setup().get();
        assertEquals("file:///android_asset/2-3-3-1-1.html", waitForUrl(web(a)));
        GameCloseJSInterface js = (GameCloseJSInterface) shadowOf(web(a)).getJavascriptInterface("Portal");
        assertTrue(js.getEnableCancelFlag());
        assertEquals(500, js.getMedalCount());
        assertEquals(3, js.getRemainingPlayCount());
        assertEquals("gt-7", js.getGameTransactionId());
        // The indexed keys bonus_name_0 and bonus_count_0 become one entry of a JSON array.
        assertEquals("[{\"name\":\"BIG\",\"count\":2}]", js.getBonusEntryList());
        JSONObject entry = new JSONObject(js.getPlayEntry());
        assertEquals(120, entry.getInt("coin"));
        assertEquals(40, entry.getInt("total_play_count"));
        js.gameClose();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The closing choice is reported back through close_flag in the shared preferences.
        assertTrue(pref.getBoolean("close_flag", false));

        // Opening force close resets this flag to 0, as asserted below.
        pref.putInt("no_display_adjustment_confirm_flag", 101);
        ForceGameCloseActivity f = Robolectric.buildActivity(ForceGameCloseActivity.class, game(false)).setup().get();
        // enable_cancel_flag=false mirrors the intent's extra.
        assertEquals(ApiUrls.FORCE_GAME_CLOSE_URL + "?enable_cancel_flag=false&boot_app_id=101", waitForUrl(web(f)));
        assertEquals(0, pref.getInt("no_display_adjustment_confirm_flag", -1));
        ForceGameCloseJSInterface fjs = (ForceGameCloseJSInterface) shadowOf(web(f)).getJavascriptInterface("Portal");
        // ok(101) returns true; the screen then finishes with RESULT_OK and opens the machine page
        // of 101.
        assertTrue(fjs.ok(101));
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        Intent next = shadowOf(f).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ApiUrls.MACHINE_PAGE_URL + "?machine_id=101", next.getStringExtra("url"));
        // Force close removes the play keys outright rather than zeroing them.
        assertFalse(pref.hasKey("coin"));
        assertFalse(pref.hasKey("bonus_name_0"));
        assertFalse(pref.hasKey("gametransaction_id"));
    }

    /** Trial plays get their own pages; cancel and back leave close_flag unset. */
    @Test
    public void trialPagesAndCancel() {
        pref.putBoolean("trial_flag", true);
        GameCloseActivity a = Robolectric.buildActivity(GameCloseActivity.class, game(true)).setup().get();
        // trial_flag swaps in the trial page.
        assertEquals("file:///android_asset/2-3-3-1-1-2.html", waitForUrl(web(a)));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // Asking with a default of true shows that close_flag was written as false, not left
        // absent.
        assertFalse(pref.getBoolean("close_flag", true));

        pref.putBoolean("early_flag", true);
        a = Robolectric.buildActivity(GameCloseActivity.class, game(false)).setup().get();
        // With early_flag set as well, the early trial page is loaded.
        assertEquals("file:///android_asset/2-3-3-1-1-2_early.html", waitForUrl(web(a)));
        ((GameCloseJSInterface) shadowOf(web(a)).getJavascriptInterface("Portal")).cancel();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    /** Force close: back is swallowed unless cancel is enabled; cancel(id) keeps the play data. */
    @Test
    public void forceCloseBackAndCancel() {
        ForceGameCloseActivity f = Robolectric.buildActivity(ForceGameCloseActivity.class, game(false)).setup().get();
        f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Without enable_cancel_flag the back key is ignored and the screen stays.
        assertFalse(f.isFinishing());
        assertTrue(((ForceGameCloseJSInterface) shadowOf(web(f)).getJavascriptInterface("Portal")).cancel(102));
        // cancel(102) opens the machine page of the id passed, not of the intent's app 101.
        assertEquals(ApiUrls.MACHINE_PAGE_URL + "?machine_id=102", shadowOf(f).getNextStartedActivity().getStringExtra("url"));
        // Cancel leaves the seeded coin of 120 in place.
        assertEquals(120, pref.getInt("coin", 0));

        f = Robolectric.buildActivity(ForceGameCloseActivity.class, game(true)).setup().get();
        f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // With enable_cancel_flag true, the back key finishes the screen as canceled.
        assertTrue(f.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(f).getResultCode());
    }
}
