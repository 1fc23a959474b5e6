/*
 * Shows the forced game-close web page and carries out the choices made there. The required input
 * keys depend on the caller. getUrl builds the page URL from the cancel flag and a one-shot stored
 * value. ok, cancel and close all end by opening the close URL for a machine and finishing with
 * RESULT_OK, and only ok clears play data first.
 */
package net.dalrivik.portal.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import net.dalrivik.portal.jsinterface.ForceGameCloseJSInterface;
import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.logic.AppManager;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.AppPreferences;
import net.dalrivik.portal.model.ExtraBundle;
import net.dalrivik.portal.model.PlayCount;

public class ForceGameCloseActivity extends BaseWebActivity {

    private static final String[] inExtraKeys = { "app_id", "package_name", "enable_cancel_flag" };

    private static final String[] inExtraKeysForPortal = { "enable_cancel_flag" };

    private boolean mEnableCancelFlag = false;

    @Override
    protected List<ExtraBundle> getInput() {
        List<ExtraBundle> bundles = new ArrayList<>();

        String callingPackage = getCallingPackage();
        String portalPackage = getPackageName();

        // getCallingPackage is null unless the activity was started for a result, so such starts
        // use the full key set. Calls from this app itself need only enable_cancel_flag.
        if (portalPackage.equals(callingPackage)) {
            // ポータルアプリからの場合、ポータルアプリの引数で受け取る
            bundles.add(new ExtraBundle(getIntent(), inExtraKeysForPortal));
        } else {
            // それ以外は通常通り受け取る
            bundles.add(new ExtraBundle(getIntent(), inExtraKeys));
        }

        return bundles;
    }

    @Override
    protected void onInputValidateComplete(int state){
        super.onInputValidateComplete(state);

        switch (state){
            case RESULT_OK:
                // Set only after validation passes; otherwise it stays false and the back key
                // cannot close the page.
                mEnableCancelFlag = getIntent().getBooleanExtra("enable_cancel_flag", false);
                break;
            default: return;
        }
    }

    @Override
    protected List<ExtraBundle> getOutput() {
        return null;
    }

    @Override
    protected void onOutputValidateComplete(int state){
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getUrl() {
        boolean enableCancelFlagValue = getIntent().getBooleanExtra("enable_cancel_flag", false);
        AppPreferences preferences = new AppPreferences(this);
        // One-shot value: it is read and reset to 0 in the same call. A stored 42 gives
        // boot_app_id=42 once, and every later URL gets 0.
        int boot_app_id = preferences.getInt("no_display_adjustment_confirm_flag",0);
        // boot_app_idを0にリセット
        preferences.putInt("no_display_adjustment_confirm_flag",0);
        return ApiUrls.FORCE_GAME_CLOSE_URL + "?enable_cancel_flag=" + enableCancelFlagValue + "&boot_app_id=" + boot_app_id;
    }

    @Override
    protected JSInterface getJSInterface() {
        return new ForceGameCloseJSInterface(this);
    }

    /**
     * The back key is always consumed; it closes the page only when cancelling was allowed.
     */
    @Override
    protected boolean onBackKey(KeyEvent e) {
        if (mEnableCancelFlag) {
            finish();
        }
        return true;
    }

    public boolean ok(int machineId) {
        // データ消去してから閉じる
        clearPlayInfo();

        return close(machineId);
    }
    public boolean cancel(int machineId) {
        // データ消去しない
        return close(machineId);
    }
    /**
     * Always returns true after opening the close URL and finishing.
     */
    public boolean close(int machineId) {
        startActivity(makeIntentForWebActivity(new AppManager(this).getCloseUrl(machineId)));
        finish(RESULT_OK);
        return true;
    }

    @Override
    public boolean isPachislot() {
        //ゲーム情報読み込み
        AppPreferences preferences = new AppPreferences(getApplicationContext());
        int game_div = preferences.getInt("game_div",0);
        return 1 == game_div;
    }

    @Override
    public long getRemainingPlayCount() {
        final PlayCount playCount = new PlayCount(this.getApplicationContext());
        // -1 means the play count is not limited.
        return playCount.isLimited() ? playCount.getRemainingCount() : -1L;
    }
}
