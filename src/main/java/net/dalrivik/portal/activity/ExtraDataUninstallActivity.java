/*
 * Lists extra game data for installed related apps, shows device and SD storage usage, and lets
 * the user move data to or from a permitted SD document tree or delete it. onResume rebuilds every
 * view and dialog in setView, then updateStorageInfo redraws the storage bars and calls
 * additionalDataIntegrity, which queries the DAO in the background and fills the adapter. The move
 * and delete dialogs act on the static extraData, and the move task posts start and result records
 * through requestLogPost, which reads the statics moveType, extraData and current_mv_start_time.
 * The static dialogShowing flag with currentDialog lets onResume show again a dialog that onPause
 * dismissed. A wake lock is acquired in onResume and released in onPause.
 */
package net.dalrivik.portal.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.snw.snwLibs.snwExternalStorageManager;
import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.logic.AppManager;
import net.dalrivik.portal.model.AppConfig;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.ExtraBundle;
import net.dalrivik.portal.model.ExtraDataDao;
import net.dalrivik.portal.model.HttpRequest;
import net.dalrivik.portal.model.HttpResponse;
import net.dalrivik.portal.model.ResourceDatabase;
import net.dalrivik.portal.model.ResourceFile;
import net.dalrivik.portal.model.UserAgentManager;
import net.dalrivik.portal.util.AppIdResolver;
import net.dalrivik.portal.util.BackgroundTask;
import net.dalrivik.portal.util.CryptoUtil;
import net.dalrivik.portal.util.DialogFactory;
import net.dalrivik.portal.util.FileUtil;
import net.dalrivik.portal.util.Logger;
import net.dalrivik.portal.util.StorageUtil;
import androidx.documentfile.provider.DocumentFile;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity state is split between instance fields rebuilt on each resume and statics that outlive
 * the instance.
 */
public class ExtraDataUninstallActivity extends BasePortalActivity {
	private static final String URL_HOW_TO_DELETE_DATA = "https://www.google.co.jp/";
	/**
	 * checkAPI29 posts an app_id to this endpoint and reads "result" and "errorCode" from the JSON
	 * reply.
	 */
	private static final String URL_API29 = ApiUrls.BASE_URL + "/gameapp/hasDownloaderApp";
	/**
	 * requestLogPost sends one form-encoded move record per call to this endpoint.
	 */
	private static final String URL_LOG_POST = ApiUrls.BASE_URL + "/downloader/resourceMoveLog";

	// ---------------------------------------------------------------
	// log用の変数
	// 移動元の保存先
	private static int moveType;
	// 移動対象のリソースファイル情報
	private static ResourceFile extraData;

	// ログの最後のRequest結果
	private static String recipt_post_result = null;
	// ログWebサーバーへのリクエストのレスポンス終了を待つためのフラグ
	private static volatile boolean request_sync_flag = false;


	// ---------------------------------------------------------------
	// ログのPOST項目
	// デバイス名
	private static final String DEVICE = "device";
	// プレイヤーID
	private static final String MEMBER_ID = "member_id";
	// ゲームID
	private static final String GAME_ID = "game_id";
	// データタイプ
	private static final String DATA_TYPE = "data_type";
	// データ移動開始時間
	private static final String MOVE_START = "move_start";
	// データ移動完了時間
	private static final String MOVE_END = "move_end";
	// データ移動元種別
	private static final String MOVE_TYPE = "move_type";
	// 実行結果
	private static final String MOVE_OUTPUT_TYPE = "output_type";
	// データ移動開始時間
	private static long current_mv_start_time = 0L;

	/**
	 * Set from the layout in setView on every resume; getListView and setListView expose it.
	 */
	private ListView listView;

	/**
	 * checkAPI29 resets this to 0 on each call and overwrites it with the reply's "errorCode"; it
	 * stays 0 when the request fails before the reply is parsed.
	 */
	int mErrorCode;

	/**
	 * Recreated in setView; additionalDataIntegrity clears it and refills it one entry at a time.
	 */
	private ExtraDataArrayAdapter arrayAdapter;

	/**
	 * Created and given its storage in setView before any list, move or delete work uses it.
	 */
	private ExtraDataDao dao;
	private Dialog deleteDialog;
	private TextView deleteDialogText;
	private AlertDialog noDataDialog;
	/**
	 * Filled at the end of setView; both scans skip their package matching while it is null.
	 */
	private List<ApplicationInfo> applicationInfo;


	int mRequestCode;
	/**
	 * While true, dismissWaitProgressDialog returns without doing anything; the list task sets it
	 * false just before dismissing the spinner.
	 */
	private boolean isUpdating;
	private ProgressDialog waitProgressDialog;
	private AlertDialog successDialog;
	private AlertDialog errorDialog;
	private Dialog selectDialog;
	private TextView selectDialogText;
	private Dialog moveDialog;
	private TextView moveDialogText;
	private TextView moveDialogInfo;
	private Button moveDialogMoveButton;
	private Button selectDialogMoveButton;
	private Button selectDialogDeleteButton;
	private ProgressDialog moveProgressDialog;
	/**
	 * Registered with dao in setView and reset by the move task before each move so the bar starts
	 * at 0.
	 */
	private MoveProgressListener moveProgressListener;

	/**
	 * Created once per instance in onResume, acquired on every resume and released on every pause,
	 * so the two calls stay paired.
	 */
	private PowerManager.WakeLock wakelock;

	// 空き容量チェックのフラグ
	private boolean storageFullFlag = false;
	/**
	 * Holds the running move task; onPostExecute sets it back to null.
	 */
	static private AsyncTask<Void, Void, Boolean> moveTask = null;
	/**
	 * Holds the running delete task; onPostExecute sets it back to null.
	 */
	static private AsyncTask<String, Void, Boolean> deleteTask = null;

	/**
	 * Captured in onResume; the spinner is shown or dismissed only while the activity's current
	 * task id still equals it.
	 */
	private int taskId;
	/**
	 * The dialog onPause dismisses and onResume shows again; each of the spinner, success and
	 * error paths stores itself here.
	 */
	private AlertDialog currentDialog = null;
	/**
	 * Static, so it survives a new instance; onResume shows currentDialog again and skips the
	 * refresh while it is true.
	 */
	private static boolean dialogShowing = false;

	static int mAppId;
	static String mPackageName;

