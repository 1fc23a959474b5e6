/*
 * Once input validation succeeds, builds the game-result URL from three values: the transaction id
 * returned by clearPlayInfo, a one-shot boot app id from preferences, and a millisecond timestamp
 * used as a one-time token. It records that token through OneTimeTokenDao, then opens the URL in a
 * web activity and finishes. Nothing is returned to the caller.
 */
package net.dalrivik.portal.activity;

import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.AppPreferences;
import net.dalrivik.portal.model.ExtraBundle;
import net.dalrivik.portal.model.OneTimeTokenDao;
import net.dalrivik.portal.util.Logger;

/**
 * ゲーム終了時に呼び出されるアクティビティ
 */
public class GameResultActivity extends BasePortalActivity {
	/* 入力引数キー */
	private static final String[] inExtraKeys = { "app_id", "package_name" };

	private OneTimeTokenDao oneTimeTokenDao;

	/**
	 * Current time in milliseconds, so two calls within the same millisecond give the same token.
	 */
	private long getOneTimeToken(){
		return System.currentTimeMillis();
	}

	/**
	 * 呼び出し時引数設定
	 *
	 * @return 引数キーリスト
	 */
	@Override
	protected List<ExtraBundle> getInput() {
		List<ExtraBundle> input = new ArrayList<ExtraBundle>();
		input.add(new ExtraBundle(this.getIntent(), inExtraKeys));
		return input;
	}

	/**
	 * 呼出元へ戻り時値設定
	 *
	 * @return 引数キーリスト
	 */
	@Override
	protected List<ExtraBundle> getOutput() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onInputValidateComplete(int resultStatus) {
		if (resultStatus != RESULT_OK) {
			return;
		}

		oneTimeTokenDao = new OneTimeTokenDao(this.getApplicationContext());
		/* ワンタイムトークンを生成 */
		long oneTimeToken = getOneTimeToken();
		String gameTransactionId = clearPlayInfo();

		AppPreferences pref = new AppPreferences(this);
		// Read and then reset to 0, so a stored value is sent with one result URL only; a missing
		// value means 0.
		int bootAppId = pref.getInt("no_display_adjustment_confirm_flag", 0);
		pref.setInt("no_display_adjustment_confirm_flag", 0);

		/* ワンタイムトークンを付与したURLを作成 */
		String url = ApiUrls.gameResultUrl + "?game_transaction_id=" + gameTransactionId + "&boot_app_id=" + bootAppId + "&token=" + oneTimeToken;
		try {
			Logger.log("url:=" + url + " token:=" + oneTimeToken + " gtid:= " + gameTransactionId);
			/* ワンタイムトークンを記録 */
			oneTimeTokenDao.save(oneTimeToken);
			/* ワンタイムトークンを取得 */
			long token = oneTimeTokenDao.consume(oneTimeToken);
			// A non-zero consume result returns early, without opening the page or finishing. An
			// IOException is only logged, and the page still opens.
			if (token != 0) {
				return;
			}
		} catch (IOException e) {
			Logger.logError(e);
		}
		// With id "g1", boot id 0 and token 12345, the URL ends in
		// "?game_transaction_id=g1&boot_app_id=0&token=12345".
		Intent intent = makeIntentForWebActivity(url);
		intent.putExtra("clear_view", true);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onOutputValidateComplete(int resultStatus) {
	}
}
