/*
 * Serves as the entry point another app starts to launch a game. After the launching extras are
 * checked, result_code 0 first copies old data folders into the new base directory, looks up and
 * downloads extra data on a worker thread and may reconcile app folders, then starts the target
 * package's download screen. result_code 1 resumes that download directly. Results come back
 * through onActivityResult, which chains the ad, friend-selection and item-selection screens
 * before finishAppEntry launches the game or opens the store. Static fields carry the request
 * across these steps, and putExPrefs copies the stored ex_download_pref keys into each download
 * intent.
 */
package net.dalrivik.portal.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.snw.snwLibs.snwExternalStorageManager;
import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.logic.AppManager;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.AppConfig;
import net.dalrivik.portal.model.AppPreferences;
import net.dalrivik.portal.model.ExtraBundle;
import net.dalrivik.portal.model.ExtraDataDao;
import net.dalrivik.portal.model.ResourceDatabase;
import net.dalrivik.portal.model.ResourceFile;
import net.dalrivik.portal.service.DownloadService;
import net.dalrivik.portal.util.CryptoUtil;
import net.dalrivik.portal.util.DialogFactory;
import net.dalrivik.portal.util.FileUtil;
import net.dalrivik.portal.util.Logger;
import androidx.documentfile.provider.DocumentFile;

/**
 * External application entry point
 * <ul>
 * 	<li>getInput() -> onInputValidateComplete(RESULT_OK) -> startDownload() ->
 * 		onActivityResult(positive) -> finishAppEntry(resultCode)
 * </ul>
 */
public class AppEntryActivity extends BasePortalActivity {
  private final static String URL_API29 = ApiUrls.baseUrl + "/gameapp/hasDownloaderApp";
  /**
   * Handed to ExtraBundle in getInput; these are the same four extras onInputValidateComplete
   * later reads from the launching intent.
   */
  private final static String[] inputKeys = new String[] {
      "app_id", "package_name",
      "game_transaction_id", "result_code"
  };

  /**
   * Resource file produced by the background lookup in onInputValidateComplete; renameExistFolder
   * falls back to it when the DAO has no record for mAppId.
   */
  private ResourceFile _extraData;
  private ExtraDataDao appDataStore;
  /**
   * Value of the launching intent's result_code; it picks the branch in onInputValidateComplete.
   */
  int mResultCode;
  int mErrorCode;
  int mRequestCode;

  /**
   * Static, so they outlive the instance and are overwritten by each new request; set in
   * onInputValidateComplete and read later by callbacks, finishAppEntry and the download intents.
   */
  static String mPackageName;
  static String mGtid;
  static int mAppId;
  static boolean mInitFlag;
  boolean cancelPermissionFlag;

  /**
   * Stores the file downloaded on the worker thread so that renameExistFolder can use it when the
   * DAO has no entry.
   */
  static void setExtraData(AppEntryActivity context, ResourceFile data) {
    context._extraData = data;
  }

  /**
   * True only when a DAO record exists for mAppId and its folder name is not "data"; the companion
   * helper below runs the folder reconciliation.
   */
  static boolean checkNeedRename(AppEntryActivity me) { return me.getNeedRename(); }
  static void runRenameExistFolder(AppEntryActivity me) { me.renameExistFolder(); }

