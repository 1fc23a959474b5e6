/*
 * Fetches the PowerManager system service and returns null instead of throwing if access is
 * refused or the service is not a PowerManager.
 */
package util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Utils for working with Power Manager directly
 */
public final class PowerUtils {

    public static PowerManager getPowerManager(Context context) {
        try {
            return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        } catch (SecurityException | ClassCastException e) {
            return null;
        }
    }
}
