/*
 * Hosts a local HTML menu page shown during play and turns its menu choices into sub-screens. The
 * script interface calls selectMenu, which starts the activity mapped to the tag with a copy of
 * the incoming extras and that tag's request code. onActivityResult matches those same codes to
 * update the peace extra, record charged coins, close, or finish. State is shared through
 * AppPreferences: setup resets the three output flags to false, sub-screens may set them, and
 * close reads them to choose the result. The fields are only created after input validation
 * succeeds.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalrivik.portal.jsinterface.AppMenuJSInterface;
import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.model.AppPreferences;
import net.dalrivik.portal.model.CoinLimit;
import net.dalrivik.portal.model.ExtraBundle;
import net.dalrivik.portal.model.PlayCount;
import net.dalrivik.portal.model.PlayInfo;

// JSInterfaceにてJavaScriptへ公開する関数を用意
public class AppMenuActivity extends BaseWebActivity {

    /**
     * Menu tags accepted by selectMenu; a tag missing from this map makes selectMenu return false
     * and start nothing.
     */
    private static final Map<String, Class<? extends Activity>> menuNameClassMap = new HashMap<>();
    /**
     * Request codes per tag; each key of menuNameClassMap needs an entry here because selectMenu
     * passes the looked-up value straight to startActivityForResult, and onActivityResult compares
     * against these same numbers.
     */
    private static final Map<String, Integer> menuNameReqMap;
    static {
        menuNameClassMap.put("AppConfig", AppConfigActivity.class);          // 設定
        menuNameClassMap.put("GameClose", GameCloseActivity.class);          // 閉じる
        menuNameClassMap.put("ChargeCoin", ChargeCoinActivity.class);         // 投資
        menuNameClassMap.put("SelectItem", PlayingSelectItemActivity.class); // アイテム
        // Activity起動時のrequest code
        menuNameReqMap = new HashMap<>();
        menuNameReqMap.put("AppConfig", 4);
        menuNameReqMap.put("GameClose", 5);
        menuNameReqMap.put("ChargeCoin",6);
        menuNameReqMap.put("SelectItem",7);
    }

    /**
     * Keys the incoming Intent must carry to pass input validation.
     */
    private static final String[] inExtraKeys = {
            "app_id",
            "package_name",
            "peace",
            "give_peace_flag",
    };
    /**
     * Source of extras for every sub-screen; chargeCoin and doGivePeace rewrite its peace extra,
     * so later menu launches carry the updated value.
     */
    Intent mInIntent;

    /**
     * Flags stored in AppPreferences, cleared at setup and checked by close to pick RESULT_OK or
     * RESULT_CANCELED.
     */
    private static final String[] outExtraKeys = {
            "coin_flag",
            "close_flag",
            "config_flag",
    };
    AppPreferences mAppShared;
    /**
     * Sum of every charge reported during this menu session; close writes it back as charged_coin
     * only when it is positive.
     */
    int mTotalChargedCoin = 0;  // 投資金額合計
    PlayCount mPlayTime;

    private static String gameTransactionId = null;

    @Override
    protected List<ExtraBundle> getInput() {
        List<ExtraBundle> in = new ArrayList<>();
        in.add(new ExtraBundle(getIntent(), inExtraKeys));
        return in;
    }

    @Override
    protected List<ExtraBundle> getOutput() {
        // These keys are checked against the serialized play_info only when the activity finishes
        // with RESULT_OK.
        List<ExtraBundle> out = new ArrayList<>();
        // 出力はAppPreferences経由
        out.add(new ExtraBundle(mAppShared.getSerialized("play_info"), outExtraKeys));
        return out;
    }

    @Override
    protected String getUrl() {
        return "file:///android_asset/2-3-3-1-2.html";
    }

    @Override
    protected JSInterface getJSInterface() {
        return new AppMenuJSInterface(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onInputValidateComplete(int resultStatus) {
        super.onInputValidateComplete(resultStatus);
        // Any code other than RESULT_OK means validation failed and the base class is finishing, so
        // skip all setup.
        if (resultStatus != RESULT_OK) {
            return;
        }

        // このActivityを呼出したActivityのIntentを取得
        mInIntent = getIntent();
        mAppShared = new AppPreferences(this);
        mPlayTime = new PlayCount(this);
        // The id is copied only when the key exists; otherwise the static field keeps whatever
        // value it already had.
        if (mAppShared.hasKey("gametransaction_id")) {
            gameTransactionId = mAppShared.getString("gametransaction_id", "");
        }

        // OUTに指定された値を初期化
        for (String key : outExtraKeys) {
            mAppShared.putBoolean(key, false);
        }
    }

    @Override
    protected void onOutputValidateComplete(int resultStatus) {
        if (resultStatus != RESULT_OK) {
            return;
        }
    }

    @Override
    protected boolean onBackKey(KeyEvent ev) {
        close();
        return true;
    }

    @Override
    protected boolean onMenuKey(KeyEvent ev) {
        // With zero or fewer plays left the menu key is consumed and nothing opens; otherwise the
        // base handling decides.
        if (mPlayTime.getRemainingCount() <= 0) return true;

        return super.onMenuKey(ev); // return true to disable menu key.
    }

    @Override
    public long getRemainingPlayCount() {
        if (mPlayTime.isEnabled()) {
            return mPlayTime.getRemainingCount();
        }
        return -1L;   // 無制限とみなす
    }

    public boolean getTrialFlag() {
        return mAppShared.getBoolean("trial_flag", false);
    }

    @Override
    public boolean isPachislot() {
        AppPreferences pref = new AppPreferences(getApplicationContext());
        // Reads preferences through the application context; a missing game_div reads as 0, which
        // gives false.
        return 1 == pref.getInt("game_div", 0);
    }

    public boolean selectMenu(String tag) {
        if (menuNameClassMap.containsKey(tag)) {
            Intent intent = new Intent();
            // Copies the current extras, including any peace value already changed by earlier
            // charges.
            intent.putExtras(mInIntent);
            intent.setClass(this, menuNameClassMap.get(tag));
            if (tag.equals("GameClose")) {
                PlayCount playCount = new PlayCount(this);
                // The cancel flag is only added when the count is zero or below; otherwise the
                // close screen gets no such extra.
                if (playCount.getRemainingCount() <= 0) {
                    intent.putExtra("enable_cancel_flag", false);   // キャンセルを無効化
                }
            }
            startActivityForResult(intent, menuNameReqMap.get(tag));
            return true;
        }

        return false;
    }

    private void chargeCoin() {
        int gameDiv = mAppShared.getInt("game_div", 0);
        int chargedCoin = mAppShared.getInt("charged_coin", 0);
        mTotalChargedCoin += chargedCoin;
        // Example: with a peace extra of 100 and a cost of 30 from calculatePeaceCost, the extra
        // becomes 70, and the same charge is added to the session total and to the saved PlayInfo.
        int peaceCost = CoinLimit.calculatePeaceCost(chargedCoin, gameDiv);
        int peace = mInIntent.getIntExtra("peace", 0) - peaceCost;
        mInIntent.putExtra("peace", peace);

        // update playInfo in SharedPreferences
        PlayInfo playInfo = mAppShared.getPlayInfo();
        playInfo.addCharge(chargedCoin, gameDiv);
        mAppShared.savePlayInfo(playInfo);
    }

    private void doGivePeace() {
        final int givenPeace = mAppShared.getInt("given_peace", 0);
        // Example: peace 50 plus given_peace 20 becomes 70, and the give flag and amount are reset
        // so the same amount is not applied twice from these extras.
        int peace = mInIntent.getIntExtra("peace", 0) + givenPeace;
        mInIntent.putExtra("give_peace_flag", false);
        mInIntent.putExtra("give_peace", 0);
        mInIntent.putExtra("peace", peace);
    }

    public boolean close() {
        long remainingCount = mPlayTime.getRemainingCount();
        // Closing goes ahead while plays remain or once close_flag is set; otherwise this returns
        // false and the activity stays open.
        if (0 < remainingCount || mAppShared.getBoolean("close_flag", false)) {
            if (0 < mTotalChargedCoin) {
                mAppShared.putBoolean("coin_flag", true);
                mAppShared.putInt("charged_coin", mTotalChargedCoin);
            } else {
                mAppShared.putBoolean("coin_flag", false);
            }
            // coin_flag is written before this loop so it counts; for example one charge of 100
            // with no other flag set still gives RESULT_OK.
            int result = RESULT_CANCELED;
            for (String key : outExtraKeys) {
                if (mAppShared.getBoolean(key, false)) {
                    result = Activity.RESULT_OK;
                    break;  // どれか一つでも true があれば RESULT_OK
                }
            }
            finish(result);
            return true;
        }
        return false;
    }

    /**
     * Same rule as getRemainingPlayCount, but for remaining time.
     */
    public long getRemainingPalyTime() {
        if (mPlayTime.isEnabled()) {
            return mPlayTime.getRemainingTime();
        }
        return -1L;   // 無制限とみなす
    }

    public boolean currentResult() {
        // Started without a request code, so no result comes back to onActivityResult.
        Intent intent = new Intent();
        intent.setClass(this, CurrentResultActivity.class);
        startActivity(intent);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs for every result from the charge screen, whether cancelled or not, before the
        // cancel check below.
        if (requestCode == 6) {
            doGivePeace();
        }
        // Cancelled results stop here; only the item screen's cancel reloads the page.
        if (resultCode == RESULT_CANCELED) {
            if (requestCode == 7) {
                getWebView().reload();
            }
            return;
        }
        // For results that were not cancelled: the charge screen records the charge, the close
        // screen tries close, and the item screen finishes this activity with the child's result
        // code.
        switch (requestCode) {
            case 6:
                chargeCoin();
                break;
            case 5:
                close();
                break;
            case 7:
                finish(resultCode);
                break;
        }
    }
}
