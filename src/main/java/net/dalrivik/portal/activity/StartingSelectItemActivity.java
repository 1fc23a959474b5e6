/*
 * Shows the item selection page at game start, reading game_transaction_id from the intent before
 * base validation runs. Back finishes directly while the tutorial flag is set. Otherwise it opens
 * a confirm dialog, and its yes button asks the page to run backKeyFunc. downloadFigureData runs a
 * background task that shows a blocking progress dialog, downloads figure data, then dismisses the
 * dialog and calls playGame. The static figureDownloadTask holds that task until it ends or is
 * cancelled.
 */
package net.dalrivik.portal.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RecoverySystem;
import android.view.KeyEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.jsinterface.StartingSelectItemJSInterface;
import net.dalrivik.portal.model.ExtraBundle;
import net.dalrivik.portal.model.ExtraDataDao;
import net.dalrivik.portal.util.DialogFactory;
import net.dalrivik.portal.util.Logger;

/**
 *  アイテム選択画面（ゲーム開始時）
 */
public class StartingSelectItemActivity extends BaseSelectItemActivity {

	private static final String[] inExtraKeys = new String[] {
			"game_transaction_id"
	};

	/**
	 * Static, so the running download outlives this instance; it is set to null when the task
	 * completes or is cancelled.
	 */
	private static AsyncTask<Void, Void, Boolean> figureDownloadTask = null;

	/**
	 * Set by setStartTutorialFlag; while true, back finishes without the confirm dialog.
	 */
	private boolean tutorial_flag = false;

    @Override
    public void onCreate(Bundle bundle) {
    	super.onCreate(bundle);
    }

    /**
     * WebView側のbackKeyFuncを呼び出す
     */
    public void backKeyFunc(){
    	if(mWebView != null){
    		// The try/catch inside the script means a page without backKeyFunc only logs the error
    		// to the console.
    		mWebView.loadUrl("javascript:try{backKeyFunc();}catch(e){console.log(e);}");
    	}
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 switch (keyCode) {
		 case KeyEvent.KEYCODE_BACK:
		     if (tutorial_flag) {
		        finish();
			 } else {
		    	 cancel();
			 }
         	// Back is reported as handled in both branches; other keys go to the superclass.
         	return true;
		 }
		 return super.onKeyDown(keyCode, event);
	}

    /* チュートリアルフラグ設定 */
    public void setStartTutorialFlag(boolean flag){
    	tutorial_flag = flag;
    }

    @Override
    protected String getUrl() {
    	return "file:///android_asset/2-3-3-1-3.html";
    }

    @Override
    protected JSInterface getJSInterface() {
        return new StartingSelectItemJSInterface(this);
    }

    @Override
    protected List<ExtraBundle> getInput() {
        List<ExtraBundle> input = new ArrayList<ExtraBundle>();
        input.add(new ExtraBundle(this.getIntent(), inExtraKeys));
        return input;
    }

    @Override
    protected void onInputValidateComplete(int resultStatus) {
        // Read before the superclass call, so the id is set even when validation fails.
        gameTransactionId = this.getIntent().getStringExtra("game_transaction_id");
        Logger.log(" gameTransactionId =>" + gameTransactionId);
		super.onInputValidateComplete(resultStatus);
    }

	public void selectFriend(){
    	// Ends this screen with RESULT_CANCELED rather than RESULT_OK.
    	finish(RESULT_CANCELED);
	}

	@Override
	public void cancel() {
		/* アイテム選択画面からアイテムなしで遊ぶボタン押下時の動作をかく */
		itemNoUseDialog = DialogFactory.createDialog(this, "", getString(R.string.item_dialog_go_with_no_item),
		 		getString(R.string.item_dialog_yes),
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	// Both buttons clear occupiedItemUseDDialog, so it is false after either
	                	// choice.
	                	occupiedItemUseDDialog = false;
	                	backKeyFunc();
	                }
	            },
	            getString(R.string.item_dialog_no), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	occupiedItemUseDDialog = false;
	                }
	            });
		 itemNoUseDialog.show();
	}

	@Override
	public boolean itemFlagOn() {
		return true;
	}

	@Override
	public String getNegativeButtonString() {
		return getString(R.string.dialog_item_nega_start);
	}

	/**
	 * Static, so the anonymous task can clear the shared field from its callbacks.
	 */
	static void setFigureDownloadTask(AsyncTask task) {
		figureDownloadTask = task;
	}

	public void downloadFigureData() {
		Logger.log("download figureData start");
		figureDownloadTask = new AsyncTask<Void, Void, Boolean>() {

			private CustomProgressDialog waitProgressDialog;
			ExtraDataDao extraDataDao;

			@Override
			protected void onCancelled() {
				// AsyncTask calls onCancelled instead of onPostExecute after a cancel, so the
				// field is cleared and the dialog dismissed here as well.
				setFigureDownloadTask(null);
				super.onCancelled();

				extraDataDao.setCancelled(true);
				waitProgressDialog.dismiss();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				waitProgressDialog = new CustomProgressDialog(StartingSelectItemActivity.this);
				// Not cancelable, so back cannot close the dialog while the download runs.
				waitProgressDialog.setCancelable(false);
				waitProgressDialog.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				extraDataDao = new ExtraDataDao(StartingSelectItemActivity.this);
				extraDataDao.setDownloadProgressListener(new RecoverySystem.ProgressListener() {
					@Override
					public void onProgress(int progress) {

					}
				});
				try {
					extraDataDao.downloadFigureData();
				} catch (IOException e) {
					Logger.logError(e);
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean b) {
				super.onPostExecute(b);
				waitProgressDialog.dismiss();

				setFigureDownloadTask(null);

				playGame();
			}
		}.execute();
		// execute returns at once, so this logs before the download has finished.
		Logger.log("download figureData end");
	}

	/**
	 * Inner dialog with the custom progress theme and layout, used as the wait indicator during
	 * the figure download.
	 */
	public class CustomProgressDialog extends Dialog {

		public CustomProgressDialog(Context context) {
			super(context, R.style.Theme_CustomProgressDialog);
			this.setContentView(R.layout.custom_progress_dialog);
		}
	}
}
