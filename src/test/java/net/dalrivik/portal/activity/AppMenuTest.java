/*
 * Robolectric tests for AppMenuActivity, the in-game menu. Its page's "Portal" interface opens the
 * config, game-close, coin-charge and item-selection screens for result with request codes 4 to 7,
 * each carrying the current peace. The screens' results are fed back with receiveResult; they
 * change the menu's peace, the stored coin and flag preferences, and whether the menu finishes.
 * setUp creates AppPreferences over the application, the store the activities read, so values put
 * before menu() are the starting state.
 */
package net.dalrivik.portal.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.TestServer;
import net.dalrivik.portal.jsinterface.AppMenuJSInterface;
import net.dalrivik.portal.jsinterface.GameCloseJSInterface;
import net.dalrivik.portal.model.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class AppMenuTest {
    AppPreferences pref;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        pref = new AppPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * give_peace is added only when positive, and give_peace_flag mirrors that: menu(100, 0) sends
     * the flag false and no give_peace.
     */
    private AppMenuActivity menu(int peace, int givePeace) {
        Intent in = new Intent().putExtra("app_id", 101).putExtra("package_name", "net.dalrivik.gp.ps0101")
                .putExtra("peace", peace).putExtra("give_peace_flag", givePeace > 0);
        if (givePeace > 0) {
            in.putExtra("give_peace", givePeace);
        }
        return Robolectric.buildActivity(AppMenuActivity.class, in).setup().get();
    }

    static AppMenuJSInterface portal(Activity a) {
        return (AppMenuJSInterface) shadowOf((WebView) a.findViewById(R.id.WebView)).getJavascriptInterface("Portal");
    }

    /** The page's menu buttons open the four screens; a charge moves peace and play_info; closing returns the flags. */
    @Test
    public void menuChargesAndCloses() {
        pref.putInt("game_div", 1);
        pref.putInt("coin", 100);
        pref.putInt("invest_coin", 50);
        pref.putInt("total_play_left", 3);
        AppMenuActivity a = menu(500, 30);
        AppMenuJSInterface js = portal(a);
        String[] tags = {"AppConfig", "GameClose", "ChargeCoin", "SelectItem"};
        Class<?>[] screens = {AppConfigActivity.class, GameCloseActivity.class, ChargeCoinActivity.class,
                PlayingSelectItemActivity.class};
        IntentForResult[] started = new IntentForResult[4];
        for (int i = 0; i < tags.length; i++) {
            // selectMenu returns true for each known tag and starts that screen for result.
            assertTrue(js.selectMenu(tags[i]));
            started[i] = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(screens[i].getName(), started[i].intent.getComponent().getClassName());
            // Request codes run 4 to 7 in tag order.
            assertEquals(4 + i, started[i].requestCode);
            // Each screen gets the plain 500; the 30 given peace is not in the peace extra.
            assertEquals(500, started[i].intent.getIntExtra("peace", 0));
        }
        // An unknown tag returns false and starts nothing.
        assertFalse(js.selectMenu("Unknown"));
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        // The charge page spends 100 of the 530 peace (500 + 30 given) on 5 coins (20 peace each for pachislot).
        ChargeCoinActivity c = Robolectric.buildActivity(ChargeCoinActivity.class, started[2].intent).setup().get();
        ChargeCoinTest.portal(c).chargeCoin(100);
        // The charge screen's own result is handed back to the menu, as the system would deliver
        // it.
        shadowOf(a).receiveResult(started[2].intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        js.selectMenu("ChargeCoin");
        Intent again = shadowOf(a).getNextStartedActivityForResult().intent;
        // 530 minus the 100 spent gives 430. The give flag is now false, so the 30 is not counted
        // a second time.
        assertEquals(430, again.getIntExtra("peace", 0));
        assertFalse(again.getBooleanExtra("give_peace_flag", true));
        // coin goes from 100 to 105 and invest_coin from 50 to 55 for the 5 coins, and diff_peace
        // records the -100 spent.
        assertEquals(105, pref.getInt("coin", 0));
        assertEquals(55, pref.getInt("invest_coin", 0));
        assertEquals(-100, pref.getInt("diff_peace", 0));

        // The close screen opened with the menu's extras (plays left, so no enable_cancel_flag).
        GameCloseActivity g = Robolectric.buildActivity(GameCloseActivity.class, started[1].intent).setup().get();
        assertFalse(g.isFinishing());
        ((GameCloseJSInterface) shadowOf((WebView) g.findViewById(R.id.WebView)).getJavascriptInterface("Portal")).gameClose();
        shadowOf(a).receiveResult(started[1].intent, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
        // The close result finishes the menu with RESULT_OK and sets close_flag, coin_flag and
        // charged_coin (the 5 coins charged earlier).
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(pref.getBoolean("close_flag", false));
        assertTrue(pref.getBoolean("coin_flag", false));
        assertEquals(5, pref.getInt("charged_coin", 0));
    }

    /**
     * Started without give_peace (flag false): the first charge opens and charges. No plays left:
     * the close screen can't be cancelled and close() keeps the menu; an item choice is passed up.
     */
    @Test
    public void noPlaysLeftKeepsMenu() {
        pref.putInt("total_play_left", 0);
        pref.putBoolean("close_flag", true); // left from an earlier session: reset on start
        AppMenuActivity a = menu(100, 0);
        AppMenuJSInterface js = portal(a);
        js.selectMenu("ChargeCoin");
        Intent charge = shadowOf(a).getNextStartedActivityForResult().intent;
        ChargeCoinActivity c = Robolectric.buildActivity(ChargeCoinActivity.class, charge).setup().get();
        // With give_peace_flag false the charge screen stays open and waits for the page's charge.
        assertFalse(c.isFinishing());
        ChargeCoinTest.portal(c).chargeCoin(100);
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        // game_div is not set in this test, so the same 100 peace yields 25 coins rather than the
        // 5 of the other test.
        assertEquals(25, pref.getInt("charged_coin", 0));

        js.selectMenu("GameClose");
        IntentForResult close = shadowOf(a).getNextStartedActivityForResult();
        // With no plays left the close screen gets enable_cancel_flag false.
        assertFalse(close.intent.getBooleanExtra("enable_cancel_flag", true));
        // close() returns false and the menu stays open; the cancelled close result that follows
        // does not finish it either.
        assertFalse(js.close());
        shadowOf(a).receiveResult(close.intent, Activity.RESULT_CANCELED, null);
        assertFalse(a.isFinishing());

        js.selectMenu("SelectItem");
        // An OK result from item selection finishes the menu with RESULT_OK.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}
