/*
 * Tests how launch extras are checked. Whole screens are started with bad intents and must finish
 * cancelled during onCreate, and ValidateUtil.validateExtras is called directly on bundles built
 * key by key. validateExtras returns -1 (the value of Activity.RESULT_OK) when the named key
 * passes and RESULT_CANCELED when it fails. Each case names one key, and the other pairs supply
 * the keys that its rule reads alongside it. The rules for each key are set by the accepted and
 * refused cases that follow.
 */
package net.dalrivik.portal.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import net.dalrivik.portal.TestServer;
import net.dalrivik.portal.model.AppPreferences;
import net.dalrivik.portal.model.ExtraBundle;
import net.dalrivik.portal.util.ValidateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValidationTest {
    /**
     * OK is -1, the value of Activity.RESULT_OK, and NG is RESULT_CANCELED (0). These are the two
     * results validateExtras can give.
     */
    private static final int OK = -1, NG = Activity.RESULT_CANCELED;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    /**
     * Each call builds a new intent with app 101 and its package name. Callers chain more extras
     * onto it without affecting other cases.
     */
    private static Intent game() {
        return new Intent().putExtra("app_id", 101).putExtra("package_name", "net.dalrivik.gp.ps0101");
    }

    /**
     * The simple class name is the assertion message, so a failure shows which screen did not
     * cancel.
     */
    private static void assertCancelled(Class<? extends Activity> c, Intent in) {
        // Android skips onStart/onResume for a screen finished in onCreate; Robolectric's setup() doesn't.
        Activity a = Robolectric.buildActivity(c, in).create().get();
        assertTrue(c.getSimpleName(), a.isFinishing());
        assertEquals(c.getSimpleName(), Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    /** Screens started with a missing or bad extra finish cancelled, without a crash; good extras pass. */
    @Test
    public void badExtrasCancelTheScreen() {
        // No peace extra at all, with the flag false.
        assertCancelled(AppMenuActivity.class, game().putExtra("give_peace_flag", false));
        // peace is sent as the String "100" instead of an int, and that alone cancels the screen.
        assertCancelled(AppMenuActivity.class, game().putExtra("peace", "100").putExtra("give_peace_flag", false));
        // A negative give_peace with the flag set cancels the charge screen. The same extras with
        // the flag false pass just below, because give_peace is only checked when the flag is set.
        assertCancelled(ChargeCoinActivity.class, game().putExtra("peace", 100).putExtra("give_peace_flag", true)
                .putExtra("give_peace", -1));
        assertCancelled(GameCloseActivity.class, game().putExtra("enable_cancel_flag", true)); // no total_play_left stored
        assertCancelled(ForceGameCloseActivity.class, new Intent());
        Activity a = Robolectric.buildActivity(ChargeCoinActivity.class, game().putExtra("peace", 100)
                .putExtra("give_peace_flag", false).putExtra("give_peace", -1)).setup().get();
        assertFalse(a.isFinishing());
        // A missing enable_cancel_flag reads as false (the menu sends it only to disable cancel).
        assertFalse(Robolectric.buildActivity(ForceGameCloseActivity.class, game()).setup().get().isFinishing());
    }

    /**
     * kv holds alternating key/value pairs. An Integer value goes in with putInt, a Boolean with
     * putBoolean, and anything else is cast to String, so an odd count or another value type
     * throws. Only the single key is validated. With no pairs the bundle is empty, which tests a
     * missing key.
     */
    private static int check(String key, Object... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Integer) b.putInt((String) kv[i], (Integer) kv[i + 1]);
            else if (kv[i + 1] instanceof Boolean) b.putBoolean((String) kv[i], (Boolean) kv[i + 1]);
            else b.putString((String) kv[i], (String) kv[i + 1]);
        }
        return ValidateUtil.validateExtras(new String[] {key}, b);
    }

    /** coin, invest_coin, given_peace, total_play_count: an Integer of 0 or more. */
    @Test
    public void nonNegativeCounts() {
        for (String key : new String[] {"coin", "invest_coin", "given_peace", "total_play_count"}) {
            assertEquals(key, OK, check(key, key, 0));
            assertEquals(key, NG, check(key, key, -1));
            // The value "5" parses as a number but is still refused, because the value must be
            // stored as an Integer.
            assertEquals(key, NG, check(key, key, "5"));
            assertEquals(key, NG, check(key));
        }
    }

    /** peace with give_peace_flag/give_peace: the sum may not be negative, give_peace may not be negative when the flag is set. */
    @Test
    public void peaceAndGivePeace() {
        assertEquals(OK, check("peace", "peace", 0, "give_peace_flag", false));
        assertEquals(NG, check("peace", "peace", -1, "give_peace_flag", false));
        // With the flag set, peace plus give_peace must stay at 0 or more: -10 + 10 = 0 passes,
        // and -10 + 9 = -1 fails. Without give_peace, without the flag, or with the flag as a
        // String, the check fails.
        assertEquals(OK, check("peace", "peace", -10, "give_peace_flag", true, "give_peace", 10));
        assertEquals(NG, check("peace", "peace", -10, "give_peace_flag", true, "give_peace", 9));
        assertEquals(NG, check("peace", "peace", 10, "give_peace_flag", true));
        assertEquals(NG, check("peace", "peace", 10));
        assertEquals(NG, check("peace", "peace", 10, "give_peace_flag", "true"));
        // When give_peace itself is checked, -1 fails only if give_peace_flag is true. With the
        // flag false it passes, and with no flag at all it fails.
        assertEquals(OK, check("give_peace", "peace", 10, "give_peace_flag", true, "give_peace", 0));
        assertEquals(NG, check("give_peace", "peace", 10, "give_peace_flag", true, "give_peace", -1));
        assertEquals(OK, check("give_peace", "peace", 10, "give_peace_flag", false, "give_peace", -1));
        assertEquals(NG, check("give_peace", "peace", 10, "give_peace", -1));
    }

    /** charged_coin must be more than 0 (read from the store, as the charge screen's output). */
    @Test
    public void chargedCoin() {
        // charged_coin is read from the serialized play_info in preferences. A value of 1 passes
        // and 0 fails, so unlike the counts above, zero is refused. A String "1" fails on type.
        AppPreferences p = new AppPreferences(RuntimeEnvironment.getApplication());
        String[] keys = {"charged_coin"};
        p.putInt("charged_coin", 1);
        assertEquals(OK, ValidateUtil.validateExtras(keys, p.getSerialized("play_info")));
        p.putInt("charged_coin", 0);
        assertEquals(NG, ValidateUtil.validateExtras(keys, new ExtraBundle(p.getSerialized("play_info"), keys).value));
        assertEquals(NG, check("charged_coin", "charged_coin", "1"));
    }

    /** bonus_name_N / bonus_count_N: names are optional; a named slot needs a count of 0 or more; an empty name ends the list. */
    @Test
    public void bonusSlots() {
        // No bonus names at all passes. A named slot then needs an Integer count of 0 or more, and
        // a name stored as a number fails.
        assertEquals(OK, check("bonus_name_"));
        assertEquals(OK, check("bonus_name_", "bonus_name_0", "BIG", "bonus_count_0", 0, "bonus_name_1", "REG", "bonus_count_1", 3));
        assertEquals(NG, check("bonus_name_", "bonus_name_0", "BIG", "bonus_count_0", 1, "bonus_name_1", "REG", "bonus_count_1", -1));
        assertEquals(NG, check("bonus_name_", "bonus_name_0", "BIG"));
        assertEquals(NG, check("bonus_name_", "bonus_name_0", 5, "bonus_count_0", 1));
        // An empty name in slot 0 ends the list, so slot 1's count of -1 is never checked.
        assertEquals(OK, check("bonus_name_", "bonus_name_0", "", "bonus_name_1", "REG", "bonus_count_1", -1));
    }

    /** push_order and reel_speed: only the values ApiUrls lists. */
    @Test
    public void listedChoices() {
        // Membership is checked by value and type: push_order 0 and reel_speed 1 pass, push_order
        // 2 and reel_speed 0 fail, and the String "2" fails.
        assertEquals(OK, check("push_order", "push_order", 0));
        assertEquals(NG, check("push_order", "push_order", 2));
        assertEquals(OK, check("reel_speed", "reel_speed", 1));
        assertEquals(NG, check("reel_speed", "reel_speed", 0));
        assertEquals(NG, check("reel_speed", "reel_speed", "2"));
    }
}
