/*
 * Runs the game-close screen, a bundled HTML page driven through GameCloseJSInterface and chosen
 * from the trial_flag and early_flag preferences. After input validation it loads the preferences,
 * the shared transaction id and the cancel flag. The page then reads medal, play-count, bonus and
 * entry data through the getters. gameClose and cancel store close_flag and finish with RESULT_OK
 * or RESULT_CANCELED. The back key, and a child result of 5 for request 11, reach those same two
 * paths.
 */
package net.dalrivik.portal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import net.dalrivik.portal.jsinterface.GameCloseJSInterface;
import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.logic.AppManager;
import net.dalrivik.portal.model.AppPreferences;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.BonusEntryJson;
import net.dalrivik.portal.model.ExtraBundle;
import net.dalrivik.portal.model.PlayCount;
import net.dalrivik.portal.model.PlayInfo;
import net.dalrivik.portal.util.Logger;

/**
 * ゲーム終了時に呼び出されるアクティビティー
 */
public class GameCloseActivity extends BaseWebActivity {

	private static final String[] inExtraKeys = new String[] {
			"app_id",
			"package_name",
			"enable_cancel_flag"
	};

	private static final String[] inExtraKeysForShared = new String[] {
			"total_play_left"
	};

	private static final String[] outExtraKeys =new String[] {
			"close_flag"
	};

	/**
	 * Static, so every instance sees the id last loaded in onInputValidateComplete. It is reset to
	 * null when the preference is missing, so an earlier game's id does not linger, and it is
	 * refreshed even when validation fails.
	 */
	private static String gameTransactionId = null;

	private AppPreferences mAppShared;

	private boolean mEnableCancelFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected String getUrl() {
		// Trial plus early gives the _early page and trial alone gives the 2-3-3-1-1-2 page. Any
		// non-trial case gives the 2-3-3-1-1 page, and missing flags count as false.
		if (mAppShared.getFlag("trial_flag", false)) {
			if (mAppShared.getFlag("early_flag", false)) {
				return "file:///android_asset/2-3-3-1-1-2_early.html";
			} else {
				return "file:///android_asset/2-3-3-1-1-2.html";
			}
		} else {
			return "file:///android_asset/2-3-3-1-1.html";
		}
	}

	@Override
	protected List<ExtraBundle> getInput() {
		List<ExtraBundle> input = new ArrayList<ExtraBundle>();
		input.add(new ExtraBundle(this.getIntent(), inExtraKeys));
		// Uses its own AppPreferences because mAppShared is only assigned in
		// onInputValidateComplete.
		input.add(new ExtraBundle(new AppPreferences(this).getBundle("play_info"), inExtraKeysForShared));
		return input;
	}

	@Override
	protected List<ExtraBundle> getOutput() {
		List<ExtraBundle> output = new ArrayList<ExtraBundle>();
		output.add(new ExtraBundle(mAppShared.getBundle("play_info"), outExtraKeys));
		return output;
	}

	@Override
	protected void onInputValidateComplete(int resultStatus) {
		// Created before the superclass call, so it exists for the rest of this method and for
		// getUrl, getOutput and the getters, which all dereference it.
		mAppShared = new AppPreferences(this);
		super.onInputValidateComplete(resultStatus);
        if (mAppShared.hasKey("gametransaction_id")) {
        	gameTransactionId = mAppShared.getString("gametransaction_id", "");
        } else {
        	gameTransactionId = null;
        }
		if (resultStatus != RESULT_OK) {
			return;
		}
		mEnableCancelFlag = this.getIntent().getBooleanExtra("enable_cancel_flag", false);
	}

	@Override
	protected void onOutputValidateComplete(int resultStatus) {
	}

	@Override
	public boolean isPachislot() {
		// True only when game_div is 1; a missing value reads as 0, so the result is false.
		return (1 == mAppShared.getInt("game_div", 0));
	}

	public int getMedalCount() {
		// Integer.MIN_VALUE is returned when play_medal has not been stored.
		return mAppShared.getInt("play_medal", Integer.MIN_VALUE);
	}

	@Override
	public long getRemainingPlayCount() {
		PlayCount playCount = new PlayCount(this);
		return (playCount.hasRemaining()) ? playCount.getRemaining() : -1;
	}

	@Override
	protected JSInterface getJSInterface() {
		return new GameCloseJSInterface(this);
	}

	public void cancel() {
		mAppShared.putBoolean("close_flag", false);
		finish(RESULT_CANCELED);
	}

	@Override
	public void goTo(String url) {
		// The url is appended to ApiUrls.baseUrl, so a relative path "x/y" opens baseUrl + "x/y",
		// with clear_view passed to the new web activity.
		Intent intent = makeIntentForWebActivity(ApiUrls.baseUrl + url);
		intent.putExtra("clear_view", true);
		startActivity(intent);
	}

	public void gameClose() {
		Logger.log("gameClose");
		mAppShared.putBoolean("close_flag", true);
		finish(RESULT_OK);
	}

	@Override
	protected boolean onBackKey(KeyEvent event) {
		cancel();
		return true;
	}

	public String getGameTransactionId() {
		return gameTransactionId;
	}

    public String getBonusEntryList() {
    	return BonusEntryJson.parse(mAppShared.getBonusEntries()).toString();
    }

    public String getPlayEntry() {
    	PlayInfo playInfo = mAppShared.getPlayInfo();
    	return (playInfo != null) ? playInfo.getEntry().toString() : "";
    }

    public boolean getEnableCancelFlag() {
    	return mEnableCancelFlag;
    }

    @Override
    public String getAppName() {
    	return new AppManager(this).getName();
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.log("onActivityResult:requestCode:" + requestCode + ",resultCode:" + resultCode);
		// Only request 11 returning result 5 closes the game; every other pair is logged and
		// ignored.
		if (11 == requestCode){
			Logger.log("onActivityResult");
			if (5 == resultCode)
			{
				Logger.log("PortalConstants.REQ_GAME_CLOSE");
				gameClose();
			}
		}
	}
}
