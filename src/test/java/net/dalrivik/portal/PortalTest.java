/*
 * Robolectric tests of WebActivity's startup against the test server. They cover the consent
 * dialog on first launch, what agreeing and disagreeing do, a user agent key fetched from the
 * server or read from the "exua" file, the header and footer pages, and "url" extras on new
 * intents. The static helpers keep idling the main looper so background work can post back before
 * the asserts run. UserAgentManager is a shared singleton, so the tests set its key and restore
 * it.
 */
package net.dalrivik.portal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.activity.WebActivity;
import net.dalrivik.portal.jsinterface.WebJSInterface;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.AppPreferences;
import net.dalrivik.portal.model.UserAgentManager;
import stubs.server.PortalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {

    /**
     * Runs before each test, so the server is up before any activity starts.
     */
    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    /**
     * The cast is unchecked, so only ids of WebViews may be passed.
     */
    static WebView view(Activity a, int id) {
        return (WebView) a.findViewById(id);
    }

    /** Runs the main looper for ms while background work (timer, UA key, downloads) goes on. */
    static void settle(long ms) throws InterruptedException {
        // Robolectric's main looper runs posted callbacks only when it is idled, so sleeping alone
        // would leave them unrun.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Polls (up to 10 s) until the condition holds. */
    static boolean await(java.util.function.BooleanSupplier ok) throws InterruptedException {
        // The loop allows about 100 rounds of 100 ms. The condition is checked once more after it,
        // so the result matches the last state and callers assert on it.
        for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) {
            settle(100);
        }
        return ok.getAsBoolean();
    }

    /** The launcher for a user who already agreed to the policy, with the page loaded. */
    static ActivityController<WebActivity> agreedPortal(Intent intent) throws InterruptedException {
        // The flag is stored before the activity is built, so the activity starts as a user who
        // has already agreed.
        new AppPreferences(RuntimeEnvironment.getApplication()).putBoolean("is_agree_get_google_account", true);
        ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class, intent).setup();
        WebView main = view(c.get(), R.id.WebView);
        // Waits until any URL has loaded; if none loads within the poll, the test fails.
        assertTrue(await(() -> shadowOf(main).getLastLoadedUrl() != null));
        return c;
    }

    static Dialog consent(Dialog old) throws InterruptedException {
        // Waits for a dialog that is neither null nor old. Passing the previous dialog therefore
        // waits for a new one, and passing null accepts the first dialog.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != old && ShadowDialog.getLatestDialog() != null));
        return ShadowDialog.getLatestDialog();
    }

    /** Child i of the consent dialog's layout: 0 message, 1 agree, 2 disagree. */
    static View part(Dialog d, int i) {
        ViewGroup g = (ViewGroup) d.findViewById(android.R.id.content);
        // Steps down through first children until a level starts with a TextView, so wrapper
        // layouts of any depth are skipped.
        while (!(g.getChildAt(0) instanceof TextView)) {
            g = (ViewGroup) g.getChildAt(0);
        }
        return g.getChildAt(i);
    }

    @Test
    public void launcherAsksConsentThenLoadsPortalAndUrlExtras() throws Exception {
        UserAgentManager.getInstance().setUaKey("ERROR2"); // as after a failed key fetch: fetched again
        ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class, new Intent()).setup();
        WebActivity a = c.get();
        WebView main = view(a, R.id.WebView);
        assertEquals(View.VISIBLE, a.findViewById(R.id.splash_frame).getVisibility());
        Dialog d = consent(null);
        assertEquals(a.getString(R.string.dialog_google_policy), ((TextView) part(d, 0)).getText().toString());
        // Nothing is loaded while the consent dialog waits for an answer.
        assertNull(shadowOf(main).getLastLoadedUrl());
        part(d, 1).performClick(); // agree
        assertFalse(d.isShowing());
        assertTrue(new AppPreferences(a).getFlag("is_agree_get_google_account", false));
        // Agreeing loads ApiUrls.mainUrl at once, without waiting for the user agent key.
        assertEquals(ApiUrls.mainUrl, shadowOf(main).getLastLoadedUrl());
        // The key from the server is added to the user agent as " gpua_" plus the key, and the
        // next check finds it written to "exua".
        assertTrue(await(() -> String.valueOf(main.getSettings().getUserAgentString()).endsWith(" gpua_AbCd12345678")));
        assertEquals("AbCd12345678", new String(Files.readAllBytes(new File(a.getFilesDir(), "exua").toPath())));
        assertTrue(await(() -> new File(a.getFilesDir(), "header.json").length() > 0));
        assertTrue(shadowOf(main).getJavascriptInterface("Portal") instanceof WebJSInterface);
        assertTrue(shadowOf(view(a, R.id.menu_WebView)).getJavascriptInterface("Portal") instanceof WebJSInterface);
        // The splash hides only after the key, the header file and the bridges are in place.
        assertTrue(await(() -> a.findViewById(R.id.splash_frame).getVisibility() == View.GONE));

        // The page starts: header and footer load for it, with the same user agent.
        shadowOf(main).getWebViewClient().onPageStarted(main, ApiUrls.mainUrl, null);
        // The onPageStarted call above makes the header and footer WebViews load their pages with
        // path=/top, using the same user agent as the main view.
        WebView header = view(a, R.id.header_WebView);
        assertEquals(ApiUrls.portalUrl + "/header?path=/top", shadowOf(header).getLastLoadedUrl());
        assertEquals(ApiUrls.portalUrl + "/footer?path=/top", shadowOf(view(a, R.id.footer_WebView)).getLastLoadedUrl());
        assertEquals(main.getSettings().getUserAgentString(), header.getSettings().getUserAgentString());

        // A later intent with a url loads it in the same activity; one without leaves the page.
        String url = ApiUrls.portalUrl + "/event/top";
        // newIntent delivers the intent to the running activity, and its url extra replaces the
        // page.
        c.newIntent(new Intent().putExtra("url", url));
        assertEquals(url, shadowOf(main).getLastLoadedUrl());
        c.newIntent(new Intent());
        assertEquals(url, shadowOf(main).getLastLoadedUrl());
    }

    @Test
    public void disagreeFinishesAndAgreedUserGetsUrlExtraWithoutDialog() throws Exception {
        // A fresh start without the agreement flag, so the consent dialog appears.
        WebActivity a = Robolectric.buildActivity(WebActivity.class, new Intent()).setup().get();
        Dialog d = consent(null);
        part(d, 2).performClick(); // disagree
        // Disagreeing finishes the activity with RESULT_CANCELED, stores no agreement and loads
        // nothing.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertFalse(new AppPreferences(a).getFlag("is_agree_get_google_account", false));
        assertNull(shadowOf(view(a, R.id.WebView)).getLastLoadedUrl());

        // Next start, already agreed, with a url extra and a UA key kept in "exua".
        String url = ApiUrls.portalUrl + "/status/profile";
        // A key is written to "exua" before the next start. With the singleton's key set to
        // "ERROR2", the activity must use the stored key, which the test checks by the absence of
        // a key request.
        Files.write(new File(a.getFilesDir(), "exua").toPath(), "Zz9876543210".getBytes());
        UserAgentManager.getInstance().setUaKey("ERROR2");
        // Counts the requests before the launch, so only requests made by this start are checked
        // for the key fetch.
        int asked = PortalServer.getRequests().size();
        WebActivity b;
        try {
            b = agreedPortal(new Intent().putExtra("url", url)).get();
        } finally {
            // Restores a valid key in the singleton even if the launch throws, so later tests do
            // not start from "ERROR2".
            UserAgentManager.getInstance().setUaKey("AbCd12345678");
        }
        WebView main = view(b, R.id.WebView);
        assertEquals(url, shadowOf(main).getLastLoadedUrl());
        assertTrue(main.getSettings().getUserAgentString().endsWith(" gpua_Zz9876543210"));
        assertFalse(PortalServer.getRequests().subList(asked, PortalServer.getRequests().size()).contains("GET /api/config/uakey"));
        // After about 1.8 seconds the latest dialog is still the one declined earlier. This shows
        // the agreed start opened no consent dialog and did not finish.
        settle(1800);
        assertSame(d, ShadowDialog.getLatestDialog());
        assertFalse(b.isFinishing());
        assertEquals(View.GONE, b.findViewById(R.id.splash_frame).getVisibility());
    }
}
