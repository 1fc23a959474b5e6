/*
 * Every public method either forwards its arguments in one call to the ExtraDataDao or
 * CommonDataManager built in the constructor and returns the result unchanged, or sets or reads a
 * volatile field. It adds no checks, retries or ordering of its own. The common-data methods go to
 * CommonDataManager and the rest to the dao, whose method names often differ from the ones here.
 * Exceptions from the delegates pass straight through to the caller.
 */
package net.dalrivik.portal.service;

import android.content.Context;
import android.net.Uri;
import android.os.RecoverySystem;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

import net.dalrivik.portal.model.AppConfig;
import net.dalrivik.portal.model.CommonDataManager;
import net.dalrivik.portal.model.CommonMetaData;
import net.dalrivik.portal.model.ExtraDataDao;
import net.dalrivik.portal.model.ResourceFile;
import net.dalrivik.portal.model.ResourceItem;

/**
 * The download screens' facade over ExtraDataDao and CommonDataManager. WebActivity creates one and
 * hands it out through getDownloadService(). The download itself runs in the screens' tasks; this
 * object keeps one ExtraDataDao, so the progress listeners set here reach the running download, and
 * it keeps the flags the screens set and read across their instances.
 */
public class DownloadService {
    /**
     * It is final and made once, so a listener set before or during a download stays on the same
     * object whose methods the download steps call.
     */
    private final ExtraDataDao dao;
    private final CommonDataManager commonData;
    /**
     * Being volatile, a write on the UI thread is seen by a download on another thread without
     * locking; each field is separate, so no two of them change together atomically.
     */
    private volatile boolean canceled;
    private volatile boolean background;
    private volatile boolean downloading;
    private volatile String appid;
    private volatile String packageName;

    public DownloadService(Context context) {
        // The application context is passed on, so the delegates never hold the Context given
        // here, which may be an Activity.
        dao = new ExtraDataDao(context.getApplicationContext());
        commonData = new CommonDataManager(context.getApplicationContext());
    }

    // common data

    public boolean hasCommonMetaDataOnPreference() {
        return commonData.hasCommonData();
    }

    public JSONObject getCommonDataInfo(int version) throws IOException {
        return commonData.fetchCommonInfo(version);
    }

    public CommonMetaData newCommonExtraData(String url, int version) {
        return commonData.downloadIndex(url, version);
    }

    public CommonMetaData getCommonMetaDataOnPreference() throws IOException {
        return commonData.loadMetaData();
    }

    public boolean hasCommonDataOnExtraStorage(CommonMetaData metaData) {
        return commonData.isFileValid(metaData);
    }

    public boolean downloadCommonData(String url, CommonMetaData metaData) throws IOException {
        return commonData.downloadAndVerify(url, metaData);
    }

    // server questions

    public JSONObject isNewestResources(String appid, int oldVersion, int nextIsSmall, boolean hasMain, int dbCount, String path) throws IOException {
        // The old version, size choice, main flag, database count and path all go to
        // fetchJoinInfo, and the result is the dao's JSONObject, not a boolean.
        return dao.fetchJoinInfo(appid, oldVersion, nextIsSmall, hasMain, dbCount, path);
    }

    public JSONObject getResourcesUrl(String appid, int isSmall) throws IOException {
        return dao.fetchDownloadUrl(appid, isSmall);
    }

    public void sendIsInstallSmallToServer(String appid, String packageName) throws IOException {
        dao.sendInstallStat(appid, packageName);
    }

    // the app's record and its resources

    /** Reads only the header of the app's index; nothing is stored. */
    public ResourceFile downloadExtraData(String appid, String url, int version, boolean small, boolean useSaf, Uri uri) throws IOException {
        return dao.createInfoFromIndex(appid, url, version, small, useSaf, uri);
    }

    /** Stores the app's index in the database and, encrypted, as the meta file of its folder. */
    public void newExtraData(String appid, String url, int version, boolean small, boolean useSaf, Uri uri) throws IOException {
        // The file name is fixed to AppConfig.META_FILE_NAME, so every app's meta file has the
        // same name inside its own folder.
        dao.importIndexData(appid, url, version, AppConfig.META_FILE_NAME, small, useSaf, uri);
    }