  /**
   * Saves the download extras of an intent into the ex_download_pref preferences: seven selected
   * values and six _tmp copies. Absent booleans become false, absent ints -1 and absent strings
   * "", which are the same defaults putExPrefs reads back with.
   */
  private void exchangeExPref(Intent intent){
	  String key;

	  SharedPreferences data = this.getSharedPreferences("ex_download_pref", MODE_PRIVATE);
	  SharedPreferences.Editor edit = data.edit();

	  // SELECT DATA
	  key = "extradata_download_flag";
      edit.putBoolean(key, intent.getBooleanExtra(key, false));

	  key = "extradata_download_appid";
      edit.putInt(key, intent.getIntExtra(key, -1));

      key = "extradata_download_package";
      if(intent.getStringExtra(key)==null){
          edit.putString(key, "");
      }else{
          edit.putString(key, intent.getStringExtra(key));
      }

      key = "extradata_download_gametransactionid";
      if(intent.getStringExtra(key)==null){
          edit.putString(key, "");
      }else{
          edit.putString(key, intent.getStringExtra(key));
      }

      key = "extradata_download_resultcode";
      edit.putInt(key, intent.getIntExtra(key, -1));

      key = "extradata_download_flagtrial";
      edit.putInt(key, intent.getIntExtra(key, -1));

      key = "extradata_download_gamediv";
      edit.putInt(key, intent.getIntExtra(key, -1));

	  // TMP DATA
	  key = "extradata_download_appid_tmp";
      edit.putInt(key, intent.getIntExtra(key, -1));

      key = "extradata_download_package_tmp";
      if(intent.getStringExtra(key)==null){
          edit.putString(key, "");
      }else{
          edit.putString(key, intent.getStringExtra(key));
      }

      key = "extradata_download_gametransactionid_tmp";
      if(intent.getStringExtra(key)==null){
          edit.putString(key, "");
      }else{
          edit.putString(key, intent.getStringExtra(key));
      }

      key = "extradata_download_resultcode_tmp";
      edit.putInt(key, intent.getIntExtra(key, -1));

      key = "extradata_download_flagtrial_tmp";
      edit.putInt(key, intent.getIntExtra(key, -1));

      key = "extradata_download_gamediv_tmp";
      edit.putInt(key, intent.getIntExtra(key, -1));

		// commit writes synchronously, so the values are stored before the method returns.
		edit.commit();
  }

  /**
   * Opens a fresh DAO on each call. A missing record counts as needing no rename.
   */
  private boolean getNeedRename(){
    ResourceFile appdata = new ExtraDataDao(AppEntryActivity.this).getInfo(String.valueOf(mAppId));
    if(appdata==null){
      return false;
    }

    return !appdata.getFolderName().equals("data");
  }

  /**
   * Reverse of exchangeExPref: copies each of the thirteen stored keys onto the intent with
   * matching defaults, so the download screen receives every key even when nothing was saved.
   */
  private void putExPrefs(Intent intent){
	    String key;
		SharedPreferences data;
	    Logger.debug("putExPrefs: Start");

	    data = this.getSharedPreferences("ex_download_pref", MODE_PRIVATE);

	    key = "extradata_download_flag";
	    intent.putExtra(key, data.getBoolean(key, false));

	    key = "extradata_download_appid";
	    intent.putExtra(key, data.getInt(key,-1));

	    key = "extradata_download_package";
	    intent.putExtra(key, data.getString(key,""));

	    key = "extradata_download_gametransactionid";
	    intent.putExtra(key, data.getString(key,""));

	    key = "extradata_download_resultcode";
	    intent.putExtra(key, data.getInt(key,-1));

	    key = "extradata_download_flagtrial";
	    intent.putExtra(key, data.getInt(key,-1));

	    key = "extradata_download_gamediv";
	    intent.putExtra(key, data.getInt(key,-1));

	    key = "extradata_download_appid_tmp";
	    intent.putExtra(key, data.getInt(key,-1));

	    key = "extradata_download_package_tmp";
	    intent.putExtra(key, data.getString(key,""));

	    key = "extradata_download_gametransactionid_tmp";
	    intent.putExtra(key, data.getString(key,""));

	    key = "extradata_download_resultcode_tmp";
	    intent.putExtra(key, data.getInt(key,-1));

	    key = "extradata_download_flagtrial_tmp";
	    intent.putExtra(key, data.getInt(key,-1));

	    key = "extradata_download_gamediv_tmp";
	    intent.putExtra(key, data.getInt(key,-1));

  }

