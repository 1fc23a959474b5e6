package net.dalrivik.portal.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

import net.snw.snwLibs.snwExternalStorageManager;

/**
 * State and free space of the shared storage where the extra data lives.
 */
public final class StorageUtil {
    // Less free space than one 1 MiB buffer counts as full.
    private static final long FULL_LIMIT = 1024 * 1024;

    public static boolean isMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isExternalStorageAvailable() {
        return isMounted();
    }

    public static boolean isSdCardMissing() {
        return !isMounted();
    }

    /**
     * The storage is shared with a PC over USB.
     */
    public static boolean isMountedOnPc() {
        return Environment.MEDIA_SHARED.equals(Environment.getExternalStorageState());
    }

    public static File getRootDir() {
        return Environment.getExternalStorageDirectory();
    }

    public static File getStorageDirectory() {
        return getRootDir();
    }

    public static File getExternalStorageDir() {
        return getRootDir();
    }

    public static long getFreeSize() {
        return getRootDir().getUsableSpace();
    }

    public static long getFreeBytes() {
        return getFreeSize();
    }

    public static long getFreeSpace() {
        return getFreeSize();
    }

    public static long getBlockSize() {
        return new StatFs(getRootDir().getPath()).getBlockSizeLong();
    }

    public static long getAvailableBlocks() {
        return getFreeSize() / getBlockSize();
    }

    public static boolean isFull() {
        return getFreeSize() < FULL_LIMIT;
    }

    public static boolean isStorageFull() {
        return isFull();
    }

    public static boolean hasEnoughStorage() {
        return !isFull();
    }

    /**
     * 0: no SD card folder permitted yet, 2: permitted and in use ("sd_card_flag"), 1: permitted
     * but not in use.
     */
    public static int getSdCardStatus(Context context) {
        if (snwExternalStorageManager.getPermittedUri() == null) {
            return 0;
        }
        boolean inUse = context.getSharedPreferences("sd_status_pref", Context.MODE_PRIVATE)
                .getBoolean("sd_card_flag", false);
        return inUse ? 2 : 1;
    }
}
