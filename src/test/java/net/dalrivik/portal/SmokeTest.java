package net.dalrivik.portal;

import static org.junit.Assert.*;

import android.webkit.WebView;
import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.activity.WebActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launch() throws Exception {
        System.setProperty("portal.base.url","http://127.0.0.1:18097"); stubs.server.PortalServer.start(18097);
        try {
            WebActivity a = Robolectric.buildActivity(WebActivity.class).setup().get();
            Thread.sleep(2000);
            ShadowLooper.idleMainLooper();
            WebView w = a.findViewById(R.id.WebView);
            System.out.println("URL: " + Shadows.shadowOf(w).getLastLoadedUrl());
            System.out.println("DIALOG: " + ShadowDialog.getLatestDialog());
        } finally {
            stubs.server.PortalServer.stop();
        }
    }
}
