/*
 * Decides which step to run next for an app's extra data and returns it as a Runnable built in
 * doInBackground. It first probes external storage for metadata, directly and through SAF, and may
 * delete this app's DB rows. It then takes one of three branches: DB data exists, only storage
 * metadata exists, or neither. Each branch picks a step Runnable, and JSON, IO and IllegalState
 * failures pick an error step instead. A marker character is appended to getDPath at each decision
 * point, and the returned list pairs the chosen step with a step that logs that trace.
 */
package net.dalrivik.portal.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.util.List;

import net.snw.snwLibs.snwExternalStorageManager;
import net.dalrivik.portal.model.ExtraDataDao;
import net.dalrivik.portal.model.ResourceDatabase;
import net.dalrivik.portal.model.ResourceFile;
import net.dalrivik.portal.model.ResourceItem;
import net.dalrivik.portal.util.BackgroundTask;
import net.dalrivik.portal.util.Logger;
import net.dalrivik.portal.util.RunnableLinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The resume-or-new decision that ExtraDataDownloadActivity.downloadExtraData(boolean) runs. Each
 * outcome runs one of the step Runnables: DownloadNewRunnable calls downloadNew(skipNewConfirm),
 * which asks first unless skipNewConfirm; ShowDeleteOldDialogRunnable asks whether to replace old
 * data; DownloadResumeRunnable resumes; ToAppRunnable goes to the app; DownloadRunnable starts over
 * once storage metadata is in the DB; errors go to confirmError, then the wait dialog is hidden.
 */
class ExtraDataDownloadTask extends BackgroundTask<Void> {
    /**
     * Owning activity; its context serves the preferences, the DB helpers and the getDPath trace,
     * and the step Runnables reach it through this task.
     */
    final ExtraDataDownloadActivity activity;
    /**
     * Kept for the step Runnables, which receive this task and read it from there.
     */
    final boolean skipNewConfirm;
    ExtraDataDownloadTask(ExtraDataDownloadActivity _activity, boolean _skipNewConfirm) {
        activity = _activity;
        skipNewConfirm = _skipNewConfirm;
    }

