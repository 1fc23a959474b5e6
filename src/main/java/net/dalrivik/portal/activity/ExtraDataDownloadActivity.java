/*
 * Runs the download of one app's extra data. It fetches the common data first. It then chooses
 * between resuming, a fresh download or asking to delete old data, and shows confirmation dialogs
 * for the variant and the storage place. Each resource is downloaded and unzipped with retries,
 * then all are joined, with progress, completion or error shown to the user. Control moves through
 * the Stage enum, whose process call stores a weak reference to the activity and runs one step.
 * Each BackgroundTask does its network or storage work in doInBackground and returns a Runnable
 * that holds the next UI step. Static fields (appid, downloadSmall, externalSave, downloadService)
 * outlive one instance and are shared with ExtraDataDownloadTask, and onResume must fill them
 * before any download step runs.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RecoverySystem;
import android.os.StatFs;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipException;

import net.snw.snwLibs.snwExternalStorageManager;
import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.logic.AppManager;
import net.dalrivik.portal.logic.ConnectionChecker;
import net.dalrivik.portal.model.AppConfig;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.AppSettings;
import net.dalrivik.portal.model.CommonDataException;
import net.dalrivik.portal.model.CommonMetaData;
import net.dalrivik.portal.model.ExtraDataBrokenException;
import net.dalrivik.portal.model.ExtraDataDao;
import net.dalrivik.portal.model.ExtraDataNetworkException;
import net.dalrivik.portal.model.ExtraDataStrageFullException;
import net.dalrivik.portal.model.ExtraDataWriteFailException;
import net.dalrivik.portal.model.HttpRequest;
import net.dalrivik.portal.model.HttpResponse;
import net.dalrivik.portal.model.PrefStore;
import net.dalrivik.portal.model.ResourceDatabase;
import net.dalrivik.portal.model.ResourceFile;
import net.dalrivik.portal.model.ResourceItem;
import net.dalrivik.portal.model.UserAgentManager;
import net.dalrivik.portal.service.DownloadService;
import net.dalrivik.portal.util.AppIdResolver;
import net.dalrivik.portal.util.BackgroundTask;
import net.dalrivik.portal.util.DialogFactory;
import net.dalrivik.portal.util.FileUtil;
import net.dalrivik.portal.util.Logger;
import net.dalrivik.portal.util.NotificationUtil;
import net.dalrivik.portal.util.RunnableLinkedList;
import net.dalrivik.portal.util.ScreenUtil;
import net.dalrivik.portal.util.StorageUtil;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraDataDownloadActivity extends Activity {
    /**
     * Set by downloadResources to the clock time of its call. Each download task copies it in
     * onPreExecute and compares it again at checkpoints, so a newer downloadResources call makes
     * older tasks stop by returning null. requestLogPost also sends it as the dl_start time, and
     * it stays 0 until the first download starts.
     */
    static long current_dl_start_time = 0;
    /**
     * Bytes of resources already finished, including those completed before this run started. It
     * is the numerator of the primary progress: with total 600 and current 150, the bar shows
     * (int) floor(150 * 100f / 600) = 25.
     */
    long current;
    /**
     * Upper bound for the secondary progress while one file is in flight. It is current before the
     * file plus that file's size, so byte counts reported by the listener can never move the bar
     * past the end of the file being fetched.
     */
    long secondProgressMax;
    String downloadFileName;
    /**
     * Name of the PrefStore that holds the progress snapshot written by Stage.Destroy and the
     * DOWNLOADER_SHOWING flag.
     */
    public static final String PREF_NAME = "DownloadActivity";
    /**
     * Form field names of the download log row that requestLogPost sends to URL_LOG_POST.
     */
    private static final String DEVICE = "device";
    private static final String MEMBER_ID = "member_id";
    private static final String GAME_ID = "game_id";
    private static final String DATA_TYPE = "data_type";
    private static final String DL_START = "dl_start";
    private static final String DL_END = "dl_end";
    private static final String DL_CATEGORY = "dl_category";
    private static final String DL_OUTPUT_TYPE = "output_type";
    /**
     * Built once when the class loads, from whatever ApiUrls.baseUrl holds at that moment.
     */
    private static final String URL_LOG_POST = ApiUrls.baseUrl + "/downloader/downloadLog";
    /**
     * Reply body of the latest log post. It is reset to null at the start of each requestLogPost
     * call and set only on an HTTP 200 reply, so null after the wait means the post failed or
     * timed out.
     */
    private static String recipt_post_result = null;
    /**
     * Raised by requestLogPost before it starts the background post and lowered in that task's
     * finally block, while the calling thread polls it. Volatile is needed so the polling thread
     * sees the write made on the worker thread.
     */
    private static volatile boolean request_sync_flag = false;

    /**
     * Request code handed to ActivityCompat.requestPermissions for the storage prompt.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1003;
    /**
     * Both read and write storage are requested together, although checkPermission tests only the
     * write permission to decide whether to ask.
     */
    private static String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Static, so it survives recreation of the activity within the process. It lets the system
     * prompt appear once without a rationale; after that, a denied permission with no rationale
     * leads to the settings dialog instead.
     */
    private static boolean firstPermissionFlag = true;
    /**
     * Raised while a permission prompt or the settings dialog is open, and lowered by either
     * button of that dialog.
     */
    private static boolean permissionDialogFlag = false;

    /**
     * Decimal text of the Intent's app_id extra, set in each onResume. It is static so the static
     * requestLogPost and the task accessors can read it.
     */
    private static String appid;
    /**
     * Whether the data goes to external storage. The inner/external toggle pairs flip it.
     * downloadNew forces it to false when sd_card_flag is off or no SD volume with free space is
     * found.
     */
    private static boolean externalSave;
    /**
     * Whether the small variant is chosen. The size toggles and the no-SD buttons set it, and
     * requestLogPost reports it as data_type "1" or "0".
     */
    private static boolean downloadSmall;
    /**
     * Taken from WebActivity.getDownloadService in onResume, and again in onPause if still null.
     * Because it is static it still holds the previous instance's service when Stage.Create runs
     * in onCreate.
     */
    private static DownloadService downloadService;
    /**
     * Limit for commonDataDownload attempts: the loop test cnt++ < 3 passes for cnt 0, 1 and 2, so
     * there are at most three calls.
     */
    private static final int RETRY_MAX = 3;
    private String packageName;
    private PrefStore pref;

    /**
     * Reads the boolean "full_scale" setting, false by default, and passes it to
     * ScreenUtil.applyScale. onResume calls it every time, so a changed setting takes effect on
     * the next resume.
     */
    protected void fullScale() {
        ScreenUtil.applyScale(new AppSettings(this).getBoolean("full_scale", false), this, null);
    }

    /**
     * The download_gp layout, inflated in onCreate but set as the content only when
     * downloadResources starts. Until then the activity shows only dialogs.
     */
    private View contentView = null;

    private AppManager appManager;
    private TextView titleTextView;
    private TextView etaTextView;
    private ProgressBar progressBar;
    /**
     * Sum of the sizes of every resource in the current run, and the divisor of both bars. If the
     * list is empty, 0 * 100f / 0 is NaN, and casting floor(NaN) to int gives 0, so the bar shows
     * 0.
     */
    private long total;
    private AlertDialog confirmCancelDialog;
    private Dialog confirmDownloadDialog;
    private TextView confirmDownloadDialogText;
    private LinearLayout confirmDownloadDialogPlaceLayout;
    private TextView confirmDownloadDialogSdDelayNotice;
    private ToggleButton confirmDownloadDialogInner;
    private ToggleButton confirmDownloadDialogExternal;
    private Dialog confirmDownloadNoSdDialog;
    private TextView confirmDownloadNoSdDialogText;
    private Dialog confirmDownloadRes2pt;
    private Dialog confirmDownloadRes2ptNoSd;
    private Button confirmDownloadRes2ptNoSdLarge;
    private Button confirmDownloadRes2ptNoSdSmall;
    private TextView confirmDownloadRes2ptNoSdText;
    private TextView confirmDownloadRes2ptText;
    private TextView confirmDownloadRes2ptSdDelayNotice;
    private LinearLayout confirmDownloadRes2ptDialogPlaceLayout;
    private ToggleButton confirmDownloadRes2ptLarge;
    private ToggleButton confirmDownloadRes2ptSmall;
    private ToggleButton confirmDownloadRes2ptInner;
    private ToggleButton confirmDownloadRes2ptExternal;
    private AlertDialog confirmNotDownloadableDialog;
    private AlertDialog checkOtherApkExtraDataDialog;
    private AlertDialog confirmReselectExtraDataDialog;
    private AlertDialog confirm3gDialog;
    private AlertDialog confirmCompleteDialog;
    private AlertDialog confirmErrorDialog;
    private AlertDialog confirmAbortErrorDialog;
    private AlertDialog confirmDeleteOldDialog;
    private AlertDialog fullStorageDialog;
    private AlertDialog confirmNotMountSDDialog;
    /** The call-state listener registered in onCreate, unregistered in onDestroy. */
    private Object callStateListener;
    private ProgressDialog waitProgressDialog;
    private ProgressDialog joinProgressDialog;
    /**
     * When true, onResume skips Start and goes straight to DownloadExtra or DeleteOld, and
     * checkContinue skips the mobile-network question. checkContinue resets it to false.
     */
    private boolean skipflag = false;
    /**
     * Holds the dialog that onPause dismissed so that onResume can show it again. Error paths set
     * it too, so their dialog returns after a pause. A remembered fullStorageDialog makes onResume
     * stop before starting any new step.
     */
    private Dialog showingDialog = null;
    /**
     * Created lazily by download and bound to this activity through a weak reference.
     */
    private Handler downloadMetaDataTaskHandler = null;
    private SecondProgressListener secondProgressListener;
    private JoinProgressListener joinProgressListener;

    /**
     * Task id captured at the start of onResume. The wait dialog and the figure error dialog are
     * shown or dismissed only while the activity's current getTaskId() still equals it.
     */
    private int taskId;

    /**
     * METAデータを取得します
     *
     * @throws JSONException
     * @throws IOException
     */
    private boolean commonDataDownload() throws IOException, JSONException {
        // Asks the server about the common data and downloads it when needed. With no stored
        // metadata it asks about version 0 and builds new metadata. Otherwise it sends the stored
        // version, and if the server reports it as newest and the CRC check on storage passes, it
        // returns true with no download. It returns false without a network call only when stored
        // metadata cannot be read; otherwise the result is that of downloadCommonData.
        String url;
        CommonMetaData metaData;
        if (!downloadService.hasCommonMetaDataOnPreference()) {
            // 追加データを新規取得
            JSONObject jsonObject = downloadService.getCommonDataInfo(0);
            // getInt and getString throw JSONException when a key is absent. That ends the retry
            // loop in downloadCommonData at once and leads to confirmError, with no retry.
            int version = jsonObject.getInt("version");
            url = jsonObject.getString("url");
            metaData = downloadService.newCommonExtraData(url, version);
        } else {
            // 前回取得情報が取得済
            metaData = downloadService.getCommonMetaDataOnPreference();
            // The preference says metadata exists but reading it gave null. Returning false lets
            // the caller retry, up to RETRY_MAX, before showing the common-data error.
            if (metaData == null) {
                return false;
            }

            // APIバージョンチェックをおこない
            JSONObject jsonObject = downloadService.getCommonDataInfo(metaData.getVersion());
            boolean isNewest = jsonObject.getBoolean("is_newest");
            int version = jsonObject.getInt("version");
            url = jsonObject.getString("url");
            // An older stored version is replaced by metadata built from the server's version and
            // url before downloading.
            if (!isNewest) {
                metaData = downloadService.newCommonExtraData(url, version);
            } else {
                // 既にダウンロード済なのでスルーできる
                // CRCチェックをおこない同一データが存在すれば処理しない
                if (downloadService.hasCommonDataOnExtraStorage(metaData)) {
                    return true;
                } else {
                    Logger.warn("commonData crc does not match");
                }

            }
        }


        return downloadService.downloadCommonData(url, metaData);
    }

    /**
     * Builds the dialog shown after storage permission was refused and the system will not show
     * its own prompt. One button opens the system settings; the other ends this screen. Both
     * buttons lower permissionDialogFlag.
     */
    private AlertDialog createPermissionDialog() {
        permissionDialogFlag = true;
        return DialogFactory.createTwoButtonDialog(ExtraDataDownloadActivity.this, getString(R.string.app_name),
                getString(R.string.dialog_permission_storage), getString(R.string.dialog_setting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionDialogFlag = false;
                        Intent intent = new Intent();
                        // The action string is the one behind
                        // Settings.ACTION_APPLICATION_SETTINGS, the list of installed
                        // applications.
                        intent.setAction("android.settings.APPLICATION_SETTINGS");
                        startActivity(intent);
                    }
                }, getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionDialogFlag = false;
                        // Result -2 differs from RESULT_OK (-1), used by toApp, and from
                        // RESULT_CANCELED (0), used by toAppTop, so the caller can tell this exit
                        // apart from both.
                        setResult(-2);
                        finish();
                    }
                }
        );
    }

    /**
     * Acts only on API 23 and above, and only while write storage is not granted. The system
     * prompt is shown again when a rationale is due, or once per process on the first call; in
     * every other refused case the settings dialog appears. Example: the user chose not to be
     * asked again, so no rationale is due and firstPermissionFlag is already false, and the
     * settings dialog is shown. This does not pause the flow, because onResume still runs Start.
     */
    public void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                firstPermissionFlag = false;
                permissionDialogFlag = true;
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            } else if (firstPermissionFlag) {
                firstPermissionFlag = false;
                permissionDialogFlag = true;
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            } else {
                createPermissionDialog().show();
            }
        }
    }

    /**
     * Dismisses only when the task id captured in onResume matches the current one and the dialog
     * is showing, so a call with no dialog open does nothing.
     */
    private void dismissWaitProgressDialog() {
        Logger.debug("current Context taskId=" + this.getTaskId());
        Logger.debug("dismiss dialog Context taskId=" + taskId);
        if (taskId == this.getTaskId()) {
            if (waitProgressDialog != null && waitProgressDialog.isShowing()) {
                waitProgressDialog.dismiss();
            }
        }
    }

    /**
     * Runs commonDataDownload up to three times in the background, then picks the next step. On
     * success it goes to toApp or, in other app states, to the extra data decision with
     * skipNewConfirm passed along. On failure or exception it shows an error and dismisses the
     * wait dialog. On success the wait dialog stays up, because the next step carries on behind
     * it.
     */
    private void downloadCommonData(final boolean skipNewConfirm) {
        // 追加データのメタデータを取得
        new BackgroundTask<Void>() {
            @Override
            protected Runnable doInBackground(Void... params) {
                // The no-op default is replaced on every path the try block completes.
                Runnable ret = new Runnable() {
                    @Override
                    public void run() {
                    }
                };
                int cnt = 0;
                boolean is_complete = false;
                try {
                    // Only a false result is retried; a JSONException or IOException ends the loop
                    // on the first throw and goes to confirmError.
                    while (!is_complete && cnt++ < RETRY_MAX) {
                        is_complete = commonDataDownload();
                    }
                    if (is_complete) {
                        ret = new Runnable() {
                            @Override
                            public void run() {
                                // App states 5 and 6 skip the extra data decision and go directly
                                // to toApp, which still fetches the figure data first.
                                switch (AppConfig.appState) {
                                    case 5:
                                    case 6:
                                        toApp();
                                        break;
                                    default:
                                        downloadExtraData(skipNewConfirm);
                                }
                            }
                        };
                    } else {
                        ret = new Runnable() {
                            @Override
                            public void run() {
                                DialogFactory.createOneButtonDialog(ExtraDataDownloadActivity.this, getString(R.string.dialog_error),
                                        getString(R.string.dialog_common_data_error), getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Leaving the common-data error goes through
                                                // AbortError, which returns to the caller with
                                                // RESULT_CANCELED.
                                                Stage.AbortError.process(ExtraDataDownloadActivity.this);
                                            }
                                        }).show();
                                Logger.debug("common data download failure");
                            }
                        };
                    }
                } catch (JSONException e) {
                    ret = new Runnable() {
                        @Override
                        public void run() {
                            confirmError(e, null);
                        }
                    };
                } catch (IOException e) {
                    ret = new Runnable() {
                        @Override
                        public void run() {
                            confirmError(e, null);
                        }
                    };
                } finally {
                    // Only the failure paths reach this: the chosen error step is queued ahead of
                    // a step that dismisses the wait dialog, and the list, itself a Runnable,
                    // replaces ret.
                    if (!is_complete) {
                        RunnableLinkedList list = new RunnableLinkedList();
                        list.add(ret);
                        list.add(new Runnable() {
                            @Override
                            public void run() {
                                dismissWaitProgressDialog();
                            }
                        });
                        ret = list;
                    }
                }
                return ret;
            }
        }.execute();
    }

    /**
     * Registers the chosen variant (small or large, internal or external) as new extra data, then
     * moves to DoDownload. When resuming, the existing record is kept and only DoDownload runs. An
     * IOException here goes to confirmError instead.
     */
    private void downloadExtraData() {
        new BackgroundTask<Void>() {
            @Override
            protected Runnable doInBackground(Void... params) {
                if (!isResume) {
                    try {
                        int appVersion = downloadSmall ? newestContentVersionSmall : newestContentVersion;
                        String url = downloadSmall ? _baseUrlSmall : _baseUrl;
                        Logger.info(appid + " - " + url + " - " + appVersion + " - " + downloadSmall);
                        downloadService.newExtraData(appid, url, appVersion, downloadSmall, externalSave, snwExternalStorageManager.getPermittedUri());

                    } catch (final IOException e) {
                        Logger.logThrowable(e);
                        return new Runnable() {
                            @Override
                            public void run() {
                                confirmError(e, getString(R.string.dialog_error_occured));
                            }
                        };
                    }
                }
                return new Runnable() {
                    @Override
                    public void run() {
                        Stage.DoDownload.process(ExtraDataDownloadActivity.this);
                    }
                };
            }
        }.execute();
    }

    /**
     * Chooses between resume, a fresh download, the delete-old question and the app: the checks
     * of DB, storage metadata and server version run off the UI thread in ExtraDataDownloadTask,
     * and the chosen step runs on the returned Runnable.
     */
    private void downloadExtraData(final boolean skipNewConfirm) {
        new ExtraDataDownloadTask(this, skipNewConfirm).execute();
    }

    /**
     * Turns a Throwable carried in msg.obj into an error dialog through confirmError, and
     * dismisses the wait dialog for any message. An IllegalStateException is unwrapped to its
     * cause when one exists. Any other Throwable type only dismisses the wait dialog. The weak
     * reference keeps a queued message from holding the activity.
     */
    private static class DownloadMetaDataTaskHandler extends Handler {
        private WeakReference<ExtraDataDownloadActivity> activityRef;

        public DownloadMetaDataTaskHandler(ExtraDataDownloadActivity activity) {
            activityRef = new WeakReference<ExtraDataDownloadActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Throwable e = (Throwable) msg.obj;
            ExtraDataDownloadActivity activity = activityRef.get();

            if (e instanceof IllegalStateException) {
                Logger.verbose(" download illeagal5 ");
                activity.confirmError(e.getCause() != null ? e.getCause() : e, null);
            } else if (e instanceof JSONException) {
                activity.confirmError(e, null);
            } else if (e instanceof IOException) {
                activity.confirmError(e, null);
            }
            activity.dismissWaitProgressDialog();
        }
    }

    /**
     * Copies each *_tmp entry of ex_download_pref over its main key. A missing temp value writes
     * -1 for ints or "" for strings. commit writes synchronously, so download, called right after
     * this in the other-app dialog, already sees the new values.
     */
    private void exchangeExPref() {
        SharedPreferences expref = this.getSharedPreferences("ex_download_pref",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = expref.edit();
        editor.putInt("extradata_download_appid", expref.getInt("extradata_download_appid_tmp", -1));
        editor.putString("extradata_download_package", expref.getString("extradata_download_package_tmp", ""));
        editor.putString("extradata_download_gametransactionid", expref.getString("extradata_download_gametransactionid_tmp", ""));
        editor.putInt("extradata_download_resultcode", expref.getInt("extradata_download_resultcode_tmp", -1));
        editor.putInt("extradata_download_flagtrial", expref.getInt("extradata_download_flagtrial_tmp", -1));
        editor.putInt("extradata_download_gamediv", expref.getInt("extradata_download_gamediv_tmp", -1));
        editor.commit();
    }

    /**
     * Returns the text after the last '/'. For example "dir/meta.json" gives "meta.json". Text
     * with no '/' is returned whole, because lastIndexOf gives -1 and the substring starts at 0.
     */
    static String getFileNameFromUriString(String uri) {
        return uri.substring(uri.lastIndexOf('/') + 1, uri.length());
    }

    /**
     * Before formatting, this sends a server query with version -5 and the path trail ending in
     * "U". The reply is discarded, and an IOException is only logged, so the dialog text never
     * depends on it. The append changes _dPath for good, and every later query carries the added
     * letter.
     */
    private synchronized String makeDownloadConfirmString(String title, String totalSize) {
        try {
            downloadService.isNewestResources(appid, -5, 0, _dHasResource, _dDBs, _dPath.append("U").toString());
        } catch (IOException e) {
            Logger.logThrowable(e);
        }
        String dialogText = String.format(getString(R.string.dialog_dl_confirm), title, totalSize);
        dialogText += "\n\n" + getString(R.string.dialog_dl_confirm2);
        return dialogText;
    }

    /**
     * Sends the same kind of query with version -6 and "V" appended to the trail, ignoring the
     * reply and any IOException, and then formats the two-variant prompt with the title.
     */
    private synchronized String makeDownloadRes2PtString(String title) {
        try {
            downloadService.isNewestResources(appid, -6, 0, _dHasResource, _dDBs, _dPath.append("V").toString());
        } catch (IOException e) {
            Logger.logThrowable(e);
        }
        return getString(R.string.dialog_dl_res2pt, title);
    }

    /**
     * Converts bytes to whole megabytes, rounded up: 1,572,864 bytes is 1.5 MB, which gives "2".
     */
    private String makeDownloadSizeText(ResourceFile data) {
        return String.valueOf((int) Math.ceil(data.getSize() / 1024f / 1024f));
    }

    /**
     * Sends one download log row and blocks the calling thread until the background post finishes
     * or 60 seconds pass. It returns the reply body, or null on timeout or on any failure.
     * complete_flg 0 marks the start row with an empty dl_end; 1 and any other value give output
     * types "1" and "2" and carry the end time.
     */
    public static String requestLogPost(final int complete_flg) {
        recipt_post_result = null;
        request_sync_flag = true;

        new BackgroundTask<Void>() {
            @Override
            protected Runnable doInBackground(Void... params) {
                Runnable ret;
                try {

                    // A new formatter on each call, so it uses the device's default time zone and
                    // locale and is never shared between threads.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String member_id = "";
                    JSONObject headerObj;
                    try {
                        // member_id comes from header.data.member_id in a local file named after
                        // the last segment of ApiUrls.metaUri. Empty file text, a missing key or
                        // JSON that cannot be parsed all leave it as "".
                        String file_name = ExtraDataDownloadActivity.getFileNameFromUriString(ApiUrls.metaUri);
                        String str_json = FileUtil.readFile(file_name);
                        JSONObject jsonBase;
                        if (!TextUtils.isEmpty(str_json)) {
                            jsonBase = new JSONObject(str_json);
                            headerObj = jsonBase.getJSONObject("header");
                            JSONObject headerDataObj = headerObj.getJSONObject("data");
                            if (headerDataObj.has("member_id")) {
                                member_id = Integer.toString(headerDataObj.getInt("member_id"));
                            }
                        }
                    } catch (JSONException e) {
                        // 解析できない場合は会員IDなしで送信する
                    }

                    // POST
                    Map<String, String> postMap = new HashMap<String, String>();
                    postMap.put(DEVICE, Build.MODEL);
                    postMap.put(MEMBER_ID, member_id);
                    postMap.put(GAME_ID, ExtraDataDownloadActivity.appid);
                    postMap.put(DATA_TYPE, ExtraDataDownloadActivity.downloadSmall ? "1" : "0");
                    // current_dl_start_time is still 0 when no download has started in this
                    // process, and then it formats as the epoch in local time.
                    postMap.put(DL_START, sdf.format(ExtraDataDownloadActivity.current_dl_start_time));
                    postMap.put(DL_END, complete_flg != 0 ? sdf.format(System.currentTimeMillis()) : "");
                    postMap.put(DL_CATEGORY, ExtraDataDownloadActivity.externalSave ? "1" : "0");

                    String valueStr;
                    // Maps the flag to output_type: 0 gives "0", 1 gives "1", and every other
                    // value, such as 2 or 5, gives "2".
                    if (complete_flg == 0) {
                        valueStr = "0";
                    } else if (complete_flg == 1) {
                        valueStr = "1";
                    } else {
                        valueStr = "2";
                    }
                    postMap.put(DL_OUTPUT_TYPE, valueStr);

                    Logger.debug("POST = " + postMap.toString());

                    HttpRequest httpRequest = new HttpRequest(URL_LOG_POST, postMap);
                    httpRequest.init();
                    httpRequest.setUserAgent(UserAgentManager.getInstance().getUserAgent());
                    try {
                        HttpResponse response = httpRequest.send();
                        // A null reply or a status other than 200 returns without storing a body.
                        // The finally block still lowers the flag, so the caller gets null at once
                        // rather than after the timeout.
                        if (response == null) {
                            Logger.error("Output Log response NULL");
                            return null;
                        }
                        if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                            Logger.error("Output Log response ERROR " + response.getStatusCode());
                            return null;
                        }
                        // The body bytes are decoded with the platform default charset.
                        recipt_post_result = new String(response.getBody());
                        Logger.debug("REQUEST : " + recipt_post_result);
                    } catch (ConnectTimeoutException e) {
                        Logger.logError("Output Log timeout 1", e);
                        return null;

                    } catch (SocketTimeoutException ex) {
                        Logger.logError("Output Log SocketTimeoutException", ex);
                        return null;

                    } catch (Exception ex) {
                        Logger.logError("Output Log error", ex);
                        return null;
                    }
                    Logger.debug("HTTP OK");
                    request_sync_flag = false;
                    ret = new Runnable() {
                        @Override
                        public void run() {
                        }
                    };
                } catch (Exception e) {
                    Logger.error("ERROR " + e.toString());
                    return null;
                } finally {
                    // Every outcome releases the waiting caller; recipt_post_result stays null on
                    // a failure.
                    request_sync_flag = false;
                }
                return ret;

            }
        }.execute();

        // Polls continuously, with no sleep, until the worker lowers the flag. After 60,000 ms it
        // returns null, even if the post completes later.
        long start = System.currentTimeMillis();
        while (request_sync_flag) {
            if (System.currentTimeMillis() - start >= 60000) {
                return null;
            }
        }
        return recipt_post_result;

    }

    /**
     * Reads the title on the calling thread and posts the formatted long description to the UI
     * thread, where views may be touched.
     */
    private void setDownLoadLongText() {
        final String title = downloadService.getAppTitle(appid);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ((TextView) findViewById(R.id.downloadTitleTextView_long)).setText(String.format(getString(R.string.downloader_description_custam), title));
            }
        });
    }

    /**
     * Drives the secondary bar from byte counts that the download service reports. Each call adds
     * its argument to secondCurrent, so the value is an increment, not a running total. The first
     * fifteen calls also feed a running average of progress per millisecond. The state is reset
     * per resource by downloadResources, saved by Stage.Destroy and restored by Stage.Create.
     */
    public class SecondProgressListener implements RecoverySystem.ProgressListener {
        int secondCurrent;
        boolean offProgress;
        long previousTime;
        float averageSpeed;
        int speedCount;

        @Override
        public void onProgress(final int progress) {
            secondCurrent += progress;
            // Example: total 1000, current 400 and a 200-byte file give secondProgressMax 600.
            // After increments adding up to 250, min(650, 600) = 600, and 600 * 100f / 1000 gives
            // 60. The outer min keeps the value at or below 100.
            final int secondProgress = (int) Math.floor(Math.min(Math.min(current + secondCurrent, secondProgressMax) * 100f / total, 100));

            // ETA標準偏差を少なくするため当初測定分は例外扱いする
            final long time = System.currentTimeMillis();
            // The first sample becomes the average; after that each sample is averaged with the
            // previous average. Speeds of 100 and then 300 give 100 and then 200. Samples after
            // the fifteenth are not used.
            if (speedCount < 15) {
                float newSpeed = ((float) progress) / (time - previousTime);
                averageSpeed = ((averageSpeed != 0 ? averageSpeed : newSpeed) + newSpeed) / 2;
            }
            previousTime = time;
            speedCount++;

            // While offProgress is set, the counters and timing still advance but the bar and
            // title are not updated. downloadFigure sets it for the time it runs.
            if (offProgress) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setSecondaryProgress(secondProgress);
                    titleTextView.setText(String.format("ダウンロード中… %3d%%", secondProgress));
                }
            });
        }

    }

    /**
     * Shows join progress as a percentage in joinProgressDialog. The value passed in is an
     * absolute count against max, which setMax sets to the number of resources. With four
     * resources, a progress of 3 shows floor(3 * 100f / 4) = 75.
     */
    public class JoinProgressListener implements RecoverySystem.ProgressListener {
        private int max;

        @Override
        public void onProgress(final int progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    joinProgressDialog.setProgress((int) Math.floor(Math.min(progress * 100f / max, 100)));
                }
            });
        }

        /**
         * The dialog's own maximum is fixed at 100, because onProgress already converts the count
         * to a percentage.
         */
        public void setMax(int max) {
            this.max = max;
            joinProgressDialog.setMax(100);
        }

    }

    /**
     * Named steps of the download flow, each wrapping a Runnable. process stores the given
     * activity in a static weak reference shared by every constant and then runs the step
     * synchronously, so steps act on whichever activity was passed most recently. PhoneCall,
     * ReselectExtraData, Background and TaskKill are empty, so reaching them changes nothing.
     */
    private enum Stage {
        /**
         * Resets the progress views and begins the checks with checkAll true, which may first send
         * the user to storage selection.
         */
        Start(new Runnable() {
            @Override
            public void run() {
                getCurrentActivity().initUi();
                getCurrentActivity().checkOtherDownloading(true);
            }
        }),
        /**
         * Only raises the service's cancel flag. downloadResources reads it after each resource,
         * so a cancel takes effect at the next file boundary, not in the middle of a file.
         */
        CancelClick(new Runnable() {
            @Override
            public void run() {
                NotificationUtil.cancelNotification(getCurrentActivity());
                downloadService.setCanceled(true);
            }
        }),
        ExternalStorageSelect(new Runnable() {
            @Override
            public void run() {
                getCurrentActivity().showRequestPermissionDialog();
            }
        }),
        /**
         * Shows the wait dialog and then runs the connectivity and storage checks, which end in
         * checkContinue or in an error dialog.
         */
        DoDownload(new Runnable() {
            @Override
            public void run() {
                getCurrentActivity().showWaitProgressDialog();
                getCurrentActivity().checkDownloadable();
            }
        }),
        /**
         * CancelDownload, NotDownloadable, Cancel3g and AbortError all end the screen through
         * toAppTop with RESULT_CANCELED.
         */
        CancelDownload(new Runnable() {
            @Override
            public void run() {
                getCurrentActivity().toAppTop();
            }
        }),
        NotDownloadable(new Runnable() {
            @Override
            public void run() {
                getCurrentActivity().toAppTop();
            }
        }),
        /**
         * Confirming a download over mobile data starts the resource loop directly; the
         * connectivity and storage checks have already passed.
         */
        Do3g(new Runnable() {
            @Override
            public void run() {
                getCurrentActivity().downloadResources();
            }
        }),
        Cancel3g(new Runnable() {
            @Override
            public void run() {
                getCurrentActivity().toAppTop();
            }
        }),
        Complete(new Runnable() {
            @Override
            public void run() {
                getCurrentActivity().showDownloadCompleteNotification();
                getCurrentActivity().toApp();
            }
        }),
        /**
         * Retrying an error restarts from the common data with skipNewConfirm true, so the flow
         * can pass again through every check.
         */
        RetryError(new Runnable() {
            @Override
            public void run() {
                getCurrentActivity().download(true);
            }
        }),
        AbortError(new Runnable() {
            @Override
            public void run() {
                getCurrentActivity().toAppTop();
            }
        }),
        PhoneCall(new Runnable() {
            @Override
            public void run() {
            }
        }),
        /**
         * Both this step and CancelOtherExtraData reach the activity through getCurrentActivity,
         * and neither is processed by the dialogs built in onCreate.
         */
        CheckOtherExtraData(new Runnable() {
            @Override
            public void run() {
                getCurrentActivity().downloadResources();
            }
        }),
        CancelOtherExtraData(new Runnable() {
            @Override
            public void run() {
                getCurrentActivity().checkOtherExtraDataResource();
            }
        }),
        ReselectExtraData(new Runnable() {
            @Override
            public void run() {
            }
        }),
        Background(new Runnable() {
            @Override
            public void run() {
            }
        }),
        /**
         * Runs from onDestroy only while a download is active, and saves the progress counters to
         * PrefStore for the next instance. averageSpeed is stored as text and read back with
         * Float.parseFloat.
         */
        Destroy(new Runnable() {
            @Override
            public void run() {
                if (downloadService.isDownloading()) {
                    Log.d("", "Stage Destroy");

                    PrefStore pref = getCurrentActivity().pref;
                    SecondProgressListener secondProgressListener = getCurrentActivity().secondProgressListener;

                    pref.setLong("DownloadActivity.current", getCurrentActivity().current);
                    pref.setLong("DownloadActivity.secondProgressMax", getCurrentActivity().secondProgressMax);
                    pref.setLong("DownloadActivity.total", getCurrentActivity().total);
                    pref.setBoolean("DownloadActivity.offProgress", secondProgressListener.offProgress);
                    pref.setLong("DownloadActivity.previousTime", secondProgressListener.previousTime);

                    pref.setInt("DownloadActivity.secondCurrent", secondProgressListener.secondCurrent);
                    pref.setInt("DownloadActivity.speedCount", secondProgressListener.speedCount);
                    pref.setString("DownloadActivity.averageSpeed", String.valueOf(secondProgressListener.averageSpeed));
                }

            }
        }),
        /**
         * Runs in onCreate, before onResume assigns downloadService. It relies on the static
         * service left by an earlier instance: on a first launch the service is null and nothing
         * is restored. The previous instance's counters are copied into this instance and its new
         * listener, so initUi can redraw the bar.
         */
        Create(new Runnable() {

            @Override
            public void run() {
                if (downloadService != null && downloadService.isDownloading()) {
                    PrefStore pref = getCurrentActivity().pref;
                    SecondProgressListener secondProgressListener = getCurrentActivity().secondProgressListener;
                    getCurrentActivity().current = pref.getLong("DownloadActivity.current", 0);
                    getCurrentActivity().secondProgressMax = pref.getLong("DownloadActivity.secondProgressMax", 0);
                    getCurrentActivity().total = pref.getLong("DownloadActivity.total", 0);
                    secondProgressListener.offProgress = pref.getBoolean("DownloadActivity.offProgress", false);
                    secondProgressListener.previousTime = pref.getLong("DownloadActivity.previousTime", 0);
                    secondProgressListener.secondCurrent = pref.getInt("DownloadActivity.secondCurrent", 0);
                    secondProgressListener.speedCount = pref.getInt("DownloadActivity.speedCount", 0);
                    // The default "0" gives 0.0f when no snapshot was saved.
                    secondProgressListener.averageSpeed = Float.parseFloat(pref.getString("DownloadActivity.averageSpeed", "0"));
                    Log.d("", "Stage Destroy");
                }
            }
        }),
        /**
         * Calls downloadNew with skip true, which registers new extra data with no confirmation
         * dialog and goes straight to checkDownloadable.
         */
        DeleteOld(new Runnable() {
            @Override
            public void run() {
                getCurrentActivity().downloadNew(true);
            }
        }),
        TaskKill(new Runnable() {

            @Override
            public void run() {
            }
        }),
        ShowFaq(new Runnable() {

            @Override
            public void run() {
                getCurrentActivity().toFAQ();

            }
        }),
        /**
         * Used by every download button of the confirmation dialogs and by onResume when a record
         * for appid exists. It keeps the wait dialog up while downloadExtraData registers the
         * chosen variant.
         */
        DownloadExtra(new Runnable() {
            @Override
            public void run() {
                getCurrentActivity().showWaitProgressDialog();
                getCurrentActivity().downloadExtraData();
            }
        });

        private Runnable proc;

        /**
         * Replaced on every process call and read by getCurrentActivity. A collected activity
         * makes get() return null.
         */
        private static WeakReference<ExtraDataDownloadActivity> activity = null;

        Stage(Runnable proc) {
            this.proc = proc;
        }

        static ExtraDataDownloadActivity getCurrentActivity() {
            return getActivity();
        }

        private static ExtraDataDownloadActivity getActivity() {
            return activity.get();
        }

        /**
         * Assigns the shared reference before running, so the step and any steps it triggers see
         * this activity.
         */
        public void process(ExtraDataDownloadActivity activity) {
            Stage.activity = new WeakReference<ExtraDataDownloadActivity>(activity);
            proc.run();
        }
    }

    /**
     * Builds every dialog once, with buttons bound to Stage steps, and registers the call-state
     * listener for the API level. PrefStore and both progress listeners must exist before
     * Stage.Create, which writes restored values into them. checkPermission runs last, and
     * onResume then starts the flow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must precede setting the content, which this activity does only in
        // downloadResources.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.appManager = new AppManager(this);

        // UIを生成
        this.contentView = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.download_gp, null);
        // Confirming cancels the download, the notification and the downloading flag; declining
        // leaves the download running.
        confirmCancelDialog = DialogFactory
                .createTwoButtonDialog(
                        ExtraDataDownloadActivity.this,
                        getString(R.string.dialog_download),
                        getString(R.string.dialog_dl_cancel),
                        getString(R.string.dialog_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Stage.CancelClick.process(ExtraDataDownloadActivity.this);
                                setPrefDownloadingFlg("extradata_download_flag", false);
                            }
                        }, getString(R.string.dialog_no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                );
        this.contentView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmCancelDialog.show();
            }

        });
        this.titleTextView = this.contentView.findViewById(R.id.titleTextView);
        this.etaTextView = this.contentView.findViewById(R.id.etaTextView);
        this.progressBar = this.contentView.findViewById(R.id.progressBar);
        // Single-variant prompt without a place choice. Confirming starts DownloadExtra with
        // whatever downloadSmall and externalSave already hold.
        this.confirmDownloadNoSdDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.confirmDownloadNoSdDialog.setContentView(R.layout.confirm_download_nosd_dialog);
        this.confirmDownloadNoSdDialogText = confirmDownloadNoSdDialog
                .findViewById(R.id.confirm_download_dialog_text);
        confirmDownloadNoSdDialog.findViewById(R.id.confirm_download_dialog_confirm)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDownloadNoSdDialog.dismiss();
                        Stage.DownloadExtra.process(ExtraDataDownloadActivity.this);
                    }
                });
        confirmDownloadNoSdDialog.findViewById(R.id.confirm_download_dialog_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Stage.CancelDownload.process(ExtraDataDownloadActivity.this);
                    }
                });
        this.confirmDownloadDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.confirmDownloadDialog.setContentView(R.layout.confirm_download_dialog);
        this.confirmDownloadDialogInner = confirmDownloadDialog
                .findViewById(R.id.confirm_download_dialog_inner);
        this.confirmDownloadDialogExternal = confirmDownloadDialog
                .findViewById(R.id.confirm_download_dialog_external);
        this.confirmDownloadDialogText = confirmDownloadDialog
                .findViewById(R.id.confirm_download_dialog_text);
        this.confirmDownloadDialogPlaceLayout = confirmDownloadDialog
                .findViewById(R.id.confirm_download_res2pt_dialog_place_layout);
        this.confirmDownloadDialogSdDelayNotice = confirmDownloadDialog
                .findViewById(R.id.sd_delay_notice);
        // Inner and external behave as a radio pair. Selecting inner clears externalSave through
        // the assignment inside setChecked, and clicking the side already chosen checks it again
        // so it cannot be switched off.
        this.confirmDownloadDialogInner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (externalSave) {
                    confirmDownloadDialogExternal.setChecked(externalSave = false);
                    confirmDownloadDialogInner
                            .setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_btn_left_on));
                    confirmDownloadDialogExternal
                            .setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_btn_right_off));
                } else {
                    confirmDownloadDialogInner.setChecked(true);
                }
            }
        });
        this.confirmDownloadDialogExternal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // External can be chosen only when its label is not the no-SD text. A no-SD button
                // stays unchosen, and clicking it only checks it again.
                if (!externalSave && !((Button) v).getText().equals(getString(R.string.dialog_dl_res_place_btn_sd_none))) {
                    confirmDownloadDialogInner.setChecked(externalSave = true);
                    confirmDownloadDialogInner
                            .setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_btn_left_off));
                    confirmDownloadDialogExternal
                            .setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_btn_right_on));
                } else {
                    confirmDownloadDialogExternal.setChecked(true);
                }
            }
        });
        // This dialog offers one variant, so confirming forces the large one before DownloadExtra.
        this.confirmDownloadDialog.findViewById(R.id.confirm_download_dialog_confirm).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadSmall = false;
                        confirmDownloadDialog.dismiss();
                        Stage.DownloadExtra.process(ExtraDataDownloadActivity.this);
                    }
                });
        this.confirmDownloadDialog.findViewById(R.id.confirm_download_dialog_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Stage.CancelDownload.process(ExtraDataDownloadActivity.this);
                    }
                });
        // Two-variant prompt without a place choice. Each size button sets downloadSmall and
        // starts the download at once.
        this.confirmDownloadRes2ptNoSd = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.confirmDownloadRes2ptNoSd.setContentView(R.layout.confirm_download_res2pt_nosd_dialog);
        this.confirmDownloadRes2ptNoSdLarge = confirmDownloadRes2ptNoSd
                .findViewById(R.id.confirm_download_res2pt_dialog_large);
        this.confirmDownloadRes2ptNoSdSmall = confirmDownloadRes2ptNoSd
                .findViewById(R.id.confirm_download_res2pt_dialog_small);
        this.confirmDownloadRes2ptNoSdText = confirmDownloadRes2ptNoSd
                .findViewById(R.id.confirm_download_res2pt_dialog_text);
        this.confirmDownloadRes2ptNoSdLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadSmall = false;
                confirmDownloadRes2ptNoSd.dismiss();
                Stage.DownloadExtra.process(ExtraDataDownloadActivity.this);
            }
        });
        this.confirmDownloadRes2ptNoSdSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadSmall = true;
                confirmDownloadRes2ptNoSd.dismiss();
                Stage.DownloadExtra.process(ExtraDataDownloadActivity.this);
            }
        });
        this.confirmDownloadRes2ptNoSd.findViewById(R.id.confirm_download_res2pt_dialog_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Stage.CancelDownload.process(ExtraDataDownloadActivity.this);
                    }
                });
        this.confirmDownloadRes2ptNoSd.findViewById(R.id.confirm_download_res2pt_btn_close).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Stage.CancelDownload.process(ExtraDataDownloadActivity.this);
                    }
                });
        this.confirmDownloadRes2ptNoSd.findViewById(R.id.confirm_download_res2pt_dialog_faq).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Stage.ShowFaq.process(ExtraDataDownloadActivity.this);
                    }
                });
        this.confirmDownloadRes2pt = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.confirmDownloadRes2pt.setContentView(R.layout.confirm_download_res2pt_dialog);
        this.confirmDownloadRes2ptLarge = confirmDownloadRes2pt
                .findViewById(R.id.confirm_download_res2pt_dialog_large);
        this.confirmDownloadRes2ptSmall = confirmDownloadRes2pt
                .findViewById(R.id.confirm_download_res2pt_dialog_small);
        this.confirmDownloadRes2ptInner = confirmDownloadRes2pt
                .findViewById(R.id.confirm_download_res2pt_dialog_inner);
        this.confirmDownloadRes2ptExternal = confirmDownloadRes2pt
                .findViewById(R.id.confirm_download_res2pt_dialog_external);
        this.confirmDownloadRes2ptText = confirmDownloadRes2pt
                .findViewById(R.id.confirm_download_res2pt_dialog_text);
        this.confirmDownloadRes2ptDialogPlaceLayout = confirmDownloadRes2pt
                .findViewById(R.id.confirm_download_res2pt_dialog_place_layout);
        this.confirmDownloadRes2ptSdDelayNotice = confirmDownloadRes2pt
                .findViewById(R.id.sd_delay_notice);
        // Large and small toggles form a radio pair, the same way as the place toggles. The
        // download button uses the sizes and place chosen at that moment.
        this.confirmDownloadRes2ptLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadSmall) {
                    confirmDownloadRes2ptSmall.setChecked(downloadSmall = false);
                    confirmDownloadRes2ptLarge.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.dialog_btn_left_on));
                    confirmDownloadRes2ptSmall.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.dialog_btn_right_off));
                } else {
                    confirmDownloadRes2ptLarge.setChecked(true);
                }
            }
        });
        this.confirmDownloadRes2ptSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!downloadSmall) {
                    confirmDownloadRes2ptLarge.setChecked(downloadSmall = true);
                    confirmDownloadRes2ptLarge.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.dialog_btn_left_off));
                    confirmDownloadRes2ptSmall.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.dialog_btn_right_on));
                } else {
                    confirmDownloadRes2ptSmall.setChecked(true);
                }
            }
        });
        this.confirmDownloadRes2ptInner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (externalSave) {
                    confirmDownloadRes2ptExternal.setChecked(externalSave = false);
                    confirmDownloadRes2ptInner.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.dialog_btn_left_on));
                    confirmDownloadRes2ptExternal.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.dialog_btn_right_off));
                } else {
                    confirmDownloadRes2ptInner.setChecked(true);
                }
            }
        });
        this.confirmDownloadRes2ptExternal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!externalSave && !((Button) v).getText().equals(getString(R.string.dialog_dl_res_place_btn_sd_none))) {
                    confirmDownloadRes2ptInner.setChecked(externalSave = true);
                    confirmDownloadRes2ptInner.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.dialog_btn_left_off));
                    confirmDownloadRes2ptExternal.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.dialog_btn_right_on));
                } else {
                    confirmDownloadRes2ptExternal.setChecked(true);
                }
            }
        });
        this.confirmDownloadRes2pt.findViewById(R.id.confirm_download_res2pt_dialog_download).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDownloadRes2pt.dismiss();
                        Stage.DownloadExtra.process(ExtraDataDownloadActivity.this);
                    }
                });
        this.confirmDownloadRes2pt.findViewById(R.id.confirm_download_res2pt_dialog_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Stage.CancelDownload.process(ExtraDataDownloadActivity.this);
                    }
                });
        this.confirmDownloadRes2pt.findViewById(R.id.confirm_download_res2pt_dialog_faq).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Stage.ShowFaq.process(ExtraDataDownloadActivity.this);
                    }
                });
        // Yes removes the old data and starts a new download through DeleteOld. No leaves with
        // RESULT_CANCELED.
        this.confirmDeleteOldDialog = DialogFactory.createTwoButtonDialog(ExtraDataDownloadActivity.this,
                getString(R.string.dialog_download), getString(R.string.dialog_dl_delte_old),
                getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Stage.DeleteOld.process(ExtraDataDownloadActivity.this);
                    }
                }, getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        toAppTop();
                    }
                });
        this.confirmNotDownloadableDialog = DialogFactory.createOneButtonDialog(ExtraDataDownloadActivity.this,
                getString(R.string.dialog_download), null, getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Stage.NotDownloadable.process(ExtraDataDownloadActivity.this);
                    }
                });
        this.confirm3gDialog = DialogFactory.createTwoButtonDialogRes(ExtraDataDownloadActivity.this,
                R.string.dialog_download, R.string.dialog_3gcontinue, R.string.dialog_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Stage.Do3g.process(ExtraDataDownloadActivity.this);
                    }
                }, R.string.dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Stage.Cancel3g.process(ExtraDataDownloadActivity.this);
                    }
                });
        this.confirmCompleteDialog = DialogFactory.createOneButtonDialog(ExtraDataDownloadActivity.this,
                getString(R.string.dialog_download), null, getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Stage.Complete.process(ExtraDataDownloadActivity.this);
                    }
                });
        // Dialog for recoverable errors: yes retries from the common data, no leaves the screen.
        this.confirmErrorDialog = DialogFactory.createTwoButtonDialog(ExtraDataDownloadActivity.this,
                getString(R.string.dialog_error), null, getString(R.string.dialog_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Stage.RetryError.process(ExtraDataDownloadActivity.this);
                    }
                }, getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Stage.AbortError.process(ExtraDataDownloadActivity.this);
                    }
                });
        this.confirmAbortErrorDialog = DialogFactory.createOneButtonDialog(ExtraDataDownloadActivity.this,
                getString(R.string.dialog_error), null, getString(R.string.dialog_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Stage.AbortError.process(ExtraDataDownloadActivity.this);
                    }
                });
        // Horizontal, not cancelable, with a maximum set to 100 by JoinProgressListener.setMax.
        // downloadResources shows it during the join and dismisses it afterwards.
        this.joinProgressDialog = new ProgressDialog(ExtraDataDownloadActivity.this);
        this.joinProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.joinProgressDialog.setMessage("ファイルを結合中です...");
        this.joinProgressDialog.setCancelable(false);
        this.setUpWaitDialog();

        // Shown when another app's data is downloading. Yes cancels it, clears the downloading
        // flag, copies the *_tmp entries over the main entries, and starts this app's download.
        this.checkOtherApkExtraDataDialog = DialogFactory.createTwoButtonDialogRes(ExtraDataDownloadActivity.this,
                R.string.dialog_download, R.string.dialog_downloading_other, R.string.dialog_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Stage.CancelClick.process(ExtraDataDownloadActivity.this);
                        setPrefDownloadingFlg("extradata_download_flag", false);
                        exchangeExPref();
                        download(skipflag);
                    }
                }, R.string.dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        toAppTop();
                    }
                });
        this.confirmReselectExtraDataDialog = DialogFactory.createOneButtonDialog(ExtraDataDownloadActivity.this,
                getString(R.string.dialog_download), null, getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Stage.ReselectExtraData.process(ExtraDataDownloadActivity.this);
                    }
                });
        // API 31 and above use TelephonyCallback on the main executor. Older levels use
        // PhoneStateListener. callStateListener keeps whichever was registered so onDestroy can
        // unregister the same object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) // API Level 31
        {
            Log.i("API31", "onCreate: getSystemService");
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            TelephonyCallback callback = new TelephonyCallback() {

                public void onCallStateChanged(int state, String incomingNumber) {
                    if (downloadService != null) {
                        Stage.PhoneCall.process(ExtraDataDownloadActivity.this);
                    }
                }
            };
            telephonyManager.registerTelephonyCallback(getMainExecutor(), callback);
            callStateListener = callback;
        } else    // API Level 31未満
        {
            TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            PhoneStateListener listener = new PhoneStateListener() {

                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    if (downloadService != null) {
                        Stage.PhoneCall.process(ExtraDataDownloadActivity.this);
                    }
                }
            };
            manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
            callStateListener = listener;
        }

        this.confirmNotMountSDDialog = DialogFactory.createOneButtonDialog(ExtraDataDownloadActivity.this,
                getString(R.string.dialog_error), null, getString(R.string.dialog_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Stage.AbortError.process(ExtraDataDownloadActivity.this);
                    }
                });

        // The only button opens ExtraDataUninstallActivity with request code 10, so the user can
        // free space.
        this.fullStorageDialog = DialogFactory.createOneButtonDialog(ExtraDataDownloadActivity.this,
                null, null, getString(R.string.dialog_storage_full_delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(new Intent(
                                ExtraDataDownloadActivity.this,
                                ExtraDataUninstallActivity.class), 10);

                    }
                });

        // Must come before Stage.Create, which reads pref and writes into secondProgressListener.
        this.pref = new PrefStore(PREF_NAME, this);
        this.secondProgressListener = new SecondProgressListener();
        this.joinProgressListener = new JoinProgressListener();

        Stage.Create.process(this);
        // Stays true until onDestroy, and marks that the downloader screen exists.
        pref.setBoolean("DOWNLOADER_SHOWING", true);
        checkPermission();

    }

    private ProgressDialog setUpWaitDialog() {
        this.waitProgressDialog = new ProgressDialog(ExtraDataDownloadActivity.this);
        this.waitProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.waitProgressDialog.setMessage("Loading...");
        this.waitProgressDialog.setCancelable(false);
        return this.waitProgressDialog;
    }

    /**
     * Removes the call-state registration with the same SDK check used to register it, so the cast
     * matches the stored type. Saves progress through Destroy when a service exists, and drops the
     * wait dialog.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("onDestroy");
        pref.setBoolean("DOWNLOADER_SHOWING", false);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            telephonyManager.unregisterTelephonyCallback((TelephonyCallback) callStateListener);
        } else {
            telephonyManager.listen((PhoneStateListener) callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (downloadService != null) {
            Stage.Destroy.process(this);
        } else {
            Stage.TaskKill.process(this);
        }
        if (waitProgressDialog != null) {
            waitProgressDialog.dismiss();
            waitProgressDialog = null;
        }
    }

    @Override
    public void onResume() {
        // Captured before anything else, so every dialog guard in this resume compares against the
        // task now holding the activity.
        taskId = this.getTaskId();
        super.onResume();
        // Re-initialised on each resume, before storage choices are read.
        snwExternalStorageManager.Initialize(this);
        fullScale();
        // Resets the resume marker, so a resume prompt left open across a pause registers new data
        // when confirmed.
        isResume = false;
        downloadService = WebActivity.getDownloadService();
        // Without a service there is nothing to drive, so a message is shown and the screen
        // finishes.
        if (downloadService == null) {
            Logger.showMessage(this, "No Download Service");
            finish();
        } else {
            // Each resume hands this instance's listeners to the shared service, so progress
            // reaches the views of the current instance.
            downloadService.setProgressListener(secondProgressListener);
            downloadService.setJoinProgressListener(joinProgressListener);
            // Foreground state, set true again in onPause. confirmError and the completion step
            // read it to choose between a dialog and a message.
            downloadService.setBackground(false);

            // getIntExtra defaults to -1, so a missing app_id becomes "-1" and onResume throws.
            String appid = Integer.toString(getIntent().getIntExtra("app_id", -1));
            if (appid == null || appid.equals("-1")) {
                throw new IllegalStateException("appid is not specified in Intent.");
            }
            ExtraDataDownloadActivity.appid = appid;
            String packageName = getIntent().getStringExtra("package_name");
            if (packageName == null || packageName.length() == 0) {
                throw new IllegalStateException("packageName is not specified in Intent.");
            }
            this.packageName = packageName;

            // Shows again the dialog dismissed in onPause. A full-storage dialog ends onResume, so
            // no new step starts while the user frees space. Any other dialog is shown and the
            // flow below still runs.
            if (showingDialog != null) {
                showingDialog.show();
                if (showingDialog.equals(fullStorageDialog)) {
                    showingDialog = null;
                    return;
                }
                showingDialog = null;
            }

            // With skipflag set, an existing record for appid continues through DownloadExtra, and
            // otherwise DeleteOld starts a new download.
            if (skipflag) {
                initUi();
                if (downloadService.get(appid) != null) {
                    Stage.DownloadExtra.process(this);
                } else {
                    Stage.DeleteOld.process(this);
                }
            } else {
                Stage.Start.process(this);
            }
        }
    }

    /**
     * Goes on to the download checks, without the storage-select branch, when a permitted URI
     * already exists. Otherwise it calls snwExternalStorageManager.k, whose cancel callback
     * continues the same way.
     */
    void showRequestPermissionDialog() {
        if (snwExternalStorageManager.getPermittedUri() != null) {
            checkOtherDownloading(false);
        } else {
            snwExternalStorageManager.k(
                    new snwExternalStorageManager.ICancelCallback() {
                        @Override
                        public void onCancel() {
                            checkOtherDownloading(false);
                        }
                    });
        }
    }

    /**
     * Continues with the download checks only when the storage manager reports the result as
     * handled. Other results, including request code 10 from the uninstall screen, do nothing
     * here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (snwExternalStorageManager.onActivityResult(requestCode, resultCode, data)) {
            checkOtherDownloading(false);
        }
    }

    /**
     * Marks the service as in the background, fetching it first if it is still null. It then
     * remembers and dismisses the first showing dialog in the list order, so at most one dialog is
     * restored in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (downloadService != null) {
            downloadService.setBackground(true);
        } else {
            downloadService = WebActivity.getDownloadService();
            if (downloadService != null) {
                downloadService.setBackground(true);
            }
        }
        showingDialog = null;

        for (Dialog dialog : Arrays.asList(confirmDownloadNoSdDialog, confirmDownloadDialog,
                confirmDownloadRes2ptNoSd, confirmDownloadRes2pt, confirmNotDownloadableDialog,
                confirm3gDialog, confirmReselectExtraDataDialog, confirmDeleteOldDialog,
                confirmCancelDialog, confirmErrorDialog, confirmAbortErrorDialog, confirmCompleteDialog,
                fullStorageDialog)) {
            if (dialog.isShowing()) {
                showingDialog = dialog;
                dialog.dismiss();
                break;
            }
        }

        if (downloadService != null) {
            Stage.Background.process(this);
        } else {
            Stage.TaskKill.process(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Set by downloadNew: the large variant's path in the two-variant branch, or the chosen
     * variant's URL in the single branch. downloadExtraData reads it for a large download.
     */
    private String _baseUrl;
    private String _baseUrlSmall;
    /**
     * Snapshot taken in checkOtherDownloading and sent with every isNewestResources call.
     */
    private boolean _dHasResource;
    private int _dDBs;
    /**
     * Trail of single letters appended at each decision point. The whole trail is sent with each
     * server query and logged in toApp. It is never cleared, so it grows for the life of the
     * instance.
     */
    private StringBuilder _dPath = new StringBuilder();
    /**
     * Decides whether the single-variant prompt offers a place choice. It is true only when
     * sd_card_flag is set and ExtraDataDao.isExternalServer(appid) holds.
     */
    private boolean externalSaveAvailable;
    private int newestContentVersion;
    private int newestContentVersionSmall;
    /**
     * Set by downloadResume and read by downloadExtraData: when true, the existing record is kept
     * and no new extra data is registered.
     */
    private boolean isResume = false;

    /**
     * Runs three checks in order in the background and stops at the first failure: connectivity,
     * free storage, then whether the service can write the app's data. On a write failure it calls
     * uninstall(appid), only printing an IOException, and shows the full-storage dialog with the
     * size needed. When every check passes, checkContinue decides about mobile data.
     */
    synchronized void checkDownloadable() {
        new BackgroundTask<Void>() {
            @Override
            protected Runnable doInBackground(Void... params) {
                if (!ConnectionChecker.getInstance().isConnected()) {
                    _dPath.append("n");
                    return new Runnable() {
                        @Override
                        public void run() {
                            // A null error makes confirmError use its generic error text rather
                            // than the network message passed here.
                            confirmError(null, getString(R.string.dialog_network_error));
                        }
                    };
                }
                if (!StorageUtil.hasEnoughStorage()) {
                    _dPath.append("l");
                    return new Runnable() {
                        @Override
                        public void run() {
                            confirmNotDownloadableDialog.setMessage(getString(R.string.dialog_strage_full));
                            confirmNotDownloadableDialog.show();
                            showingDialog = confirmNotDownloadableDialog;
                        }
                    };
                }
                if (!downloadService.isWritable(appid)) {
                    _dPath.append("m");
                    final String message = String.format(getString(R.string.dialog_storage_full),
                            downloadService.getNeededFreeSize(appid) + "") + "\n\n"
                            + getString(R.string.dialog_storage_full2);

                    try {
                        downloadService.uninstall(appid);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return new Runnable() {
                        @Override
                        public void run() {
                            fullStorageDialog.setMessage(message);
                            fullStorageDialog.show();
                            showingDialog = fullStorageDialog;
                        }
                    };
                }
                _dPath.append("o");
                return new Runnable() {
                    @Override
                    public void run() {
                        checkContinue();
                    }
                };
            }
        }.execute();
    }

    void checkContinue() {
        // On mobile data the user is asked first, unless skipflag is set. The no branch also
        // clears skipflag so later checks ask again.
        if (ConnectionChecker.getInstance().isMobileNetwork() && !skipflag) {
            _dPath.append("p");
            confirm3gDialog.show();
        } else {
            _dPath.append("q");
            skipflag = false;
            downloadResources();
        }
    }

    /**
     * Sends the start log row, then downloads in the background every resource not yet completed,
     * joins them, marks the app complete and shows completion. The requestLogPost(0) call blocks
     * this thread for up to 60 seconds before the task starts. Cancel, a newer call or a cleared
     * downloading flag stops the task between files. onPostExecute always sends an end row.
     */
    synchronized void downloadResources() {
        current_dl_start_time = System.currentTimeMillis();
        ExtraDataDownloadActivity.requestLogPost(0);
        Logger.debug("current_dl_start_time:" + current_dl_start_time);
        new BackgroundTask<Void>() {
            long dl_start_time = 0;

            @Override
            protected void onPreExecute() {
                // The progress layout replaces the dialog-only screen here.
                setContentView(contentView);
                dismissWaitProgressDialog();
                setPrefDownloadingFlg("extradata_download_flag", true);
                downloadFileName = "";
                dl_start_time = current_dl_start_time;
                Logger.debug("dl_start_time:" + dl_start_time);
            }

            @Override
            protected Runnable doInBackground(Void... params) {
                Logger.debug("dl_start_time:" + dl_start_time);
                try {
                    final List<ResourceItem> resources = downloadService.getResources(appid);

                    downloadService.setAppid(appid);
                    downloadService.setPackageName(packageName);
                    String appName = appManager.getTitle(packageName);

                    // Another downloadResources call started since this task's onPreExecute, so
                    // this task stops with no further step.
                    if (current_dl_start_time != dl_start_time) {
                        return null;
                    }

                    // ステータスバー通知制御
                    NotificationUtil.showNotification(
                            ExtraDataDownloadActivity.this,
                            packageName,
                            String.format(
                                    getString(R.string.notify_downloading),
                                    appName), false, true);

                    downloadService.setCanceled(false);
                    //集計表示
                    total = 0;
                    current = 0;
                    long totalSize = 0;
                    long totalFromCompleted = 0;
                    // Sums sizes over all resources and counts completed ones as already done.
                    // Sizes 100, 200 and 300 with only the first completed give total 600 and
                    // current 100, so the bar starts at floor(100 * 100f / 600) = 16.
                    for (ResourceItem resource : resources) {
                        totalSize += resource.getSize();
                        if (resource.isCompleted()) {
                            totalFromCompleted += resource.getSize();
                            Log.d("", "current=" + totalFromCompleted);
                        }
                        Log.d("", "size=" + resource.getSize() + "comp=" + resource.isCompleted() + "total=" + totalSize);
                    }
                    total = totalSize;
                    current = totalFromCompleted;
                    secondProgressListener.averageSpeed = 0;
                    secondProgressListener.speedCount = 0;
                    downloadService.setDownloading(true);

                    setDownLoadLongText();

                    // 開始時に時間設定
                    secondProgressListener.previousTime = System.currentTimeMillis();

                    publishProgress(new Runnable() {
                        @Override
                        public void run() {
                            progressBar
                                    .setProgress(
                                            (int) Math.floor(current * 100f / total));
                            secondProgressListener.onProgress(0);
                        }

                    });
                    // For each resource: the secondary counter is reset and its cap starts at
                    // current. Completed resources are skipped. A resource whose CRC already
                    // matches is marked completed with no download. Any other resource is
                    // downloaded and unzipped with retries.
                    for (ResourceItem data : resources) {
                        secondProgressListener.secondCurrent = 0;
                        secondProgressMax = current;
                        Logger.debug("current_dl_start_time:" + current_dl_start_time + ",dl_start_time:" + dl_start_time);
                        if (current_dl_start_time != dl_start_time) {
                            return null;
                        }
                        if (!data.isCompleted()) {
                            ExtraDataDao dao = new ExtraDataDao(ExtraDataDownloadActivity.this);
                            ResourceDatabase db = new ResourceDatabase(
                                    ExtraDataDownloadActivity.this);
                            if (!dao.isCrcMatched(appid, data)) {
                                downloadFileName = data.getFileName();
                                secondProgressMax += data.getSize();

                                // cnt goes up only after a caught failure and is tested before the
                                // increment, so failures at cnt 0 to 3 retry and the fifth failure
                                // (cnt 4) throws. FileNotFoundException and other IOExceptions are
                                // rethrown as ExtraDataWriteFailException. An
                                // IllegalStateException stays one. Any other exception leaves at
                                // once.
                                int cnt = 0;
                                for (; ; ) {
                                    try {
                                        downloadService.downloadResource(appid, data);
                                        Logger.debug("download end:" + data.getFileName());

                                        downloadService.unZipResource(appid, data);
                                        Logger.debug("unzip end:" + data.getFileName());

                                        break;
                                    } catch (ExtraDataWriteFailException e) {
                                        Logger.debug(e + "");
                                        if (cnt > 3) {
                                            Logger.debug("error_count:" + cnt);
                                            throw new ExtraDataWriteFailException(e.getMessage(), e);
                                        }
                                    } catch (IllegalStateException e) {
                                        Logger.debug(e + "");
                                        if (cnt > 3) {
                                            Logger.debug("error_count:" + cnt);
                                            throw new IllegalStateException(e.getMessage(), e);
                                        }
                                    } catch (FileNotFoundException e) {
                                        Logger.debug(e + "");
                                        if (cnt > 3) {
                                            Logger.debug("error_count:" + cnt);
                                            throw new ExtraDataWriteFailException(e.getMessage(), e);
                                        }
                                    } catch (IOException e) {
                                        Logger.debug(e + "");
                                        if (cnt > 3) {
                                            Logger.debug("error_count:" + cnt);
                                            Logger.logException("", e);
                                            throw new ExtraDataWriteFailException(e.getMessage(), e);
                                        }
                                    }
                                    cnt++;
                                }
                            } else {
                                db.markCompleted(data);
                                data.setCompleted(true);
                            }
                            // Counts both downloaded files and files accepted by CRC, so the
                            // primary bar advances either way.
                            current += data.getSize();
                        }

                        // Read after each resource, so a cancel waits for the current file to
                        // finish. This path clears the downloading flag and returns to the caller
                        // with RESULT_CANCELED.
                        if (downloadService.isCanceled()) {
                            downloadService.setDownloading(false);
                            return new Runnable() {
                                @Override
                                public void run() {
                                    titleTextView.setText("");
                                    toAppTop();
                                }
                            };
                        }
                        publishProgress(new Runnable() {
                            @Override
                            public void run() {
                                progressBar
                                        .setProgress(
                                                (int) Math.floor(current * 100f / total));
                                secondProgressListener.onProgress(0);
                            }
                        });
                    }
                    // Stops silently when a cancel came after the last file or the downloading
                    // flag was cleared elsewhere.
                    if (downloadService.isCanceled() || !downloadService.isDownloading()) {
                        return null;
                    }
                    publishProgress(new Runnable() {
                        @Override
                        public void run() {
                            // The join dialog counts resources, so its percentage moves by one
                            // resource at a time.
                            joinProgressListener.setMax(resources.size());
                            joinProgressDialog
                                    .setMessage(downloadService.getTitle(appid)
                                            + "の追加データを結合中です。");
                            if (!ExtraDataDownloadActivity.this.isFinishing()) {
                                joinProgressDialog
                                        .show();
                            } else {
                                // 追加データを結合中ですの表示をする
                                Logger.showMessage(ExtraDataDownloadActivity.this, "追加データを結合中です...");
                            }
                        }
                    });
                    if (current_dl_start_time != dl_start_time) {
                        return null;
                    }

                    // The service was given joinProgressListener in onResume.
                    downloadService.joinResources(appid);

                    publishProgress(new Runnable() {
                        @Override
                        public void run() {
                            joinProgressDialog.dismiss();
                            titleTextView.setText("");
                        }
                    });
                    // Marks completion and reports the variant to the server before clearing the
                    // downloading flag, so the flag clears only after both calls succeed.
                    downloadService.setCompleted(appid);

                    downloadService.sendIsInstallSmallToServer(appid, packageName);
                    setPrefDownloadingFlg("extradata_download_flag", false);

                    String title = downloadService.getTitle(appid);
                    final String message = String.format(getString(R.string.dialog_dl_complete),
                            title);
                    // A finishing or backgrounded activity gets a message and goes directly to
                    // toApp. A visible one gets the completion dialog, whose button runs Complete.
                    if (!isFinishing()) {
                        publishProgress(new Runnable() {
                            @Override
                            public void run() {
                                if (confirmCancelDialog.isShowing()) {
                                    confirmCancelDialog.dismiss();
                                }
                                confirmCompleteDialog.setMessage(message);
                            }
                        });
                        if (!downloadService.isBackground()) {
                            publishProgress(new Runnable() {
                                @Override
                                public void run() {
                                    confirmCompleteDialog.show();
                                }
                            });
                        } else {
                            publishProgress(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.debug("");
                                    Logger.showMessage(ExtraDataDownloadActivity.this, message);
                                    toApp();
                                }
                            });
                        }
                    } else {
                        publishProgress(new Runnable() {
                            @Override
                            public void run() {
                                Logger.showMessage(ExtraDataDownloadActivity.this, message);
                                toApp();
                            }
                        });
                    }

                    downloadService.setDownloading(false);
                    NotificationUtil.cancelNotification(ExtraDataDownloadActivity.this);
                } catch (final IllegalStateException e) {
                    return new Runnable() {
                        @Override
                        public void run() {
                            Logger.verbose(" download illeagal " + e.getMessage());
                            downloadService.setDownloading(false);
                            confirmError(e, getString(R.string.dialog_error_occured));
                            showDownloadFailNotification();
                        }
                    };
                } catch (final IOException e) {
                    return new Runnable() {
                        @Override
                        public void run() {
                            IOException error = e;
                            if (joinProgressDialog.isShowing()) {
                                joinProgressDialog.dismiss();
                            }
                            downloadService.setDownloading(false);

                            if (StorageUtil.isStorageFull()) {
                                error = new ExtraDataStrageFullException();
                            }
                            confirmError(error, null);
                            showDownloadFailNotification();
                        }
                    };
                } catch (final Exception e) {
                    return new Runnable() {
                        @Override
                        public void run() {
                            downloadService.setDownloading(false);

                            Logger.logException("Exception ", e);
                            confirmError(e, getString(R.string.dialog_error_occured));

                            showDownloadFailNotification();
                        }
                    };
                }
                // Normal end: every UI step was already queued through publishProgress, so no
                // further step is returned.
                return null;

            }

            // Reports output type 2 only when the primary bar reads 100 and the service marks the
            // app complete. Canceled, stale and failed runs report 1. The bar reaches 100 only
            // when current equals total, for example 600 of 600.
            @Override
            protected void onPostExecute(Runnable runnable) {
                super.onPostExecute(runnable);
                if (progressBar.getProgress() == 100 && downloadService.isCompleted(appid)) {
                    requestLogPost(2);
                } else {
                    requestLogPost(1);
                }
            }
        }.execute();
    }

    /**
     * Posts the failure notification with the app's title and clears the downloading flag.
     */
    private void showDownloadFailNotification() {
        String appTitle = appManager.getTitle(packageName);
        NotificationUtil.showNotification(
                this,
                packageName,
                String.format(getString(R.string.notify_download_fail), appTitle),
                true, true);
        setPrefDownloadingFlg("extradata_download_flag", false);
    }

    /**
     * Posts the completion notification and clears the downloading flag. The last two arguments
     * differ from the failure notification.
     */
    private void showDownloadCompleteNotification() {
        String appTitle = appManager.getTitle(packageName);

        NotificationUtil.showNotification(
                ExtraDataDownloadActivity.this,
                packageName,
                String.format(getString(R.string.notify_download_complete), appTitle),
                true, false);
        setPrefDownloadingFlg("extradata_download_flag", false);
    }

    /**
     * While a download is running, the primary bar is redrawn from the current and total values
     * that Stage.Create may have restored. Otherwise the title and bar are cleared. In both cases
     * the secondary bar and ETA are reset and progress updates are turned back on.
     */
    void initUi() {
        if (downloadService.isDownloading()) {
            Logger.debug("initUi not downloading");
            progressBar.setProgress((int) (current * 100f / total));
        } else {
            Logger.debug("initUi downloading");
            titleTextView.setText("");
            progressBar.setProgress(0);
        }
        progressBar.setSecondaryProgress(0);
        etaTextView.setText("");
        etaTextView.setVisibility(View.GONE);
        secondProgressListener.offProgress = false;
    }

    /**
     * Chooses how to start. When storage is mounted on a PC, the user gets an error that ends the
     * screen. With checkAll, usable external storage and sd_card_flag, the user goes to storage
     * selection, which comes back here with checkAll false. Otherwise it takes the resource
     * snapshot and either asks to abandon another app's download, resumes the loop for this app,
     * or starts download.
     */
    void checkOtherDownloading(boolean checkAll) {
        // 自動判別チェック
        boolean sd_card_flag = getSharedPreferences("sd_status_pref", Context.MODE_PRIVATE).getBoolean("sd_card_flag", false);

        if (StorageUtil.isMountedOnPc()) {
            confirmNotMountSDDialog.setMessage(getString(R.string.dialog_sdcard_moutedPC));
            confirmNotMountSDDialog.show();
        } else if (checkAll && snwExternalStorageManager.isExternalStorageEnabled() && sd_card_flag) {
            // ストレージ選択画面へ遷移
            Stage.ExternalStorageSelect.process(this);


        } else {
            // Taken here and sent with every later isNewestResources query from this instance.
            _dHasResource = downloadService.hasResource(appid);
            _dDBs = downloadService.getDBCount();

            if (downloadService.isDownloading()) {
                String downloadingAppid = downloadService.getAppid();
                if (!appid.equals(downloadingAppid)) {
                    String appTitle = downloadService.getTitle(downloadingAppid);
                    String msg = String.format(
                            getString(R.string.dialog_downloading_other_app),
                            appTitle);
                    checkOtherApkExtraDataDialog.setMessage(msg);
                    checkOtherApkExtraDataDialog.show();
                } else {
                    // 同一アプリのデータをダウンロード中
                    this.downloadResources();
                }
            } else {
                this.download(skipflag);
            }
        }
    }

    /**
     * Checks again whether the app's data can be used as it is. When not marked complete, each
     * resource's CRC is checked in order, and matching ones are marked completed. The first
     * mismatch stops the loop, leaving earlier resources marked. If all match, including an empty
     * list, the app is marked complete. Complete and newest go to toApp; otherwise the user is
     * asked to reselect.
     */
    void checkOtherExtraDataResource() {
        new BackgroundTask<Void>() {

            @Override
            protected void onPreExecute() {
                showWaitProgressDialog();
            }

            @Override
            protected Runnable doInBackground(Void... params) {
                try {
                    boolean isCompleted = downloadService.isCompleted(appid);
                    int version = downloadService.getVersion(appid);
                    int isSmall = downloadService.getIsInstallSmall(appid);
                    JSONObject returnedJson = downloadService.isNewestResources(appid, version, isSmall, _dHasResource, _dDBs, _dPath.append("W").toString());

                    boolean isNewest = returnedJson.getBoolean("is_newest");
                    Logger.info("isnewest ? " + isNewest);
                    if (!isCompleted) {
                        boolean allCrcMatched = true;
                        ExtraDataDao dao = new ExtraDataDao(ExtraDataDownloadActivity.this);
                        ResourceDatabase dbLocal = new ResourceDatabase(ExtraDataDownloadActivity.this);
                        for (ResourceItem data : dao.getResourceList(appid)) {
                            if (dao.isCrcMatched(appid, data)) {
                                dbLocal.markCompleted(data);
                                data.setCompleted(true);
                            } else {
                                // 一度でも不正だったら、無条件でスルー
                                allCrcMatched = false;
                                break;
                            }
                        }
                        if (allCrcMatched) {
                            dao.markCompleted(appid);
                            isCompleted = true;
                        }

                    }

                    if (isCompleted && isNewest) {
                        return new Runnable() {
                            @Override
                            public void run() {
                                dismissWaitProgressDialog();
                                toApp();
                            }
                        };
                    } else {
                        final String title = downloadService.getTitle(appid);
                        return new Runnable() {
                            @Override
                            public void run() {
                                dismissWaitProgressDialog();
                                confirmReselectExtraDataDialog.setMessage(String.format(
                                        getString(R.string.dialog_reselect_app),
                                        title));
                                confirmReselectExtraDataDialog.show();
                            }
                        };
                    }
                } catch (final IOException e) {
                    return new Runnable() {
                        @Override
                        public void run() {
                            confirmError(e, getString(R.string.dialog_network_error));
                        }
                    };
                } catch (final JSONException e) {
                    return new Runnable() {
                        @Override
                        public void run() {
                            confirmError(e, getString(R.string.dialog_network_error));
                        }
                    };
                }
            }
        }.execute();
    }

    /**
     * Picks the dialog from the error's type; the message argument is replaced on every path.
     * Network errors use the retry dialog, shown only in the foreground. Full storage and
     * common-data errors show their own dialogs and return. A plain IOException finishes the
     * screen silently. Any other error, including null, uses the abort dialog, or in the
     * background a message and a direct cancel.
     */
    synchronized void confirmError(Throwable error, String message) {
        if (confirmCancelDialog.isShowing()) {
            confirmCancelDialog.dismiss();
        }
        if (error instanceof ExtraDataNetworkException) {
            Logger.logError("netWorkError ! 理由はわからない2", error);

            message = getString(R.string.dialog_network_error);
            confirmErrorDialog.setMessage(message);
            if (!downloadService.isBackground()) {
                confirmErrorDialog.show();
            }
        } else {
            if (error instanceof ExtraDataBrokenException) {
                message = getString(R.string.dialog_dl_data_broken);

            } else if (error instanceof ExtraDataWriteFailException) {
                message = getString(R.string.dialog_dl_write_fail);

            } else if (error instanceof ExtraDataStrageFullException) {
                message = String.format(getString(R.string.dialog_storage_full),
                        downloadService.getNeededFreeSize(appid) + "") + "\n\n"
                        + getString(R.string.dialog_storage_full2);
                fullStorageDialog.setMessage(message);
                fullStorageDialog.show();
                showingDialog = fullStorageDialog;
                return;
            } else if (error instanceof CommonDataException) {
                message = getString(R.string.dialog_common_data_error);
                confirmAbortErrorDialog.setMessage(message);
                confirmAbortErrorDialog.show();
                showingDialog = confirmAbortErrorDialog;
                return;
            } else if (error instanceof ZipException) {
                message = getString(R.string.dialog_dl_data_zip_broken);
            } else if (error instanceof IOException) {
                finish();
                return;
            } else {
                message = getString(R.string.dialog_error_occured);
            }
            Logger.logError(message, error);
            confirmAbortErrorDialog.setMessage(message);
            if (!downloadService.isBackground()) {
                confirmAbortErrorDialog.show();
            } else {
                // In the background no dialog is shown. The Runnable runs at once on this thread,
                // cancels, clears the flag and ends with RESULT_CANCELED.
                final String title = downloadService.getTitle(appid);
                final String messageStr = String.format(getString(R.string.dialog_dl_failure),
                        title);
                new Runnable() {
                    @Override
                    public void run() {
                        // ErrorDialogの挙動を真似
                        Logger.showMessage(ExtraDataDownloadActivity.this, messageStr);
                        Stage.CancelClick.process(ExtraDataDownloadActivity.this);
                        setPrefDownloadingFlg("extradata_download_flag", false);
                        toAppTop();
                    }
                }.run();
            }
            // Set in both branches, so onResume shows the abort dialog again after a pause.
            showingDialog = confirmAbortErrorDialog;
        }
    }

    /**
     * Shows the wait dialog and fetches the common data first.
     */
    void download(boolean skipNewConfirm) {
        // The wait dialog stays up through the common data fetch; only failure paths dismiss it
        // there.
        showWaitProgressDialog();

        if (downloadMetaDataTaskHandler == null) {
            downloadMetaDataTaskHandler = new DownloadMetaDataTaskHandler(this);
        }

        downloadCommonData(skipNewConfirm);
    }

    /**
     * Reports whether the figure data step succeeded; toApp finishes only on true.
     */
    private interface DownloadFigureCallback {
        void run(boolean success);
    }

    /**
     * Turns progress updates off, then fetches figure data in the background, except in app states
     * 5 and 6, which skip the fetch and count as success. Any exception shows the figure error
     * dialog and reports false. offProgress is turned back on only on success.
     */
    void downloadFigure(final DownloadFigureCallback callback) {
        new BackgroundTask<Void>() {
            @Override
            protected void onPreExecute() {
                showWaitProgressDialog();
                secondProgressListener.offProgress = true;
            }

            @Override
            protected Runnable doInBackground(Void... params) {
                try {
                    switch (AppConfig.appState) {
                        case 5:
                        case 6:
                            break;
                        default:
                            downloadService.downloadFigure();
                    }
                } catch (final Exception e) {
                    return new Runnable() {
                        @Override
                        public void run() {
                            dismissWaitProgressDialog();
                            showFigureDataErrorDialog();
                            callback.run(false);
                        }
                    };
                }
                return new Runnable() {
                    @Override
                    public void run() {
                        secondProgressListener.offProgress = false;
                        dismissWaitProgressDialog();
                        callback.run(true);
                    }
                };
            }
        }.execute();
    }

    /**
     * Shown only while the task id captured in onResume matches the current one. Its button leaves
     * the screen with RESULT_CANCELED.
     */
    private void showFigureDataErrorDialog() {
        Logger.debug("current Context taskId=" + this.getTaskId());
        Logger.debug("show dialog Context taskId=" + taskId);
        if (taskId == this.getTaskId()) {
            DialogFactory.createOneButtonDialog(ExtraDataDownloadActivity.this, getString(R.string.dialog_error),
                    getString(R.string.dialog_figure_error), getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Stage.AbortError.process(ExtraDataDownloadActivity.this);
                        }
                    }).show();
        }
    }

    /**
     * Starts a fresh download decision. It asks the server, with version -3, for the normal and
     * light versions, and fetches the normal URL and, when isExtSmallFlg is "1", the small URL. An
     * empty base URL goes directly to toApp. With a small variant and skip false it shows the
     * two-variant prompt. Otherwise it registers data at once when skip is set, or shows the
     * single prompt with or without a place choice.
     */
    void downloadNew(final boolean skip) {
        new BackgroundTask<Void>() {
            @Override
            protected void onPreExecute() {
                initUi();
                showWaitProgressDialog();
            }

            @Override
            protected Runnable doInBackground(Void... params) {
                try {
                    // 問い合わせ
                    JSONObject returnedJson = downloadService.isNewestResources(appid, -3, 0, _dHasResource, _dDBs, _dPath.append("Z").toString());
                    Logger.debug("downloadNew");
                    newestContentVersion = returnedJson.getInt("normal_version");
                    newestContentVersionSmall = returnedJson.getInt("light_version");

                    JSONObject resourceJson = downloadService.getResourcesUrl(appid, 0);
                    String baseUrl = resourceJson.getString("url");

                    // Only the exact string "1" counts; any other value leaves the small URL as
                    // "".
                    boolean smallFlg = returnedJson.getString("isExtSmallFlg").equals("1");
                    String baseUrlSmall = smallFlg ? downloadService.getResourcesUrl(appid, 1).getString("url") : "";

                    // ダウンロード済
                    if (AppIdResolver.isEmptyUrl(baseUrl)) {
                        return new Runnable() {
                            @Override
                            public void run() {
                                dismissWaitProgressDialog();
                                toApp();
                            }
                        };
                    }
                    // 自動判別チェック
                    boolean sd_card_flag = getSharedPreferences("sd_status_pref",
                            Context.MODE_PRIVATE).getBoolean("sd_card_flag", false);
                    // With sd_card_flag off, external saving is switched off here, whatever an
                    // earlier choice was.
                    if (sd_card_flag) {
                        Logger.debug("download_check 02");
                        externalSaveAvailable = ExtraDataDao.isExternalServer(appid);
                    } else {
                        externalSaveAvailable = false;
                        externalSave = false;
                    }
                    Logger.debug("externalSaveAvailable: " + externalSaveAvailable);
                    // Both variants are looked up with internal storage and no URI, only to get
                    // their paths, title and sizes for the button labels.
                    if (smallFlg && !skip) {
                        ResourceFile data = downloadService.downloadExtraData(appid, baseUrlSmall,
                                newestContentVersionSmall, true, false, null);
                        ResourceFile dataLarge = downloadService.downloadExtraData(appid, baseUrl,
                                newestContentVersion, false, false, null);
                        _baseUrlSmall = data.getPath();
                        _baseUrl = dataLarge.getPath();
                        String title = data.getTitle();
                        final String dialogSmallText = makeDownloadRes2PtString(title);
                        final String largeButtonText = getString(R.string.dialog_dl_res2pt_btn_large,
                                makeDownloadSizeText(dataLarge));
                        final String smallButtonText = getString(R.string.dialog_dl_res2pt_btn_small,
                                makeDownloadSizeText(data));
                        final String msgInnerPlaceBtn = getString(R.string.dialog_dl_res_place_btn_inner,
                                Long.toString(StorageUtil.getFreeBytes() / 1024 / 1024));
                        String msgExternalPlaceBtn = "";
                        if (snwExternalStorageManager.getPermittedUri() != null) {
                            File[] paths = getExternalFilesDirs(null);
                            long freeMb = -1;
                            //外部ストレージの判断と外部ストレージの空き容量を取得
                            try {
                                // The second entry of getExternalFilesDirs is taken as the
                                // removable volume. Free MB is block size times available blocks,
                                // divided down. No second entry or any exception leaves -1, which
                                // labels the button as no SD.
                                if (paths.length > 1) {
                                    StatFs st = new StatFs(paths[1].getAbsolutePath());
                                    freeMb = st.getBlockSizeLong() * st.getAvailableBlocksLong() / 1024 / 1024;
                                }
                            } catch (Exception e) {
                                freeMb = -1;
                            }
                            if (freeMb != -1) {
                                msgExternalPlaceBtn = getString(R.string.dialog_dl_res_place_btn_external, Long.toString(freeMb));
                            } else {
                                msgExternalPlaceBtn = getString(R.string.dialog_dl_res_place_btn_sd_none);
                            }
                        } else {
                            msgExternalPlaceBtn = getString(R.string.dialog_dl_res_place_btn_sd_none);
                        }
                        // Without a usable SD volume, a stored external choice is dropped, so the
                        // dialog cannot start with external selected.
                        if (msgExternalPlaceBtn.equals(getString(R.string.dialog_dl_res_place_btn_sd_none))) {
                            externalSave = false;
                        }

                        final String msgExternalPlaceText = msgExternalPlaceBtn;

                        return new Runnable() {
                            @Override
                            public void run() {
                                confirmDownloadRes2ptText.setText(dialogSmallText);

                                dismissWaitProgressDialog();
                                confirmDownloadRes2ptLarge.setTextOn(largeButtonText);
                                confirmDownloadRes2ptLarge.setTextOff(largeButtonText);
                                confirmDownloadRes2ptLarge.setChecked(!downloadSmall);
                                confirmDownloadRes2ptSmall.setTextOn(smallButtonText);
                                confirmDownloadRes2ptSmall.setTextOff(smallButtonText);
                                confirmDownloadRes2ptSmall.setChecked(downloadSmall);
                                confirmDownloadRes2ptInner.setText(msgInnerPlaceBtn);
                                confirmDownloadRes2ptInner.setTextOn(msgInnerPlaceBtn);
                                confirmDownloadRes2ptInner.setTextOff(msgInnerPlaceBtn);
                                confirmDownloadRes2ptInner.setChecked(!externalSave);
                                confirmDownloadRes2ptExternal.setTextOn(msgExternalPlaceText);
                                confirmDownloadRes2ptExternal.setTextOff(msgExternalPlaceText);
                                confirmDownloadRes2ptExternal.setChecked(externalSave);
                                boolean sd_card_flag = getSharedPreferences("sd_status_pref",
                                        Context.MODE_PRIVATE).getBoolean("sd_card_flag", false);
                                if (sd_card_flag) {
                                    confirmDownloadRes2ptDialogPlaceLayout.setVisibility(View.VISIBLE);
                                    confirmDownloadRes2ptSdDelayNotice.setVisibility(View.VISIBLE);
                                } else {
                                    confirmDownloadRes2ptDialogPlaceLayout.setVisibility(View.GONE);
                                    confirmDownloadRes2ptSdDelayNotice.setVisibility(View.GONE);
                                }
                                // Backgrounds follow the preselected variant, the same way the
                                // toggle listeners redraw them.
                                if (downloadSmall) {
                                    confirmDownloadRes2ptSmall.setBackgroundDrawable(getResources().getDrawable(
                                            R.drawable.dialog_btn_right_on));
                                    confirmDownloadRes2ptLarge.setBackgroundDrawable(getResources().getDrawable(
                                            R.drawable.dialog_btn_left_off));
                                } else {
                                    confirmDownloadRes2ptLarge.setBackgroundDrawable(getResources().getDrawable(
                                            R.drawable.dialog_btn_left_on));
                                    confirmDownloadRes2ptSmall.setBackgroundDrawable(getResources().getDrawable(
                                            R.drawable.dialog_btn_right_off));
                                }
                                // With no SD volume, the external button is styled as unavailable
                                // and the place row is hidden, overriding the visibility set from
                                // sd_card_flag just above.
                                if (msgExternalPlaceText.equals(getString(R.string.dialog_dl_res_place_btn_sd_none))) {
                                    confirmDownloadRes2ptInner.setBackgroundDrawable(getResources().getDrawable(
                                            R.drawable.dialog_btn_left_on));
                                    confirmDownloadRes2ptExternal.setBackgroundDrawable(getResources().getDrawable(
                                            R.drawable.dialog_btn_nosd));
                                    confirmDownloadRes2ptExternal.setTextColor(Color.RED);
                                    confirmDownloadRes2ptDialogPlaceLayout
                                            .setVisibility(View.GONE);
                                    confirmDownloadRes2ptSdDelayNotice.setVisibility(View.GONE);

                                } else {
                                    if (externalSave) {
                                        confirmDownloadRes2ptExternal
                                                .setBackgroundDrawable(getResources().getDrawable(
                                                        R.drawable.dialog_btn_right_on));

                                        confirmDownloadRes2ptExternal.setTextColor(Color.WHITE);

                                        confirmDownloadRes2ptInner
                                                .setBackgroundDrawable(getResources().getDrawable(
                                                        R.drawable.dialog_btn_left_off));

                                    } else {
                                        confirmDownloadRes2ptInner.setBackgroundDrawable(getResources().getDrawable(
                                                R.drawable.dialog_btn_left_on));

                                        confirmDownloadRes2ptExternal
                                                .setBackgroundDrawable(getResources().getDrawable(
                                                        R.drawable.dialog_btn_right_off));
                                        confirmDownloadRes2ptExternal.setTextColor(Color.WHITE);

                                    }
                                }
                                confirmDownloadRes2pt.show();
                            }
                        };
                    } else {
                        // Without a small variant the large one is taken, whatever an earlier app chose.
                        downloadSmall = downloadSmall && smallFlg;
                        _baseUrl = downloadSmall ? baseUrlSmall : baseUrl;
                        ResourceFile data = downloadService.downloadExtraData(appid, downloadSmall ? baseUrlSmall : baseUrl,
                                downloadSmall ? newestContentVersionSmall : newestContentVersion, downloadSmall, externalSave, snwExternalStorageManager.getPermittedUri());

                        // skip comes from DeleteOld: the new record is registered here and the
                        // flow goes straight to the connectivity and storage checks, with no
                        // confirmation.
                        if (skip) {
                            downloadService.newExtraData(appid, downloadSmall ? baseUrlSmall : baseUrl,
                                    downloadSmall ? newestContentVersionSmall : newestContentVersion, downloadSmall, externalSave, snwExternalStorageManager.getPermittedUri());
                            // 確認なし
                            return new Runnable() {
                                @Override
                                public void run() {
                                    dismissWaitProgressDialog();
                                    checkDownloadable();
                                }
                            };
                        }

                        String title = data.getTitle();
                        // Size label in whole MB, rounded up: 1,572,864 bytes gives "\n(2MB)".
                        String totalSize = "\n(" + String.format("%d",
                                (int) Math.ceil(data.getSize() / 1024f / 1024f)) + "MB)";
                        final String dialogText =
                                makeDownloadConfirmString(title, totalSize);
                        // Without external saving available, the prompt offers no place choice;
                        // otherwise the place toggles are filled in the same way as in the
                        // two-variant branch.
                        if (!externalSaveAvailable) {
                            return new Runnable() {
                                @Override
                                public void run() {
                                    dismissWaitProgressDialog();
                                    confirmDownloadNoSdDialogText.setText(dialogText);
                                    confirmDownloadNoSdDialog.show();
                                }
                            };
                        } else {
                            final String msgInnerPlaceBtn = getString(R.string.dialog_dl_res_place_btn_inner,
                                    Long.toString(StorageUtil.getFreeBytes() / 1024 / 1024)
                            );
                            String msgExternalPlaceBtn = "";
                            if (snwExternalStorageManager.getPermittedUri() != null) {
                                File[] paths = getExternalFilesDirs(null);
                                long freeMb = -1;
                                //外部ストレージの判断と外部ストレージの空き容量を取得
                                if (paths.length > 1) {
                                    try {
                                        StatFs st = new StatFs(paths[1].getAbsolutePath());
                                        freeMb = st.getBlockSizeLong() * st.getAvailableBlocksLong() / 1024 / 1024;

                                    } catch (Exception e) {
                                        freeMb = -1;

                                    }
                                }
                                if (freeMb != -1) {
                                    msgExternalPlaceBtn = getString(R.string.dialog_dl_res_place_btn_external, Long.toString(freeMb));
                                } else {
                                    msgExternalPlaceBtn = getString(R.string.dialog_dl_res_place_btn_sd_none);

                                }

                            } else {
                                msgExternalPlaceBtn = getString(R.string.dialog_dl_res_place_btn_sd_none);
                            }
                            final String msgExternalPlaceText = msgExternalPlaceBtn;
                            return new Runnable() {
                                @Override
                                public void run() {
                                    dismissWaitProgressDialog();
                                    confirmDownloadDialogText.setText(dialogText);
                                    confirmDownloadDialogInner.setTextOn(msgInnerPlaceBtn);
                                    confirmDownloadDialogInner.setTextOff(msgInnerPlaceBtn);
                                    confirmDownloadDialogInner.setChecked(!externalSave);
                                    confirmDownloadDialogExternal.setTextOn(msgExternalPlaceText);
                                    confirmDownloadDialogExternal.setTextOff(msgExternalPlaceText);
                                    confirmDownloadDialogExternal.setChecked(externalSave);
                                    boolean sd_card_flag = getSharedPreferences("sd_status_pref",
                                            Context.MODE_PRIVATE).getBoolean("sd_card_flag", false);
                                    if (sd_card_flag) {
                                        confirmDownloadDialogPlaceLayout.setVisibility(View.VISIBLE);
                                        confirmDownloadDialogSdDelayNotice.setVisibility(View.VISIBLE);
                                    } else {
                                        confirmDownloadDialogPlaceLayout.setVisibility(View.GONE);
                                        confirmDownloadDialogSdDelayNotice.setVisibility(View.GONE);
                                    }
                                    if (msgExternalPlaceText.equals(getString(R.string.dialog_dl_res_place_btn_sd_none))) {
                                        confirmDownloadDialogInner.setBackgroundDrawable(getResources().getDrawable(
                                                R.drawable.dialog_btn_left_on));
                                        confirmDownloadDialogExternal.setBackgroundDrawable(getResources().getDrawable(
                                                R.drawable.dialog_btn_nosd));
                                        confirmDownloadDialogExternal.setTextColor(Color.RED);
                                        confirmDownloadDialogPlaceLayout.setVisibility(View.GONE);
                                        confirmDownloadDialogSdDelayNotice.setVisibility(View.GONE);

                                    } else {
                                        if (externalSave) {
                                            confirmDownloadDialogExternal.setBackgroundDrawable(getResources()
                                                    .getDrawable(R.drawable.dialog_btn_right_on));

                                            // テキスト色変更
                                            confirmDownloadDialogExternal.setTextColor(Color.WHITE);

                                            confirmDownloadDialogInner.setBackgroundDrawable(getResources().getDrawable(
                                                    R.drawable.dialog_btn_left_off));
                                        } else {
                                            confirmDownloadDialogInner.setBackgroundDrawable(getResources()
                                                    .getDrawable(R.drawable.dialog_btn_left_on));
                                            confirmDownloadDialogExternal.setBackgroundDrawable(getResources()
                                                    .getDrawable(R.drawable.dialog_btn_right_off));
                                            // テキスト色変更
                                            confirmDownloadDialogExternal.setTextColor(Color.WHITE);
                                        }

                                    }
                                    confirmDownloadDialog.show();
                                }
                            };
                        }
                    }
                } catch (final IllegalStateException e) {
                    return new Runnable() {
                        @Override
                        public void run() {
                            Logger.verbose(" download illeagal4 ");
                            dismissWaitProgressDialog();
                            confirmError(e.getCause() != null ? e.getCause() : e, null);
                        }
                    };
                } catch (final IOException e) {
                    return new Runnable() {
                        @Override
                        public void run() {
                            dismissWaitProgressDialog();
                            confirmError(e, null);
                        }
                    };
                } catch (final JSONException e) {
                    return new Runnable() {
                        @Override
                        public void run() {
                            dismissWaitProgressDialog();
                            confirmError(e, null);
                        }
                    };
                }
            }
        }.execute();
    }



    /**
     * Continues a partial download: isResume makes downloadExtraData keep the existing record.
     * With skip set it goes straight to the checks; otherwise the single-variant prompt shows the
     * stored title and size, and its confirm button passes through DownloadExtra and then
     * DoDownload.
     */
    void downloadResume(boolean skip) {
        isResume = true;

        if (skip) {
            _dPath.append("j");
            checkDownloadable();
        } else {
            _dPath.append("k");
            Logger.debug("downloadResume: " + _dPath.toString());
            new BackgroundTask<Void>() {
                @Override
                protected Runnable doInBackground(Void... params) {
                    String title = downloadService.getTitle(appid);
                    // Size comes from the stored record, rounded up to whole MB as in downloadNew.
                    String totalSize = "\n(" + String.format("%d",
                            (int) Math.ceil(downloadService.getSize(appid) / 1024f / 1024f)) + "MB)";
                    final String dialogText = makeDownloadConfirmString(title, totalSize);
                    return new Runnable() {
                        @Override
                        public void run() {
                            confirmDownloadNoSdDialogText.setText(dialogText);
                            confirmDownloadNoSdDialog.show();
                        }
                    };
                }
            }.execute();
        }
    }

    /**
     * Ends with result code 32 and sets WebActivity.HFflag.
     */
    void toFAQ() {
        this.setResult(32);
        WebActivity.HFflag = true;
        finish();
    }

    /**
     * Fetches figure data before leaving. Only on success does it set RESULT_OK, clear the
     * downloading flag and finish. On failure the figure error dialog takes over.
     */
    void toApp() {
        Logger.debug("_dPath=" + _dPath);
        downloadFigure(new DownloadFigureCallback() {
            @Override
            public void run(boolean success) {
                if (success) {
                    setResult(Activity.RESULT_OK);
                    setPrefDownloadingFlg("extradata_download_flag", false);
                    finish();
                }
            }
        });
    }

    /**
     * Leaves with RESULT_CANCELED and sets WebActivity.HFflag, the same flag toFAQ sets.
     */
    void toAppTop() {
        setResult(Activity.RESULT_CANCELED);
        WebActivity.HFflag = true;
        finish();
    }

    /**
     * Every call here passes "extradata_download_flag". commit writes synchronously, so the flag
     * is on disk before the next step runs.
     */
    private void setPrefDownloadingFlg(String settingName, boolean isDownload) {
        SharedPreferences expref = this.getSharedPreferences("ex_download_pref",
                Context.MODE_PRIVATE);
        // プリファレンスにダウンロード中フラグを建てる
        SharedPreferences.Editor editor = expref.edit();
        editor.putBoolean(settingName, isDownload).commit();
    }

    /**
     * Builds a new dialog each time it shows one, and only when the current one is not showing and
     * the task id still matches.
     */
    private void showWaitProgressDialog() {
        Logger.debug("current Context taskId=" + this.getTaskId());
        Logger.debug("show dialog Context taskId=" + taskId);
        if (taskId == this.getTaskId()) {
            if (waitProgressDialog != null && !waitProgressDialog.isShowing()) {
                setUpWaitDialog().show();
            }
        }
    }

    /**
     * Builds an Intent to WebActivity in a new task, with the launcher action and category and
     * ApiUrls.baseUrl as the url extra.
     */
    public Intent makeIntentForWebActivity() {
        Intent intent = new Intent();
        intent.setClass(this, WebActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("url", ApiUrls.baseUrl);

        return intent;
    }

    // Accessors for ExtraDataDownloadTask and the Runnables of its steps.
    static DownloadService getDownloadService() { return downloadService; }
    static String getAppid() { return appid; }
    static boolean isDownloadSmall() { return downloadSmall; }
    static void setDownloadSmall(boolean value) { downloadSmall = value; }
    static boolean isExternalSave() { return externalSave; }
    static void setExternalSave(boolean value) { externalSave = value; }
    /**
     * These take the instance because the fields they expose are per instance, unlike the static
     * ones above.
     */
    static boolean hasDownloadResource(ExtraDataDownloadActivity a) { return a._dHasResource; }
    static int getDbCount(ExtraDataDownloadActivity a) { return a._dDBs; }
    static StringBuilder getDPath(ExtraDataDownloadActivity a) { return a._dPath; }
    static int getNewestContentVersion(ExtraDataDownloadActivity a) { return a.newestContentVersion; }
    static void setNewestContentVersion(ExtraDataDownloadActivity a, int value) { a.newestContentVersion = value; }
    static int getNewestContentVersionSmall(ExtraDataDownloadActivity a) { return a.newestContentVersionSmall; }
    static void setNewestContentVersionSmall(ExtraDataDownloadActivity a, int value) { a.newestContentVersionSmall = value; }
    static String getAppPackageName(ExtraDataDownloadActivity a) { return a.packageName; }
    static void hideWaitProgressDialog(ExtraDataDownloadActivity a) { a.dismissWaitProgressDialog(); }
    static AlertDialog getConfirmDeleteOldDialog(ExtraDataDownloadActivity a) { return a.confirmDeleteOldDialog; }
}
