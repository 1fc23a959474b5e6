/*
 * Robolectric tests for two paths: a push message delivered through PushClient becoming a
 * notification that opens WebActivity at its URL, and page background music (BGM) being downloaded
 * from the local portal server and played as pages start. setUp starts that server and makes every
 * MediaPlayer source playable. The helpers read the posted notifications, PortalAudioService's
 * static BGM player and the server's request log. The request log and the static player persist
 * across the steps of a test, so each step checks a sound file name of its own.
 */
package net.dalrivik.portal;

import static net.dalrivik.portal.PortalTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.activity.WebActivity;
import net.dalrivik.portal.android.PortalApplication;
import net.dalrivik.portal.jsinterface.WebJSInterface;
import net.dalrivik.portal.logic.SoundFileDownloader;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.SoundFile;
import net.dalrivik.portal.service.PortalAudioService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import pushclient.PushClient;
import pushhandler.NotificationHandler;
import stubs.server.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class PushAndSoundTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // Every data source gets MediaInfo(1000, 0), meaning a 1000 ms duration and no preparation
        // delay, so the shadow player can prepare and play any sound file the app hands it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Returns every notification the shadow NotificationManager holds; callers that index [0]
     * expect at least one to have been posted.
     */
    Notification[] notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().toArray(new Notification[0]);
    }

    /**
     * f.get(null) works only because bgmPlayer is static. A null result means no BGM player
     * currently exists, either never started or already released.
     */
    static MediaPlayer bgm() throws Exception {
        Field f = PortalAudioService.class.getDeclaredField("bgmPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(null);
    }

    /**
     * Matches the exact request line the server logged. The log keeps every earlier request of the
     * test, so a true result can come from any earlier fetch of that name.
     */
    static boolean fetched(String name) {
        return PortalServer.getRequests().contains("GET /api/sound?file_name=" + name);
    }

    @Test
    public void pushNotifiesAndTapOpensPortalAtItsUrl() throws Exception {
        String url = ApiUrls.portalUrl + "/event/top";
        PushClient.getInstance().deliver(app, new Intent().putExtra("url", url).putExtra("title", "Event").putExtra("message", "Starts now"));
        Notification n = notifications()[0];
        assertEquals("Event", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starts now", n.extras.getString(Notification.EXTRA_TEXT));
        // Sending the notification's PendingIntent acts as the tap; the next started activity must
        // be WebActivity carrying the same url extra.
        n.contentIntent.send();
        settle(100);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(url, open.getStringExtra("url"));
        // Builds the portal from the very intent the tap started, so the final check proves the
        // URL travels from push extra to WebView load.
        WebActivity a = agreedPortal(open).get();
        assertEquals(url, shadowOf(view(a, R.id.WebView)).getLastLoadedUrl());
    }

    @Test
    public void pushOffAtStartShowsNothingAndOpenedMessageStartsLauncher() throws Exception {
        // commit() writes synchronously, so the re-run onCreate reads push as off.
        app.getSharedPreferences("receive_push", 0).edit().putBoolean("receive_push", false).commit();
        ((PortalApplication) app).onCreate();
        // With push off, a plain delivery posts nothing at all.
        PushClient.getInstance().deliver(app, new Intent().putExtra("url", ApiUrls.mainUrl));
        assertEquals(0, notifications().length);
        // A message the push service reports as opened still opens the app, with its extras.
        PushClient.getInstance().deliver(app, new Intent(NotificationHandler.ACTION_OPEN).putExtra("url", ApiUrls.noticeUrl));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ApiUrls.noticeUrl, open.getStringExtra("url"));
    }

    @Test
    public void pageBgmIsDownloadedAndPlayedObeyingBgmFlag() throws Exception {
        WebActivity a = agreedPortal(new Intent()).get();
        WebView main = view(a, R.id.WebView);
        WebViewClient client = shadowOf(main).getWebViewClient();
        WebJSInterface js = (WebJSInterface) shadowOf(main).getJavascriptInterface("Portal");
        js.setBgmFlag(true);

        // onPageStarted is called directly on the WebView's client. The profile page leads to a
        // fetch of bgm_profile.wav, because the flag was set true first.
        client.onPageStarted(main, ApiUrls.portalUrl + "/status/profile", null);
        assertTrue(await(() -> fetched("bgm_profile.wav")));
        // Polls until the player exists and plays; reflection errors count as "not yet" so a race
        // with player creation does not fail the test.
        assertTrue(await(() -> { try { return bgm() != null && bgm().isPlaying(); } catch (Exception e) { return false; } }));
        // 444 bytes is the size the server serves for this file, so the stored copy must be
        // complete.
        assertEquals(444, a.getFileStreamPath("bgm_profile.wav").length());

        js.setBgmFlag(false); // the page switches the BGM off: it stops, the next page's stays silent
        // Turning the flag off releases the player immediately, so this is checked without
        // waiting.
        assertNull(bgm());
        client.onPageStarted(main, ApiUrls.portalUrl + "/item/box", null);
        // The wait gives a wrongly started download time to reach the server, so the absence of
        // the request below is meaningful.
        settle(500);
        assertFalse(fetched("bgm_item.wav"));
        assertNull(bgm());

        js.setBgmFlag(true); // on again: the current page's BGM is fetched and plays
        assertTrue(await(() -> { try { return bgm() != null && bgm().isPlaying(); } catch (Exception e) { return false; } }));
        // Playing was awaited first, so the fetch must already be in the log here.
        assertTrue(fetched("bgm_item.wav"));

        client.onPageStarted(main, ApiUrls.portalUrl + "/gameapp/list", null); // a page without BGM
        assertNull(bgm());
    }

    @Test
    public void failedSoundDownloadLeavesNoFile() throws Exception {
        // Unknown on the server (404), then a size the server's file doesn't have.
        for (SoundFile sf : new SoundFile[] {new SoundFile("bgm_none.wav", 444), new SoundFile("beep.wav", 445)}) {
            // get with a 10 s timeout makes a hung download fail the test instead of blocking it.
            String result = new SoundFileDownloader(app).execute(sf).get(10, TimeUnit.SECONDS);
            assertNull(result);
            // Both failures, the 404 and the size 445 against the server's 444, must leave no file
            // behind under the requested name.
            assertFalse(sf.getFileName(), app.getFileStreamPath(sf.getFileName()).exists());
        }
        // The same name with the correct size succeeds, returning the string "true" and a 444-byte
        // file.
        assertEquals("true", new SoundFileDownloader(app).execute(new SoundFile("beep.wav", 444)).get(10, TimeUnit.SECONDS));
        assertEquals(444, app.getFileStreamPath("beep.wav").length());
    }
}
