/*
 * Keeps an on-device record of each app's extra data in step with its files. One ExtraData row per
 * app id records where the data lives and how it was installed, ResourceDatabase holds one row per
 * resource part, and the files sit in a DocumentFile folder. importIndexData and fetchAndSaveMeta
 * fill both tables, from the server's index.txt or from the encrypted meta file; downloadResource
 * and unzipResource fetch and extract each zip, joinResources concatenates split parts and checks
 * their CRC, and saveMetaFile and updateMetaFile write the tables back to the meta file. Every
 * ExtraData query synchronizes on dbHelper and closes its database before returning. The volatile
 * cancelled flag stops the download loops, and the download, join and move listeners must be set
 * before the methods that report to them run.
 */
package net.dalrivik.portal.model;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.RecoverySystem;
import android.os.StatFs;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.snw.snwLibs.snwExternalStorageManager;
import net.dalrivik.portal.activity.ExtraDataUninstallActivity;
import net.dalrivik.portal.logic.ConnectionChecker;
import net.dalrivik.portal.model.ExtraDataDBUtil.COLUMNS;
import net.dalrivik.portal.util.AppIdResolver;
import net.dalrivik.portal.util.CryptoUtil;
import net.dalrivik.portal.util.DialogFactory;
import net.dalrivik.portal.util.FileUtil;
import net.dalrivik.portal.util.Logger;
import net.dalrivik.portal.util.StorageUtil;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraDataDao {
    /**
     * Shared helper from ExtraDataDBUtil.getInstance; it is also the lock for every ExtraData read
     * and write in this class, so one thread's open, query and close sequence runs whole before
     * another thread's sequence on the same helper begins.
     */
    final private ExtraDataDBUtil dbHelper;
    private Context context;
    private ResourceDatabase resourceDao;
    /**
     * Marker CRC that downloadToFile returns when cancelled; no real CRC32 value (0 to 0xFFFFFFFF)
     * can equal it. isCrcMatched compares an int check CRC with it, and an int -1 widens to this
     * same -1L, so a check CRC of -1 skips the comparison.
     */
    private static long invalidCrc = -1;
    private ExtraDataUninstallActivity.MoveProgressListener moveListener;
    private RecoverySystem.ProgressListener downloadListener;
    private RecoverySystem.ProgressListener joinListener;
    /**
     * Read by this instance's download loops and written through setCancelled, possibly from
     * another thread; volatile lets a loop see the change on its next pass. Once set it stays set
     * until setCancelled(false), and clearFigureData also sets it when a delete fails.
     */
    private volatile boolean cancelled;
    private static List<ResourceFile> entries = new ArrayList<ResourceFile>();

    /**
     * The context serves the content resolver, package manager, preferences and external files
     * dirs used below; each DAO gets its own ResourceDatabase but shares the ExtraData helper.
     */
    public ExtraDataDao(Context context) {
        this.context = context;
        dbHelper = ExtraDataDBUtil.getInstance(context);
        resourceDao = new ResourceDatabase(context);
    }

    /**
     * Returns the server's figure CRC as a signed int, or null when offline, when the response is
     * absent or not 200, or when anything throws. Example: body "ffffffff" parses to 4294967295,
     * the mask keeps 32 bits and the cast gives -1, the signed form that downloadFigureData
     * compares against.
     */
    private Integer fetchFigureCrc() throws IOException {
        ConnectionChecker connectionChecker = ConnectionChecker.getInstance();
        if (!connectionChecker.isConnected()) {
            return null;
        }

        final String figureCrcUrl = ApiUrls.FIGURE_CRC_URL;
        Map<String, String> params = new HashMap<String, String>();

        HttpRequest request = new HttpRequest(figureCrcUrl, params);
        request.setMethodGet();
        request.setUserAgent(UserAgentManager.getInstance().getUserAgent());

        try {
            HttpResponse response = request.execute();
            if (response == null) {
                Logger.verbose("figureCRC response is null");
                return null;
            }
            if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                Logger.verbose("figureCRC statusCode=" + response.getStatusCode());
                return null;
            }
            String responseString = new String(response.getBody());
            // A body that isn't bare hex, including one with a trailing newline, throws
            // NumberFormatException here, and the last catch below turns that into null.
            Logger.verbose("figure CRC response=" + responseString + " (int)=" + (int)(Long.parseLong(responseString,16) & 0xFFFFFFFFL));
            return (int)(Long.parseLong(responseString,16) & 0xFFFFFFFFL);
        } catch (ConnectTimeoutException e) {
            Logger.verbose("figureCRC timeout 1");
        } catch (SocketTimeoutException e) {
            Logger.verbose("figureCRC timeout 2");
        } catch (Exception e) {
            Logger.verbose("figureCRC error" + e.toString());
        }
        return null;
    }

    /**
     * Opens a GET stream with the portal Referer, the app user agent and, when cookieOn is set,
     * the WebView cookies for the portal URL. The caller owns the returned stream and must close
     * it. Any IOException, including a timeout or an HTTP error status raised by getInputStream,
     * comes out as ExtraDataNetworkException.
     */
    private InputStream openUrlStream(String urlString, boolean cookieOn) throws IOException {
        try {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();
            Logger.debug("url="+urlString + " getReferer="+getReferer() + " getUserAgent="+getUserAgentValue());
            urlConnection.setRequestProperty("Referer", getReferer());
            urlConnection.setRequestProperty("User-Agent", getUserAgentValue());
            if (cookieOn) {
                urlConnection.setRequestProperty("Cookie", getCookie());
            }
            // Each limit is 5000 ms, one for the connect and one for every blocking read, so a
            // five-second stall mid-download throws SocketTimeoutException, which downloadToFile's
            // retry loop catches.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            if (AppConfig.USE_BASIC_AUTH) {
                // Authenticator.setDefault replaces the process-wide authenticator used by all
                // later connections. It gives the credentials only to this URL's host.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        if (!url.getHost().equals(getRequestingHost())) {
                            return null;
                        }
                        return new PasswordAuthentication("YOUR_USERNAME",
                                "YOUR_PASSWORD".toCharArray());
                    }
                });
            }
            urlConnection.connect();
            // HttpURLConnection.getInputStream throws for status 400 and above, so a normal return
            // means the server answered with a non-error status.
            return urlConnection.getInputStream();
        } catch (IOException e) {
            throw new ExtraDataNetworkException(e.getMessage(), e);
        }
    }

    /**
     * Sends the request through HttpRequest with the app user agent and decodes the whole body
     * with the platform default charset. IOExceptions are rethrown as ExtraDataNetworkException;
     * parsing the text as JSON is left to the callers.
     */
    public static String fetchString(final String url, boolean cookieOn) throws IOException {
        try {
            HttpRequest request = new HttpRequest(url);
            request.setUserAgent(UserAgentManager.getInstance().getUserAgent());
            HttpResponse response = request.execute();
            return new String(response.getBody());
        } catch (IOException e) {
            throw new ExtraDataNetworkException(e.getMessage(), e);
        }
    }

    /**
     * Returns the storage directory plus a fixed folder name, ending in a separator so callers can
     * append a name directly, or null when StorageUtil reports storage as not mounted. Example:
     * with storage dir X the result is X/<folder>/, and getPortalDir turns it into
     * X/<folder>/portal.
     */
    public static String getBaseDir() {
        String outputPath = null;
        if (StorageUtil.isMounted()) {
            String storageDir = String.valueOf(StorageUtil.getStorageDirectory());

            String username = "slotportal";

            outputPath = storageDir + File.separator + username + File.separator;
        }
        return outputPath;
    }

    /**
     * Same layout as getBaseDir, but the root comes from the EXTERNAL_STORAGE environment variable
     * while the mounted check still goes through StorageUtil.
     */
    public static String getExternalBaseDir() {
        String baseDir = null;
        if (StorageUtil.isMounted()) {
            String EXT_STORAGE_DIR = System.getenv("EXTERNAL_STORAGE");
            String userName = "slotportal";
            baseDir = EXT_STORAGE_DIR + File.separator + userName + File.separator;
        }
        return baseDir;
    }

    /**
     * Null when storage isn't mounted, otherwise getBaseDir plus "portal" with no trailing
     * separator, so callers add File.separator before a file name.
     */
    private static String getPortalDir() {

        String baseDir = getBaseDir();
        return baseDir == null ? null : baseDir + "portal";
    }

    /**
     * Sent as Referer on every stream opened by openUrlStream.
     */
    private String getReferer() {
        return ApiUrls.PORTAL_URL;
    }

    private String toLightUrl(String baseUrl) {
        if (baseUrl.contains("/light/")) {
            return baseUrl;
        }

        Uri uri = Uri.parse(baseUrl);
        return uri.getScheme() + "://" + uri.getHost() + "/light" + uri.getPath();
    }

    /**
     * Bytes still to fetch for one part of a resource split into 5242880-byte (5 MiB) pieces,
     * taking item.size as the whole resource's size. A part followed by another part is a full
     * piece; a part followed by a new resource (splitIndex 0) is the remainder. Example: size
     * 12,000,000 as parts 0, 1 and 2 gives 5,242,880, 5,242,880 and 12,000,000 − 2×5,242,880 =
     * 1,514,240. The last list entry returns item.size unchanged, and an item not in the list
     * counts 0.
     */
    private long calcResourceSize(ResourceItem item, List<ResourceItem> resources) {
        int index = resources.indexOf(item);
        if (index < 0) {
            return 0;
        }
        if (index + 1 < resources.size()) {
            ResourceItem nextItem = resources.get(index + 1);
            if (nextItem.splitIndex == 0) {
                return item.size - item.splitIndex * 5242880;
            } else {
                return 5242880;
            }
        } else {
            return item.size;
        }
    }

    /**
     * True when every item is completed, and also when the list is null or empty, so an app
     * without resource rows counts as complete.
     */
    private boolean isAllCompleted(String appId) {
        List<ResourceItem> list = getResourceList(appId);
        if (list != null && list.size() > 0) {
            for (ResourceItem r : list) {
                if (!r.completed) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads by COLUMNS positions, so the cursor must hold a full ExtraData row in enum order, as
     * the selectByAppId and selectAllOrderBy queries in getInfo and getAllInfos return. A null
     * stored URI gives a null Uri.
     */
    private ResourceFile cursorToInfo(Cursor cursor) {
        final String uriStr = cursor.getString(COLUMNS.EXTERNAL_URI.index());
        return new ResourceFile(
                cursor.getString(COLUMNS.APP_ID.index()),
                cursor.getString(COLUMNS.PACKAGE_NAME.index()),
                cursor.getInt(COLUMNS.VERSION.index()),
                cursor.getString(COLUMNS.GPU.index()),
                cursor.getString(COLUMNS.BASE_URL.index()),
                cursor.getString(COLUMNS.TITLE.index()),
                cursor.getString(COLUMNS.TITLE_KANA.index()),
                cursor.getLong(COLUMNS.SIZE.index()),
                cursor.getInt(COLUMNS.COMPLETED.index()),
                cursor.getInt(COLUMNS.IS_SMALL.index()),
                cursor.getInt(COLUMNS.IS_SAVED_EXTERNAL.index()),
                uriStr != null ? Uri.parse(uriStr) : null
        );
    }

    /**
     * Overwrites the GPU column of the app's row; nothing changes when no row matches.
     * updateMetaFile calls it after rewriting the meta file.
     */
    private void updateGpuField(String appId, String newGpuValue) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put(COLUMNS.GPU.columnName, newGpuValue);
                db.update("ExtraData", values,
                        "appid = ?", new String[]{appId});
            } finally {
                db.close();
            }
        }
    }

    /**
     * True only when the response has an "external" key that is not JSON null and reads as 1. A
     * network failure, bad JSON, an absent key or any other value gives false. The app id is
     * appended to the query as it is.
     */
    public static boolean isExternalServer(String appId) {
        String checkUrl = ApiUrls.EXTERNAL_CHECK_URL + "?id=" + appId;
        Logger.info(checkUrl);
        try {
            JSONObject json = new JSONObject(fetchString(checkUrl, true));
            Logger.info(checkUrl + ", " + json);
            return !json.isNull("external") && json.optInt("external") == 1;
        } catch (Exception e) {
            Logger.error(e);
        }
        return false;
    }

    /**
     * Same check as isExternalServer against the playing endpoint, reading the "playing" key;
     * every failure counts as not playing.
     */
    public static boolean isPlaying(String appId) {
        String checkUrl = ApiUrls.PLAYING_CHECK_URL + "?id=" + appId;
        Logger.info(checkUrl);
        try {
            JSONObject json = new JSONObject(fetchString(checkUrl, true));
            Logger.info(checkUrl + ", " + json);
            return !json.isNull("playing") && json.optInt("playing") == 1;
        } catch (Exception e) {
            Logger.error(e);
        }
        return false;
    }

    /**
     * フィギュアデータ削除
     */
    private boolean clearFigureData() throws IOException {
        // An absent file counts as success. When the delete fails it sets cancelled, which stops
        // this instance's other loops, and throws IOException, so the method returns true whenever
        // it returns normally.
        Boolean result = true;
        final String fileName = net.dalrivik.portal.model.ExtraDataDao.getPortalDir() + File.separator + "figure.pb";
        File file = new File(fileName);
        if (file.exists()) {
            DialogFactory.logEvent("file", file.getAbsolutePath());
            result = file.delete();
        }
        Logger.debug("Clear Figure Data  Result=" + result);
        if (!result) {
            setCancelled(true);
            throw new IOException();
        }
        return true;
    }

    /**
     * Deletes every file even after one delete fails and returns the AND of the results, logging
     * only the first name. The list is cleared because joinResources keeps adding part files to
     * one list across resources; without the clear, parts of finished resources would be deleted
     * again after each later success.
     */
    private boolean deleteFiles(List<DocumentFile> files) {
        boolean result = true;
        if (files.size() > 0) {
            DialogFactory.logEvent("file", files.get(0).getName());
        }
        for (DocumentFile file : files) {
            result &= file.delete();
        }
        files.clear();
        return result;
    }

    /**
     * Returns the decrypted text of the meta file in rootFolder, or "" when the file is absent,
     * cannot be opened or fails to decrypt. fetchAndSaveMeta treats "" as a parse failure.
     */
    private String readDecryptedMeta(DocumentFile rootFolder) {
        DocumentFile metaFile = rootFolder.findFile(AppConfig.META_FILE_NAME);
        if (metaFile == null) {
            return "";
        }
        Logger.debug("filePath:" + metaFile.getName());
        InputStream fis = null;
        try {
            fis = context.getContentResolver().openInputStream(metaFile.getUri());
        } catch (FileNotFoundException e) {
            Logger.error(e);
            return "";
        }

        byte[] body = null;

        try {
            body = new byte[fis != null ? fis.available() : 0];
            fis.read(body);
        } catch (IOException e) {
            Logger.error(e);
        }

        String result = "";

        try {
            result = CryptoUtil.decrypt("REPLACE_WITH_KEY", body, rootFolder);

        } catch (InvalidKeyException e) {
            Logger.debug("" + e);
            Logger.error(e);
        } catch (IllegalBlockSizeException e) {
            Logger.debug("" + e);
            Logger.error(e);
        } catch (NoSuchAlgorithmException e) {
            Logger.debug("" + e);
            Logger.error(e);
        } catch (BadPaddingException e) {
            Logger.debug("" + e);
            Logger.error(e);
        } catch (NoSuchPaddingException e) {
            Logger.debug("" + e);
            Logger.error(e);
        } catch (InvalidAlgorithmParameterException e) {
            Logger.debug("" + e);
            Logger.error(e);
        } catch (IOException e) {
            Logger.debug("" + e);
            Logger.error(e);
        }
        try {
            fis.close();
        } catch (IOException e) {
            Logger.error(e);
            Logger.debug("" + e);
        }
        return result;
    }

    /**
     * Streams url into documentFile through a 1 KiB buffer, feeding each chunk to a CRC32 and to
     * downloadListener, and returns the CRC (0 to 0xFFFFFFFF), or invalidCrc when cancelled. A
     * read failure triggers a reconnect that skips the bytes already written. A write or close
     * failure deletes the file and throws ExtraDataStrageFullException or
     * ExtraDataWriteFailException, depending on free space. A cancelled download leaves its
     * partial file for the caller to remove.
     */
    private long downloadToFile(String url, DocumentFile documentFile, boolean cookieOn) throws IOException {
        CRC32 c = new CRC32();
        c.reset();
        int length = 0;

        byte[] buffer = new byte[1024];

        InputStream is = null;
        OutputStream os = null;

        try {
            is = new BufferedInputStream(openUrlStream(url, cookieOn));

            os = new BufferedOutputStream(context.getContentResolver().openOutputStream(documentFile.getUri()));

            long total = 0;
            int readErrCount = 0;

            // Cancellation is checked once per 1 KiB chunk, so a cancel takes effect after at most
            // one more read, and that read can wait up to the 5 s read timeout.
            while (!cancelled) {
                try {
                    if (readErrCount > 0) {
                        // after a read error, reopen the connection and skip the bytes already written
                        if (is != null) {
                            is.close();
                            is = null;
                        }
                        is = new BufferedInputStream(openUrlStream(url, cookieOn));
                        // Resuming relies on the server sending the same bytes again from the
                        // start. Skipping exactly total bytes keeps the CRC and the output aligned
                        // with what was already written; a stream that ends first is a read error.
                        long skip = 0;
                        while (skip < total) {
                            long skipped = is.skip(total - skip);
                            if (skipped <= 0) {
                                throw new IOException("cannot skip to " + total);
                            }
                            skip += skipped;
                        }
                    }
                    length = is.read(buffer, 0, buffer.length);
                } catch (IOException e) {
                    // readErrCount is reset after every chunk that arrives, so the limit counts
                    // consecutive failures. Failures at counts 0 through 20 each sleep one second
                    // and retry, and the next failure, at count 21, throws
                    // ExtraDataNetworkException. A failed reconnect or skip counts the same as a
                    // failed read.
                    if (readErrCount > 20) {
                        throw new ExtraDataNetworkException(e.getMessage(), e);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        Logger.error(e1);
                    }
                    readErrCount++;
                    continue;
                }
                // -1 marks the end of the stream; a finished download leaves the loop here and
                // goes on to flush and close.
                if (length < 0) {
                    break;
                }

                try {
                    os.write(buffer, 0, length);
                } catch (IOException e) {
                    // The partial file is closed and removed before the exception type is chosen;
                    // if that cleanup itself fails, ExtraDataWriteFailException is thrown without
                    // checking free space.
                    try {
                        os.flush();
                        os.close();
                        if (documentFile.exists()) {
                            DialogFactory.logEvent("file", documentFile.getName());
                            documentFile.delete();
                        }
                    } catch (Exception e1) {
                        Logger.debug("" + e);

                        throw new ExtraDataWriteFailException(e.getMessage(), e);
                    }
                    // A write counts as a full-storage failure only when free space is below the
                    // size of the chunk that failed, e.g. fewer than 1024 free bytes for a full
                    // chunk.
                    if (StorageUtil.getFreeSize() < length) {
                        throw new ExtraDataStrageFullException(e.getMessage(), e);
                    } else {
                        throw new ExtraDataWriteFailException(e.getMessage(), e);
                    }
                }
                // The CRC and total advance only after the chunk is written, so the CRC covers
                // exactly the bytes in the file and total is the offset a reconnect must skip to.
                // downloadListener receives the chunk length, not a running total.
                total += length;
                c.update(buffer, 0, length);
                downloadListener.onProgress(length);
                readErrCount = 0;
            }
            try {
                os.flush();
                os.close();
            } catch (IOException e) {
                if (documentFile.exists()) {
                    DialogFactory.logEvent("file", documentFile.getName());
                    documentFile.delete();
                }
                if (StorageUtil.getFreeSize() > 0) {
                    throw new ExtraDataWriteFailException(e.getMessage(), e);
                } else {
                    throw new ExtraDataStrageFullException(e.getMessage(), e);
                }
            }
            // Checked after the close so the stream is released first; the caller gets invalidCrc
            // rather than the CRC of a partial file.
            if (cancelled) {
                return invalidCrc;
            }
            return c.getValue();
        } finally {
            // Second close after the normal one at the end of the loop; its errors are ignored so
            // they cannot replace an exception already on its way out.
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Valid if the joined file has the expected size, or if the split part is still on disk
     * waiting to be joined.
     */
    private boolean isResourceValid(DocumentFile rootFolder, final ResourceItem item) {
        return isSizeMatched(rootFolder, item) || isSplitValid(rootFolder, item);
    }

    /**
     * The split part is named by fileName up to its first dot, so "abc.zip" and "abc.part.zip"
     * both look for "abc". Only the part's existence is checked, not its size or CRC.
     */
    private boolean isSplitValid(DocumentFile rootFolder, ResourceItem item) {
        String fileNames[] = item.fileName.split("\\.");
        DocumentFile splitResourcePath = rootFolder.findFile(fileNames[0]);
        if (splitResourcePath != null) {
            Logger.debug("splitResourcepath=" + splitResourcePath.getName());
        }
        return splitResourcePath != null && splitResourcePath.exists();
    }

    /**
     * findFile matches a direct child by display name, so filePath has to be a plain name. A
     * length that differs from item.size in either direction counts as not matched.
     */
    private boolean isSizeMatched(DocumentFile rootFolder, final ResourceItem item) {
        DocumentFile resourcePath = rootFolder.findFile(item.filePath);
        if (resourcePath == null || !resourcePath.exists()) {
            return false;
        }
        return resourcePath.length() == item.size;
    }

    /**
     * Returns the installed versionCode, or -1 when the package isn't installed; sendInstallStat
     * sends this value.
     */
    private int getVersionCode(String packageName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Same endpoint as isExternalServer, but reads the "union" key and takes the app id as an int;
     * every failure counts as false.
     */
    public static boolean isUnion(int appId) {
        String checkUrl = ApiUrls.EXTERNAL_CHECK_URL + "?id=" + appId;
        Logger.info(checkUrl);
        try {
            JSONObject json = new JSONObject(fetchString(checkUrl, true));
            Logger.info(checkUrl + ", " + json);
            return !json.isNull("union") && json.optInt("union") == 1;
        } catch (Exception e) {
            Logger.error(e);

        }
        return false;
    }

    /**
     * Deletes only the item's joined file. Returns false when external storage isn't mounted or
     * the delete fails, and true when there was nothing to delete. The app must have an ExtraData
     * row.
     */
    private boolean removeResource(String appId, ResourceItem item) throws IOException {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return false;
        }

        DocumentFile joinedFile = getInfo(appId).getFolder().findFile(item.filePath);
        if (joinedFile != null) {
            DialogFactory.logEvent("file", joinedFile.getName());
            if (!joinedFile.delete()) {
                return false;
            }
        }
        return true;
    }

    /**
     * WebView cookies stored for the portal URL; openUrlStream sends them when cookieOn is set.
     */
    private String getCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        return cookieManager.getCookie(ApiUrls.PORTAL_URL);
    }

    /**
     * Replaces fileName in rootFolder with the encrypted text of every line from reader. The old
     * file is deleted first so that createFile starts a fresh one. When reader is null the new
     * file is left empty, and when encryption fails zero bytes are written, so a failed write
     * still leaves an empty file behind.
     */
    private void writeEncryptedFile(DocumentFile rootFolder, String fileName,
                                    BufferedReader reader) {
        DocumentFile file = rootFolder.findFile(fileName);
        if (file != null && file.exists()) {
            DialogFactory.logEvent("file", file.getName());
            file.delete();
        }

        DocumentFile outFile = rootFolder.createFile("text/plane", fileName);


        if (reader != null) {
            String line;
            String text = "";
            try {
                // readLine strips "\n" and "\r\n", and each line is re-joined with "\n", so the
                // saved text always ends with a newline and uses "\n" only.
                while ((line = reader.readLine()) != null) {
                    text += line + "\n";
                }
            } catch (IOException e) {
                Logger.error(e);
            }

            byte[] encrypted = null;
            try {
                encrypted = CryptoUtil.encrypt("REPLACE_WITH_KEY", text, rootFolder);
            } catch (IOException e) {
                Logger.error(e);
            } catch (InvalidKeyException e) {
                Logger.error(e);
            } catch (IllegalBlockSizeException e) {
                Logger.error(e);
            } catch (NoSuchAlgorithmException e) {
                Logger.error(e);
            } catch (BadPaddingException e) {
                Logger.error(e);
            } catch (NoSuchPaddingException e) {
                Logger.error(e);
            }

            if (encrypted == null) {
                encrypted = new byte[0];
            }
            try (OutputStream out = context.getContentResolver().openOutputStream(outFile.getUri())) {
                out.write(encrypted);
            } catch (IOException e) {
                Logger.error(e);
            }
        }
    }


    /**
     * Returns the IS_SMALL column that insert stores from ResourceFile.state, or -1 when the app
     * has no row.
     */
    public int getIsSmall(String appId) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(ExtraDataDBUtil.selectColumnByAppId(appId, COLUMNS.IS_SMALL), null);
                if (cursor.moveToNext()) {
                    return cursor.getInt(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
            return -1;
        }
    }

    public int isSavedExternal(String packageName) {
        // Every ".gp" in the name is removed. The lookup uses the package name column, and 0 is
        // returned when no row matches.
        if (packageName.contains(".gp")) {
            packageName = packageName.replace(".gp", "");
        }
        // importIndexData and fetchAndSaveMeta store 2 for the SAF location and 1 for the other,
        // so the 0 returned without a row is distinct from any value they store.
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(ExtraDataDBUtil.selectWhere(
                        new COLUMNS[]{COLUMNS.IS_SAVED_EXTERNAL},
                        new COLUMNS[]{COLUMNS.PACKAGE_NAME},
                        new String[]{packageName},
                        null),
                        null);
                if (cursor.moveToNext()) {
                    return cursor.getInt(0);
                }
                return 0;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
        }
    }

    /**
     * Returns, as a decimal string, how many MiB more the app needs, rounded up; zero or negative
     * means there is already enough. Free space comes from internal blocks when the app's storage
     * type is 1 or the sd_card_flag preference is off, otherwise from the removable volume.
     * Example: 10 MiB plus 1 byte needed with 0 free gives ceil(10.000001) = 11; 5 MiB needed with
     * 20 MiB free gives -15.
     */
    public String getNeededFreeSize(String appId) {
        boolean sdcard_flag = context.getSharedPreferences("sd_status_pref", Context.MODE_PRIVATE)
                .getBoolean("sd_card_flag", false);
        ResourceFile resourceFIle = this.getInfo(appId);

        long freeSize = 0l;
        if ((resourceFIle != null && resourceFIle.getStorageType() == 1) || (!sdcard_flag)) {
            freeSize = StorageUtil.getAvailableBlocks() * StorageUtil.getBlockSize();
        } else {
            File[] externalStoragePrivatePublicDirectories = context.getExternalFilesDirs(null);
            try {
                // the second entry is the removable storage
                StatFs stats = new StatFs(externalStoragePrivatePublicDirectories[1].getAbsolutePath());
                long blockSize = stats.getBlockSizeLong();
                freeSize = blockSize * stats.getAvailableBlocksLong();

            } catch (Exception e) {

            }
        }


        // If the removable volume could not be read, freeSize is still 0 here and the result is
        // the full needed size.
        Logger.debug("getNeededFreeSize freeSize" + freeSize);

        long neededSize = getTotalNeededSize(appId);
        int neededSpaceMB = (int) Math.ceil(((double) (neededSize - freeSize) / (1024.0 * 1024.0)));
        return String.format("%d", neededSpaceMB);
    }

    /**
     * Sum of the remaining sizes of incomplete parts plus the largest getBufferSize of any item,
     * completed or not. Example: 5 MiB and 1 MiB still to fetch and a largest buffer of 2 MiB give
     * 8 MiB. Returns 0 when storage isn't mounted. hasEnoughSpace and getNeededFreeSize both use
     * it.
     */
    public long getTotalNeededSize(String appId) {

        long sizeToDownload = 0;
        long freeBuffer = 0;
        if (StorageUtil.isMounted()) {
            List<ResourceItem> resources = getResourceList(appId);
            for (ResourceItem item : resources) {
                if (freeBuffer < item.getBufferSize()) {
                    freeBuffer = (long) item.getBufferSize();
                }
                if (!item.isCompleted()) {
                    sizeToDownload += calcResourceSize(item, resources);
                }
            }
        }

        long neededSize =  sizeToDownload + freeBuffer;
        Logger.debug("needed size = " + neededSize + "  free=" + StorageUtil.getFreeSize());
        return neededSize;
    }

    /**
     * Reads the resource rows from ResourceDatabase on every call; nothing is cached here.
     */
    public List<ResourceItem> getResourceList(String appId) {
        return resourceDao.getResources(appId);
    }

    /**
     * Asks the server for the app's download info with is_install_small as given. The user agent
     * is URL-encoded; the app id is appended as it is. Returns null when the JSON has no "url" or
     * it is JSON null, and a body that isn't JSON becomes an IOException carrying the
     * JSONException.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public JSONObject fetchDownloadUrl(String appId, int is_install_small) throws IOException {
        try {
            String userAgent = getUserAgentValue();
            String url = ApiUrls.DOWNLOAD_INFO_URL
                    + "?id=" + appId + "&is_install_small=" + is_install_small + "&ua="
                    + URLEncoder.encode(userAgent, "UTF-8");
            JSONObject json = new JSONObject(fetchString(url, true));
            if (json.isNull("url")) {
                return null;
            }
            Logger.info(url + " : " + json.toString());
            return json;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Unlike the other single-column getters, a missing row throws IllegalStateException here
     * instead of returning a default, so callers must know the app has been imported.
     */
    public long getSize(String appId) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(ExtraDataDBUtil.selectColumnByAppId(appId, COLUMNS.SIZE), null);
                if (cursor.moveToNext()) {
                    return cursor.getLong(0);
                }
                Logger.warn("extra getSize");
                throw new IllegalStateException("no record for " + appId);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
        }
    }

    /**
     * Null both when no row exists and when the stored title is null; getTitleOrDefault returns
     * "NoTitle" for the first case.
     */
    public String getTitle(String appId) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(ExtraDataDBUtil.selectColumnByAppId(appId, COLUMNS.TITLE), null);
                if (cursor.moveToNext()) {
                    return cursor.getString(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
            return null;
        }
    }


    public String getUserAgentValue() {
        return UserAgentManager.getInstance().getUserAgent();
    }

    /**
     * -1 means no row; hasMetaDataOnDatabase and hasCompletedResource use that value to detect an
     * app that was never imported.
     */
    public int getVersion(String appId) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(ExtraDataDBUtil.selectColumnByAppId(appId, COLUMNS.VERSION), null);
                if (cursor.moveToNext()) {
                    return cursor.getInt(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
            return -1;
        }
    }

    /**
     * Needs both an ExtraData row (version not -1) and at least one resource row. importIndexData
     * deletes and rebuilds both, so a failure partway can leave one without the other.
     */
    public boolean hasMetaDataOnDatabase(String appId) {
        int version = getVersion(appId);
        List<ResourceItem> resList = getResourceList(appId);

        Logger.debug("hasMetaDataOnDatabase(" + appId + ") version: " + version + " resource: " + (resList == null ? "null" : resList.size()));

        return (resList != null && resList.size() > 0 && version != -1);
    }

    /**
     * Returns false without a record or a root folder. An empty root folder is deleted as a side
     * effect.
     */
    public boolean hasMetaDataOnExternalStorage(ResourceFile resourceFile, String packageName) {
        if (resourceFile == null) return false;
        DocumentFile rootFolder = resourceFile.getRootFolder();
        if (rootFolder == null) return false;
        if (rootFolder.listFiles().length == 0) {
            rootFolder.delete();
            return false;
        }
        return hasIndexAndIv(rootFolder);
    }

    /**
     * Before answering, puts the index and iv files into the naming that AppConfig.USE_GP_INDEX
     * selects, copying from the other naming when only that one exists. The result depends only on
     * the meta file, so a folder with index and iv but no meta file gives false.
     */
    public boolean hasIndexAndIv(DocumentFile rootFolder) {
        Logger.debug("");
        if (rootFolder != null && rootFolder.exists()) {
            DocumentFile index = rootFolder.findFile("index.txt");
            DocumentFile indexGp = rootFolder.findFile("index_gp.txt");
            DocumentFile iv = rootFolder.findFile("iv");
            DocumentFile ivGp = rootFolder.findFile("iv_gp");

            if (!AppConfig.USE_GP_INDEX) {
                // copy the _gp files to the plain names when only the _gp ones exist
                if (ivGp != null && ivGp.exists() && (iv == null || !iv.exists())) {
                    FileUtil.copy(ivGp, rootFolder.createFile("application/x-iv", "iv"));
                }
                if (indexGp != null && indexGp.exists() && (index == null || !index.exists())) {
                    FileUtil.copy(indexGp, rootFolder.createFile("application/x-unknown", "index.txt"));
                }
            } else {
                // copy the plain files to the _gp names when only the plain ones exist
                if (iv != null && iv.exists() && (ivGp == null || !ivGp.exists())) {
                    FileUtil.copy(iv, rootFolder.createFile("application/x-iv", "iv_gp"));
                }
                if (index != null && index.exists() && (indexGp == null || !indexGp.exists())) {
                    FileUtil.copy(index, rootFolder.createFile("application/x-unknown", "index_gp.txt"));
                }
            }
            DocumentFile metaFile = rootFolder.findFile(AppConfig.META_FILE_NAME);
            return metaFile != null && metaFile.exists();

        }
        return false;
    }

    /**
     * True when the app has a row and at least one completed resource row; a missing row (version
     * -1) returns before the resource list is read.
     */
    public boolean hasCompletedResource(String appId) {
        final int version = getVersion(appId);
        if (version == -1) {
           return false;
        }
        List<ResourceItem> resList = getResourceList(appId);
        if (resList != null && resList.size() > 0) {
            for (ResourceItem item : resList) {
                if (item.completed) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reports the flag set through setCancelled; unzipResource checks it before opening the zip.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Writes one ExtraData row. Field-to-column pairs whose names differ: folderName to GPU, path
     * to BASE_URL, label to TITLE_KANA, fileSize to SIZE, state to IS_SMALL, storageType to
     * IS_SAVED_EXTERNAL, progress to COMPLETED. importIndexData and fetchAndSaveMeta delete the
     * app's row before calling this, and updateSavedLocation calls it only when getInfo finds
     * none, so an app keeps a single row.
     */
    public void insert(ResourceFile resourceFile) throws IOException {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put(COLUMNS.APP_ID.columnName, resourceFile.appId);
                values.put(COLUMNS.PACKAGE_NAME.columnName, resourceFile.packageName);
                values.put(COLUMNS.VERSION.columnName, resourceFile.version);
                values.put(COLUMNS.GPU.columnName, resourceFile.folderName);
                values.put(COLUMNS.BASE_URL.columnName, resourceFile.path);
                values.put(COLUMNS.TITLE.columnName, resourceFile.title);
                values.put(COLUMNS.TITLE_KANA.columnName, resourceFile.label);
                values.put(COLUMNS.SIZE.columnName, resourceFile.fileSize);
                values.put(COLUMNS.IS_SMALL.columnName, resourceFile.state);
                values.put(COLUMNS.IS_SAVED_EXTERNAL.columnName, resourceFile.storageType);
                values.put(COLUMNS.EXTERNAL_URI.columnName, resourceFile.uri != null ? resourceFile.uri.toString() : null);
                values.put(COLUMNS.COMPLETED.columnName, resourceFile.progress);

                db.insert("ExtraData", null, values);
            } finally {
                db.close();
            }
        }
    }

    /**
     * Reads the app-level COMPLETED column, where any nonzero value counts as complete; throws
     * IllegalStateException when there is no row.
     */
    public boolean isComplete(String appId) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(ExtraDataDBUtil.selectColumnByAppId(appId, COLUMNS.COMPLETED), null);
                if (!cursor.moveToNext()) {
                    Logger.warn("extra data isComp");
                    throw new IllegalStateException("no record for " + appId);
                }
                return cursor.getInt(0) != 0;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
        }
    }

    /**
     * Resolves an app id from the given text with AppIdResolver and shows "true" or "false"
     * depending on whether an ExtraData row exists for it.
     */
    public void checkDb(Context c, CharSequence text) {

        String appId = String.valueOf(AppIdResolver.resolve(String.valueOf(text)));

        Log.d("checkDB", "appid : " + appId);

        ResourceFile info = getInfo(appId);
        if (info == null) {
            Logger.show(c, "false");
        } else {
            Logger.show(c, "true");
        }
    }

    /**
     * Fetches version info relative to oldVersion with the URL-encoded user agent; a body that
     * isn't JSON becomes an IOException.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public JSONObject fetchVersionInfo(String appId, int oldVersion) throws IOException {
        try {
            String userAgent = getUserAgentValue();
            String url = ApiUrls.VERSION_INFO_URL + "?id=" + appId + "&v=" + oldVersion + "&ua="
                    + URLEncoder.encode(userAgent, "UTF-8");
            return new JSONObject(fetchString(url, true));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * A check CRC equal to invalidCrc (-1) passes without reading the file. Otherwise the joined
     * file's CRC from FileUtil.getCrc is compared, and an absent joined file fails. The app must
     * have an ExtraData row.
     */
    public boolean isCrcMatched(String appId, ResourceItem item) {
        DocumentFile rootFolder = getInfo(appId).getFolder();
        int crc = item.getCheckCrc();
        if (crc == invalidCrc) {
            return true;
        }
        DocumentFile joinedFile = rootFolder.findFile(item.getFilePath());
        if (joinedFile != null && joinedFile.exists()) {
            int fileCrc = FileUtil.getCrc(joinedFile);
            Logger.debug("name=" + item.filePath + ":rescrc=" + Integer.toHexString(fileCrc) + ":discrc=" + Integer.toHexString(crc));

            return (crc == fileCrc);
        }
        return false;
    }

    /**
     * Same endpoint as fetchVersionInfo, with the small flag, whether the main data exists, the
     * current DB version and a path added to the query; only the user agent is URL-encoded. A body
     * that isn't JSON becomes an IOException.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public JSONObject fetchJoinInfo(String appId, int oldVersion, int nextIsSmall, boolean hasMain, int nowDbVersion, String path) throws IOException {
        try {
            String userAgent = getUserAgentValue();
            String url = ApiUrls.VERSION_INFO_URL + "?id=" + appId + "&v=" + oldVersion + "&is_install_small=" + nextIsSmall + "&ua="
                    + URLEncoder.encode(userAgent, "UTF-8") + "&has=" + hasMain + "&dbs=" + nowDbVersion + "&path=" + path;
            Logger.info(url);
            return new JSONObject(fetchString(url, true));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * metaFileのCRCが違うファイルを検索するメソッド
     */
    public List<ResourceItem> getOutdatedResources(String appId) {
        // Lists every item whose joined file is absent or whose CRC differs from getCheckCrc. Each
        // item is checked on its own, so the parts of one split resource, which share one joined
        // file, are each compared against that file.
        List<ResourceItem> list = getResourceList(appId);
        List<ResourceItem> result = new ArrayList<ResourceItem>();
        DocumentFile rootFolder = getInfo(appId).getFolder();
        for (ResourceItem item : list) {
            DocumentFile joinedFile = rootFolder.findFile(item.getFilePath());
            if (joinedFile != null && joinedFile.exists()) {
                final int metaCrc = item.getCheckCrc();
                final int resCrc = FileUtil.getCrc(joinedFile);
                Logger.debug("name=" + item.filePath + ":rescrc=" + Integer.toHexString(resCrc) + ":metacrc=" + Integer.toHexString(metaCrc));
                if (metaCrc != resCrc) {
                    result.add(item);
                }
            } else {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * DBといわゆる"ExtraData"フォルダの中身を照合し、繋ぐタイミング(resource単位)でDBと矛盾なくする。
     * @return TrueとFalse
     */
    public boolean syncDatabaseWithStorage(String appId, List<ResourceItem> nextItems) {
        // Only completed items are checked. One whose split part is gone and whose joined file is
        // absent or the wrong size is marked incomplete and makes the result false. nextItems must
        // not be empty; reassigning it leaves the caller's list untouched.
        Logger.debug("inSyncDatabaseAndStorage");
        ResourceFile info = getInfo(appId);
        DocumentFile rootFolder = info.getFolder();
        if (info.getStorageType() == 2) {
            // only the first and the last resource are checked
            List<ResourceItem> tmp = new ArrayList<>();
            tmp.add(nextItems.get(0));
            tmp.add(nextItems.get(nextItems.size() - 1));
            nextItems = tmp;
        }

        boolean result = true;
        for (ResourceItem resourceItem : nextItems) {
            Logger.info("isCompleted=" + resourceItem.isCompleted());
            if (resourceItem.isCompleted()) {
                if (!isSplitValid(rootFolder, resourceItem) && !isSizeMatched(rootFolder, resourceItem)) {
                    resourceDao.markIncomplete(resourceItem);
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * 空き容量の計算
     */
    public boolean hasEnoughSpace(String appId) {
        // Returns false without a row. Storage type 1 is checked against internal blocks and any
        // other type against the removable volume; unlike getNeededFreeSize, the sd_card_flag
        // preference plays no part. Needing exactly the free amount counts as not enough because
        // of the >= test. A failure to read the removable volume, such as there being no second
        // external files dir, gives false.
        ResourceFile infoFile = this.getInfo(appId);
        if (infoFile == null) return false;

        boolean result = true;
        if (infoFile.getStorageType() == 1) {
            if (!StorageUtil.isMounted() || getTotalNeededSize(appId) >= StorageUtil.getAvailableBlocks() * StorageUtil.getBlockSize()) {
                result = false;
            }
        } else {

            File[] externalStoragePrivatePublicDirectories = context.getExternalFilesDirs(null);
            try {
                // the second entry is the removable storage
                StatFs stats = new StatFs(externalStoragePrivatePublicDirectories[1].getAbsolutePath());
                long bytesAvailable;
                long blockSize = stats.getBlockSizeLong();

                bytesAvailable = blockSize * stats.getAvailableBlocksLong();

                if (getTotalNeededSize(appId) >= bytesAvailable) {
                    result = false;
                }
            } catch (Exception e) {
                result = false;
            }


        }
        return result;
    }

    /**
     * Rebuilds each joined file from its split parts in list order; a resource's parts are
     * consecutive, with splitIndex 0, 1, 2 and so on. Part 0 starts the joined file and later
     * parts are appended. After the last part of a resource, the joined file's CRC is checked: a
     * match deletes the collected part files and reports progress, and a mismatch deletes the
     * joined file and joins the resource again.
     */
    public void joinResources(String appId) throws IOException {
        DocumentFile rootFolder = getInfo(appId).getFolder();
        List<ResourceItem> list = getResourceList(appId);

        // retryCount counts consecutive CRC failures. A success resets it and a failure repeats
        // the same resource, so it counts tries for one resource at a time.
        int retryCountMax = 5;
        int retryCount = 0;

        List<DocumentFile> deleteList = new ArrayList<DocumentFile>();
        Logger.debug("JOIN START ----------------------------");
        for (int i = 0; i < list.size(); i++) {
            ResourceItem item = list.get(i);
            String fileNames[] = item.fileName.split("\\.");
            DocumentFile splitResourcePath = rootFolder.findFile(fileNames[0]);
            // A part that is no longer on disk is passed over: it only advances progress and takes
            // no part in the append or, if it is the last part, the CRC check.
            if (splitResourcePath == null || !splitResourcePath.exists()) {
                joinListener.onProgress(i + 1);
                continue;
            }
            // Parts are collected here and deleted only after their resource's CRC matches, so a
            // failed check still has the parts to join again.
            deleteList.add(splitResourcePath);
            if (list.get(i).splitIndex == 0) {
                DocumentFile joinfile = rootFolder.findFile(list.get(i).filePath);
                if (joinfile == null) {
                    joinfile = rootFolder.createFile("image/x-pb", list.get(i).filePath);
                }
                FileUtil.copy(rootFolder.findFile(fileNames[0]),joinfile);
            } else {
                FileUtil.append(rootFolder.findFile(fileNames[0]),rootFolder.findFile(list.get(i).filePath));
            }
            // Checked after every copy or append; on a full volume the partial joined file is
            // removed and the join stops, leaving the part files in place.
            if (StorageUtil.isFull()) {
                Logger.verbose("StorageFull");
                DocumentFile joinfile = rootFolder.findFile(list.get(i).filePath);
                if(joinfile != null && joinfile.exists()) {
                    DialogFactory.logEvent("file", joinfile.getName());
                    joinfile.delete();
                }
                throw new ExtraDataStrageFullException();
            }
            // Middle parts go straight to the next index; only a part followed by a new resource,
            // or the last list entry, triggers the CRC check.
            if ((i + 1) < (list.size())) {
                if (list.get(i + 1).splitIndex == 0) {
                    if (!isCrcMatched(appId, list.get(i))) {
                        retryCount++;
                        DocumentFile joinedFile = rootFolder.findFile(list.get(i).filePath);
                        if (joinedFile != null && joinedFile.exists())
                            joinedFile.delete();

                        // On the fifth consecutive mismatch the collected parts are deleted, and
                        // every part of this resource, from index i back to i − splitIndex, is
                        // removed from storage and marked incomplete before the exception.
                        // Example: splitIndex 2 at i = 9 clears items 9, 8 and 7.
                        if (retryCount >= retryCountMax) {
                            Logger.debug("delete result2=" + deleteFiles(deleteList));
                            int count = 0;
                            while (count <= list.get(i).getSplitIndex()) {
                                deleteResourceFiles(appId, list.get(i - count));
                                resourceDao.markIncomplete(list.get(i - count));
                                count++;
                            }
                            Logger.warn("join failed: " + list.get(i).getFileName());

                            throw new ExtraDataBrokenException("crc check failed: " + list.get(i).getFileName());
                        } else {
                            // join this resource again from its first part
                            i = i - (list.get(i).getSplitIndex() + 1);
                        }

                    } else {
                        Logger.debug("delete result=" + deleteFiles(deleteList));
                        joinListener.onProgress(i + 1);
                        retryCount = 0;
                    }
                } else continue;
            } else {
                // The last item in the list is checked here. On a mismatch its resource is joined
                // again from its first part, up to five times, before the join fails and all of
                // its parts are deleted and marked incomplete.
                if (!isCrcMatched(appId, list.get(i))) {
                    retryCount++;
                    DocumentFile joinedFile = rootFolder.findFile(list.get(i).filePath);
                    if (joinedFile != null && joinedFile.exists()) {
                        joinedFile.delete();
                    }

                    if (retryCount >= retryCountMax) {
                        for (int count = 0; count <= list.get(i).getSplitIndex(); count++) {
                            deleteResourceFiles(appId, list.get(i - count));
                            resourceDao.markIncomplete(list.get(i - count));
                        }

                        Logger.warn("join failed else: " + list.get(i).getFileName());

                        throw new ExtraDataBrokenException("crc check failed: " + list.get(i).getFileName());
                    } else {
                        // The loop's i++ then lands on the resource's first part: with parts at 4,
                        // 5 and 6 and i = 6, i becomes 3 and then 4.
                        i = i - (list.get(i).getSplitIndex() + 1);
                    }
                } else {
                    Logger.debug("delete result=" + deleteFiles(deleteList));
                    joinListener.onProgress(i + 1);
                    retryCount = 0;
                }
            }
        }
        Logger.debug("JOIN END ----------------------------");
    }

    /**
     * ExtraDataDBのrowを消す
     */
    public void deleteByAppId(String appId) throws IOException {
        // Removes only the ExtraData row; resource rows stay until resourceDao.deleteByAppId runs,
        // which importIndexData, fetchAndSaveMeta and uninstall also call.
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.delete("ExtraData", COLUMNS.APP_ID.columnName + " = ?", new String[]{appId});
            } finally {
                db.close();
            }
        }
    }

    /**
     * Moves an app's data to the other storage location. The source folder is taken before
     * setUseSaf and setUri change where getRootFolder points, so this order matters. A uri is
     * required unless the current storage type is 2. The destination is emptied, files are counted
     * to set moveListener's maximum and then copied. The ExtraData row is then inserted, with
     * resource rows rebuilt from the meta file, or updated, and the source is deleted. The stored
     * URI is kept when the new one is null.
     */
    public boolean updateSavedLocation(ResourceFile info, Uri uri) {
        if (info.getStorageType() != 2 && uri == null) {
            return false;
        }

        DocumentFile source = info.getRootFolder();

        info.setUseSaf(info.getStorageType() != 2);
        info.setUri(uri);
        DocumentFile dest = info.getRootFolder();
        DocumentFile[] destChildren = dest.listFiles();
        if (destChildren.length > 0) {
            for (DocumentFile child : destChildren) {
                child.delete();
            }
        }

        int totalSubFiles = FileUtil.countFiles(source);
        moveListener.setMax(totalSubFiles);

        FileUtil.copyAll(source, dest, moveListener);

        ResourceFile databaseInfo = getInfo(info.getAppId());
        if (databaseInfo == null) {
            try {
                insert(info);
                fetchAndSaveMeta(info.getAppId(), info.getPackageName(), (info.getStorageType() == 2), uri);
            } catch (IOException e) {
                Logger.error(e);
            }
        } else {
            synchronized (dbHelper) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    ContentValues values = new ContentValues();
                    values.put(COLUMNS.IS_SAVED_EXTERNAL.columnName, info.getStorageType());
                    if (info.getUri() != null) {
                        values.put(COLUMNS.EXTERNAL_URI.columnName, info.getUri().toString());
                    }
                    db.update("ExtraData", values, "appid = ?", new String[]{info.getAppId()});
                } finally {
                    db.close();
                }
            }
        }

        source.delete();
        return true;
    }

    /**
     * リソース単位のファイルを消す
     */
    public boolean deleteResourceFiles(String appId, ResourceItem item) {
        // Deletes the item's joined file and its split part, whichever exist. Returns false only
        // when external storage isn't mounted; a failed delete still gives true. The app must have
        // an ExtraData row.
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return false;
        }

        DocumentFile rootFolder = getInfo(appId).getFolder();
        DocumentFile joinResourcePath = rootFolder.findFile(item.filePath);
        if (joinResourcePath != null && joinResourcePath.exists()) {
            DialogFactory.logEvent("appId", appId,
                    "file", joinResourcePath.getName());
            joinResourcePath.delete();
        }
        DocumentFile splitResourcePath = rootFolder.findFile(item.getFileName().split("\\.")[0]);

        if (splitResourcePath != null && splitResourcePath.exists()) {
            DialogFactory.logEvent("appid", appId,
                    "file", splitResourcePath.getName());
            splitResourcePath.delete();
        }

        return true;
    }

    /**
     * importIndexData() の仕事
     * 1.ExtraDataDBのwhereをappIdにしてすべて消す
     * 2.ResourceDBをすべて取ってくる（List）
     * 3.ResourceDBのデータをwhereをappIdにして消す
     * 4.index.txtを取ってくる
     * 5.すべてのデータをResourceDBに突っ込んでいく
     * 6.ResourceからExtraDataのデータを生成してExtraDataにも突っ込む
     * 7.meta_dataを作る
     *
     * @param appId 期待するappId
     */
    public void importIndexData(final String appId, final String url, final int version, final String fileName, final boolean isSmall, boolean useSaf, Uri uri) throws IOException {
        // From here on, both of the app's tables are empty, so an exception later in the import
        // leaves only the rows written before it.
        deleteByAppId(appId);

        // Read before the delete below so that completed items can keep their state when the new
        // index lists the same zip with the same slack, and so that files of items that don't
        // carry over can be deleted.
        List<ResourceItem> olditems = resourceDao.getResources(appId);
        resourceDao.deleteByAppId(appId);



        BufferedReader bufferedReader = null;

        try {
            int lineCount = 0;
            // index.txt comes from the light base URL for the small variant, while the stored
            // BASE_URL stays the url as given.
            String indexUrl = (isSmall ? toLightUrl(url) : url) + "index.txt";
            bufferedReader = new BufferedReader(new InputStreamReader(openUrlStream(indexUrl,true)));


            // The mark lets reset() replay the whole index for the encrypted copy written at the
            // end. BufferedReader keeps at most 100000 characters for this, so a longer index
            // makes reset throw IOException after the rows have been written.
            if (bufferedReader.markSupported()) {
                bufferedReader.mark(100000);
            }
            String inLine = null;
            while ((inLine = bufferedReader.readLine()) != null) {
                // Comment lines are skipped without counting, so the first other line is taken as
                // the header.
                if (inLine.charAt(0) == '#')//ignore commented line
                    continue;

                try {
                    if (lineCount == 0) {
                        // Header fields by tab: 1 package name, 3 folder (stored in the GPU
                        // column), 4 title, 5 label, 6 size, and an optional 7 light flag that
                        // defaults to 0. Field 2 is not read; the version comes from the
                        // parameter. A run of tabs counts as one separator, so an empty field
                        // shifts the ones after it.
                        String[] sp = inLine.split("\\t+");
                        String packageName = sp[1];
                        String folder = sp[3];
                        String title = sp[4];
                        String label = sp[5];
                        long size = Long.parseLong(sp[6]);
                        int isInstallLight = sp.length > 7 ? Integer.parseInt(sp[7]) : 0;

                        // 2 marks the SAF location and 1 the other; the same numbers are compared
                        // as storage type across this class.
                        int isSaved = useSaf ? 2 : 1;
                        ResourceFile indexInfo = new ResourceFile(appId, packageName, version, folder, url, title, label, size, isInstallLight, isSaved, uri);
                        insert(indexInfo);
                    } else {
                        // Item fields: 0 zip name, 1 joined file name, 2 split index, 3 timestamp,
                        // 4 CRC in hex, 5 a float buffer value, 6 size, and an optional 7 second
                        // CRC in hex, -1 when absent. CRCs pass through the 32-bit mask, so
                        // "ffffffff" becomes -1.
                        String[] sps = inLine.split("\\t+");
                        String zipName =sps[0];
                        String filePath =sps[1];
                        int splitIndex = Integer.parseInt(sps[2]);
                        long timestamp = Long.parseLong(sps[3]);
                        int crc32 = (int) (Long.parseLong(sps[4], 16) & 0xFFFFFFFFL);
                        float buf = Float.parseFloat(sps[5]);
                        long file_size = Long.parseLong(sps[6]);
                        int gp_crc = sps.length > 7 ? (int) (Long.parseLong(sps[7], 16) & 0xFFFFFFFFL) : -1;//if not used, it is -1

                        ResourceItem resourceItem = new ResourceItem(appId, zipName, filePath, splitIndex, timestamp, crc32, buf, file_size, gp_crc);
                        // A completed old item with the same zip name and slack makes the new row
                        // completed, and the old copy is marked not completed so the cleanup loop
                        // below keeps its files. Example: "a.zip" with slack 2.0 in both lists
                        // stays complete; with a new slack of 3.0 the new row starts incomplete
                        // and the old files are deleted.
                        boolean isUpdate = false;
                        for (ResourceItem n : olditems) {
                            if (n.fileName.equals(resourceItem.fileName) && (n.slack == resourceItem.slack) && n.isCompleted()) {
                                n.setCompleted(false);
                                isUpdate = true;
                            }
                        }
                        resourceDao.insert(resourceItem);

                        if (isUpdate) {
                            resourceDao.markCompleted(resourceItem);
                        }
                    }
                    lineCount++;
                } catch (NumberFormatException e) {
                    Logger.warn("extra new data ");

                    throw new IllegalStateException(e);
                }
            }

            // Old items still marked completed here are those that did not carry over, and their
            // files are deleted.
            for(ResourceItem resource : olditems) {
                if(resource.completed){
                    deleteResourceFiles(appId,resource);
                }
            }

            // Rewinds to the mark so the encrypted copy holds every line, comment lines included;
            // getInfo finds the header row inserted above.
            bufferedReader.reset();

            writeEncryptedFile(getInfo(appId).getRootFolder(), fileName, bufferedReader);

        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Posts app_id, is_small (-1 without a row) and the installed version (-1 when the package
     * isn't installed) to the stats endpoint; the response is not examined.
     */
    public void sendInstallStat(final String appId, final String packageName)
            throws IOException {
        final int isSmall = getIsSmall(appId);
        final String url = ApiUrls.INSTALL_STAT_URL;
        final int version = getVersionCode(packageName);
        Logger.info(appId + ", " + isSmall + ", " + version);
        final Map<String, String> params = new HashMap<String, String>();
        params.put("app_id", appId);
        params.put("is_small", String.valueOf(isSmall));
        params.put("version", String.valueOf(version));

        final HttpRequest request = new HttpRequest(url, params);
        request.setMethodPost();
        request.setUserAgent(UserAgentManager.getInstance().getUserAgent());
        request.execute();

    }

    /**
     * Writes the avatar into the portal folder, the same folder that holds figure.pb. The CRC
     * returned by downloadToFile is not compared, and downloadListener must be set because
     * downloadToFile reports to it.
     */
    public void downloadAvatar() throws IOException {
        Logger.debug("download avatar");
        String baseDir = net.dalrivik.portal.model.ExtraDataDao.getBaseDir();
        final File portalDir = new File(baseDir + File.separator + "portal");
        if (!portalDir.exists()) {
            portalDir.mkdirs();
        }

        DocumentFile outFile = DocumentFile.fromFile(portalDir).createFile("application/x-unknown", "avator.dat");

        downloadToFile(ApiUrls.AVATAR_URL, outFile, true);
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Reads only the header line of index.txt and builds a ResourceFile without touching the
     * database, using the same header layout as importIndexData. Unlike importIndexData, '#' lines
     * are not skipped, so the first line must be the header. The storage type is 2 with SAF and 1
     * otherwise.
     */
    public ResourceFile createInfoFromIndex(String appId, String url,
                                            int version, boolean isSmall, boolean useSaf, Uri uri) throws IOException {

        Logger.info("baseUrl = " + url + ", isSmall = " + isSmall);

        String indexUrl = (isSmall ? toLightUrl(url) : url) + "index.txt";

        BufferedReader reader = new BufferedReader(new InputStreamReader(openUrlStream(indexUrl, true)));

        if (reader.markSupported()) {
            reader.mark(100000);
        }
        try {
            String[] sp = reader.readLine().split("\\t+");
            String packageName = sp[1];
            String folder = sp[3];
            String title = sp[4];
            String label = sp[5];
            long size = Long.parseLong(sp[6]);
            int isInstallLight = sp.length > 7 ? Integer.parseInt(sp[7]) : 0;
            return new ResourceFile(appId, packageName, version, folder, url,
                    title, label, size, isInstallLight, (useSaf ? 2 : 1),
                    uri);
        } finally {
            reader.close();
        }
    }

    /**
     * Sets the app-level COMPLETED flag only; per-item completion lives in ResourceDatabase.
     * fetchAndSaveMeta calls this once every item is complete.
     */
    public void markCompleted(String appId) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put(COLUMNS.COMPLETED.columnName, 1);
                db.update("ExtraData", values,
                        "appid = ?", new String[]{appId});
            } finally {
                db.close();
            }
        }
    }

    /**
     * Keeps figure.pb equal to the server copy, judged by CRC. A matching local file is kept;
     * otherwise the file is downloaded again, up to three times. When the server CRC can't be
     * fetched, no download matches, or the run is cancelled, the local file is deleted.
     * clearFigureData can throw, and it sets cancelled when a delete fails.
     */
    public void downloadFigureData() throws IOException {
        Logger.debug("Figure Data download start");
        Integer figureCrc = null;
        int downloadFigureCrc = 0;
        int i = 0;
        while ((!cancelled) && (figureCrc == null)) {
            // i++ >= 3 breaks on the fourth pass, so at most three requests are made, with i at 0,
            // 1 and 2.
            if (i++ >= 3) break;
            figureCrc = fetchFigureCrc();
        }
        if (figureCrc == null) {
            clearFigureData();
            return;
        }

        final File portalDir = new File(net.dalrivik.portal.model.ExtraDataDao.getPortalDir());

        if (!portalDir.exists() && !portalDir.mkdirs()) {
            setCancelled(true);
            throw new IOException();
        }

        final String filenameWithPath = portalDir + File.separator + "figure.pb";
        final File phonemonDatafile = new File(filenameWithPath);
        // A local copy whose CRC matches ends the method without any download.
        if (phonemonDatafile.exists()) {
            int currentCrc = FileUtil.getFileCrc(phonemonDatafile);
            if(figureCrc.equals(currentCrc)){
                Logger.verbose("CRC Matched"+ currentCrc + " == " + figureCrc);
                return;
            }else{
                Logger.verbose("CRC Unmatched"+ currentCrc + " == " + figureCrc);
            }
            clearFigureData();
        }

        i = 0;
        // downloadFigureCrc starts at 0, so the loop body runs at least once unless the server CRC
        // is itself 0. The (int) cast keeps the low 32 bits of the long CRC, the same form
        // fetchFigureCrc returns; a cancelled download returns invalidCrc, which becomes -1.
        while ((!cancelled) && (!figureCrc.equals(downloadFigureCrc))) {
            if (i++ >= 3) break;
            DocumentFile outFile = DocumentFile.fromFile(portalDir).createFile("application/x-unknown", "figure.pb");
            downloadFigureCrc = (int) downloadToFile(ApiUrls.FIGURE_URL, outFile, true);
            Logger.verbose("figure Download Data CRC=" + downloadFigureCrc);
        }

        if (figureCrc.equals(downloadFigureCrc)) {
            Logger.verbose("CRC Matched" + downloadFigureCrc + " == " + figureCrc);
        } else {
            clearFigureData();
        }

        if (cancelled) {
            clearFigureData();
        }

        Logger.debug("Figure Data download end");
    }

    /**
     * Clears the app-level COMPLETED flag only; resource rows keep their own state.
     */
    public void markIncomplete(String appId) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put(COLUMNS.COMPLETED.columnName, 0);
                db.update("ExtraData", values,
                        "appid = ?", new String[]{appId});
            } finally {
                db.close();
            }
        }
    }

    /**
     * Downloads one resource zip into the app folder, without cookies, from the stored base URL
     * (its light form when IS_SMALL is nonzero) plus the zip name. Cancellation removes the zip
     * and the joined file and returns. On a CRC mismatch, retryCount 0 through 4 each trigger one
     * more download, and at 5 with the CRC still wrong ExtraDataBrokenException is thrown, so
     * there are at most six downloads.
     */
    public void downloadResource(String appId, ResourceItem item) throws IOException {
        ResourceFile info = getInfo(appId);
        DocumentFile rootFolder = getInfo(appId).getFolder();
        StringBuilder resPathBuf = new StringBuilder();
        resPathBuf.append(info.state != 0 ? toLightUrl(info.path) : info.path);

        resPathBuf.append(item.fileName);
        String resPath = resPathBuf.toString();

        DocumentFile zipPath = rootFolder.findFile(item.fileName);
        if (zipPath == null) {
            zipPath = rootFolder.createFile("compress/zip", item.fileName);
        }
        int retryCount = 0;

        long downloadCrc = downloadToFile(resPath, zipPath, false);
        if (downloadCrc == invalidCrc) {
            // cancelled: remove the partial download
            DocumentFile zipFile = rootFolder.findFile(item.fileName);
            if (zipFile != null && zipFile.exists()) {
                DialogFactory.logEvent("file", zipFile.getName());
                zipFile.delete();
            }
            removeResource(appId, item);
            return;
        }
        // The mask and cast give the signed int form that item.crc holds after index parsing.
        int resCrc = (int) (downloadCrc & 0xFFFFFFFFL);
        Logger.warn("crc:=" + resCrc + "result" + downloadCrc + "download crc=" + Integer.toHexString(resCrc) + ":meta crc=" + Integer.toHexString(item.crc));

        if (resCrc != item.crc) {
            Logger.warn("download resource_crc NG fileName:=" + item.getFileName() + " name:=" + item.getFilePath());
            while (true) {
                int nextCount = retryCount + 1;
                if (resCrc == item.crc) {
                    return;
                }
                if (resCrc != item.crc && nextCount > 5) {
                    throw new ExtraDataBrokenException("crc check failed: " + item.getFileName());
                }
                resCrc = (int) (downloadToFile(resPath, zipPath, false) & 0xFFFFFFFFL);
                retryCount = nextCount;
            }
        }
    }

    /**
     * onProgress receives the 1-based list position of the item just handled, not a percentage.
     */
    public void setJoinProgressListener(RecoverySystem.ProgressListener listener) {
        joinListener = listener;
    }

    /**
     * Rebuilds both tables for the app from the encrypted meta file on storage. Without an
     * ExtraData row it first fetches the download URL and index header to locate the folder. The
     * meta header supplies version, GPU, title, label, size and an optional light flag. The
     * download URL is fetched again for that flag, both app rows are replaced, and each item is
     * stored as completed when its joined file has the right size or its split part is present.
     */
    public void fetchAndSaveMeta(String appId, String packageName, final boolean useSaf, final Uri uri) {
        ResourceFile info = getInfo(appId);

        if (info == null) {
            try {
                JSONObject dlUrlObj = fetchDownloadUrl(appId, 0);
                String url = dlUrlObj.getString("url");
                info = createInfoFromIndex(appId, url, 0, false, useSaf, uri);

            } catch (IOException e) {
                Logger.error(e);
            } catch (JSONException e) {
                Logger.error(e);
            }
        }
        // If no row existed and the fetch above failed, there is nothing to rebuild.
        if (info == null) {
            return;
        }
        DocumentFile rootFolder = info.getRootFolder();
        String metaStr = readDecryptedMeta(rootFolder);
        Logger.debug("metaStr:"+metaStr);

        try {
            // An empty meta text splits into one empty line whose sp[2] throws, so an unreadable
            // meta file ends in the catch below.
            String[] list = metaStr.split("\n");
            int isInstallLight = 0;
            for (int i = 0; i < list.length; i++) {
                if (i == 0) {
                    String[] sp = list[i].split("\\t+");
                    int version = Integer.valueOf(sp[2]);
                    String gpu = sp[3];
                    String title = sp[4];
                    String label = sp[5];
                    // saveMetaFile writes only fields 0 to 6 in the header, so meta files written
                    // by it always give isInstallLight 0 here.
                    if (sp.length > 7) {
                      isInstallLight = sp[7].equals("1") ? 1 : 0;
                    }
                    Logger.info(i + " / " + sp.length + " : " + sp[i]);
                    JSONObject dlUrlObj = fetchDownloadUrl(appId, isInstallLight);
                    String url = dlUrlObj.getString("url");
                    long size = Long.valueOf(sp[6]);
                    ResourceFile indexInfo = new ResourceFile(appId, info.getPackageName(),
                            version, gpu, url, title, label, size, isInstallLight, (useSaf ? 2 : 1), uri);

                    // The old rows are removed only after the header has parsed and the URL has
                    // been fetched; an item line that fails afterwards leaves the header row with
                    // a partial resource list.
                    deleteByAppId(appId);
                    resourceDao.deleteByAppId(appId);
                    insert(indexInfo);

                } else if (i > 0) {
                    String[] sp = list[i].split("\\t+");
                    String fileName =sp[0];
                    String filePath =sp[1];
                    int splitIndex = Integer.valueOf(sp[2]);
                    long timestamp = Long.valueOf(sp[3]);
                    int crc32 = (int) (Long.parseLong(sp[4], 16) & 0xFFFFFFFFL);
                    float buf = Float.parseFloat(sp[5]);
                    long file_size = Long.parseLong(sp[6]);
                    int gp_crc = sp.length > 7 ? (int) (Long.parseLong(sp[7], 16) & 0xFFFFFFFFL) : -1;//if not used, it is -1
                    ResourceItem resourceItem = new ResourceItem(appId, fileName, filePath, splitIndex, timestamp, crc32, buf, file_size, gp_crc);
                    // Completion is recomputed from the files because the meta text does not carry
                    // it.
                    resourceItem.setCompleted(isResourceValid(getInfo(appId).getFolder(), resourceItem));
                    resourceDao.insert(resourceItem);
                }
            }
            // markCompleted runs only when every item row is completed; otherwise the flag stays
            // as insert stored it.
            if (isAllCompleted(appId)) {
                markCompleted(appId);
            }


        } catch (Exception e) {
            Logger.debug("" + e);
            Logger.error(e);
            // Any failure, including a network error while fetching the URL, deletes the meta file
            // in the app's root folder.
            DocumentFile metaFile = rootFolder.findFile(AppConfig.META_FILE_NAME);
            if (metaFile != null && metaFile.exists()) {
                DialogFactory.logEvent("file", metaFile.getName());
                metaFile.delete();
            }
        }
    }

    /**
     * updateSavedLocation calls setMax on this listener and passes it to FileUtil.copyAll, so it
     * must be set before a move.
     */
    public void setMoveProgressListener(ExtraDataUninstallActivity.MoveProgressListener listener) {
        moveListener = listener;
    }

    /**
     * downloadToFile calls onProgress with each chunk's byte count, up to 1024, not a running
     * total; set this before any download, including the figure and avatar downloads.
     */
    public void setDownloadProgressListener(RecoverySystem.ProgressListener listener) {
        downloadListener = listener;
    }

    /**
     * DBからレコードを抽出して、ResourceFileに変換している
     *
     * @return ResouceFile
     */
    public ResourceFile getInfo(String appId) {
        // Returns null when the app has no row. Many methods here call getInfo(appId).getFolder()
        // directly and so require the row to exist.
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(ExtraDataDBUtil.selectByAppId(appId), null);
                if (cursor.moveToNext()) {
                    return cursorToInfo(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
            return null;
        }
    }

    /**
     * Hands the activity to the external storage manager's Initialize.
     */
    public void initStorage(Activity activity){
        snwExternalStorageManager.Initialize(activity);
    }
    /**
     * "NoTitle" only when no row exists; a row with a null title still returns null.
     */
    public String getTitleOrDefault(String appId) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = null;
            String defaultValue = "NoTitle";
            try {
                cursor = db.rawQuery(ExtraDataDBUtil.selectColumnByAppId(appId, COLUMNS.TITLE), null);
                if (cursor.moveToNext()) {
                    return cursor.getString(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
            return defaultValue;
        }
    }

    /**
     * Accepts only non-empty names with no '/' or '\\' that are not "." or "..", so every
     * extracted file is a direct child of the zip's folder; entries in subfolders, such as
     * "data/a.bin", are skipped.
     */
    private static boolean isPlainEntryName(String name) {
        return name != null && name.length() > 0
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && !name.equals(".") && !name.equals("..");
    }

    // extracts the downloaded zip of a resource next to it and marks the resource completed
    public void unzipResource(String appId, ResourceItem item) throws ZipException, IOException {
        ZipInputStream zipInputStream = null;
        DocumentFile rootFolder = getInfo(appId).getFolder();

        // Completed items are left alone, and a cancelled run returns before opening the zip,
        // leaving it on disk.
        if (!item.isCompleted()) {
            DocumentFile zipFile = rootFolder.findFile(item.fileName);
            if (zipFile == null) {
                throw new FileNotFoundException("file cannot be opened: " + item.fileName);
            }

            if (!isCancelled()) {

                InputStream in = context.getContentResolver().openInputStream(zipFile.getUri());
                zipInputStream = new ZipInputStream(new BufferedInputStream(in));

                ZipEntry zipEntry = null;
                try {
                    while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                        if (!isPlainEntryName(zipEntry.getName())) {
                            Logger.warn("unzip skipped entry: " + zipEntry.getName());
                            continue;
                        }
                        // Each entry gets its own buffer over the zip stream; ZipInputStream.read
                        // returns -1 at the end of the current entry, so the copy loop below stops
                        // at the entry boundary.
                        InputStream fileStream = new BufferedInputStream(zipInputStream);

                        DocumentFile outFile = zipFile.getParentFile().findFile(zipEntry.getName());
                        if (outFile == null) {
                            // Output goes next to the zip, and findFile reuses an existing file of
                            // the same name instead of creating another.
                            outFile = zipFile.getParentFile().createFile("application/x-unknown", zipEntry.getName());
                        }

                        OutputStream outFileStream = null;
                        boolean writeComplete = false;
                        int retryCount = 0;
                        while (!writeComplete) {
                            try {
                                outFileStream = new BufferedOutputStream(context.getContentResolver().openOutputStream(outFile.getUri()));

                                int len = 0;
                                int total = 0;

                                // 1024 × 6144 = 6,291,456 bytes, allocated again for each write
                                // attempt.
                                int bufferSize=1024 * 6144;

                                byte buf[] = new byte[bufferSize];

                                while ((len = fileStream.read(buf)) > 0) {
                                    outFileStream.write(buf, 0, len);
                                    total += len;
                                    Logger.debug("unzip wrote: " + total + " / " + zipEntry.getSize());
                                }
                                outFileStream.flush();
                                outFileStream.close();
                                // getCrc is read after the entry has been read to its end, when
                                // ZipInputStream has also filled in a CRC kept in a trailing data
                                // descriptor; before that it can be -1.
                                int crc32entry = (int) (zipEntry.getCrc() & 0xFFFFFFFFL);
                                int crc32file = FileUtil.getCrc(outFile);
                                Logger.debug("zip crc=" + Integer.toHexString(crc32entry) + ":file crc=" + Integer.toHexString(crc32file));

                                // A first mismatch only raises retryCount to 1 and goes round
                                // again; a mismatch with retryCount already above 0 throws
                                // ExtraDataBrokenException.
                                if (crc32entry == crc32file) {
                                    Logger.warn("Success" + item.getFileName());
                                    writeComplete = true;
                                } else if (retryCount > 0) {
                                    Logger.warn("Fail" + item.getFileName());
                                    throw new ExtraDataBrokenException("crc check failed: " + item.getFileName());
                                }
                                retryCount++;
                            } catch (ZipException e) {
                                break;
                            } catch (FileNotFoundException e) {
                                throw e;
                            } catch (IOException e) {
                                // On a full volume the zip is deleted before
                                // ExtraDataStrageFullException is thrown; other IOExceptions pass
                                // through and leave the zip in place.
                                if (StorageUtil.isFull()) {
                                    if (zipFile.exists()) {
                                        DialogFactory.logEvent("file", zipFile.getName());
                                        zipFile.delete();
                                    }
                                    throw new ExtraDataStrageFullException();
                                } else {
                                    throw e;
                                }
                            } finally {
                                if (outFileStream != null) {
                                    try {
                                        outFileStream.close();
                                    } catch (IOException e) {
                                        //ignore
                                    }
                                }
                            }
                        }
                        // Completion is recorded after each extracted entry, so a zip whose
                        // entries are all skipped leaves the item incomplete while the zip is
                        // still deleted below.
                        resourceDao.markCompleted(item);
                        item.setCompleted(true);
                    }
                } finally {
                    zipInputStream.close();
                }
                // Reached only after the stream is closed and only when no exception escaped the
                // entry loop.
                zipFile.delete();
            }
        }
    }

    /**
     * ResourceDBのレコードとExtraDataフォルダを削除する
     */
    public boolean uninstall(String appId) throws IOException {
        // Returns false when storage isn't mounted, the app has no row, or the joined file of a
        // first part or the app folder itself can't be deleted; in those cases the database rows
        // are kept. Deletes of the folders' children are not checked. Rows in both tables are
        // removed only after the files are gone.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return false;
        }
        ResourceFile info = getInfo(appId);

        if (info == null) {
            return false;
        }
        final DocumentFile rootFolder = info.getFolder();

        List<ResourceItem> list = getResourceList(appId);
        for (ResourceItem item : list) {
            if (item.splitIndex == 0) {
                DocumentFile joinedFile = rootFolder.findFile(item.filePath);
                if (joinedFile != null && joinedFile.exists()) {
                    DialogFactory.logEvent("file", joinedFile.getName());
                    if (joinedFile.delete() == false) {
                        return false;
                    }
                }
            }
        }

        if (rootFolder.exists()) {
            if (rootFolder.listFiles().length > 0) {
                DialogFactory.logEvent("delete", "method", "ExtraDataDao::uninstall", "file", rootFolder.listFiles()[0].getName());
            }

            DocumentFile[] children = rootFolder.listFiles();
            for (DocumentFile child : children) {
                child.delete();
            }

            if (rootFolder.delete() == false) {
                return false;
            }
        }

        // After the app folder is deleted, the root folder from getRootFolder is emptied but kept.
        DocumentFile tarFolder = info.getRootFolder();
        if (tarFolder != null && tarFolder.exists()) {
            DialogFactory.logEvent("delete", "method", "ExtraDataDao::uninstall", "file", tarFolder.getName());
            DocumentFile[] tar = tarFolder.listFiles();
            for (DocumentFile t : tar) {
                t.delete();
            }
        }
        deleteByAppId(appId);
        resourceDao.deleteByAppId(appId);
        return true;


    }

    /**
     * Number of columns in the select-all result, not rows; an empty table still yields the column
     * count, so this reflects the schema. It is 0 only if the cursor is null.
     */
    public int getColumnCount() {
        synchronized (dbHelper) {
            int r = 0;
            Cursor cursor = null;
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            try {
                cursor = db.rawQuery(ExtraDataDBUtil.selectAllOrderBy(COLUMNS.TITLE_KANA, null), null);
                if (cursor != null) {
                    r = cursor.getColumnCount();
                }
                return r;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
        }
    }

    /**
     * DBの情報をMetaFileに書き込むメソッド
     * 文字列生成→暗号化→metaFileにwrite
     */

    public void saveMetaFile(String appId) {
        // Serializes the app's row and resource rows into the text that fetchAndSaveMeta parses
        // and writes it encrypted as the meta file. Header: app id, package, version, folder,
        // title, label, size. Each item: zip name, joined name, split index, timestamp, CRC hex,
        // slack as int, size, second CRC hex. Completion is not written. Example: a second CRC of
        // -1 is written "ffffffff" and parses back to -1; a slack of 2.7 is written "2".
        List<ResourceItem> list = getResourceList(appId);
        ResourceFile indexInfo = getInfo(appId);
        StringBuilder metaText =
                new StringBuilder()
                        .append(indexInfo.getAppId())
                        .append('\t')
                        .append(indexInfo.getPackageName())
                        .append('\t')
                        .append(String.valueOf(indexInfo.getVersion()))
                        .append('\t')

                        .append(indexInfo.folderName)
                        .append('\t')
                        .append(indexInfo.title)
                        .append('\t')
                        .append(indexInfo.label)
                        .append('\t')
                        .append(Long.toString(indexInfo.getSize()))
                        ;

        for (final ResourceItem model : list) {
            metaText.append('\n')
                    .append(model.fileName)
                    .append('\t')
                    .append(model.filePath)
                    .append('\t')
                    .append(String.valueOf(model.splitIndex))
                    .append('\t')
                    .append(String.valueOf(model.timestamp))
                    .append('\t')
                    .append(Integer.toHexString(model.crc))
                    .append('\t')
                    .append(String.valueOf((int) model.slack))
                    .append('\t')
                    .append(String.valueOf(model.size))
                    .append('\t')
                    .append(Integer.toHexString(model.gpCrc))
            ;
        }
        Logger.info(metaText.toString());
        StringReader sr = new StringReader(metaText.toString());
        writeEncryptedFile(getInfo(appId).getRootFolder(), AppConfig.META_FILE_NAME, new BufferedReader(sr));
    }

    public Uri getExternalUri(String appId) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(ExtraDataDBUtil.selectColumnByAppId(appId, COLUMNS.EXTERNAL_URI), null);
                String result = "";
                if (cursor.moveToNext())
                    result = cursor.getString(0);
                // A row whose URI is null makes Uri.parse throw NullPointerException, which the
                // catch turns into null; without a row, the empty string parses to an empty Uri
                // instead.
                return Uri.parse(result);
            } catch (NullPointerException e) {
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
        }
    }

    /**
     * Writes the meta file like saveMetaFile but from the given ResourceFile and with gpu in place
     * of the folder field, then stores gpu in the GPU column. The file is written into the item's
     * root folder before the database changes, and a failed encryption, which writeEncryptedFile
     * only logs, still leaves the database updated.
     */
    public void updateMetaFile(ResourceFile item, String gpu) {
        List<ResourceItem> list = getResourceList(item.getAppId());

        StringBuilder metaText =
                new StringBuilder()
                        .append(item.getAppId())
                        .append('\t')
                        .append(item.getPackageName())
                        .append('\t')
                        .append(String.valueOf(item.getVersion()))
                        .append('\t')
                        .append(gpu)
                        .append('\t')
                        .append(item.title)
                        .append('\t')
                        .append(item.label)
                        .append('\t')
                        .append(Long.toString(item.getSize()))
                ;

        for (final ResourceItem model : list) {
            metaText.append('\n')
                    .append(model.fileName)
                    .append('\t')
                    .append(model.filePath)
                    .append('\t')
                    .append(String.valueOf(model.splitIndex))
                    .append('\t')
                    .append(String.valueOf(model.timestamp))
                    .append('\t')
                    .append(Integer.toHexString(model.crc))
                    .append('\t')
                    .append(String.valueOf((int) model.slack))
                    .append('\t')
                    .append(String.valueOf(model.size))
                    .append('\t')
                    .append(Integer.toHexString(model.gpCrc))
            ;
        }

        Logger.info("■□■□ metadata: " + metaText.toString());

        writeEncryptedFile(item.getRootFolder(), AppConfig.META_FILE_NAME, new BufferedReader(new StringReader(metaText.toString())));

        updateGpuField(item.getAppId(), gpu);
    }

    /**
     * Returns all rows ordered by the TITLE_KANA column, each converted with cursorToInfo; an
     * empty table gives an empty list.
     */
    public List<ResourceFile> getAllInfos() {
        synchronized (dbHelper) {
            List<ResourceFile> list = new ArrayList<ResourceFile>();

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(ExtraDataDBUtil.selectAllOrderBy(COLUMNS.TITLE_KANA, null), null);


                while (cursor.moveToNext()) {
                    list.add(cursorToInfo(cursor));
                }
                return list;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
        }
    }
}
