/*
 * Base for portal screens that checks the extras they need on entry and on exit. onCreate forces
 * light mode and portrait, validates the bundles from getInput, and passes the result code to
 * onInputValidateComplete. Every finish overload ends in finish(result, intent), which validates
 * getOutput only for RESULT_OK before closing. Key events are routed through dispatchKeyEvent to
 * overridable hooks, and onResume reapplies the full-screen preference.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.Iterator;
import java.util.List;

import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;

import net.dalrivik.portal.model.AppPreferences;
import net.dalrivik.portal.model.ExtraBundle;
import net.dalrivik.portal.util.DialogFactory;
import net.dalrivik.portal.util.NotificationUtil;
import net.dalrivik.portal.util.ScreenUtil;
import net.dalrivik.portal.util.ValidateUtil;

/**
 * ポータル系Activityのベースクラス
 *
 */
public abstract class BasePortalActivity extends Activity implements AppCompatCallback {

    /**
     * The launching Intent, captured in onCreate.
     */
    Intent mIntent;

    // 全画面表示フラグ
    private boolean mFullScale = false;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Sets the app-wide default night mode to off before any content is built.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        mIntent = getIntent();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  // 縦向きに設定

        // RESULT_OK means every input bundle passed. On failure the subclass still gets the failing
        // code, and it must return early because the activity is then finished with RESULT_CANCELED.
        int rCode = validate(getInput());
        // On failure the following finish uses RESULT_CANCELED, so output validation never runs
        // for a screen whose input failed.
        if (rCode != RESULT_OK) {
            onInputValidateComplete(rCode);
            finish(Activity.RESULT_CANCELED);
            return;
        }

        // The app state check runs only after the input has passed, and before the subclass setup.
        DialogFactory.checkAppState(this);

        // サブクラスで実装されるメソッド
        onInputValidateComplete(rCode);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplied on every resume, so a changed full_scale preference takes effect when this
        // screen returns to the front.
        fullScale();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected String clearPlayInfo() {
        final AppPreferences pref = new AppPreferences(this);
        // The id is read before play_info is removed and is returned to the caller; the string
        // "null" is passed as the default.
        final String gameTransactionId = pref.getGameTransactionId("null");
        pref.remove("play_info");
        NotificationUtil.cancelNotification(this);
        return gameTransactionId;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Menu and back are handled on key-up; if the hook returns false, the event goes on to the
        // framework.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MENU:
                    if (onMenuKey(event)) {
                        return true;
                    }
                    break;

                // A false from onBackKey falls through to default and then to
                // super.dispatchKeyEvent.
                case KeyEvent.KEYCODE_BACK:
                    if (onBackKey(event)) {
                        return true;
                    }

                default:
                    break;
            }
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The hook runs on key-down for every key, but when it returns true only menu and back
            // are consumed; other keys still reach the framework.
            if (onSpcKeyDown(event)) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MENU:
                        return true;
                    case KeyEvent.KEYCODE_BACK:
                        return true;

                    default:
                        break;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * RESULT_CANCELEDでこのActivityを終了する
     */
    @Override
    public void finish() {
        // A plain finish() is routed here so every exit sets a result, and this path never
        // triggers output validation.
        finish(Activity.RESULT_CANCELED);
    }

    /**
     * 指定した結果でこのActivityを終了する
     */
    public void finish(final int result) {
        finish(result, null);
    }

    /**
     * 指定した結果とIntentでこのActivityを終了する。
     * RESULT_OKの場合は出力値の妥当性チェックを行う。
     */
    public void finish(final int result, final Intent intent) {
        // The result is set before output validation, and the activity finishes even when output
        // validation fails; the subclass learns the code only through onOutputValidateComplete.
        this.setResult(result, intent);

        if (result == RESULT_OK) {
            int rCode = validate(getOutput());
            onOutputValidateComplete(rCode);
        }

        super.finish();
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {

    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {

    }

    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        return null;
    }

    /**
     * サブクラスでの値受け取り処理の実装を行う
     */
    protected abstract void onInputValidateComplete(final int resultStatus);

    /**
     * サブクラスでの出力値妥当性のチェックを行う
     */
    protected abstract void onOutputValidateComplete(final int resultStatus);

    protected boolean onBackKey(final KeyEvent ev) {
        // 何もしない
        return false;
    }

    protected boolean onMenuKey(final KeyEvent ev) {
        // 何もしない
        return false;
    }

    protected boolean onSpcKeyDown(final KeyEvent ev) {
        // 何もしない
        return false;
    }

    protected abstract List<ExtraBundle> getInput();

    protected abstract List<ExtraBundle> getOutput();

    /**
     * With CLEAR_TOP and SINGLE_TOP, a running WebActivity in the task is reused and gets the
     * Intent, and activities above it are cleared; the URL travels in the url extra.
     */
    public Intent makeIntentForWebActivity(final String url) {
        Intent intent = new Intent();
        intent.setClass(this, WebActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("url", url);
        return intent;
    }

    /**
     * Returns RESULT_OK when the list is null, when every bundle is skipped for null keys or value,
     * or when all pass. Otherwise it returns the first failing code.
     */
    private int validate(List<ExtraBundle> list) {
        if (null == list) {
            return RESULT_OK;
        }

        int r = RESULT_OK;
        Iterator<ExtraBundle> it = list.iterator();
        while (it.hasNext()) {
            ExtraBundle bundle = it.next();
            if (null == bundle.keys || null == bundle.value) {
                continue;
            }

            r = ValidateUtil.validateExtras(bundle.keys, bundle.value);
            // Example: for bundles that are valid, failing and valid in that order, the failing
            // code is returned and the third bundle is never checked.
            if (RESULT_OK != r) {
                break;
            }
        }

        return r;
    }

    /**
     * mFullScale holds the last applied state and starts false, so ScreenUtil is called only when
     * the preference differs from it; a first resume with the flag off calls nothing.
     */
    protected void fullScale() {
        AppPreferences pref = new AppPreferences(this);
        final boolean flag = pref.getBoolean("full_scale", false);
        if (mFullScale != flag) {
            ScreenUtil.setFullScale(flag, this, new Runnable() {
                // The callback is empty, so nothing extra runs after the screen mode changes.
                @Override
                public void run() {
                }
            });
        }
        mFullScale = flag;
    }

}
