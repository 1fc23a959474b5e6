package net.dalrivik.portal.util;

import android.content.ContentResolver;
import android.content.Context;
import android.os.RecoverySystem;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

import net.dalrivik.portal.android.PortalApplication;
import util.StreamUtils;

/**
 * File helpers for DocumentFile (local or SAF) and java.io.File, and for the app's private named
 * files.
 */
public final class FileUtil {

    private static ContentResolver resolver() {
        return PortalApplication.getContext().getContentResolver();
    }

    private static void pipe(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Replaces the contents of dst with those of src. A failure is logged.
     */
    public static void copy(DocumentFile src, DocumentFile dst) {
        try {
            pipe(resolver().openInputStream(src.getUri()), resolver().openOutputStream(dst.getUri(), "wt"));
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    public static void copyFile(DocumentFile src, DocumentFile dst) {
        copy(src, dst);
    }

    /**
     * Adds the contents of src to the end of dst.
     */
    public static void append(DocumentFile src, DocumentFile dst) throws IOException {
        pipe(resolver().openInputStream(src.getUri()), resolver().openOutputStream(dst.getUri(), "wa"));
    }

    private static int crc(InputStream in) throws IOException {
        CRC32 crc = new CRC32();
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                crc.update(buf, 0, len);
            }
        } finally {
            in.close();
        }
        return (int) crc.getValue();
    }

    /**
     * CRC32 of the contents as an int, or 0 when the file cannot be read.
     */
    public static int getCrc(DocumentFile file) {
        try {
            return crc(resolver().openInputStream(file.getUri()));
        } catch (IOException e) {
            Logger.error(e);
            return 0;
        }
    }

    public static int getCrc(File file) {
        try {
            return crc(new FileInputStream(file));
        } catch (IOException e) {
            Logger.error(e);
            return 0;
        }
    }

    public static int getFileCrc(File file) {
        return getCrc(file);
    }

    /**
     * Reads a file of the app's private files folder as text, its lines joined; null when the
     * file does not exist.
     */
    public static String readFile(String name) throws IOException {
        if (!PortalApplication.getContext().getFileStreamPath(name).exists()) {
            return null;
        }
        return StreamUtils.readToString(PortalApplication.getContext().openFileInput(name));
    }

    public static String readText(String name) throws IOException {
        return readFile(name);
    }

    public static void writeFile(String name, String content) throws IOException {
        OutputStream out = PortalApplication.getContext().openFileOutput(name, Context.MODE_PRIVATE);
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Number of files (not folders) in the tree.
     */
    public static int countFiles(DocumentFile folder) {
        int count = 0;
        for (DocumentFile child : folder.listFiles()) {
            count += child.isDirectory() ? countFiles(child) : 1;
        }
        return count;
    }

    /**
     * Copies the tree under src into dst, reporting onProgress(1) for each file.
     */
    public static void copyAll(DocumentFile src, DocumentFile dst, RecoverySystem.ProgressListener listener) {
        for (DocumentFile child : src.listFiles()) {
            if (child.isDirectory()) {
                copyAll(child, dst.createDirectory(child.getName()), listener);
            } else {
                copy(child, dst.createFile("application/x-unknown", child.getName()));
                listener.onProgress(1);
            }
        }
    }

    public static void deleteFolder(DocumentFile folder) {
        folder.delete();
    }

    public static long getFolderSize(File folder) {
        long size = 0;
        File[] children = folder.listFiles();
        if (children == null) {
            return folder.length();
        }
        for (File child : children) {
            size += getFolderSize(child);
        }
        return size;
    }

    /**
     * Copies the tree under src into dst; src stays.
     */
    public static void copyDirectory(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            dst.mkdirs();
            for (String name : src.list()) {
                copyDirectory(new File(src, name), new File(dst, name));
            }
        } else {
            pipe(new FileInputStream(src), new FileOutputStream(dst));
        }
    }
}
