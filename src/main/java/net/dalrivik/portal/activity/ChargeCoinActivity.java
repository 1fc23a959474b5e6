/*
 * Takes the app and peace values from intent extras, keeps them in a Paging object, and records
 * the outcome in AppPreferences under coin_flag, charged_coin and given_peace; getOutput later
 * reads the "play_info" preferences against outExtraKeys. mAppShared and mPeace are assigned only
 * in onInputValidateComplete, after validation returns RESULT_OK, so cancel, chargeCoin and the
 * getters depend on that step having run. The activity passes itself to ChargeCoinJSInterface and
 * loads a bundled page. It ends through cancel with RESULT_CANCELED, or with RESULT_OK through a
 * chargeCoin call that passes the limit check.
 */
package net.dalrivik.portal.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.jsinterface.ChargeCoinJSInterface;
import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.model.AppPreferences;
import net.dalrivik.portal.model.ExtraBundle;
import net.dalrivik.portal.model.Paging;
import net.dalrivik.portal.util.DialogFactory;

public class ChargeCoinActivity extends BaseWebActivity {
    AppPreferences mAppShared;
    Handler handler = new Handler();
    Boolean mGivePeaceFlag;
    Paging mPeace;

    WebView webView;

    /**
     * Keys checked on the incoming intent by getInput; the trailing comments give each extra's
     * expected type.
     */
    private static final String[] inExtraKeys = {
            "app_id",
            "package_name",
            "peace",//INT
            "give_peace_flag",//BOOLEAN
            "give_peace"//INT
    };

    /**
     * Keys checked by getOutput; cancel and chargeCoin write the first two through AppPreferences.
     */
    private static final String[] outExtraKeys = {
            "coin_flag",//BOOLEAN
            "charged_coin",//INT
            "given_peace"//INT
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected List<ExtraBundle> getInput() {
        List<ExtraBundle> input = new ArrayList<>();
        input.add(new ExtraBundle(getIntent(), inExtraKeys));
        return input;
    }

    @Override
    protected void onInputValidateComplete(int errorCode) {
        super.onInputValidateComplete(errorCode);
        // Any code other than RESULT_OK returns before the fields below are set.
        switch (errorCode) {
            case RESULT_OK:
                break;
            default:
                return;
        }
        mAppShared = new AppPreferences(this);

        Intent vIntent = getIntent();
        int vPeace;
        mGivePeaceFlag = vIntent.getBooleanExtra("give_peace_flag", false);
        // peace falls back to -1 when missing, and give_peace is read only when give_peace_flag is
        // true, so a false flag with give_peace 5 stores given_peace 0 and builds Paging(peace,
        // 0).
        vPeace = vIntent.getIntExtra("peace", -1);
        int vGivePeace = mGivePeaceFlag ? vIntent.getIntExtra("give_peace", 0) : 0;
        mAppShared.putInt("given_peace", vGivePeace);
        mPeace = new Paging(vPeace, vGivePeace);
    }

    @Override
    protected List<ExtraBundle> getOutput() {
        List<ExtraBundle> list = new ArrayList<>();
        list.add(new ExtraBundle(new AppPreferences(this).getPreferences("play_info"), outExtraKeys));
        return list;
    }

    @Override
    protected void onOutputValidateComplete(int errorCode) {

    }

    public void cancel() {
        // A cancel reports zero coins charged, but coin_flag copies the incoming give_peace_flag
        // instead of being forced to false.
        mAppShared.putBoolean("coin_flag", mGivePeaceFlag);
        mAppShared.putInt("charged_coin", 0);
        finish(RESULT_CANCELED);
    }

    @Override
    protected boolean onBackKey(KeyEvent event) {
        // Back is always consumed and handled as a cancel.
        cancel();
        return true;
    }

    // 成功時も false を返す
    public boolean chargeCoin(int peace) {
        // Unless mPeace.fitsLimit accepts the value, nothing is stored and the activity stays
        // open.
        if (mPeace.fitsLimit(peace)) {
            // The stored count is the coins converted from the peace, not the raw peace. game_div
            // defaults to 0 when unset.
            int coins = Paging.getPageCount(peace, mAppShared.getInt("game_div", 0));
            mAppShared.putBoolean("coin_flag", true);
            mAppShared.putInt("charged_coin", coins);
            finish(RESULT_OK);
        }
        return false;
    }

    @Override
    public boolean isPachislot() {
        // Only a game_div of exactly 1 yields true; any other value, including the default, yields
        // false.
        return 1 == mAppShared.getInt("game_div", 0);
    }

    public int peaceToCoin(int peace) {
        // The same conversion that chargeCoin stores, but without side effects.
        return Paging.getPageCount(peace, mAppShared.getInt("game_div", 0));
    }

    public void dialog(final String aMsg) {
        // The single OK button only dismisses, so the activity stays on screen.
        DialogFactory.showDialog(this, getString(R.string.dialog_charge_coin_title), aMsg,
                getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    public int getGivePeace() {
        return mPeace.getPage();
    }

    public int getPeace () {
        return mPeace.getLimit();
    }

    // リストが空ならダイアログを出し、OKでキャンセル扱いにする
    public List<Integer> getPeaceList() {
        // The list is returned even when empty, so the caller gets an empty list while the dialog
        // is showing.
        List<Integer> peaceList = mPeace.getPageSizes();
        if (peaceList.size() == 0) {
            DialogFactory.showResourceDialog(this, R.string.dialog_peace_short_title,
                    R.string.dialog_peace_short_msg,
                    R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ChargeCoinActivity.this.cancel();
                        }
                    });
        }
        return peaceList;
    }

    public int getPeaceRatio() {
        return Paging.countPerPage(mAppShared.getInt("game_div", 0));
    }

    @Override
    protected JSInterface getJSInterface() {
        return new ChargeCoinJSInterface(this);
    }

    @Override
    protected String getUrl() {
        // Loads a page bundled in the app's assets instead of a remote URL.
        return "file:///android_asset/2-3-3-1.html";
    }



}