	/** ストレージ情報更新時に呼び出す **/
	private void additionalDataIntegrity() {
		/**
		 * リスト表示非同期処理
		 */
		new AsyncTask<Void, ResourceFile, Void>() {

			/**
			 * リスト表示前処理
			 */
			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before the background scan: the metadata scan below reads
				// files synchronously here, and the adapter is emptied so every refresh rebuilds
				// the list from scratch.
				showWaitProgressDialog();
				checkApkExtradata();
				arrayAdapter.clear();
			}

			/**
			 * リスト表示バックグラウンド処理
			 */
			@Override
			protected Void doInBackground(Void... params) {
				// Entries are collected here and only published after the first pass, so the list
				// fills after all packages have been queried.
				List<ResourceFile> smallFiles = new ArrayList<>();
				try {
					if(applicationInfo != null){
						for (Iterator<ApplicationInfo> iterator = applicationInfo.iterator(); iterator
								.hasNext();) {

							ApplicationInfo appinfo = iterator.next();
							// A plain substring test, so any installed package whose name contains
							// that text reaches the segment check.
							if (appinfo.packageName.contains("net.dalrivik")) {

								String[] packageNames = appinfo.packageName
										.split("\\.");
								String pkg = packageNames[packageNames.length - 1];

								// Only the last package segment is tested. For example,
								// "net.dalrivik.gp.ps12ab" gives "ps12ab", which matches, while
								// "portal" does not.
								if (pkg.matches("p[s|c][0-9a-z]{4}$")) {
									// A game whose data can't be read is left out; the others are still listed.
									try {
										// パッケージ毎の処理

										String gameId = String.valueOf(AppIdResolver
												.resolveId(appinfo.packageName));
										// The index info for this game supplies light_version for
										// both entries built below and the isExtSmallFlg read
										// next.
										JSONObject gameindex_data = dao.fetchJoinInfo(
												gameId, -9, 0, false,
												0, "smallSizeCheck");
										JSONObject phone_data = dao.fetchDownloadUrl(
												gameId, 0);
										// The first entry is built from the download URL returned
										// for source 0.
										String url = phone_data.getString("url");
										ResourceFile file = dao
												.createInfoFromIndex(gameId, url,
														gameindex_data.getInt("light_version"),
														false, false, null);
										// Only the exact string "1" takes the branch that also
										// builds an entry for source 1.
										boolean isExternalStorage = gameindex_data
												.getString("isExtSmallFlg").equals(
														"1");

										// Each entry gets the flag once here; entries still in
										// state 0 get it again in the second pass.
										file.markFailed(isExternalStorage);

										file.setPackageName(appinfo.packageName);

										if (isExternalStorage) {
											JSONObject sd_data = dao.fetchDownloadUrl(
													gameId, 1);
											String sdUrl = sd_data.getString("url");
											ResourceFile sdFile = dao
													.createInfoFromIndex(gameId,
															sdUrl,
															gameindex_data.getInt("light_version"),
															true, false, null);
											// The downloaded size of the main entry is taken from
											// the source-1 entry's size.
											file.setDownloaded(sdFile.getSize());

											// State 1 makes the second pass skip this entry, and
											// requestLogPost sends data_type "1" for entries in
											// this state.
											file.setState(1);
										}
										// Only packages that have the launch activity named by
										// appManager are listed; the others are queried but
										// dropped.
										if (isAppAPI29(appinfo.packageName) == true) {
											smallFiles.add(file);
										}
									} catch (Exception e) {
										Logger.logException(e);
									}
								}
							}

						}
					}

					// A second pass re-reads the flag for entries still in state 0. A failure there
					// keeps the flag from the first pass.
					for (Iterator<ResourceFile> iterator = smallFiles.iterator(); iterator
							.hasNext();) {
						ResourceFile file = iterator.next();

						try {
							// Only entries left in state 0 are queried again.
							if (file.getState() == 0) {
								JSONObject gameindex_data = dao.fetchJoinInfo(
										file.getAppId(), -9,
										0, false, 0, "smallSizeCheck");

								file.markFailed(gameindex_data.getString("isExtSmallFlg")
										.equals("1"));

							}
						} catch (Exception e) {
							Logger.logException(e);
						}

						// Each entry is published on its own, whether or not its re-read
						// succeeded.
						publishProgress(file);
					}
				} catch (Exception e) {
					Logger.logException(e);
				}

				return null;
			}

			/**
			 * リスト表示後
			 */
			@Override
			protected void onPostExecute(Void result) {
				// An empty list shows noDataDialog, whose OK finishes the activity.
				if (arrayAdapter.isEmpty()) {
					// noDataDialog was built in setView, so this path needs setView to have run
					// first.
					noDataDialog.show();
				}
				// The flag must be false before the dismiss call, since dismissWaitProgressDialog
				// returns early while it is true.
				isUpdating = false;
				dismissWaitProgressDialog();
			}

			/**
			 * 取得したリソースをリストに追加
			 */
			@Override
			protected void onProgressUpdate(ResourceFile... params) {
				for (ResourceFile resourceFile : params) {

					arrayAdapter.add(resourceFile);
				}
				// One notify per published batch, after all entries in it were added.
				arrayAdapter.notifyDataSetChanged();
			}
		}.execute();
	}

	/**
	 * API29 判定をサーバーに問い合わせる
	 */
	private boolean checkAPI29(String app_id) {
		// The method returns true only when both flags read true; both are read from the same
		// "result" key.
		boolean result = false;
		boolean result2 = false;
		// Reset first so a request that fails early leaves 0 rather than a value from an earlier
		// call.
		mErrorCode = 0;

		Map<String, String> postParam = new HashMap<String, String>();
		postParam.put("app_id", app_id);
		HttpRequest request = new HttpRequest(URL_API29, postParam);
		request.prepare();

		String userAgent = UserAgentManager.getInstance().getUserAgent();

		request.setUserAgent(userAgent);

		HttpResponse response = null;
		try {
			response = request.send();
			// A missing response or any status other than 200 reports false without touching
			// mErrorCode.
			if (response == null) {
				Logger.warn("Output response NULL");
				return false;
			}
			if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
				Logger.warn("Output Log response ERROR "
						+ response.getStatusCode());
				return false;
			}

			// The body is decoded with the platform default charset.
			String resonse_body = new String(response.getBody());
			JSONObject data;

			data = new JSONObject(resonse_body);
			// A missing key or non-JSON body throws here and is caught below, giving false.
			mErrorCode = data.getInt("errorCode");
			result = data.getBoolean("result");
			result2 = data.getBoolean("result");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		if (result && result2) {
			return true;
		} else {
			return false;
		}
	}

	private void showWaitProgressDialog() {
		Logger.debug("current Context taskId=" + getTaskId());
		Logger.debug("show deleteDialog Context taskId=" + taskId);
		// A fresh spinner replaces the one from setView, so setView must have created the first
		// one; a showing spinner is not duplicated.
		if (taskId == getTaskId() && !waitProgressDialog.isShowing()) {
			waitProgressDialog = new ProgressDialog(this);
			waitProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitProgressDialog.setMessage("Loading...");
			waitProgressDialog.setCancelable(false);
			waitProgressDialog.show();
			// Recorded so onPause can dismiss it and onResume can show it again.
			currentDialog = waitProgressDialog;
			dialogShowing = true;
		}
	}

	private void dismissWaitProgressDialog() {
		if (isUpdating == true) {
			return;
		}
		Logger.debug("current Context taskId=" + getTaskId());
		Logger.debug("dismiss deleteDialog Context taskId=" + taskId);
		if (taskId == getTaskId() && waitProgressDialog.isShowing()) {
			waitProgressDialog.dismiss();
			// The flag is cleared only when the spinner is still the current dialog, so a success
			// or error dialog recorded later keeps it set.
			if (currentDialog != null && currentDialog.equals(waitProgressDialog)) {
				dialogShowing = false;
			}
		}
	}

	/**
	 * 許可済みツリー内の Documents/dalrivik ディレクトリを返す
	 */
	private DocumentFile getExternalAppDirectory() {
		// Returns the Documents/dalrivik folder in the user-granted tree, or null when there is no
		// grant, no root, or either folder is missing or not a directory.
		Uri permittedUri = snwExternalStorageManager.getPermittedUri();
		DocumentFile appDirectory = null;
		if (permittedUri == null) {
			return null;
		}
		DocumentFile root = DocumentFile.fromTreeUri(this, permittedUri);
		if (root == null) {
			return null;
		}
		DocumentFile documents = root.findFile("Documents");
		if (documents != null && documents.isDirectory()) {
			DocumentFile appDir = documents.findFile("dalrivik");
			if (appDir != null && appDir.isDirectory()) {
				appDirectory = appDir;
			}
		}
		return appDirectory;
	}

	/**
	 * 内部・外部の保存先からメタデータを読み込み、インストール済みアプリと照合する
	 */
	private void checkApkExtradata() {
		// Collects entries from both base folders; a folder that fails to read is logged and
		// skipped.
		List<ResourceFile> resourceFiles = new ArrayList<ResourceFile>();

		try {
			String extraPath = ExtraDataDao.getBaseDir();
			File root = new File(extraPath);

			// listFiles gives null when the folder is missing or unreadable, which skips the loop.
			File[] files = root.listFiles();
			if (files != null) {
				for (File dir : files) {
					// matches() must cover the whole name, so "ps12ab" passes while "ps12ab_old"
					// and "ps12a" do not.
					if (dir.isDirectory()
							&& dir.getName().matches("p[s|c][0-9a-z]{4}$")) {
						try {
							// The path ends with a separator because the reader appends the
							// metadata file name to it directly.
							ResourceFile resourcefile = readMetaDataOnExternalStrage(
									extraPath + dir.getName() + File.separator,
									false);
							// A null result means the folder had no metadata file, or its metadata
							// could not be decrypted.
							if (resourcefile != null) {
								resourceFiles.add(resourcefile);
							}
						} catch (Exception e) {
							Logger.logException(e);
						}
					}
				}
			}

			// The second scan reads the external base folder and marks its entries as external.
			String extraExternalPath = ExtraDataDao.getExternalBaseDir();
			File externalRoot = new File(extraExternalPath);
			File[] externalFiles = externalRoot.listFiles();

			if (externalFiles != null) {
				for (File dir : externalFiles) {
					if (dir.isDirectory()
							&& dir.getName().matches("p[s|c][0-9a-z]{4}$")) {
						try {
							ResourceFile resourcefile = readMetaDataOnExternalStrage(
									extraExternalPath + dir.getName()
											+ File.separator, true);
							if (resourcefile != null)
								resourceFiles.add(resourcefile);
						} catch (Exception e) {
							Logger.logException(e);
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}

		// For each entry found, this walks the installed apps and stops at the first package whose
		// name contains the entry's name after the second dot.
		if (applicationInfo != null) {
			for (Iterator<ResourceFile> iterator = resourceFiles.iterator(); iterator
					.hasNext();) {
				ResourceFile resourcefile = iterator.next();

				for (Iterator<ApplicationInfo> iterator1 = applicationInfo
						.iterator(); iterator1.hasNext();) {
					ApplicationInfo appinfo = iterator1.next();
					// With a limit of 3, "net.dalrivik.gp.ps12ab" splits into "net", "dalrivik"
					// and "gp.ps12ab". A name with fewer than two dots has no index 2 and throws
					// here.
					String[] packageNames = resourcefile.getPackageName().split(
							"\\.", 3);
					if (appinfo.packageName.contains(packageNames[2])) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Posts one move-log record and returns the response body, or null on any failure or timeout.
	 * On the UI thread it returns null at once, without waiting for the post.
	 * It reads the statics current_mv_start_time, moveType and extraData, so those must be set
	 * before calling. Output 0 marks the start of a move, 1 a failure and 2 a success, as the move
	 * task uses it.
	 */
	public static String requestLogPost(final int output) {
		// Both statics are reset before the background post starts, so a waiting caller never sees
		// an earlier result.
		recipt_post_result = null;
		request_sync_flag = true;

		new BackgroundTask<Void>() {
			@Override
			protected Runnable doInBackground(Void... empty) {
				// ここから非同期処理
				Runnable callback = new Runnable() {
					@Override
					public void run() {
					}
				};
				try {
					CharSequence date;

					// Times go out as local "yyyy-MM-dd HH:mm:ss" strings.
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");

					// current_mv_start_time of 0 would format as the epoch, so the move task sets
					// it before the first post.
					date = dateFormat.format(current_mv_start_time);

					Map<String, String> postParam = new HashMap<String, String>();

					String member_id = "";
					// Only the last path segment of the header URL is passed to FileUtil.readText.
					String contents =  FileUtil.readText(getFileNameFromUriString(ApiUrls.HEADER_FILE));
					if (!TextUtils.isEmpty(contents)) {
						try {
							JSONObject headerJson = new JSONObject(contents);
							if (headerJson.getJSONObject("header")
									.getJSONObject("data")
									.has("member_id")) {
								// member_id is sent as the integer's decimal text; it stays ""
								// when the header is empty, lacks the key or is not valid JSON.
								member_id = Integer.toString(headerJson.getJSONObject("header").getJSONObject("data")
										.getInt("member_id"));
							}
						} catch (JSONException e) {
						}
					}

					postParam.put(DEVICE, Build.MODEL);
					postParam.put(MEMBER_ID, member_id);
					// extraData must be non-null here; a null throws, is caught below, and the
					// post is skipped.
					postParam.put(GAME_ID, extraData.getAppId());
					postParam.put(
							DATA_TYPE,
							extraData.getState() == 1 ? "1" : "0");
					postParam.put(MOVE_START, (date.toString()));
					// The start record (output 0) leaves move_end empty; result records stamp the
					// current time.
					postParam.put(MOVE_END,
							(output == 0 ? "" : dateFormat.format(System
									.currentTimeMillis())));
					// A move from storage type 1 is sent as "0"; types 2 and 3 both send "1".
					postParam.put(MOVE_TYPE,
							(moveType == 1 ? "0"
									: "1"));
					String strOuput;
					// Any output other than 0 or 1 is sent as "2".
					switch (output) {
						case 0:
							strOuput = "0";
							break;
						case 1:
							strOuput = "1";
							break;
						default:
							strOuput = "2";
					}

					postParam.put(MOVE_OUTPUT_TYPE, strOuput);
					Logger.debug("POST = " + postParam.toString());

					HttpRequest request = new HttpRequest(URL_LOG_POST,
							postParam);
					request.prepare();

					String userAgent = UserAgentManager.getInstance().getUserAgent();

					request.setUserAgent(userAgent);

					HttpResponse response;
					try {
						response = request.send();
						if (response == null) {
							Logger.warn("Output Log response NULL");
							return null;
						}
						if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
							Logger.warn("Output Log response ERROR "
									+ response.getStatusCode());
							return null;
						}

						// The body is stored before the wait flag is cleared, so a caller that
						// sees the flag drop reads the full result.
						recipt_post_result = new String(response.getBody());
						Logger.debug("REQUEST : " + recipt_post_result);
					} catch (ConnectTimeoutException e) {
						Logger.error("Output Log timeout 1", e);
						return null;
					} catch (SocketTimeoutException e2) {
						Logger.error("Output Log SocketTimeoutException", e2);
						return null;
					} catch (Exception e) {
						Logger.error("Output Log error", e);
						return null;
					}

					Logger.debug("HTTP OK");

					// After a 200 response the wait flag is cleared once the body has been
					// stored.
					request_sync_flag = false;
					return callback;
				} catch (Exception e) {
					Logger.warn("ERROR " + e.toString());
				} finally {
					// Every outcome releases a waiting caller; recipt_post_result stays null on a
					// failure.
					request_sync_flag = false;
				}
				return null;
			}
		}.execute();
		// Marks the start of the wait so the loop below can give up after 60000 ms.
		long requestStartPost = System.currentTimeMillis();
		// レスポンスを最大1分待つ
		// The move task posts from the UI thread, which does not wait.
		while (request_sync_flag && Looper.myLooper() != Looper.getMainLooper()) {
			// 60000 ms is one minute; past that the caller gets null even if the post later
			// succeeds.
			if(System.currentTimeMillis() - requestStartPost >= 60000L) {
				return null;
			} else
				continue;
		}

		return recipt_post_result;
	}

	private void setView() {
		// This first spinner must exist before showWaitProgressDialog, which reads isShowing on
		// it.
		waitProgressDialog = new ProgressDialog(this);
		waitProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitProgressDialog.setMessage("Loading...");
		waitProgressDialog.setCancelable(false);
		waitProgressDialog.show();
		currentDialog = waitProgressDialog;
		listView = findViewById(R.id.uninstall_listview);
		// The success dialog's message is replaced per outcome by the move and delete tasks.
		successDialog = DialogFactory.createDialog(this,
				R.string.dialog_uninstall_title,
				R.string.dialog_uninstall_success_msg,
				R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		errorDialog = DialogFactory.createDialogWithText(
				this,
				getString(R.string.dialog_uninstall),
				getString(R.string.dialog_uninstall_error),
				getString(R.string.dialog_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		selectDialog = new Dialog(this,
				R.style.Theme_HalfBlack_NoTitleBar_Fullscreen);
		selectDialog.setContentView(R.layout.confirm_uninstall_select_dialog);
		selectDialogText = selectDialog.findViewById(R.id.confirm_uninstall_select_dialog_text);
		selectDialogMoveButton = selectDialog.findViewById(R.id.confirm_uninstall_select_dialog_move);
		selectDialogDeleteButton = selectDialog.findViewById(R.id.confirm_uninstall_select_dialog_delete);
		selectDialogMoveButton.setOnClickListener(new View.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void onClick(View v) {
				// Without a granted tree nothing happens, because the move writes through that
				// tree.
				if (snwExternalStorageManager
						.getPermittedUri() != null) {
					// Despite the names, extAvail starts as device free space and intAvail as SD
					// free space.
					long extAvail = getInternalAvailableSize();
					long intAvail = getExternalAvailableSize();

					// 移動先の空き容量を表示に使う
					if (extraData.getStorageType() != 2) {
						extAvail = intAvail;
					}

					// -1 means the SD free space could not be read, and the move dialog is not
					// shown.
					if (intAvail != -1L) {

						selectDialog.dismiss();
						moveDialogText.setText(String.format("%sの追加データを移動します。",
								extraData.getTitle()));
						// Arguments are source, destination, destination again, and free space in
						// whole MB; 2147483648 bytes shows as "2048MB".
						moveDialogInfo
								.setText(getString(
										R.string.uninstall_move_info,
										extraData.getStorageType() == 2 ? "SDカード"
												: "本体",
										extraData.getStorageType() == 2 ? "本体"
												: "SDカード",
										extraData.getStorageType() == 2 ? "本体"
												: "SDカード",
										Long.toString(extAvail / (1024L * 1024L)) + "MB"));
						Logger.debug("extraData.getSize(): " + extraData.getSize() + ",availableSize: " + extAvail );
						// Only the look changes here; the move button's own handler checks the
						// size again before starting.
						if (extraData.getSize() < extAvail) {
							moveDialogMoveButton
									.setBackground(getDrawable(R.drawable.dialog_btn_uninstall_enabled_l));
							moveDialogMoveButton.setTextColor(Color.WHITE);
						} else {
							moveDialogMoveButton
									.setBackground(getDrawable(R.drawable.dialog_btn_uninstall_disabled_l));
							moveDialogMoveButton.setTextColor(Color.GRAY);
						}
						moveDialog.show();
					}
				}
			}
		});
		selectDialogDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectDialog.dismiss();
				deleteDialogText.setText(extraData.getTitle()
						+ getString(R.string.dialog_uninstall_confirm));
				deleteDialog.show();
			}
		});
		selectDialog.findViewById(R.id.confirm_uninstall_select_dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectDialog.dismiss();
			}
		});
		moveDialog = new Dialog(this,
				R.style.Theme_HalfBlack_NoTitleBar_Fullscreen);
		moveDialog.setContentView(R.layout.confirm_uninstall_move_dialog);
		moveDialogText = moveDialog.findViewById(R.id.confirm_uninstall_move_dialog_text);
		moveDialogInfo = moveDialog.findViewById(R.id.confirm_uninstall_move_dialog_info);
		moveDialogMoveButton = moveDialog.findViewById(R.id.confirm_uninstall_move_dialog_move);
		moveDialogMoveButton.setOnClickListener(new View.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void onClick(View v) {
				// Free space is read again at the moment of the click, from the device for type 2
				// and from the SD card otherwise.
				long availableSize = extraData.getStorageType() == 2 ? getInternalAvailableSize()
						: getExternalAvailableSize();
				// The task starts only when the data size is strictly less than that free space;
				// otherwise the click does nothing.
				if (extraData.getSize() < availableSize) {
					moveTask = new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected void onCancelled() {
							moveProgressDialog.dismiss();
							moveDialog.dismiss();
						}
						@Override
						protected void onPreExecute() {
							// The statics must be set before requestLogPost(0), which reads them;
							// called from the UI thread, that post does not wait for the server.
							current_mv_start_time = System.currentTimeMillis();
							moveType = extraData.getStorageType();
							requestLogPost(0);
							moveProgressDialog = new ProgressDialog(
									ExtraDataUninstallActivity.this);
							moveProgressDialog
									.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							moveProgressDialog.setCancelable(false);
							moveProgressDialog.setMessage("ファイル移動中...");
							// Resets the accumulated progress and the bar before the new move
							// starts.
							moveProgressListener.clear();
							moveProgressDialog.show();
						}

						@Override
						protected Boolean doInBackground(Void... params) {
							try {
								// Any exception from the move becomes a failure result, which
								// sends output 1 and shows the error dialog.
								return move();
							} catch (Exception e) {
								Logger.logException(e);
								return false;
							}
						}

						@Override
						protected void onPostExecute(Boolean result) {
							moveTask = null;
							try {
								if (result) {
									// After a success the storage bars are recomputed and the list
									// rebuilt by updateStorageInfo.
									requestLogPost(2);	//成功時にログ出力する
									updateStorageInfo();
									successDialog.setMessage("移動に成功しました");
									successDialog.show();
									dialogShowing = true;
									currentDialog = successDialog;
								} else {
									requestLogPost(1);	//失敗時にログ出力する
									errorDialog.setMessage("移動できませんでした");
									errorDialog.show();
									dialogShowing = true;
									currentDialog = errorDialog;
								}
							} finally {
								moveProgressDialog.dismiss();
								moveDialog.dismiss();
							}
						}
					};
					moveTask.execute();
				}
			}
		});
		moveDialog.findViewById(R.id.confirm_uninstall_move_dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveDialog.dismiss();
			}
		});
		deleteDialog = new Dialog(this,
				R.style.Theme_HalfBlack_NoTitleBar_Fullscreen);
		deleteDialog.setContentView(R.layout.confirm_uninstall_dialog);
		deleteDialogText = deleteDialog.findViewById(R.id.confirm_uninstall_dialog_text);
		deleteDialog.findViewById(R.id.confirm_uninstall_dialog_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delete task shows the shared spinner for its whole run and acts on the
				// static extraData.
				deleteTask = new AsyncTask<String, Void, Boolean>() {
					@Override
					protected void onCancelled() {
						dismissWaitProgressDialog();
						deleteDialog.dismiss();
					}

					@Override
					protected void onPreExecute() {
						showWaitProgressDialog();
					}

					@Override
					protected Boolean doInBackground(String... names) {
						try {
							// The app id passed to execute is not read; uninstall uses extraData
							// directly.
							return uninstall(extraData);
						} catch (IOException e) {
							return false;
						}
					}

					@Override
					protected void onPostExecute(Boolean result) {
						deleteTask = null;
						try {
							if (result) {
								// A refresh after a delete rebuilds the list from the DAO, so the
								// removed entry no longer appears.
								updateStorageInfo();
								successDialog.setMessage("削除に成功しました");
								successDialog.show();
								dialogShowing = true;
								currentDialog = successDialog;
							} else {
								errorDialog.setMessage(getText(R.string.dialog_uninstall_error));
								errorDialog.show();
								dialogShowing = true;
								currentDialog = errorDialog;
							}
						} finally {
							// This dismiss does nothing while isUpdating is true, since
							// dismissWaitProgressDialog returns early.
							dismissWaitProgressDialog();
							deleteDialog.dismiss();
						}
					}
				};
				deleteTask.execute(extraData.getAppId());
			}
		});
		deleteDialog.findViewById(R.id.confirm_uninstall_dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteDialog.dismiss();
			}
		});
		// Shown when a refresh yields an empty list; its OK button finishes the activity.
		noDataDialog = DialogFactory.createDialog(this, R.string.appdata_del_title,
				R.string.appdata_none, R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		// The DAO is built on the application context, while storage setup gets this activity.
		dao = new ExtraDataDao(getApplicationContext());
		dao.initStorage(this);
		// Created on the UI thread, so runnables posted to it run there.
		final Handler handler = new Handler();

		arrayAdapter = new ExtraDataArrayAdapter(this,
				R.layout.uninstall_extra_data_gp);
		arrayAdapter
				.setOnItemClickListener(new ExtraDataArrayAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(final ResourceFile extraData) {
						// プレイ中チェック
						final DialogFactory.ContentUnionFlag isPlaying = new DialogFactory.ContentUnionFlag();
						// The playing check runs on its own thread, but join() blocks the UI
						// thread until it ends. join() also guarantees that isPlaying's value is
						// visible to the isPlaying check below.
						Thread checker = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// プレイ中チェック
									if (ExtraDataDao.isPlaying(extraData.getAppId()
											.trim())) {
										// プレイ中
										isPlaying.setValue(true);
										// The UI thread is blocked in join() at this point, so the
										// posted dialog appears only after onItemClick returns.
										handler.post(new Runnable() {
											@Override
											public void run() {
												DialogFactory
														.showDialog(
																ExtraDataUninstallActivity.this,
																R.string.dialog_uninstall_title,
																R.string.dialog_app_delete_but_playing,
																R.string.dialog_ok,
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		// 何もしない
																	}
																});
											}
										});
									}
								} catch (Exception e) {
									Logger.logException(e);
								}
							}
						});
						checker.start();
						try {
							checker.join();
						} catch (Exception e) {
							Logger.logException(e);
						}
						// A game that is playing is not launched; the user sees only the dialog
						// posted above.
						if (isPlaying.getValue()) {
							return;
						}

						String contentsStr = null;
						try {
							// A read failure leaves contentsStr null, which gives an empty
							// member_id below.
							contentsStr =  FileUtil.readText(getFileNameFromUriString(ApiUrls.HEADER_FILE));
						} catch (Exception e) {
							Logger.warn("ERROR " + e.toString());
						}

						String member_id = "";
						if (!TextUtils.isEmpty(contentsStr)) {
							try {
							JSONObject headerJson = new JSONObject(contentsStr);
							if (headerJson.getJSONObject("header")
									.getJSONObject("data")
									.has("member_id")) {
								member_id = Integer.toString(headerJson.getJSONObject("header").getJSONObject("data")
										.getInt("member_id"));
							}
							} catch (JSONException e) {
							}
						}

						Intent intent = new Intent();
						// Targets the game's own package, using the activity class name that
						// appManager supplies.
						intent.setClassName(
								extraData.getPackageName(), appManager.getActivityClassName());

						intent.putExtra("extra_member_id", member_id);	//プレイヤーのユーザーIDを渡す

						PackageManager packageManager = getPackageManager();
						// resolveActivity gives null when the package has no such activity, and
						// then nothing is launched.
						ResolveInfo resolveInfo = packageManager.resolveActivity(intent,0);
						if (resolveInfo != null) {
							Logger.debug("アプリ遷移可能");
							// Request code 15 is not one the storage manager handles, so its
							// result goes to the base class.
							startActivityForResult(intent, 15);
						} else {
							Logger.debug("アプリ古いので遷移しない");
						}

					}
				});

		arrayAdapter.notifyDataSetChanged();
		listView.setAdapter(arrayAdapter);
		findViewById(R.id.bt_close_uninstall).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// When the screen was opened because storage was full, it closes through
						// the base class's finish(10, intent) with uninstall_flag set.
						if (storageFullFlag) {
							// 容量超過によるアンインストール起動だった場合
							finish(10,
									getIntent().putExtra(
											"uninstall_flag", true));
						} else {
							finish();
						}
					}
				});

		findViewById(R.id.bt_browser_uninstall).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens the web screen at ApiUrls.WEB_URL.
						Intent intent = makeIntentForWebActivity(ApiUrls.WEB_URL);
						startActivity(intent);
					}
				});
		// Set before updateStorageInfo runs in onResume, so the list scan has the installed apps
		// to match.
		applicationInfo = getPackageManager()
				.getInstalledApplications(PackageManager.GET_META_DATA);

		moveProgressListener = new MoveProgressListener();
		// The DAO reports move progress through this listener while updateSavedLocation runs.
		dao.setMoveProgressListener(moveProgressListener);
	}

	@Override
	protected List<ExtraBundle> getInput(){
		return null;
	}

	@Override
	protected List<ExtraBundle> getOutput() {
		return null;
	}

	@Override
	protected void onInputValidateComplete(int status) {
	}

	private static String getFileNameFromUriString(String uriString) {
		// The text after the last '/' is returned; with no slash, lastIndexOf gives -1 and the
		// whole string comes back, e.g. "a/b/header.json" gives "header.json".
		int index = uriString.lastIndexOf('/');
		return uriString.substring(index + 1);
	}

	@Override
	protected void onOutputValidateComplete(int status) {
	}

	/**
	 * True when the package has the activity that appManager names, as resolved by the package
	 * manager.
	 */
	private boolean isAppAPI29(String packageName) {
		Intent intent = new Intent();
		intent.setClassName(packageName, appManager.getActivityClassName());
		ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent,0);

		return resolveInfo != null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set first, because setView and isAppAPI29 read the activity class name from it.
		appManager = new AppManager(this);

		// Window features must be requested before setContentView adds content.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); /** 画面固定 */
		setContentView(R.layout.uninstall_extra_data_list_gp);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		// Refreshed on every resume so the spinner checks compare against the current task.
		taskId = getTaskId();
		// The storage manager is set up before setView and the code below ask it for the granted
		// tree.
		snwExternalStorageManager.Initialize(this);
		if (wakelock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// The lock is tagged with this app's package name.
			wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
					getPackageName());
		}
		wakelock.acquire();
		Intent intent = getIntent();
		// Read from the launching intent; the close button uses it to choose how to finish.
		storageFullFlag = intent.getBooleanExtra("uninstall_flag", false);
		super.onResume();
		// Every resume rebuilds all dialogs, the adapter and the DAO, so references held from an
		// earlier resume are replaced.
		setView();
		fullScale();
		// With the SD card missing, only an error dialog is shown and its button finishes the
		// activity.
		if (StorageUtil.isSdCardMissing()) {
			AlertDialog dialog = DialogFactory.createDialogWithText(this,
					getString(R.string.dialog_error), null,
					getString(R.string.dialog_yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			dialog.setMessage(getString(R.string.dialog_sdcard_notmount));
			dialog.show();
		} else {
			// A dialog dismissed by onPause is shown again and the refresh is skipped.
			if (dialogShowing && currentDialog != null
					&& !currentDialog.isShowing()) {
				currentDialog.show();
				return;
			}
			// The move option is offered only when this preference is true.
			final boolean sdCardFlag = getSharedPreferences("sd_status_pref",
					MODE_PRIVATE).getBoolean(
					"sd_card_flag", false);
			if (sdCardFlag) {
				selectDialogMoveButton.setVisibility(View.VISIBLE);
			} else {
				selectDialogMoveButton.setVisibility(View.GONE);
			}
			// Without external storage or with the flag off, the screen refreshes at once;
			// otherwise it first makes sure a tree has been granted.
			if ((!snwExternalStorageManager
					.isExternalStorageEnabled())
					|| !sdCardFlag) {
				updateStorageInfo();
			} else {
				if (snwExternalStorageManager
						.getPermittedUri() == null) {
					// If the user cancels the grant, the screen still refreshes; after a grant,
					// returning to this activity resumes it again and refreshes then.
					snwExternalStorageManager
							.requestStorageAccess(new snwExternalStorageManager.ICancelCallback() {
								@Override
								public void onCancel() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											updateStorageInfo();
										}
									});
								}
							});
				} else
					updateStorageInfo();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(wakelock != null) {
			wakelock.release();
		}
		Logger.debug("isUpdating=" + isUpdating);
		// Only the dialog is dismissed; dialogShowing stays set so onResume can show it again.
		if (currentDialog != null && currentDialog.isShowing()) {
			currentDialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode,
			Intent data) {
		// The storage manager consumes its own request results; any other result goes to the base
		// class.
		if (snwExternalStorageManager.onActivityResult(requestCode,
				resultCode, data)) {
			snwExternalStorageManager.getPermittedUri();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public ListView getListView() {
		return listView;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private long getInternalAvailableSize() {
		File rootDir = StorageUtil.getRootDir();
		String rootPath = "";
		if (rootDir != null)
			rootPath = rootDir.getPath();
		// A null root gives an empty path to StatFs.
		StatFs fs = new StatFs(rootPath);
		long blockSize = fs.getBlockSize();
		long availableBlocks = fs.getAvailableBlocks();
		// Free bytes are block size times available blocks; 4096 × 262144 gives 1073741824 bytes,
		// shown as 1024MB.
		return blockSize * availableBlocks;
	}

	private long getInternalCapacitySize() {
		File rootDir = StorageUtil.getRootDir();
		String rootPath = "";
		if (rootDir != null)
			rootPath = rootDir.getPath();
		StatFs fs = new StatFs(rootPath);
		long blockSize = fs.getBlockSize();
		long capacityBlocks = fs.getBlockCount();
		// Total bytes are block size times block count.
		return blockSize * capacityBlocks;
	}

	private long getExternalAvailableSize() {
		// The second entry of getExternalFilesDirs is read as the SD card location.
		File[] files = getExternalFilesDirs(null);
		try {
			// 2番目の要素が外部SDのパス
			StatFs fs = new StatFs(files[1].getAbsolutePath());
			long blockSize = fs.getBlockSizeLong();
			long availableBlocks = fs.getAvailableBlocksLong();
			return blockSize * availableBlocks;
		} catch (Exception e) {
			// A missing second entry or a failing StatFs gives -1, which callers treat as no SD
			// card.
			return -1L;
		}
	}

	private long getExternalCapacitySize() {
		File[] files = getExternalFilesDirs(null);

		try {
			// 2番目の要素が外部SDのパス
			StatFs fs = new StatFs(files[1].getAbsolutePath());
			long blockSize = fs.getBlockSizeLong();
			long capacityBlocks = fs.getBlockCountLong();
			// Same -1 rule as the free-space read above.
			return blockSize * capacityBlocks;
		} catch (Exception e) {
			return -1L;
		}
	}

	@SuppressWarnings("deprecation")
	public Uri getSdPath() {
		File[] files = getApplicationContext().getExternalFilesDirs(null);
		Log.d("getSdPath", "files.length:" + files.length);
		// The SD path is returned only when more than one external files dir exists.
		if (files.length > 1) {
			try {
				return Uri.parse(files[1].getAbsolutePath());
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Adds up the progress increments reported during a move and shows them as a 0–100 percentage.
	 */
	public class MoveProgressListener implements RecoverySystem.ProgressListener {
		private int current;
		private int max;

		@Override
		public void onProgress(int progress) {
			// progress is added to the running total, not used as the new position.
			current += progress;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Percent is current × 100 / max, capped at 100 and floored; with max 200 and
					// current 50 the bar shows 25.
					moveProgressDialog.setProgress((int) Math.floor(Math
							.min(current * 100.0F / max, 100.0F)));
				}
			});
		}

		/**
		 * Clearing sets max to 1, so progress reported before the next setMax reaches the 100 cap
		 * quickly.
		 */
		public void clear() {
			current = 0;
			setMax(1);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					moveProgressDialog.setProgress(0);
				}
			});
		}

		public void setMax(int v) {
			// max is kept at least 1 so the percentage never divides by zero; the dialog's own max
			// is always 100.
			max = Math.max(v, 1);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					moveProgressDialog.setMax(100);
				}
			});
		}
	}

	/**
	 * Set in onCreate; supplies the game activity class name for launches and the package check.
	 */
	private AppManager appManager;

	private boolean move() {
		// Moves the static extraData through the granted tree and returns the DAO's result.
		return dao.updateSavedLocation(extraData, snwExternalStorageManager
				.getPermittedUri());
	}

	/**
	 * 選択中の追加データのファイルと登録情報を削除
	 *
	 * @param resource
	 * @throws IOException
	 */
	private boolean uninstall(ResourceFile resource) throws IOException {
		String state = Environment.getExternalStorageState();
		// Nothing is deleted unless external storage is mounted.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			return false;
		}

		// Folder, DAO records and resource database rows are removed in that order, each read from
		// the static extraData.
		FileUtil.deleteFolder(extraData.getRootFolder());
		dao.deleteByAppId(extraData.getAppId());
		ResourceDatabase db = new ResourceDatabase(this);
		db.deleteByAppId(extraData.getAppId());

		return true;
	}

	private void updateStorageInfo() {
		String message_tmp = null;
		SharedPreferences storageSettingStatus = getSharedPreferences(
				"sd_status_pref", MODE_PRIVATE);
		long internal_available_tmp = getInternalAvailableSize();
		long internal_capacity_tmp = getInternalCapacitySize();
		message_tmp = getString(R.string.uninstall_sdcard_path);
		((TextView) findViewById(R.id.lbl_sdPath)).setText(message_tmp);
		message_tmp = getString(R.string.uninstall_sdcard_info);
		// Used and free sizes are shown in whole MB, dividing bytes by 1048576.
		message_tmp = String.format(
				message_tmp,
				Long.toString((internal_capacity_tmp - internal_available_tmp)
						/ (1024L * 1024L)), Long.toString(internal_available_tmp
						/ (1024L * 1024L)));
		((TextView) findViewById(R.id.lbl_storage_info)).setText(message_tmp);
		long capacity = internal_capacity_tmp;
		long available = internal_available_tmp;
		((ProgressBar) findViewById(R.id.prog_sdcard))
				.setProgress((int) Math.ceil((capacity - available) * 100 / capacity));
		long external_available_tmp = getExternalAvailableSize();

		// -1 hides the whole external section and the settings link.
		if (external_available_tmp != -1L) {
			// When the SD path cannot be found, the external views are left as they were.
			if (getSdPath() != null) {
				long external_capacity_tmp = getExternalCapacitySize();
				message_tmp = getString(R.string.uninstall_sdcard_info);
				message_tmp = String
						.format(message_tmp,
								Long.toString((external_capacity_tmp - external_available_tmp)
										/ (1024L * 1024L)),
								Long.toString(external_available_tmp
										/ (1024L * 1024L)));
				capacity = external_capacity_tmp;
				available = external_available_tmp;
				((ProgressBar) findViewById(R.id.prog_external))
						.setProgress((int) Math.ceil((capacity - available) * 100 / capacity));
				findViewById(R.id.layout_lbl_external).setVisibility(View.VISIBLE);
				findViewById(R.id.lbl_externalPath).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.lbl_storage_info_external)).setText(message_tmp);
				findViewById(R.id.lbl_storage_info_external).setVisibility(View.VISIBLE);
				findViewById(R.id.prog_external).setVisibility(View.VISIBLE);
				findViewById(R.id.lbl_external_none).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.layout_lbl_external).setVisibility(View.GONE);
			findViewById(R.id.prog_external).setVisibility(View.GONE);
			findViewById(R.id.lbl_external_none).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_lbl_setting).setVisibility(View.GONE);
		}

		// The settings link appears only when the SD flag is off and SD free space could be read.
		if (storageSettingStatus.getBoolean("sd_card_flag", false) == true) {
			findViewById(R.id.layout_lbl_setting).setVisibility(View.GONE);
		} else if (external_available_tmp == -1L) {
			findViewById(R.id.layout_lbl_setting).setVisibility(View.GONE);
		} else {
			findViewById(R.id.layout_lbl_setting).setVisibility(View.VISIBLE);
		}
		// The list is rebuilt after every storage refresh.
		additionalDataIntegrity();

	}

	/**
	 * Reads and decrypts one data folder's metadata file and builds a ResourceFile, with storage
	 * type 3 for external and 1 for internal.
	 */
	public ResourceFile readMetaDataOnExternalStrage(String path,
			boolean isExternalStorage) {
		ResourceFile resourcefile = null;
		FileInputStream in = null;

		try {
			in = new FileInputStream(new File(path + AppConfig.META_FILE_NAME));
		} catch (FileNotFoundException e) {
			// A folder without a metadata file yields null.
			return null;
		}
		byte[] buffer = null;
		try {
			// The buffer is sized from available() and filled by one read.
			buffer = new byte[in.available()];
			in.read(buffer);
		} catch (IOException e) {
			Logger.logException(e);
		}

		try {
			DocumentFile f = DocumentFile.fromFile(new File(path));
			// Only the first decrypted line is used; its fields are tab-separated.
			String[] lines = CryptoUtil.decrypt("abcdefghijklmnop", buffer, f)
					.split("\n");
			String line = lines[0];
			String[] datas = line.split("\t", 0);
			int memory_type = 0;
			// Fields 0 to 6 are required; a line with eight or more fields also supplies field 7
			// as the memory type, otherwise it is 0.
			if (datas.length > 7)
				memory_type = Integer.parseInt(datas[7]);
			// A missing field or a bad number throws an unchecked exception that is not caught
			// here and reaches the caller.
			resourcefile = new ResourceFile(datas[0], datas[1],
					Integer.parseInt(datas[2]), datas[3], path,
					datas[4], datas[5],
					Long.parseLong(datas[6]), memory_type,
					(isExternalStorage) ? 3
							: 1, null);

		} catch (InvalidKeyException e) {
			Logger.logException(e);
		} catch (IllegalBlockSizeException e) {
			Logger.logException(e);
		} catch (NoSuchAlgorithmException e) {
			Logger.logException(e);
		} catch (BadPaddingException e) {
			Logger.logException(e);
		} catch (NoSuchPaddingException e) {
		} catch (InvalidAlgorithmParameterException e) {
			Logger.logException(e);
		} catch (IOException e) {
			Logger.logException(e);
		} finally {
			try {
				// The stream is closed on every path once opened.
				in.close();
			} catch (IOException e) {
				Logger.logException(e);
			}
		}

		return resourcefile;
	}

	/**
	 * Reads the metadata file of a folder in the granted tree, recording storage type 2 and the
	 * tree URI.
	 */
	public ResourceFile readMetaDataOnExternalStrage(DocumentFile directory)
			throws FileNotFoundException {
		ResourceFile resourcefile = null;

		DocumentFile metaDataFile = directory
				.findFile(AppConfig.META_FILE_NAME);
		// A folder without a metadata file yields null.
		if (metaDataFile == null)
			return null;

		// openInputStream may throw FileNotFoundException, which is passed on to the caller.
		BufferedInputStream reader = new BufferedInputStream(
				getContentResolver().openInputStream(metaDataFile.getUri()));

		byte[] buffer = null;
		try {
			buffer = new byte[reader.available()];
			reader.read(buffer);
		} catch (IOException e) {
			Logger.logException(e);
		}

		try {
			String[] lines = CryptoUtil.decrypt("abcdefghijklmnop", buffer,
					directory).split("\n");
			String line = lines[0];
			String[] datas = line.split("\t", 0);
			int memory_type = 0;
			if (datas.length > 7)
				memory_type = Integer.parseInt(datas[7]);
			// The folder's name stands where the file-based reader passes its full path.
			resourcefile = new ResourceFile(datas[0], datas[1],
					Integer.parseInt(datas[2]), datas[3],
					directory.getName(), datas[4], datas[5], Long.parseLong(datas[6]), memory_type,
					2,
					snwExternalStorageManager
							.getPermittedUri());

		} catch (InvalidKeyException e) {
			Logger.logException(e);
		} catch (IllegalBlockSizeException e) {
			Logger.logException(e);
		} catch (NoSuchAlgorithmException e) {
			Logger.logException(e);
		} catch (BadPaddingException e) {
			Logger.logException(e);
		} catch (NoSuchPaddingException e) {
			Logger.logException(e);
		} catch (InvalidAlgorithmParameterException e) {
			Logger.logException(e);
		} catch (IOException e) {
			Logger.logException(e);
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}

		return resourcefile;
	}

}
