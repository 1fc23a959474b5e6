/*
 * Tests for the coin-charge screen, driven through the JavaScript bridge it registers on its
 * WebView as "Portal". start passes the player's peace, whether given peace counts, and how much
 * is given. portal waits for the bundled page and returns the bridge, whose calls then set the
 * result code and the charge values kept in AppPreferences. The game_div preference, set before
 * start, picks the peace-per-ball rate.
 */
package net.dalrivik.portal.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.TestServer;
import net.dalrivik.portal.jsinterface.ChargeCoinJSInterface;
import net.dalrivik.portal.model.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChargeCoinTest {
    AppPreferences pref;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        pref = new AppPreferences(RuntimeEnvironment.getApplication());
    }

    private ChargeCoinActivity start(int peace, boolean give, int givePeace) {
        Intent in = new Intent().putExtra("app_id", 101).putExtra("package_name", "net.dalrivik.gp.ps0101")
                .putExtra("peace", peace).putExtra("give_peace_flag", give).putExtra("give_peace", givePeace);
        return Robolectric.buildActivity(ChargeCoinActivity.class, in).setup().get();
    }

    static ChargeCoinJSInterface portal(Activity a) {
        WebView w = a.findViewById(R.id.WebView);
        // The bridge is returned only once the page has loaded, so its calls act on a screen that
        // is showing its page.
        assertEquals("file:///android_asset/2-3-3-1.html", waitForUrl(w));
        return (ChargeCoinJSInterface) shadowOf(w).getJavascriptInterface("Portal");
    }

    static String waitForUrl(WebView w) {
        // Loading is asynchronous: up to 200 rounds of idling the main looper and sleeping 50 ms,
        // about 10 seconds, before null is returned.
        for (int i = 0; i < 200 && shadowOf(w).getLastLoadedUrl() == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        return shadowOf(w).getLastLoadedUrl();
    }

    /** The page lists the affordable amounts (peace + given peace) and a charge returns coins, not peace. */
    @Test
    public void chargeReturnsCoins() {
        pref.putInt("game_div", 0); // 4 peace a ball
        ChargeCoinActivity a = start(90, true, 20);
        ChargeCoinJSInterface js = portal(a);
        // 90 peace plus the 20 given, counted because the flag is true, makes 110.
        assertEquals(110, js.getPeace());
        assertEquals(20, js.getGivePeace());
        // Only amounts not above 110 are listed, here 20, 40 and 100.
        assertEquals("[20,40,100]", js.getPeaceList());
        // At 4 peace a ball, 100 peace converts to 100 / 4 = 25 coins.
        assertEquals(25, js.peaceToCoin(100));
        assertFalse(js.chargeCoin(100)); // the page ignores the answer
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(pref.getBoolean("coin_flag", false));
        assertEquals(25, pref.getInt("charged_coin", 0));
        assertEquals(20, pref.getInt("given_peace", 0));
    }

    /** Over the limit nothing is charged; cancel reports the give-peace flag and no coins. */
    @Test
    public void overLimitThenCancel() {
        pref.putInt("game_div", 1);
        ChargeCoinActivity a = start(100, true, 30);
        ChargeCoinJSInterface js = portal(a);
        // game_div 1 gives a ratio of 20 instead of 4.
        assertEquals(20, js.getPeaceRatio());
        // 200 is above the 100 + 30 = 130 available, so the screen neither finishes nor sets a
        // result.
        js.chargeCoin(200);
        assertFalse(a.isFinishing());
        // A stale charged_coin is planted to show that cancel overwrites it with 0.
        pref.putInt("charged_coin", 7);
        js.cancel();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(pref.getBoolean("coin_flag", false));
        assertEquals(0, pref.getInt("charged_coin", -1));
    }

    /** Too little peace for the smallest amount: an empty list, a dialog, and OK cancels the screen. */
    @Test
    public void shortPeaceDialogCancels() {
        // With the flag false the 50 given peace is ignored, and 19 is below the smallest amount,
        // 20.
        ChargeCoinActivity a = start(19, false, 50);
        ChargeCoinJSInterface js = portal(a);
        assertEquals(0, js.getGivePeace()); // not given without the flag
        assertEquals("[]", js.getPeaceList());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.dialog_peace_short_title), shadowOf(d).getTitle().toString());
        assertEquals(a.getString(R.string.dialog_peace_short_msg), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertFalse(pref.getBoolean("coin_flag", true));
    }
}