  /**
   * Uses the DAO record for mAppId, or _extraData when there is none, and returns quietly if both
   * are missing. An app folder not yet named "data" is renamed to "data", or removed when "data"
   * already exists. The meta file and database are then updated. Finally, index/iv files are
   * copied between the two editions' names.
   */
  private void renameExistFolder() {
    Logger.info("■□■□ Start Rename");

    ExtraDataDao dao = new ExtraDataDao(this);
    ResourceFile appData = dao.getInfo(String.valueOf(mAppId));
    if (appData == null) {
      if (_extraData == null) {
        return;
      }
      appData = _extraData;
    }

    String folderName = appData.getFolderName();
    DocumentFile rootFolder = appData.getRootFolder();
    DocumentFile appFolder;
    // move the app's own folder to the shared "data" folder
    if (!folderName.equals("data")) {
      appFolder = appData.getFolder();
      if (appFolder.exists()) {
        DocumentFile dataFolder = rootFolder.findFile("data");
        if (dataFolder == null || !dataFolder.exists()) {
          appFolder.renameTo("data");
        } else {
          // With a "data" folder already present, the app folder's files are deleted rather than
          // merged, and the first file's name is shown in the error dialog.
          DocumentFile[] deleteFiles = appFolder.listFiles();
          if (deleteFiles.length > 0) {
            DialogFactory.showFileError("file", deleteFiles[0].getName());
          }
          for (DocumentFile file: deleteFiles) {
            file.delete();
          }
          appFolder.delete();
        }
        // The meta file is pointed at "data" whether the folder was renamed or deleted.
        dao.updateMetaFile(appData, "data");

        setMetaDataToDatabase(appData);
      }
    }

    DocumentFile index_gp = rootFolder.findFile("index_gp.txt");
    DocumentFile iv_gp = rootFolder.findFile("iv_gp");
    DocumentFile index = rootFolder.findFile("index.txt");
    DocumentFile iv = rootFolder.findFile("iv");

    // copy the other edition's index/iv files under this edition's names
    if (!AppConfig.isGooglePlay) {
      // A copy is made only when the target name is missing, so existing files are never
      // overwritten. Only an index copy triggers a database update; an iv copy does not.
      if (iv_gp != null && iv_gp.exists()) {
        if (iv == null || !iv.exists()) {
          FileUtil.copyFile(iv_gp, rootFolder.createFile("application/x-iv", "iv"));
        }
      }
      if (index_gp != null && index_gp.exists()) {
        if (index == null || !index.exists()) {
          FileUtil.copyFile(index_gp, rootFolder.createFile("application/x-unknown", "index.txt"));
          setMetaDataToDatabase(appData);
        }
      }
    } else {
      if (iv != null && iv.exists()) {
        if (iv_gp == null || !iv_gp.exists()) {
          FileUtil.copyFile(iv, rootFolder.createFile("application/x-iv", "iv_gp"));
        }
      }
      if (index != null && index.exists()) {
        if (index_gp == null || !index_gp.exists()) {
          FileUtil.copyFile(index, rootFolder.createFile("application/x-unknown", "index_gp.txt"));
          setMetaDataToDatabase(appData);
        }
      }
    }
    Logger.info("■□■□ End Rename");
  }

