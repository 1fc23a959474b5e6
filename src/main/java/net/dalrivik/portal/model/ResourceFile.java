/*
 * Describes one downloadable file and finds or creates its target folder. getFolder looks up
 * folderName under getRootFolder and creates it when it is missing. getRootFolder either walks a
 * tree uri for SAF storage or falls back to getLocalFolder, which makes <root>/<suffix> on the
 * file system. The suffix comes from packageName, so setPackageName and setUseSaf change where
 * later calls resolve. setState, markFailed and setDownloaded update the download status in place.
 */
package net.dalrivik.portal.model;

import android.net.Uri;

import java.io.File;

import net.dalrivik.portal.android.PortalApplication;
import androidx.documentfile.provider.DocumentFile;

/**
 * A downloadable file and its target location. storageType 2 resolves the root from uri, 3 uses
 * ExtraDataDao.getExternalBaseDir(), and any other value uses ExtraDataDao.getBaseDir().
 */
public class ResourceFile {

    final String appId;
    String packageName;
    final int version;
    final String folderName;
    final String path;
    final String title;
    final String label;
    long fileSize;
    long downloaded;
    int progress = 0;
    int state = 0;
    int storageType = 1;

    Uri uri;

    /**
     * Starts progress and downloaded at 0; the second constructor takes progress as an argument
     * but also starts downloaded at 0.
     */
    public ResourceFile(String appId, String packageName, int version,
                        String folderName,
                        String path, String title, String label, long fileSize,
                        int state, int storageType, Uri uri) {
        this.appId = appId;
        this.packageName = packageName;
        this.version = version;
        this.folderName = folderName;
        this.path = path;
        this.title = title;
        this.label = label;
        this.fileSize = fileSize;
        this.progress = 0;
        this.state = state;
        this.storageType = storageType;
        this.uri = uri;
        this.downloaded = 0;
    }

    public ResourceFile(String appId, String packageName, int version,
                        String folderName,
                        String path, String title, String label, long fileSize,
                        int progress, int state, int storageType, Uri uri) {
        this.appId = appId;
        this.packageName = packageName;
        this.version = version;
        this.folderName = folderName;
        this.path = path;
        this.title = title;
        this.label = label;
        this.fileSize = fileSize;
        this.progress = progress;
        this.state = state;
        this.storageType = storageType;
        this.uri = uri;
        this.downloaded = 0;
    }



    public String getAppId() {
        return appId;
    }

    /** パスを取得 */
    public String getPath() {
        return this.path;
    }

    public Uri getUri() {
        return this.uri;
    }

    /**
     * フォルダを取得
     * @return Folder
     */
    public DocumentFile getFolder() {
        // Null when getRootFolder() is null, which storageType 2 does not rule out.
        if (getRootFolder() == null) {
            return null;
        }
        // getRootFolder is called again on each use here, so with storageType 2 the tree walk and
        // any folder creation are repeated.
        DocumentFile targetFolder = getRootFolder().findFile(folderName);
        if (targetFolder == null) {
            // createDirectory returns null on failure, which getFolder then returns.
            targetFolder = getRootFolder().createDirectory(folderName);
        }
        return targetFolder;
    }

    public String getFolderName() {
        return folderName;
    }

    /** パッケージ名の末尾を取得 */
    public String getPackageSuffix() {
        // Returns the text after the last dot: "net.dalrivik.gp.ps0101" gives "ps0101". A name with
        // no dot is returned whole, and a name ending in a dot gives "".
        return packageName.substring(packageName.lastIndexOf('.')+1);
    }

    public DocumentFile getRootFolder() {
        // For storageType 2, the path is Documents/exampletown/<package suffix> under the uri root.
        // Any null step or exception returns null.
        if (storageType == 2) {
            // SDカードルートを取得
            DocumentFile sdCardRoot = null;
            try {
                // Any exception from resolving the tree uri, such as one caused by a bad or
                // missing uri, gives null.
                sdCardRoot = DocumentFile.fromTreeUri(PortalApplication.getContext(), uri);
                if (null == sdCardRoot) {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }

            // SDカードにDocumentsという名前のフォルダがあるかを確認
            DocumentFile documentsFolder = sdCardRoot.findFile("Documents");
            if (documentsFolder == null) {
                // createDirectory returns null on failure, so each level is checked before going
                // one level deeper.
                documentsFolder = sdCardRoot.createDirectory("Documents");
            }
            if (documentsFolder == null) {
                return null;
            }

            // Documentsにアプリ用のフォルダがあるかを確認
            DocumentFile jtutilFolder = documentsFolder.findFile("exampletown");
            if (jtutilFolder == null) {
                jtutilFolder = documentsFolder.createDirectory("exampletown");
            }
            if (jtutilFolder == null) {
                return null;
            }

            // アプリ用フォルダにパッケージ名の末尾にあったフォルダがあるかを確認
            DocumentFile packageFolder = jtutilFolder.findFile(getPackageSuffix());
            if (packageFolder == null) {
                packageFolder = jtutilFolder.createDirectory(getPackageSuffix());
            }
            // May be null when the package folder cannot be created.
            return packageFolder;

        } else {
            return getLocalFolder();
        }
    }

    public DocumentFile getLocalFolder() {
        // One subfolder per app: "net.dalrivik.gp.ps0101" goes under root/ps0101.
        String root = (storageType == 3) ? ExtraDataDao.getExternalBaseDir() : ExtraDataDao.getBaseDir();
        File file = new File(root, getPackageSuffix());
        if (!file.exists()) {
            file.mkdirs();
        }
        return DocumentFile.fromFile(file);
    }

    /** パッケージ名を取得 */
    public String getPackageName() {
        return this.packageName;
    }

    /** ファイルサイズを取得 */
    public long getSize() {
        return this.fileSize;
    }

    /** ダウンロード済みのサイズを取得 */
    public long getDownloaded() { return this.downloaded; }

    /** タイトルを取得 */
    public String getTitle() {
        return this.title;
    }

    /** バージョンを取得 */
    public int getVersion() {
        return this.version;
    }

    /** 状態を取得 */
    public int getState() {
        return state;
    }

    /** 保存ストレージタイプを取得 */
    public int getStorageType() {
        return storageType;
    }

    /** SAFを利用するかを設定 */
    public void setUseSaf(boolean used) {
        // false always sets 1, so a file that had storageType 3 switches to getBaseDir().
        this.storageType = used ? 2 : 1;
    }

    /** Uriを設定 */
    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /** 状態を失敗状態にする */
    public void markFailed(boolean cancelled) {
        // Only state 0 becomes -1. A cancelled failure, or any other state, is left unchanged.
        if (!cancelled && this.state == 0) {
            this.state = -1; /* FAILED */
        }
    }

    /** 状態を設定 */
    public void setState(int state) {
        this.state = state;
    }

    /** パッケージ名を置き換える */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        // Leaves out path, uri, state, storageType and downloaded.
        return this.getClass().getSimpleName() +
                ": " + appId + ", " + packageName + ", " + version + ", " + folderName + ", " + title + ", " + label + ", " + fileSize + ", " + progress;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }
}
