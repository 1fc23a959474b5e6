/*
 * Shows the friend-selection web page from ApiUrls.selectFriendUrl through
 * SelectFriendJSInterface. A normal close reports RESULT_OK, while the back key reports
 * RESULT_CANCELED through cancelGame. The transaction id is taken from the intent once output
 * validation completes.
 */
package net.dalrivik.portal.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import java.util.List;

import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.jsinterface.SelectFriendJSInterface;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.AppPreferences;
import net.dalrivik.portal.model.ExtraBundle;

/**
*　フレンド選択アクティビティー
*/
public class SelectFriendActivity extends BaseWebActivity {

	/**
	 * Static, so it stays set after this activity finishes; it is null when the extra was absent.
	 */
	private static String gameTransactionId = null;
	private AppPreferences mAppShared;

    private static final String[] inExtraKeys = new String[] {};

    private static final String[] outExtraKeys = new String[] {};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getUrl() {
    	return ApiUrls.selectFriendUrl;
    }

    @Override
    protected List<ExtraBundle> getInput() {

        return null;
    }

    @Override
    protected List<ExtraBundle> getOutput() {

        return null;
    }

    @Override
    protected void onInputValidateComplete(int resultStatus) {
    	// Created before the superclass call, so it exists for any later use.
    	mAppShared = new AppPreferences(this);
        super.onInputValidateComplete(resultStatus);
    }

    @Override
    protected void onOutputValidateComplete(int resultStatus) {
    	gameTransactionId = this.getIntent().getStringExtra("game_transaction_id");
    }

    /**
     * JSInterfaceを生成
     */
	@Override
	protected JSInterface getJSInterface() {
		return new SelectFriendJSInterface(this);
	}

	@Override
	public void finish() {
		// Any plain finish() call reports RESULT_OK instead of the default result.
		finish(RESULT_OK);
	}

    /* ゲーム終了 */
    public void cancelGame() {
        finish(RESULT_CANCELED);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 switch (keyCode) {
		 // Back is consumed here, so it cancels the game instead of the default back handling;
		 // other keys go to the superclass.
		 case KeyEvent.KEYCODE_BACK:
			 cancelGame();
			 return true;
		 }
		 return super.onKeyDown(keyCode, event);
	}

}