    @Override
    protected Runnable doInBackground(Void... params) {
        // Read once, before the SAF step below can delete this app's DB rows, so the branch choice
        // also checks dbDeletedForSafMetaData instead of trusting this value alone.
        final boolean databaseMetaData = ExtraDataDownloadActivity.getDownloadService().hasMetaDataOnDatabase(ExtraDataDownloadActivity.getAppid());

        // Install type stored for the app; 1 selects the small (light) download through
        // setDownloadSmall below. The DB branch also passes it to isNewestResources and
        // getResourcesUrl.
        final int install_type = ExtraDataDownloadActivity.getDownloadService().getIsInstallSmall(ExtraDataDownloadActivity.getAppid());

        // Default result. Every branch replaces it except one: in the DB branch, when the data is
        // newest and not completed and a download is already running. That case therefore also
        // ends in DownloadNewRunnable.
        Runnable downloadTask = new Runnable() {
            @Override
            public void run() {
                new DownloadNewRunnable(ExtraDataDownloadTask.this).run();
            }
        };

        // Must be set before the probe below, which picks url_small or url and the small flag from
        // isDownloadSmall.
        ExtraDataDownloadActivity.setDownloadSmall((install_type == 1));

        // True when metadata is found on external storage without SAF, or forced true by the SAF
        // step; stays false if the probe throws before it is set.
        boolean metaData = false;
        // SAF側のメタデータを理由にDB情報を削除した場合true
        boolean dbDeletedForSafMetaData = false;
        // Metadata found through SAF; checked only when external storage is enabled, and cleared
        // again by the SAF step whenever sd_card_flag is unset.
        boolean sdCardMetaData = false;
        // Holds sd_card_flag, which decides whether the SAF step below runs and is read again when
        // choosing the storage-metadata branch.
        SharedPreferences settings = activity.getSharedPreferences("sd_status_pref", Context.MODE_PRIVATE);

        // Failures in this probe are only logged: the flags keep the values reached so far and the
        // decision below still runs.
        try {
            // Only isExtSmallFlg is read from this reply; the version -3 and the trailing Z marker
            // are passed as they are, and the marker also stays in the getDPath trace logged at
            // the end.
            JSONObject json = ExtraDataDownloadActivity.getDownloadService().isNewestResources(ExtraDataDownloadActivity.getAppid(), -3, 0, ExtraDataDownloadActivity.hasDownloadResource(activity), ExtraDataDownloadActivity.getDbCount(activity), ExtraDataDownloadActivity.getDPath(activity).append("Z").toString());
            // Normal-data URL (kind 0). The light URL (kind 1) is fetched only when the server
            // flags a light version; otherwise url_small stays empty.
            String url = ExtraDataDownloadActivity.getDownloadService().getResourcesUrl(ExtraDataDownloadActivity.getAppid(),0).getString("url");
            String url_small = "";
            // getTypeで取得したisExtSmallFlgが"1"だったら
            if (json.getString("isExtSmallFlg").equals("1")) {
                // 軽量版データダウンロードURL情報を取得
                url_small = ExtraDataDownloadActivity.getDownloadService().getResourcesUrl(ExtraDataDownloadActivity.getAppid(), 1).getString("url");
            }
            // Here the ResourceFile built for the chosen URL and content version serves only to
            // probe for metadata. The same object is probed twice, first directly and then after
            // setUseSaf(true).
            ResourceFile resourceFile = ExtraDataDownloadActivity.getDownloadService().downloadExtraData(ExtraDataDownloadActivity.getAppid(),ExtraDataDownloadActivity.isDownloadSmall() ? url_small : url, ExtraDataDownloadActivity.getNewestContentVersion(activity), ExtraDataDownloadActivity.isDownloadSmall(), false, snwExternalStorageManager.getPermittedUri());
            metaData = ExtraDataDownloadActivity.getDownloadService().hasMetaDataOnExternalStorage(resourceFile, ExtraDataDownloadActivity.getAppPackageName(activity));
            // SAF経由でもメタデータを確認
            if (snwExternalStorageManager.isExternalStorageEnabled()) {
                resourceFile.setUseSaf(true);
                sdCardMetaData = ExtraDataDownloadActivity.getDownloadService().hasMetaDataOnExternalStorage(resourceFile, ExtraDataDownloadActivity.getAppPackageName(activity));
            }

            // This step applies only while "sd_card_flag" is unset. If metadata is found through
            // SAF, external save is turned off. If it is found only through SAF, the DB rows for
            // this app are deleted and dbDeletedForSafMetaData is set, so the DB branch below is
            // skipped even though databaseMetaData was read earlier.
            if (!settings.getBoolean("sd_card_flag", false)) {
                if (sdCardMetaData){
                    ExtraDataDownloadActivity.setExternalSave(false);
                    if (!metaData){
                        // With sdCardMetaData cleared and this flag set, the storage-metadata
                        // branch below is not taken either, so this case ends in the
                        // fresh-download branch.
                        dbDeletedForSafMetaData = true;
                        metaData = true;
                        sdCardMetaData = false;
                        new ResourceDatabase(activity).deleteByAppId(ExtraDataDownloadActivity.getAppid());
                        new ExtraDataDao(activity).deleteByAppId(ExtraDataDownloadActivity.getAppid());
                    }
                    sdCardMetaData = false;
                }
            }
        } catch (IOException e) {
            // A failed probe leaves dbDeletedForSafMetaData false, so the DB branch is still taken
            // whenever databaseMetaData is true.
            Logger.error(e);
        } catch (JSONException e) {
            Logger.error(e);
        }

        Runnable ret = downloadTask;
        // Built in finally, so every handled outcome, including the error steps, returns the same
        // two-step list.
        RunnableLinkedList list;
        try {
            // Taken when DB metadata existed and was not deleted by the SAF step; the stored
            // version and install type drive the newest check.
            if (databaseMetaData && !dbDeletedForSafMetaData) {
                // DBに情報があるケース
                int version = ExtraDataDownloadActivity.getDownloadService().getVersion(ExtraDataDownloadActivity.getAppid());
                // External save is derived again from the stored value: 2 means saved externally,
                // anything else means internal. This overrides the setExternalSave(false) made by
                // the SAF step.
                ExtraDataDownloadActivity.setExternalSave(ExtraDataDownloadActivity.getDownloadService().getIsSavedExternal(ExtraDataDownloadActivity.getAppPackageName(activity)) == 2);
                Uri externalUri = ExtraDataDownloadActivity.getDownloadService().getExternalUri(ExtraDataDownloadActivity.getAppid());
                // The URI counts as changed only for external saves. For example, a stored URI
                // that is null or differs from the currently permitted URI gives true, while
                // internal saves always give false.
                boolean externalUriChanged = ExtraDataDownloadActivity.isExternalSave() && (externalUri == null || !externalUri.equals(snwExternalStorageManager.getPermittedUri()));
                List<ResourceItem> localResources = ExtraDataDownloadActivity.getDownloadService().getResources(ExtraDataDownloadActivity.getAppid());

                final JSONObject newestResources = ExtraDataDownloadActivity.getDownloadService().isNewestResources(ExtraDataDownloadActivity.getAppid(), version, install_type, ExtraDataDownloadActivity.hasDownloadResource(activity), ExtraDataDownloadActivity.getDbCount(activity), ExtraDataDownloadActivity.getDPath(activity).append("Y").toString());
                // The first local resource's update version decides whether the data can be
                // updated in place, and -1 means it cannot. get(0) requires a non-empty list, and
                // IndexOutOfBoundsException is not among the exceptions caught below.
                boolean canUpdateExtra = localResources.get(0).getUpdateVersion() != -1;
                if (canUpdateExtra) {
                    ExtraDataDownloadActivity.getDPath(activity).append("3");
                }
                // Either reason leaves the in-place path and picks a new download; marker 4
                // records it and both flags are logged.
                if (!canUpdateExtra || externalUriChanged) {
                    ExtraDataDownloadActivity.getDPath(activity).append("4");
                    Logger.debug("downloadExtraData("+canUpdateExtra+", "+externalUriChanged+"): "+ExtraDataDownloadActivity.getDPath(activity).toString());
                    // URL for the stored install type, used when registering new data in the else
                    // arm.
                    final String url = ExtraDataDownloadActivity.getDownloadService().getResourcesUrl(ExtraDataDownloadActivity.getAppid(),install_type).getString("url");
                    // With a changed URI, the app's DB rows are deleted, and external save then
                    // depends on whether a URI is permitted now.
                    if (externalUriChanged) {
                        new ResourceDatabase(activity).deleteByAppId(ExtraDataDownloadActivity.getAppid());
                        new ExtraDataDao(activity).deleteByAppId(ExtraDataDownloadActivity.getAppid());
                        ExtraDataDownloadActivity.setExternalSave((snwExternalStorageManager.getPermittedUri() != null));

                        ret = new Runnable() {
                            @Override
                            public void run() {
                                if (skipNewConfirm) {
                                    new DownloadNewRunnable(ExtraDataDownloadTask.this).run();
                                } else {
                                    new DownloadNewRunnable(ExtraDataDownloadTask.this).run();
                                }
                            }
                        };
                    } else {
                        // Registers new data for the app with the light or normal newest version,
                        // chosen by isDownloadSmall, and keeps the current external-save setting
                        // and permitted URI.
                        ExtraDataDownloadActivity.getDownloadService().newExtraData(
                                ExtraDataDownloadActivity.getAppid(),
                                url, ExtraDataDownloadActivity.isDownloadSmall() ? ExtraDataDownloadActivity.getNewestContentVersionSmall(activity) : ExtraDataDownloadActivity.getNewestContentVersion(activity),
                                ExtraDataDownloadActivity.isDownloadSmall(),
                                ExtraDataDownloadActivity.isExternalSave(),
                                snwExternalStorageManager.getPermittedUri());
                        ret = new Runnable() {
                            @Override
                            public void run() {
                                if (skipNewConfirm) {
                                    new DownloadNewRunnable(ExtraDataDownloadTask.this).run();
                                } else {
                                    new DownloadNewRunnable(ExtraDataDownloadTask.this).run();
                                }
                            }
                        };
                    }
                } else {
                    // Update possible and URI unchanged: what is stored is verified before
                    // choosing between resume, opening the app and the delete-old dialog.
                    ExtraDataDownloadActivity.getDPath(activity).append("5");
                    ExtraDataDao dao = new ExtraDataDao(activity);

                    // Each incomplete item is checked by CRC. A match marks it completed in the DB
                    // and in the in-memory item, and the first mismatch stops the loop. Example:
                    // with A done, B incomplete and matching, and C incomplete and not matching, B
                    // is marked, C clears integrity, and later items are not checked.
                    boolean integrity = true;
                    if (!ExtraDataDownloadActivity.getDownloadService().isCompleted(ExtraDataDownloadActivity.getAppid())) {
                        ExtraDataDownloadActivity.getDPath(activity).append("6");
                        ResourceDatabase resourceDatabase = new ResourceDatabase(activity);
                        for(ResourceItem item : localResources) {
                            if (!item.isCompleted()) {
                                if (dao.isCrcMatched(ExtraDataDownloadActivity.getAppid(), item)) {
                                    resourceDatabase.markCompleted(item);
                                    item.setCompleted(true);
                                } else {
                                    integrity = false;
                                    break;
                                }
                            }
                        }
                    }
                    // The app-level record is marked completed only if no checked item failed.
                    // When isCompleted already returned true, the loop is skipped and this still
                    // runs.
                    if (integrity) {
                        ExtraDataDownloadActivity.getDPath(activity).append("7");
                        dao.markCompleted(ExtraDataDownloadActivity.getAppid());
                    }

                    // Runs after the marking above and uses the in-memory items it updated. A
                    // mismatch sets the app back to incomplete, which the isCompleted check below
                    // then sees.
                    if (!ExtraDataDownloadActivity.getDownloadService().checkSyncDatabaseAndStorage(ExtraDataDownloadActivity.getAppid(), localResources)) {
                        // DBとストレージが一致しなければ未完了に戻す
                        ExtraDataDownloadActivity.getDPath(activity).append("8");
                        ExtraDataDownloadActivity.getDownloadService().setInCompleted(ExtraDataDownloadActivity.getAppid());
                    }

                    // Data is current: the stored version becomes the newest version for the light
                    // or normal set, following isDownloadSmall.
                    if (newestResources.getBoolean("is_newest")) {
                        ExtraDataDownloadActivity.getDPath(activity).append("9");
                        if(ExtraDataDownloadActivity.isDownloadSmall()) {
                            ExtraDataDownloadActivity.setNewestContentVersionSmall(activity, version);
                        } else {
                            ExtraDataDownloadActivity.setNewestContentVersion(activity, version);
                        }
                        // metaData here is the direct probe result, because the value forced by
                        // the SAF step never reaches this branch. When storage has no metadata, it
                        // is written from the DB.
                        if (!metaData) {
                            ExtraDataDownloadActivity.getDPath(activity).append("a");
                            ExtraDataDownloadActivity.getDownloadService().writeMetadataToExternalStrageOnDB(ExtraDataDownloadActivity.getAppid());
                        }
                        // Sees the markings and any setInCompleted made above. Incomplete data
                        // resumes only when no download is running; complete data goes to the app.
                        if (!ExtraDataDownloadActivity.getDownloadService().isCompleted(ExtraDataDownloadActivity.getAppid())) {
                            ExtraDataDownloadActivity.getDPath(activity).append("b");
                            if (!ExtraDataDownloadActivity.getDownloadService().isDownloading()) {
                                ExtraDataDownloadActivity.getDPath(activity).append("c");
                                ret = new Runnable() {
                                    @Override
                                    public void run() {
                                        new DownloadResumeRunnable(ExtraDataDownloadTask.this).run();
                                    }
                                };
                            }
                        } else {
                            ExtraDataDownloadActivity.getDPath(activity).append("d");
                            ret = new Runnable() {
                                @Override
                                public void run() {
                                    new ToAppRunnable(ExtraDataDownloadTask.this).run();
                                }
                            };
                        }
                    } else {
                        // Newer data exists: both server versions are stored before the delete-old
                        // dialog is chosen.
                        ExtraDataDownloadActivity.getDPath(activity).append("e");
                        ExtraDataDownloadActivity.setNewestContentVersion(activity, newestResources.getInt("normal_version"));
                        ExtraDataDownloadActivity.setNewestContentVersionSmall(activity, newestResources.getInt("light_version"));
                        ExtraDataDownloadActivity.getDownloadService().getTitle(ExtraDataDownloadActivity.getAppid());
                        ret = new Runnable() {
                            @Override
                            public void run() {
                                new ShowDeleteOldDialogRunnable(ExtraDataDownloadTask.this).run();
                            }
                        };
                    }
                }
            } else if ((metaData || sdCardMetaData) && (settings.getBoolean("sd_card_flag", false) || !dbDeletedForSafMetaData || sdCardMetaData)) {
                // 外部ストレージのメタデータをDBに登録する
                ExtraDataDownloadActivity.getDPath(activity).append("2");
                // Reached when there is no usable DB data but metadata was found. The second test
                // holds when sd_card_flag is set, no SAF-driven deletion happened, or SAF metadata
                // is still set. A deletion implies an unset flag, and an unset flag clears
                // sdCardMetaData, so a deletion always fails this test.
                Logger.debug("downloadExtraData Database:"+databaseMetaData+", Storage: "+metaData);
                // The third argument is true only when metadata was found through SAF and not
                // directly. That needs sd_card_flag set, since an unset flag clears
                // sdCardMetaData.
                ExtraDataDownloadActivity.getDownloadService().setMetaDataToDatabase(ExtraDataDownloadActivity.getAppid(), ExtraDataDownloadActivity.getAppPackageName(activity), !metaData && sdCardMetaData, snwExternalStorageManager.getPermittedUri());
                ret = new Runnable() {
                    @Override
                    public void run() {
                        new DownloadRunnable(ExtraDataDownloadTask.this).run();
                    }
                };
            } else {
                // DBにもなく、外部ストレージにもセーブデータがないパターン
                ExtraDataDownloadActivity.getDPath(activity).append("1");
                // Nothing stored for the app: version -2 and marker X go to the newest check, and
                // both returned versions are saved before a new download is chosen.
                final JSONObject newestResources = ExtraDataDownloadActivity.getDownloadService().isNewestResources(ExtraDataDownloadActivity.getAppid(), -2, 0, ExtraDataDownloadActivity.hasDownloadResource(activity), ExtraDataDownloadActivity.getDbCount(activity), ExtraDataDownloadActivity.getDPath(activity).append("X").toString());
                ExtraDataDownloadActivity.setNewestContentVersion(activity, newestResources.getInt("normal_version"));
                ExtraDataDownloadActivity.setNewestContentVersionSmall(activity, newestResources.getInt("light_version"));

                ret = new Runnable() {
                    @Override
                    public void run() {
                        if (skipNewConfirm) {
                            new DownloadNewRunnable(ExtraDataDownloadTask.this).run();
                        } else {
                            new DownloadNewRunnable(ExtraDataDownloadTask.this).run();
                        }
                    }
                };
            }

        } catch (final JSONException e) {
            // Errors from the decision become error steps that run with the returned list; each
            // shows its confirmation and then hides the wait dialog. A JSONException can come from
            // a missing key such as url, is_newest or normal_version.
            ExtraDataDownloadActivity.getDPath(activity).append("g");
            ret = new Runnable() {
                @Override
                public void run() {
                    Logger.error(e);
                    new ConfirmJsonErrorRunnable(ExtraDataDownloadTask.this, e).run();
                    new HideWaitDialogRunnable(ExtraDataDownloadTask.this).run();
                }
            };
        } catch (final IllegalStateException e) {
            // Other runtime exceptions are not caught: they pass out after the finally block, and
            // no list is returned.
            ExtraDataDownloadActivity.getDPath(activity).append("f");
            ret = new Runnable() {
                @Override
                public void run() {
                    new IllegalStateErrorRunnable(ExtraDataDownloadTask.this, e).run();
                    new HideWaitDialogRunnable(ExtraDataDownloadTask.this).run();
                }
            };
        } catch (final IOException e) {
            ExtraDataDownloadActivity.getDPath(activity).append("h");
            ret = new Runnable() {
                @Override
                public void run() {
                    Logger.error(e);
                    new ConfirmIoErrorRunnable(ExtraDataDownloadTask.this, e).run();
                    new HideWaitDialogRunnable(ExtraDataDownloadTask.this).run();
                }
            };
        } finally {
            // Runs for every outcome handled above. Marker i closes the trace, and the logging
            // step is added after the chosen step, so it logs the getDPath trace as it stands when
            // it runs.
            ExtraDataDownloadActivity.getDPath(activity).append("i");
            list = new RunnableLinkedList();
            list.add(ret);
            list.add(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("downloadExtraData: " + ExtraDataDownloadActivity.getDPath(activity).toString());
                }
            });
        }
        return list;
    }
}