    public ResourceFile get(String appid) {
        return dao.getInfo(appid);
    }

    public String getTitle(String appid) {
        return dao.getTitle(appid);
    }

    public String getAppTitle(String appid) {
        // This uses the dao's getTitleOrDefault, while getTitle uses its getTitle; choose by
        // whether a fallback title is wanted.
        return dao.getTitleOrDefault(appid);
    }

    public long getSize(String appid) {
        return dao.getSize(appid);
    }

    public int getVersion(String appid) {
        return dao.getVersion(appid);
    }

    public int getIsInstallSmall(String appid) {
        return dao.getIsSmall(appid);
    }

    /**
     * This lookup is keyed by package name, unlike the appid lookups around it.
     */
    public int getIsSavedExternal(String packageName) {
        return dao.isSavedExternal(packageName);
    }

    public Uri getExternalUri(String appid) {
        return dao.getExternalUri(appid);
    }

    public List<ResourceItem> getResources(String appid) {
        return dao.getResourceList(appid);
    }

    public boolean hasResource(String appid) {
        return dao.hasCompletedResource(appid);
    }

    public int getDBCount() {
        return dao.getColumnCount();
    }

    public boolean hasMetaDataOnDatabase(String appid) {
        return dao.hasMetaDataOnDatabase(appid);
    }

    public boolean hasMetaDataOnExternalStorage(ResourceFile resourceFile, String packageName) {
        return dao.hasMetaDataOnExternalStorage(resourceFile, packageName);
    }

    public void setMetaDataToDatabase(String appid, String packageName, boolean useSaf, Uri uri) {
        // It declares no IOException, unlike the download steps, so the caller gets no checked
        // failure from this call.
        dao.fetchAndSaveMeta(appid, packageName, useSaf, uri);
    }

    public void writeMetadataToExternalStrageOnDB(String appid) {
        dao.saveMetaFile(appid);
    }

    public boolean isCompleted(String appid) {
        return dao.isComplete(appid);
    }

    public void setCompleted(String appid) {
        dao.markCompleted(appid);
    }

    public void setInCompleted(String appid) {
        dao.markIncomplete(appid);
    }

    public boolean checkSyncDatabaseAndStorage(String appid, List<ResourceItem> items) {
        return dao.syncDatabaseWithStorage(appid, items);
    }

    public boolean isWritable(String appid) {
        return dao.hasEnoughSpace(appid);
    }

    public String getNeededFreeSize(String appid) {
        return dao.getNeededFreeSize(appid);
    }

    public boolean uninstall(String appid) throws IOException {
        return dao.uninstall(appid);
    }

    // the download steps

    public void downloadResource(String appid, ResourceItem item) throws IOException {
        // The three steps are separate calls; this class does not check that downloadResource ran
        // before unZipResource, or that every item was unzipped before joinResources, so the
        // caller must order them.
        dao.downloadResource(appid, item);
    }

    public void unZipResource(String appid, ResourceItem item) throws IOException {
        dao.unzipResource(appid, item);
    }

    public void joinResources(String appid) throws IOException {
        dao.joinResources(appid);
    }

    public void downloadFigure() throws IOException {
        dao.downloadFigureData();
    }

    // listeners and flags

    public void setProgressListener(RecoverySystem.ProgressListener listener) {
        // This goes to the dao's download listener, which is separate from the join listener
        // below.
        dao.setDownloadProgressListener(listener);
    }

    public void setJoinProgressListener(RecoverySystem.ProgressListener listener) {
        dao.setJoinProgressListener(listener);
    }

    /** Checked by the download between resources; the resource in progress runs to its end. */
    public void setCanceled(boolean canceled) {
        // It only stores the flag; the dao is not told, so cancelling takes effect only where the
        // download reads isCanceled.
        this.canceled = canceled;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public boolean isBackground() {
        return background;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public boolean isDownloading() {
        return downloading;
    }

    /**
     * The stored appid is separate from the appid arguments of the other methods; nothing in this
     * class links them.
     */
    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getAppid() {
        return appid;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
