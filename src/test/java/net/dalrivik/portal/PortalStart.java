/*
 * Runs WebActivity under Robolectric from a launcher intent against the test server, which is
 * started first, and prints each step instead of asserting. It reports whether the splash is
 * shown, then polls the main looper for a dialog, for up to about 5 seconds (50 tries of 100 ms).
 * If a dialog appears, it prints the message and both button texts and clicks the first button.
 * Last it prints the main WebView's last URL, its user agent and the "Portal" JavaScript bridge.
 */
package net.dalrivik.portal;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches WebActivity as the launcher does, against the stand-in
 * server, and prints what the screen shows. Run: mvn -q test -Dtest=PortalStart
 */
@RunWith(RobolectricTestRunner.class)
public class PortalStart {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in portal server: " + TestServer.start());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, launcher).setup().get();
        System.out.println("Splash shown: " + (activity.findViewById(R.id.splash_frame).getVisibility() == View.VISIBLE));
        Dialog consent = null;
        // Each idleMainLooper runs work that background threads posted in the meantime, and the
        // loop stops as soon as any dialog exists.
        for (int i = 0; i < 50 && consent == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            consent = ShadowDialog.getLatestDialog();
        }
        if (consent != null) {
            // Expects the content's first child to hold the message, the agree button and the
            // disagree button at positions 0, 1 and 2; any other layout fails the casts.
            ViewGroup content = (ViewGroup) consent.findViewById(android.R.id.content);
            ViewGroup box = (ViewGroup) content.getChildAt(0);
            System.out.println("Dialog: " + ((TextView) box.getChildAt(0)).getText());
            Button agree = (Button) box.getChildAt(1);
            System.out.println("Pressing: " + agree.getText() + " / " + ((Button) box.getChildAt(2)).getText());
            agree.performClick();
            ShadowLooper.idleMainLooper();
        }
        WebView main = activity.findViewById(R.id.WebView);
        System.out.println("Main page: " + shadowOf(main).getLastLoadedUrl());
        System.out.println("User agent: " + main.getSettings().getUserAgentString());
        System.out.println("Bridge: " + shadowOf(main).getJavascriptInterface("Portal"));
    }
}
