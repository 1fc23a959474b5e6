/*
 * Checks helper calls from the compat, util and network packages under Robolectric, using their
 * real return values and failure behaviour rather than mocks. The tests are independent. One
 * covers locale lists and an executor that posts to a Handler. Another covers date parsing, device
 * info, JSON presence checks, the power service lookup and stream reading, including the errors
 * these raise or swallow. The last covers how the active network type maps to metered.
 */
package net.dalrivik.portal.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import compat.LocaleListCompat;
import compat.MainThreadExecutors;
import network.NetworkUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import util.DateUtils;
import util.DeviceInfo;
import util.JsonUtils;
import util.PowerUtils;
import util.StreamUtils;

/** The library calls offered to callers (compat, util, network), with real results. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void compatLocalesAndMainThreadExecutor() throws Exception {
        // The list keeps its order, and get past the end gives null rather than throwing. toString
        // joins the locale tags in brackets. equals and hashCode depend on the order, so swapping
        // the two locales gives a different list.
        LocaleListCompat list = LocaleListCompat.create(Locale.US, Locale.FRENCH);
        assertEquals(Locale.US, list.get(0));
        assertEquals(Locale.FRENCH, list.get(1));
        assertNull(list.get(2));
        assertEquals("[en_US,fr]", list.toString());
        assertEquals(LocaleListCompat.create(Locale.US, Locale.FRENCH), list);
        assertEquals(LocaleListCompat.create(Locale.US, Locale.FRENCH).hashCode(), list.hashCode());
        assertNotEquals(LocaleListCompat.create(Locale.FRENCH, Locale.US), list);

        // execute posts to the handler instead of running inline. The task has not run until the
        // main looper is idled, and it then runs on that looper's thread.
        Executor main = MainThreadExecutors.createMainThreadExecutor(new Handler(Looper.getMainLooper()));
        Thread[] ranOn = new Thread[1];
        main.execute(() -> ranOn[0] = Thread.currentThread());
        assertNull(ranOn[0]);
        ShadowLooper.idleMainLooper();
        assertEquals(Looper.getMainLooper().getThread(), ranOn[0]);
        // The thread's looper is quit and joined for up to five seconds, so a Handler on it can no
        // longer accept posts. execute then throws RejectedExecutionException instead of silently
        // dropping the command.
        HandlerThread thread = new HandlerThread("gone");
        thread.start();
        Executor dead = MainThreadExecutors.createMainThreadExecutor(new Handler(thread.getLooper()));
        thread.quit();
        thread.join(5000);
        try {
            dead.execute(() -> { });
            fail("quit looper accepted a command");
        } catch (RejectedExecutionException expected) {
        }
        try {
            // A null handler is refused when the executor is created, not when it is first used.
            MainThreadExecutors.createMainThreadExecutor(null);
            fail("null handler accepted");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void utilDatesDeviceJsonPowerStreams() throws Exception {
        // 03:04:05 at +0900 is 18:04:05 UTC on 2020-01-01, which is 1577836800 + 65045 seconds, or
        // 1577901845000 ms.
        Date d = DateUtils.parseIso8601("2020-01-02T03:04:05+0900");
        assertEquals(1577901845000L, d.getTime());
        assertEquals(d, DateUtils.parseIso8601(DateUtils.formatIso8601(d)));
        // One day later is 18:04:05 UTC on 2020-01-02, which falls in 2020 in any time zone, so
        // "yyyy" does not depend on the default zone.
        assertEquals("2020", DateUtils.formatDateWithPattern(new Date(1577901845000L + 86400000L), "yyyy"));
        // Input that is not ISO 8601 gives null rather than an exception, and formatting a null
        // date also gives null.
        assertNull(DateUtils.parseIso8601("2020/01/02"));
        assertNull(DateUtils.formatIso8601(null));

        // getSdkInt reports the API level this Robolectric run emulates, and getLanguage2 matches
        // the default locale's language.
        assertEquals(35, DeviceInfo.getSdkInt());
        assertEquals(Locale.getDefault().getLanguage(), DeviceInfo.getLanguage2());
        // No Play services here: the advertising lookups end as null, not as an exception.
        assertNull(DeviceInfo.fetchAdvertisingId().get(10, TimeUnit.SECONDS));
        assertNull(DeviceInfo.fetchAdTrackingEnabled().get(10, TimeUnit.SECONDS));

        // hasValue is true only for a present, non-null value. A JSON null, an absent key and a
        // null object all give false.
        JSONObject json = new JSONObject("{\"coin\":5,\"name\":null}");
        assertTrue(JsonUtils.hasValue(json, "coin"));
        assertFalse(JsonUtils.hasValue(json, "name"));
        assertFalse(JsonUtils.hasValue(json, "peace"));
        assertFalse(JsonUtils.hasValue(null, "coin"));

        Context app = RuntimeEnvironment.getApplication();
        // A SecurityException thrown by getSystemService is caught, and getPowerManager returns
        // null.
        assertNotNull(PowerUtils.getPowerManager(app));
        assertNull(PowerUtils.getPowerManager(new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                throw new SecurityException("denied");
            }
        }));

        boolean[] closed = new boolean[1];
        // The input mixes \n and \r\n endings, and its last line has no ending. readToString joins
        // the lines without separators and closes the stream, which the flag records.
        InputStream in = new ByteArrayInputStream("a,1\nb,2\r\nc".getBytes("UTF-8")) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        assertEquals("a,1b,2c", StreamUtils.readToString(in));
        assertTrue(closed[0]);
        try {
            // A failing read is rethrown as an IOException with a fixed message, and the original
            // exception is kept as its cause.
            StreamUtils.readToString(new InputStream() {
                @Override
                public int read() throws IOException {
                    throw new IOException("broken");
                }
            });
            fail("read failure swallowed");
        } catch (IOException e) {
            assertEquals("Failed to convert InputStream to String.", e.getMessage());
            assertEquals("broken", e.getCause().getMessage());
        }
    }

    @Test
    public void networkMetered() {
        // A connected mobile network counts as metered and a connected Wi-Fi network does not.
        // Each result is read from the active network set through the shadow.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isNetworkMetered(cm));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(NetworkUtils.isNetworkMetered(cm));
    }
}
