/*
 * Gives static access to build, locale and time-zone values, and offers two asynchronous lookups
 * of advertising-ID data. Each lookup wraps its work in a FutureTask, runs it on the executor from
 * app.AppEnvironment, and returns the task itself as the Future. Any Throwable during a lookup
 * becomes a null result, so callers reading get() must handle null.
 */
package util;

import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * For retrieving device specific information
 * including advertiser data
 */
public final class DeviceInfo {

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsRelease() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the language code of the default locale, such as "en".
     */
    public static String getLanguage2() {
        if (Locale.getDefault() == null) {
            return null;
        } else {
            return Locale.getDefault().getLanguage();
        }
    }

    /**
     * Returns the ID of the default time zone, such as "Europe/Paris".
     */
    public static String getTimeZoneId() {
        if (Locale.getDefault() == null) {
            return null;
        } else {
            return TimeZone.getDefault().getID();
        }
    }

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The result is true when limit-ad-tracking is off, false when it is on, and null when the
     * lookup failed.
     */
    public static Future<Boolean> fetchAdTrackingEnabled() {
        FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    // getAdvertisingIdInfo blocks on a service call, which is why it runs inside
                    // the task rather than on the caller's thread.
                    final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(app.AppEnvironment.getInstance().getContext());
                    return !adInfo.isLimitAdTrackingEnabled();
                } catch (Throwable throwable) {
                    // Ignore.
                    return null;
                }
            }
        });

        // The same FutureTask serves as the Runnable given to the executor and as the returned
        // Future, so get() blocks until the executor has run it.
        app.AppEnvironment.getInstance().getExecutor().execute(task);
        return task;
    }

    /**
     * Resolves to the advertising ID string, or to null if the lookup threw.
     */
    public static Future<String> fetchAdvertisingId() {
        FutureTask<String> task = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(app.AppEnvironment.getInstance().getContext());
                    return adInfo.getId();
                } catch (Throwable throwable) {
                    // Ignore.
                    return null;
                }
            }
        });

        app.AppEnvironment.getInstance().getExecutor().execute(task);
        return task;
    }

}
