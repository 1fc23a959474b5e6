/*
 * Tests the screens through which a game returns to the portal. Each screen is checked by the
 * intent it starts, the URL its WebView loads, the result it sets and the play data left in
 * AppPreferences. The playing setUp launches game 102 through AppManager with transaction id gt-9
 * and sets five play counters to 10, so every test starts from a game in progress.
 */
package net.dalrivik.portal.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import net.dalrivik.gp.portal.R;

import net.dalrivik.portal.jsinterface.AppUnmatchJSInterface;
import net.dalrivik.portal.logic.AppManager;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.AppPreferences;
import net.dalrivik.portal.model.OneTimeTokenDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameResultTest {
    static final String PKG = "net.dalrivik.gp.pc0102";
    AppPreferences pref;

    @Before
    public void playing() {
        Activity ctx = Robolectric.buildActivity(Activity.class).get();
        pref = new AppPreferences(ctx);
        // a game entered through the portal and played
        new AppManager(ctx).launchApp(102, PKG, true, false, null, "gt-9");
        // These values are what the play entry reports and what the result and trial screens
        // clear.
        for (String k : new String[] {"diff_coin", "coin", "invest_coin", "diff_peace", "total_play_count"}) {
            pref.putInt(k, 10);
        }
        shadowOf(ctx).clearNextStartedActivities();
    }

    static Intent game(String pkg) {
        Intent i = new Intent().putExtra("app_id", 102);
        // A null pkg leaves package_name out, which the screens answer with RESULT_CANCELED and no
        // page.
        return pkg == null ? i : i.putExtra("package_name", pkg);
    }

    @Test
    public void gameResultOpensAdjustedPageWithToken() {
        pref.putInt("no_display_adjustment_confirm_flag", 101);
        GameResultActivity a = Robolectric.buildActivity(GameResultActivity.class, game(PKG)).setup().get();
        Intent web = shadowOf(a).getNextStartedActivity();
        String url = web.getStringExtra("url");
        // boot_app_id=101 matches the flag set above, not the intent's app_id of 102, and gt-9 is
        // the transaction of the launch in setUp.
        String prefix = ApiUrls.gameResultUrl + "?game_transaction_id=gt-9&boot_app_id=101&token=";
        assertTrue(url, url.startsWith(prefix));
        // The one-time token is the numeric tail after "token=".
        long token = Long.parseLong(url.substring(prefix.length()));
        assertEquals(0, new OneTimeTokenDao(a).consume(token));
        assertEquals(token, new OneTimeTokenDao(a).consume(token + 1));
        assertTrue(web.getBooleanExtra("clear_view", false));
        // The play info is cleared and the flag reset before the screen finishes.
        assertNull(pref.getPlayInfo());
        assertEquals(0, pref.getInt("no_display_adjustment_confirm_flag", -1));
        assertTrue(a.isFinishing());

        a = Robolectric.buildActivity(GameResultActivity.class, game(null)).setup().get();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void currentResultShowsLastGameAndGoesBack() {
        CurrentResultActivity a = Robolectric.buildActivity(CurrentResultActivity.class).setup().get();
        // machine_id=102 comes from the game launched in setUp, since this screen is built with no
        // intent extras.
        assertEquals(ApiUrls.currentResultUrl + "?machine_id=102", shadowOf(a.getWebView()).getLastLoadedUrl());
        a.goBackInJava();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    /** A web screen other than the launcher: the top page ends, a scheme link with no path, a link no app opens. */
    @Test
    public void webScreenTakesTopPageAndLinks() {
        CurrentResultActivity a = Robolectric.buildActivity(CurrentResultActivity.class).setup().get();
        WebView web = a.getWebView();
        // The portal top page is reported as finished before the scheme link, which then loads the
        // portal URL itself.
        shadowOf(web).getWebViewClient().onPageFinished(web, ApiUrls.portalUrl + "/top/index");
        a.loadUrl(a.getString(R.string.scheme) + "://top");
        assertEquals(ApiUrls.portalUrl, shadowOf(web).getLastLoadedUrl());
        // With checkActivities on, Robolectric throws when no activity resolves an intent, so a
        // true return here shows the unopenable link is handled without an exception.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "auonemkt://app"));
    }

    @Test
    public void appEventForwardsToPlayPage() {
        AppEventActivity a = Robolectric.buildActivity(AppEventActivity.class).setup().get();
        Intent web = shadowOf(a).getNextStartedActivity();
        // playUrl already carries a query, so the machine id is appended with &.
        assertEquals(ApiUrls.playUrl + "&machine_id=102", web.getStringExtra("url"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void finishTrialClearsPlayAndOpensPage() {
        FinishTrialActivity a = Robolectric.buildActivity(FinishTrialActivity.class, game(PKG)).setup().get();
        assertEquals(ApiUrls.FINISH_TRIAL_URL + "?machine_id=102",
                shadowOf(a).getNextStartedActivity().getStringExtra("url"));
        // Finishing a trial clears the play info.
        assertNull(pref.getPlayInfo());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void appUnmatchResumesGameOrRefusesBadPlay() {
        AppUnmatchActivity a = Robolectric.buildActivity(AppUnmatchActivity.class, game(PKG)).setup().get();
        assertEquals("file:///android_asset/2-3-3-1-1-1-1.html", shadowOf(a.getWebView()).getLastLoadedUrl());
        AppUnmatchJSInterface portal = (AppUnmatchJSInterface) shadowOf(a.getWebView()).getJavascriptInterface("Portal");
        // The coin of 10 set in setUp appears in the play entry JSON.
        assertTrue(portal.getPlayEntry().contains("\"coin\":10"));
        portal.gameClose();
        // The game launch is idled off the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent g = shadowOf(a).getNextStartedActivity();
        assertEquals(PKG, g.getComponent().getPackageName());
        // The game is started again with close_flag set to true.
        assertTrue(g.getBooleanExtra("close_flag", false));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // A coin of -5 makes the screen refuse the play.
        pref.putInt("coin", -5);
        // a screen finished in onCreate gets no onResume
        a = Robolectric.buildActivity(AppUnmatchActivity.class, game(PKG)).create().get();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