  /**
   * The work runs on a new thread, but join blocks the caller until it ends, so the update has
   * finished when this returns. Storage type 2 is passed as the boolean flag.
   */
  private void setMetaDataToDatabase(final ResourceFile rf) {
    // XXX 成否を判断しなくていい？
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        WebActivity.getDownloadService().setMetaDataToDatabase(
            rf.getAppId(),
            rf.getPackageName(),
            rf.getStorageType() == 2,
            rf.getUri());
      }
    });
    t.start();
    try { t.join(); } catch (Exception e) { Logger.error(e); }
  }

  /**
   * Finishes this activity and returns the result code to the caller.
   * @param resultCode result code to send back
   */
  public void finishAppEntry(int resultCode){
	  Intent intent;

	  // With RESULT_OK but no transaction id, a retry dialog is shown whose button opens the error
	  // page with error_flg=3. The method then returns without setResult or finish, so the
	  // activity stays open.
	  if(resultCode==RESULT_OK){
		  if(mGtid==null || mGtid.length()==0){
				DialogFactory.showSimpleDialog(this,
						R.string.app_name,
						R.string.dialog_gamestart_retry_error,
						R.string.dialog_yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								Intent intent = makeIntentForWebActivity(ApiUrls.errorPageUrl + "?machine_id=" + mAppId + "&error_flg=3");
								startActivity(intent);
							}
						});
				return;
		  }
          try {
              // mInitFlag is true after a fresh start (case 0) and false after a resume (case 1).
              // A missing launch target is ignored, and the result is still set below.
              new AppManager(this).launchApp(mAppId, mPackageName, mInitFlag, false, null, mGtid);
          } catch (ActivityNotFoundException e) {
              // launch target not found; ignored
          }
	  }else if(resultCode==32){
			if(AppConfig.isGooglePlay){
	            intent = makeIntentForWebActivity(ApiUrls.gameAppUrl);
			}else{
				Uri storeUri = Uri.parse(ApiUrls.storeUrl);
				intent = new Intent(Intent.ACTION_VIEW, storeUri);
			}
            startActivity(intent);
	  }

	  // Every path that does not return early sets this result and finishes, including codes other
	  // than OK and 32.
	  setResult(resultCode);
	  finish(resultCode);
  }

  //
  // implement abstract methods
  //

  @Override
  protected List<ExtraBundle> getInput() {
    // A single bundle wraps the launching intent, so input validation covers only its extras.
    List<ExtraBundle> ret = new ArrayList<ExtraBundle>();
    ret.add(new ExtraBundle(getIntent(), inputKeys));
    return ret;
  }

  @Override
  protected List<ExtraBundle> getOutput() {
    // No output extras are declared.
    return null;
  }

  /**
   * Handles the results of the activities started from here. <br />
   * Request codes:
   * <li>2: startDownload()
   * <li>3: AdActivity
   * <li>7: StartingSelectItemActivity
   * <li>9: resumeDownload()
   * <li>12: SelectFriendActivity
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  Intent intent = new Intent();

	  switch(requestCode) {
	  // After the ad screen, trial_flag ends the flow with the ad's result. Otherwise
	  // tutorial_flag leads to item selection (7), and its absence leads to friend selection (12).
	  // Both flags are read from AppPreferences each time.
	  case 3:
		  boolean isFree = (new AppPreferences(getApplicationContext())).getBoolean("trial_flag", false);
	      boolean hasTutorial = (new AppPreferences(getApplicationContext())).getBoolean("tutorial_flag", false);
	      if (isFree) {
	    		finishAppEntry(resultCode);
	      } else if (hasTutorial) {
	          intent.setClass(AppEntryActivity.this, StartingSelectItemActivity.class);
	          intent.putExtra("game_transaction_id", mGtid);
	          startActivityForResult(intent, 7);
	      } else {
	    	  /* select friends */
	    	  intent.setClass(AppEntryActivity.this, SelectFriendActivity.class);
	          intent.putExtra("game_transaction_id", mGtid);
	          startActivityForResult(intent, 12);
	      }
	      
	      
	      break;

	  case 2:
		  	// -2 finishes without setting a result; RESULT_OK continues to AdActivity; any other
		  	// code is passed straight back.
		  	if(resultCode==-2){
		  		finish();
		  	}else if(resultCode==RESULT_OK){
		  		intent.setClass(AppEntryActivity.this, AdActivity.class);
		  		startActivityForResult(intent, 3);
		  	}else {
	  			finishAppEntry(resultCode);
	  		}
	  		break;

      // Item selection: OK finishes and launches. With tutorial_flag set, RESULT_CANCELED finishes
      // as canceled. Any other code re-enters the case 3 logic; for example, CANCELED without
      // tutorial_flag and without trial_flag reopens friend selection.
      case 7:
		  	if(resultCode==RESULT_OK){
		  		finishAppEntry(resultCode);
		  	}else{
		  		if((new AppPreferences(getApplicationContext())).getBoolean("tutorial_flag", false) == true)
		  		{
		  			if(resultCode==RESULT_CANCELED){
		  				finishAppEntry(resultCode);
		  				break;
		  			}
		  		}
		  		// otherwise continue as after AdActivity
		  		onActivityResult(3, resultCode, data);
		  	}
		  	break;

  	// The resumed download's result is passed straight to finishAppEntry with no ad or selection
  	// screens.
  	case 9:
		    finishAppEntry(resultCode);
		    break;

  	case 12:
  		// Friend selection OK moves on to item selection. Any other result finishes without
  		// setting a result.
  		if(resultCode==RESULT_OK){
	  		intent.setClass(AppEntryActivity.this, StartingSelectItemActivity.class);
	  		intent.putExtra("game_transaction_id", mGtid);
	  		startActivityForResult(intent, 7);
	  	}else {
	  		finish();
	  	}
  		
  		break; 	
  		
	  default:
		  break;

	  }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Reset before super.onCreate runs, since the base class may go on to validation from there.
    cancelPermissionFlag = false;
    super.onCreate(savedInstanceState);
    // Bound to the application context rather than the activity.
    appDataStore = new ExtraDataDao(this.getApplicationContext());
  }

  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  @Override
  protected void onInputValidateComplete(int resultCode) {
    // A failed validation ends here and nothing is started.
    if (resultCode != RESULT_OK) {
      return;
    }

	Intent intent = getIntent();
	mGtid					= intent.getStringExtra("game_transaction_id");
	mPackageName			= intent.getStringExtra("package_name");
	// The app id defaults to -1 when the extra is absent.
	mAppId					= intent.getIntExtra("app_id" , -1 );

	mResultCode = intent.getIntExtra("result_code", 0);
    Logger.info("result:=" + mResultCode);

	// 0 is a fresh start, 1 resumes a download, and any other value goes to the unmatch screen.
	switch(mResultCode){
		case 0:
			// Final step of the fresh-start path: it clears item_flag, marks the launch as initial
			// and starts the download. The rename dialog, the no-SD dialog and the plain path all
			// end here.
			Runnable nextStep = new Runnable() {
				@Override
				public void run() {
					AppPreferences pref =  new AppPreferences(getApplicationContext());
					pref.putBoolean("item_flag", false);
					
                    mInitFlag = true;
                    startDownload();
				}
			};

            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("ファイルデータ移動中...");
            // Not cancelable, so the user cannot dismiss it while folders are being copied.
            progressDialog.setCancelable(false);

            File baseDir = new File(ExtraDataDao.getExternalBaseDir());
            File slotBaseDir = new File(ExtraDataDao.getBaseDir());
            File oldPortalDir = new File(baseDir, "portal");
            // The last six characters of the package name name the old per-app folder; for
            // "net.example.abc123" it is "abc123".
            String pkgsuffix = mPackageName.substring(mPackageName.length() - 6);
            File oldAppDir = new File(baseDir, pkgsuffix);

            if (!slotBaseDir.exists()) {
              slotBaseDir.mkdirs();
            }

            // Only the old per-app folder's size is compared with the free space under the new
            // base. If it is larger, a dialog closes the activity and nothing is copied.
            if (oldAppDir.exists()) {
              long baseFree = slotBaseDir.getFreeSpace();
              long appDirSize = FileUtil.getFolderSize(oldAppDir);
              if (appDirSize > baseFree) {
                Dialog alert = DialogFactory.createMessageDialog(this,
                    getString(R.string.app_name),
                    "端末の空き容量が不足しているためアプリを起動できません。アプリの追加データを削除するか、別のデータを削除して保存領域を確保してください。",
                    "OK",
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        finish();
                      }
                    });
                alert.show();
                return;
              }
            }

            // move old data folders into the new base directory
            new AsyncTask<Void, Void, Void>() {
              @Override
              protected void onPreExecute() {
                // The spinner appears only when there is at least one old folder to copy.
                if (oldPortalDir.exists() || oldAppDir.exists()) {
                  progressDialog.show();
                }
              }

              @Override
              protected Void doInBackground(Void... params) {
                // Each copy is tried on its own; an IOException is logged and the other copy still
                // runs.
                if (oldPortalDir.exists()) {
                  try {
                    FileUtil.copyDirectory(oldPortalDir, new File(slotBaseDir, "portal"));
                  } catch (IOException e) {
                    Logger.error(e);
                  }
                }
                if (oldAppDir.exists()) {
                  try {
                    FileUtil.copyDirectory(oldAppDir, new File(slotBaseDir, pkgsuffix));
                  } catch (IOException e) {
                    Logger.error(e);
                  }
                }
                return null;
              }

              @Override
              protected void onPostExecute(Void result) {
                if (progressDialog.isShowing()) {
                  progressDialog.dismiss();
                }

                final ExtraDataDao dataStore = new ExtraDataDao(AppEntryActivity.this);
                ResourceFile resourceFile = dataStore.getInfo(String.valueOf(mAppId));

                // A record on storage type 2 whose root folder cannot be resolved gets a
                // full-screen dialog. Its OK button deletes the app's records from both stores,
                // then continues with a fresh start.
                if (resourceFile != null && resourceFile.getStorageType() == 2
                    && resourceFile.getRootFolder() == null) {
                  final Dialog alert =
                      new Dialog(AppEntryActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                  alert.setContentView(R.layout.confirm_download_nosd_error_dialog);
                  alert.findViewById(R.id.confirm_download_nosd_error_dialog_ok).setOnClickListener(
                      new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                          alert.dismiss();
                          try {
                            new ResourceDatabase(AppEntryActivity.this)
                                .deleteByAppId(String.valueOf(mAppId));
                            dataStore.deleteByAppId(String.valueOf(mAppId));
                          } catch (IOException e) {
                            Logger.error(e);
                          }
                          nextStep.run();
                        }
                  });
                  alert.show();
                  return;
                }

                // Written on the worker thread and read in afterLookup, which runs on the UI
                // thread only after the worker has posted it.
                final DialogFactory.ContentUnionFlag unionFlag = new DialogFactory.ContentUnionFlag();
                final Runnable afterLookup = new Runnable() {
                  @Override
                  public void run() {
                    // For union apps, an available SD card plus a needed rename asks first: yes
                    // renames and continues, cancel finishes. Otherwise the rename runs without
                    // asking. Non-union apps go straight to nextStep.
                    if (unionFlag.isUnion()) {
                        if (DialogFactory.isSdCardAvailable(AppEntryActivity.this) && checkNeedRename(AppEntryActivity.this)) {
                            int message = (AppConfig.isGooglePlay) ? R.string.dialog_gp_bothapp : R.string.dialog_sp_bothapp;
                            DialogFactory.createConfirmDialog(AppEntryActivity.this,
                                                              R.string.app_name,
                                                              message, R.string.dialog_yes,
                                new DialogInterface.OnClickListener(){
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                    runRenameExistFolder(AppEntryActivity.this);
                                    nextStep.run();
                                  }
                                },
                                R.string.dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                  }
                                }
                            ).show();
                            return;
                        } else {
                          runRenameExistFolder(AppEntryActivity.this);
                        }
                    }
                    nextStep.run();
                  }
                };
                // The resource lookup and download run off the UI thread, which goes on with
                // afterLookup when they end. A failure leaves _extraData unchanged.
                Thread thread = new Thread(new Runnable() {
                  @Override
                  public void run() {
                    // Set before the download starts, so it holds even if the download fails.
                    unionFlag.setUnion(ExtraDataDao.isUnion(mAppId));
                    DownloadService downloadService = WebActivity.getDownloadService();
                    String appIdText = String.valueOf(mAppId);
                    try {
                      // The "url" field of the type-0 resources response is the address handed to
                      // downloadExtraData.
                      String apiurl = downloadService.getResourcesUrl(appIdText, 0).getString("url");
                      ResourceFile rf = downloadService.downloadExtraData(
                          appIdText,
                          apiurl,
                          0,
                          false,
                          false,
                          null);
                      setExtraData(AppEntryActivity.this, rf);
                    } catch (Exception e) {
                      Logger.error(e);
                    }
                    // Posted whether or not the download succeeded.
                    runOnUiThread(afterLookup);
                  }
                });
                thread.start();
              }
            }.execute();

			break;

		case 1:
			// A resume is not an initial launch, which later tells launchApp to skip its first-run
			// handling.
			mInitFlag = false;

			resumeDownload();

			break;

		default:
		    // The unmatch screen receives the app id and package, and this activity finishes as
		    // canceled.
		    intent = new Intent(this, AppUnmatchActivity.class);
		    intent.putExtra("app_id", mAppId);
		    intent.putExtra("package_name", mPackageName);
		    startActivity(intent);
			finishAppEntry(RESULT_CANCELED);
	}
  }

  @Override
  protected void onOutputValidateComplete(int resultCode) {
  }

  @Override
  protected void onResume() {
    super.onResume();
  }
  	/**
  	 * Reads and decrypts the meta file in the folder, then builds a ResourceFile from the
  	 * tab-separated fields of its first line. Fields 0-5 and 6 supply the core values (2 is an
  	 * int, 6 a long), field 7 is optional, the storage type is fixed at 2, and the root is the
  	 * permitted URI. The method returns null for a missing file or a read or crypto failure.
  	 * FileNotFoundException from opening the stream, and parse errors, reach the caller.
  	 */
  	public ResourceFile readMetaDataOnExternalStrageEx(DocumentFile folder) throws FileNotFoundException {

  		DocumentFile stateFile = folder.findFile(AppConfig.metaFileName);
  		if(stateFile==null){
  			return null;
  		}
  		BufferedInputStream in = new BufferedInputStream(
  		    this.getContentResolver().openInputStream(stateFile.getUri()));

  	    byte[] encrypted = null;
  		try {
  			// The whole stream is read, however little available() reports or one read returns.
  			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  			byte[] chunk = new byte[4096];
  			for (int n; (n = in.read(chunk)) != -1; ) {
  			    buffer.write(chunk, 0, n);
  			}
  		    encrypted = buffer.toByteArray();
  		} catch (IOException e) {
  		    Logger.error(e);
  		}
  		try {
  		    // encrypted stays null only when reading failed.
  		    if (encrypted == null) {
  		        return null;
  		    }
  		    String ret = CryptoUtil.decrypt("YOUR_AES_KEY_16B", encrypted, folder);
  		    String[] meta = ret.split("\n");
  		    String[] metadata = meta[0].split("\t", 0);
  		    int storagetype = 2;
  		    int storageparam = 0;

  		    // With eight or more fields, for example a last field of "3", storageparam is 3; with
  		    // exactly seven it stays 0.
  		    if(metadata.length > 7){ storageparam = Integer.parseInt(metadata[7]); }

  		    // Create metadata
  		    Uri rootUri = snwExternalStorageManager.getPermittedUri();
  		    ResourceFile info = new ResourceFile(metadata[0],
  		                                         metadata[1],
  		                                         Integer.parseInt(metadata[2]),
  		                                         metadata[3],
  		                                         folder.getName(),
  		                                         metadata[4],
  		                                         metadata[5],
  		                                         Long.parseLong(metadata[6]),
  		                                         storageparam,
  		                                         storagetype,
  		                                         rootUri);

  		    return info;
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
  		} catch (InvalidAlgorithmParameterException e) {
  		    Logger.error(e);
  		} catch (IOException e) {
  		    Logger.error(e);
  		} finally {
  		    // Closes the stream on every path after it was opened, including the early null
  		    // return.
  		    try { in.close(); } catch (IOException e) { }
  		}
  		return null;

  	}

  /**
   * Builds an explicit intent to the target package's component named by AppManager, carrying all
   * launching extras, extra_in_dl_flag and the stored preference keys. Request code 9 sends its
   * result straight to finishAppEntry.
   */
  public void resumeDownload() {
    Intent intent = new Intent();
    AppManager manager = new AppManager(getApplicationContext());
    ComponentName componentName = new ComponentName(mPackageName,
        manager.getServiceClassName());
    intent.setComponent(componentName);
    intent.putExtras(this.getIntent());
    intent.putExtra("extra_in_dl_flag", true);

    this.putExPrefs(intent);
    startActivityForResult(intent, 9);
  }

  /**
   * Same intent as resumeDownload, but request code 2, whose OK result continues to the ad screen.
   */
  public void startDownload() {
    Intent intent = new Intent();

    AppManager manager = new AppManager(getApplicationContext());
    ComponentName componentName = new ComponentName(mPackageName,
        manager.getServiceClassName());
    intent.setComponent(componentName);
    intent.putExtras(this.getIntent());
    intent.putExtra("extra_in_dl_flag", true);

    this.putExPrefs(intent);
	startActivityForResult(intent, 2);
  }
  
}
