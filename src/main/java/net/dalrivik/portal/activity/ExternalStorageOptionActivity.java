/*
 * Settings screen whose switch and confirm button set the boolean "sd_card_flag" in the private
 * "sd_status_pref" preferences. onCreate sets the layout, then setView wires the back and confirm
 * buttons. On confirm, the switch state and StorageUtil's status code pick the path. Status 0 with
 * the switch on starts an access request through snwExternalStorageManager, and a granted result
 * arrives in onActivityResult. Status 2 with the switch off asks for confirmation first. Every
 * other combination writes the flag at once, and each path that writes the flag then finishes the
 * activity.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import net.snw.snwLibs.snwExternalStorageManager;
import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.util.DialogFactory;
import net.dalrivik.portal.util.Logger;
import net.dalrivik.portal.util.StorageUtil;

public class ExternalStorageOptionActivity extends Activity {

    private SwitchCompat optionEnableButton;

    /**
     * 表示前のセットアップ
     */
    private void setView() {
        //-------------------------------------------------------------
        // 戻るボタン
        //-------------------------------------------------------------
        ImageView closeButton = findViewById(R.id.btn_back);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button does not simply pop this activity; it builds the settings detail
                // URL from ApiUrls.baseUrl and opens it in WebActivity before finishing.
                String url = ApiUrls.baseUrl + "/page/contents/setting/detail";
                Intent newIntent = makeIntentForWebActivity(url);
                startActivity(newIntent);
                finish();
            }
        });

        // SDカードFlag
        boolean sdCardFlag = getStorageFlag();
        // The switch starts from the stored flag, which reads false when it has never been saved.
        this.optionEnableButton = findViewById(R.id.option_enable);
        // setting sd card flag.
        this.optionEnableButton.setChecked(sdCardFlag);
        this.optionEnableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        //-------------------------------------------------------------
        // 設定ボタン
        //-------------------------------------------------------------
        TextView setButton = findViewById(R.id.btn_confirm);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the switch state at the moment of confirmation counts; toggling the switch
                // alone writes nothing.
                if (optionEnableButton.isChecked()) {
                    // ステータス 0 ならアクセス権限をリクエスト
                    if (getSdCardStatus() == 0) {
                        // The flag is not written here; it is set only if onActivityResult later
                        // reports a granted request, and the activity stays open meanwhile.
                        requestSdCardAccessPermission();

                    } else {
                    	setStorageFlag(true);
                    	finish();
                    }
                } else {
                    // With status 2, turning the switch off needs an explicit OK; choosing no
                    // dismisses the dialog and leaves both the flag and the activity as they were.
                    if (getSdCardStatus() == 2) {
                        // 無効にする前に確認する
                        DialogFactory.showConfirmDialog(
                                ExternalStorageOptionActivity.this,
                                getResources().getString(R.string.dialog_js_alert_title),
                                getResources().getString(R.string.check_off_sd_card),
                                getResources().getString(R.string.dialog_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setStorageFlag(false);
                                        dialog.dismiss();
                                        finish();
                                    }
                                },
                                getResources().getString(R.string.dialog_no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    } else {
                        setStorageFlag(false);
                    	finish();
					}

                }

            }
        });

    }

    /**
     * SdCardのステータスを取得
     */
    public int getSdCardStatus()
    {
        // Returns the code the confirm button branches on; only 0 and 2 get their own handling
        // there.
        return StorageUtil.getSdCardStatus(this);
    }
    /**
     * SDカードを使用可能にするためにPermissionに対してリクエストする
     */
    public void requestSdCardAccessPermission() {
        snwExternalStorageManager.Initialize(this);
        snwExternalStorageManager.k(new snwExternalStorageManager.ICancelCallback() {
            @Override
            public void onCancel() {
                // When the request is cancelled, a dialog with the check_on_sd_card message
                // appears and the flag stays unchanged.
                DialogFactory.showDialog(
                        ExternalStorageOptionActivity.this,
                        getResources().getString(R.string.dialog_js_alert_title),
                        getResources().getString(R.string.check_on_sd_card),
                        getResources().getString(R.string.dialog_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        });
    }


    /**
     * アクティビティリザルト
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The flag becomes true only when the result code is RESULT_OK and
        // snwExternalStorageManager accepts the result; because of short-circuit evaluation, a
        // non-OK result skips the library call and goes straight to super.
        if (resultCode == RESULT_OK && snwExternalStorageManager.onActivityResult(requestCode, resultCode, data)) {
            setStorageFlag(true);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * SDカードアクセス権限が有効か無効化を取得
     */
    public boolean getStorageFlag()
    {
        Logger.debug("WebJSInterfacegetStorageFlag: CALLED");
        SharedPreferences sdCardEnableInfo = getSharedPreferences("sd_status_pref", MODE_PRIVATE);
        return sdCardEnableInfo.getBoolean("sd_card_flag", false);
    }

    /**
     * SDカードアクセス権限が有効か無効化をセット
     * @param v
     */
    public boolean setStorageFlag(boolean v)
    {
        SharedPreferences preferences = getSharedPreferences("sd_status_pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("sd_card_flag", v);
        // commit() writes synchronously and returns whether it succeeded, so the value is saved
        // before callers finish the activity; the callers in this file ignore the returned
        // boolean.
        return editor.commit();
    }



    //-------------------------------------------------------------------------------------------------
    // Activity Handling
    //-------------------------------------------------------------------------------------------------
    /**
     * WebActivity を開く Intent を作る
     * @param url
     */
    public Intent makeIntentForWebActivity(String url){

        Intent intent = new Intent();

        intent.setClass(this, WebActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing WebActivity in the task,
        // delivering this intent to it instead of creating a new instance, and removes the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("url", url);

        return intent;
    }

    /**
     * アクティビティ開始
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setView, which looks up its views with findViewById.
        setContentView(R.layout.activity_external_storage_option);
        setView();
    }

}
