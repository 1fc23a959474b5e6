/*
 * Shows the in-game item selection page and exposes play data read from preferences to
 * PlayingSelectItemJSInterface. It takes the transaction id from preferences at creation. On
 * cancel it asks for confirmation and finishes only when the user answers yes.
 */
package net.dalrivik.portal.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.List;

import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.jsinterface.PlayingSelectItemJSInterface;
import net.dalrivik.portal.model.BonusEntryJson;
import net.dalrivik.portal.model.ExtraBundle;
import net.dalrivik.portal.util.DialogFactory;
import net.dalrivik.portal.util.Logger;

/**
 *  アイテム選択画面（ゲーム中）
 */
public class PlayingSelectItemActivity extends BaseSelectItemActivity {

	/** View.OnCreate */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the key is absent, the inherited gameTransactionId keeps whatever value it already
        // had.
        if (mAppShared.hasKey("gametransaction_id")) {
        	gameTransactionId = mAppShared.getString("gametransaction_id", "");
        }
	}

	public int getMedalCount() {
		// Integer.MIN_VALUE is returned when play_medal was never stored.
		return mAppShared.getInt("play_medal", Integer.MIN_VALUE);
	}

	public int getDiffCoin() {
		return mAppShared.getPlayInfo().getDiffCoin();
	}

	@Override
	public String getUrl() {
		return "file:///android_asset/2-3-3-1-4.html";
	}

	@Override
	protected JSInterface getJSInterface() {
		return new PlayingSelectItemJSInterface(this);
	}

	/**
	 * アイテムを使用しないのボタン押下時の動作。
	 */
	@Override
	public void cancel() {
		// The no button has an empty listener, so choosing it only closes the dialog and leaves
		// this screen open.
		itemNoUseDialog = DialogFactory.createDialog(this, "", getString(R.string.item_dialog_confirm_back_menu),
		 		getString(R.string.item_dialog_yes),
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
		                 finish();
	                }
	            },
	            getString(R.string.item_dialog_no), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                }
	            });
		 itemNoUseDialog.show();
	}

	@Override
	public String getNegativeButtonString() {
		return getString(R.string.dialog_item_nega_play);
	}
	public int getTotalPlayCount() {
		return mAppShared.getPlayInfo().getTotal();
	}


	public String getForceFlag() {
		// A missing forceflag reads as an empty string; setForceFlag writes the same key.
		return mAppShared.getString("forceflag", "");
	}

	public void setForceFlag(String flag) {
		mAppShared.setString("forceflag", flag);
	}

	public String getBonusEntryList() {
		return BonusEntryJson.parse(mAppShared.getBonusEntries()).toString();
	}

	@Override
    public boolean itemFlagOn() {
		Logger.log("item_flag on");
        // Defaults to true when item_flag was never stored, and each call is logged.
        return mAppShared.getBoolean("item_flag", true);
    }

	@Override
	protected List<ExtraBundle> getInput() {
		// Returning null declares no input keys, so no intent extras are read.
		return null;
	}

	@Override
	public boolean onMenuKey(KeyEvent event) {
		// Only logs the bonus list and coin difference, then returns false.
		Logger.log(getBonusEntryList());
		Logger.log("" + getDiffCoin());
		return false;
	}

}
