package net.dalrivik.portal.util;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import net.dalrivik.portal.android.PortalApplication;

/**
 * Finds the portal app id of an installed game from the "app_id" meta-data of its manifest.
 */
public final class AppIdResolver {

    /**
     * The game's app id, or -1 when the package is not installed or declares none.
     */
    public static int resolveId(String packageName) {
        try {
            return PortalApplication.getContext().getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                    .metaData.getInt("app_id", -1);
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return -1;
        }
    }

    public static int resolve(String packageName) {
        return resolveId(packageName);
    }

    /**
     * An empty resource URL means the data is already downloaded.
     */
    public static boolean isEmptyUrl(String url) {
        return TextUtils.isEmpty(url);
    }
}
