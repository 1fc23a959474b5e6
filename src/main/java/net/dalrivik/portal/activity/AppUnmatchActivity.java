/*
 * Shows a local HTML page for resuming or closing a game, fed by the app identity in the Intent
 * and the saved play_info record. Input validation checks both sources, and getOutput returns
 * null, so finishing with RESULT_OK needs no output check. The page's script interface reads play
 * data, the play count and bonus entries through the public getters. gameResume or gameClose
 * relaunches the game through AppManager and then finishes. The preference, play count and
 * AppManager fields exist only after validation succeeds.
 */
package net.dalrivik.portal.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.dalrivik.portal.jsinterface.AppUnmatchJSInterface;
import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.logic.AppManager;
import net.dalrivik.portal.model.AppPreferences;
import net.dalrivik.portal.model.BonusEntryJson;
import net.dalrivik.portal.model.ExtraBundle;
import net.dalrivik.portal.model.PlayCount;
import net.dalrivik.portal.model.PlayInfo;

public class AppUnmatchActivity extends BaseWebActivity {

    private AppPreferences mAppShared;
    private PlayCount mPlayTime;
    private AppManager mAppManager;

    private static final String[] inExtraKeys = {
            "app_id",
            "package_name",
    };
    /**
     * Keys checked inside the serialized play_info rather than in the Intent.
     */
    private static final String[] inExtraKeysForShared = {
            "diff_coin",
            "coin",
            "invest_coin",
            "diff_peace",
            "total_play_count",
            // for BonusEntry
            "bonus_name_",
    };

    @Override
    protected List<ExtraBundle> getInput() {
        List<ExtraBundle> list = new ArrayList<>();
        list.add(new ExtraBundle(getIntent(), inExtraKeys));
        // A second bundle validates the saved play data; if this value is null, validate skips the
        // bundle instead of failing.
        list.add(new ExtraBundle(new AppPreferences(this).getSerialized("play_info"), inExtraKeysForShared));
        return list;
    }

    @Override
    protected List<ExtraBundle> getOutput() {
        // Null makes output validation return RESULT_OK.
        return null;
    }

    @Override
    protected String getUrl() {
        return "file:///android_asset/2-3-3-1-1-1-1.html";
    }

    @Override
    protected JSInterface getJSInterface() {
        return new AppUnmatchJSInterface(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onInputValidateComplete(int resultStatus) {
        super.onInputValidateComplete(resultStatus);

        if (resultStatus != RESULT_OK) {
            return;
        }

        mAppManager = new AppManager(this);
        mAppShared = new AppPreferences(this);
        mPlayTime = new PlayCount(this);
    }

    @Override
    public long getRemainingPlayCount() {
        if (mPlayTime.isEnabled()) {
            return mPlayTime.getRemainingCount();
        }
        return -1L;   // 無制限とみなす
    }

    public String getPlayEntry() {
        PlayInfo playInfo = mAppShared.getPlayInfo();
        // Returns an empty string when no play info is stored, so the page always receives a
        // string.
        String playEntry = "";
        if (null != playInfo) {
            playEntry = playInfo.getJson().toString();
        }

        return playEntry;
    }

    public void gameResume() {
        String gameName = mAppManager.getGameClassName();
        int appId = mAppManager.getAppId();
        try{
            // The arguments differ from gameClose only in the fourth flag, which is false here.
            mAppManager.launchGame(appId, gameName, false, false, null);
        } catch (final ActivityNotFoundException e) {
            // 起動に失敗したので、強制終了画面を表示する
            final Intent intent = new Intent(this, ForceGameCloseActivity.class);
            intent.putExtras(getIntent());
            intent.putExtra("enable_cancel_flag", false);   // キャンセルを無効化
            startActivity(intent);
        }
        // Finishes with RESULT_OK whether the launch worked or the force-close screen was started
        // instead.
        finish(RESULT_OK);
    }

    public void gameClose() {
        String gameName = mAppManager.getGameClassName();
        int appId = mAppManager.getAppId();
        try{
            // Same as gameResume except that the fourth launchGame flag is true.
            mAppManager.launchGame(appId, gameName, false, true, null);
        } catch (final ActivityNotFoundException e) {
            // 起動に失敗したので、強制終了画面を表示する
            final Intent intent = new Intent(this, ForceGameCloseActivity.class);
            intent.putExtras(getIntent());
            intent.putExtra("enable_cancel_flag", false);   // キャンセルを無効化
            startActivity(intent);
        }
        finish(RESULT_OK);
    }

    @Override
    public boolean isPachislot() {
        // Uses the preferences created at setup; a game_div of 1 gives true.
        return 1 == mAppShared.getInt("game_div", 0);
    }

    @Override
    public String getAppName() {
        // Builds a fresh AppManager on each call rather than using mAppManager.
        return new AppManager(this).getAppName();
    }

    /**
     * ボーナス獲得状況をJSON文字列で返す
     */
    public String getBonusEntryList() {
        return BonusEntryJson.fromEntries(mAppShared.getBonusEntryData()).toString();
    }

    @Override
    protected void onOutputValidateComplete(int resultStatus) {
    }

}
