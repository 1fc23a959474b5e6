/*
 * Base for item-selection screens shown in a web view. Subclasses supply cancel, itemFlagOn, the
 * negative button text and the item list. This class forces portrait mode, routes the back key to
 * cancel, opens server pages in WebActivity and builds a non-cancellable wait spinner. playGame
 * ends the screen with RESULT_OK, and because getOutput returns null, that finish has no output
 * check.
 */
package net.dalrivik.portal.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.List;

import net.dalrivik.portal.model.AppPreferences;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.ExtraBundle;
import net.dalrivik.portal.util.Logger;

import org.json.JSONObject;

/**
 * アイテムを選択するActivityのベースクラス
 */
public abstract class BaseSelectItemActivity extends BaseWebActivity {

    protected AppPreferences mAppShared;

    protected AlertDialog itemNoUseDialog;
    /**
     * A subclass must set this before getAppItemList is called.
     */
    protected JSONObject itemList = null;
    protected String errorCode = null;
    protected ProgressDialog waitProgressDialog;

    protected boolean occupiedItemUseDDialog = false;

    /**
     * Static, so one value is shared by every instance of every subclass.
     */
    protected static String gameTransactionId = null;

    @Override
    protected List<ExtraBundle> getOutput() {
        return null;    // 特筆すべき出力値なし
    }

    /**
     * 指定パスのページをWebActivityで表示する
     */
    @Override
    public void goTo(String path) {
        // The path is appended to ApiUrls.BASE_URL, and clear_view is set on the Intent for
        // WebActivity to read.
        Intent intent = makeIntentForWebActivity(ApiUrls.BASE_URL + path);
        intent.putExtra("clear_view", true);
        startActivity(intent);
    }

    public void playGame() {
        Logger.debug("playGame");
        finish(RESULT_OK);
    }

    /**
     * 子クラスで実装すること
     */
    public abstract void cancel();

    /**
     * アイテム使用フラグを返す
     */
    public abstract boolean itemFlagOn();

    public String getAppItemList() {
        return itemList.toString();
    }

    protected void initErrors() {
        errorCode = null;
    }

    public String getGameTransactionId() {
        return gameTransactionId;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed on pause so the spinner is not left showing while the screen is in the
        // background.
        if (null != waitProgressDialog && waitProgressDialog.isShowing()) {
            waitProgressDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  // 縦向きに設定
        // sharedPreferenceの管理を始める
        mAppShared = new AppPreferences(getApplicationContext());
    }

    @Override
    protected void onOutputValidateComplete(int resultStatus) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back on key-down runs the subclass's cancel and is consumed, so the framework's
            // default back handling does not run.
            case KeyEvent.KEYCODE_BACK:
                this.cancel();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public abstract String getNegativeButtonString();

    /**
     * プログレスダイアログの生成を行う
     */
    public ProgressDialog createWaitProgressDialog(final Context context) {
        // Returns the dialog without showing it or assigning it to waitProgressDialog.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading...");
        dialog.setCancelable(false);
        return dialog;
    }

}
