/*
 * Shows a switch that turns push notifications on or off. Its start state comes from the private
 * receive_push preference and defaults to on. Each click saves the new state and installs a
 * matching handler on the PushClient singleton. The handler is only replaced on click, not when
 * the screen opens. No intent extras are read or returned, and the back button just finishes.
 */
package net.dalrivik.portal.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import java.util.List;

import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.model.ExtraBundle;
import net.dalrivik.portal.model.PortalReceiver;

import pushclient.PushClient;
import pushhandler.NotificationHandler;
import pushhandler.PushNotificationHandler;

/**
 * Push通知設定画面のアクティビティ
 */
public class PushSettingActivity extends BasePortalActivity {
    /**
     * 入力引数キー取得
     *
     * @return 入力引数キーリスト
     */
    @Override
    protected List<ExtraBundle> getInput() {
        return null;
    }

    /**
     * 出力引数キー取得
     *
     * @return 出力引数キーリスト
     */
    @Override
    protected List<ExtraBundle> getOutput() {
        return null;
    }

    /**
     * 入力値検証完了時の処理
     *
     * @param resultStatus 検証結果
     */
    @Override
    protected void onInputValidateComplete(int resultStatus) {
    }

    /**
     * 出力値検証完了時の処理
     *
     * @param resultStatus 検証結果
     */
    @Override
    protected void onOutputValidateComplete(int resultStatus) {
    }

    /**
     * 各種コンポーネントの設定
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_push_setting);

        // スイッチボタンの設定
        final SwitchCompat pushEnableButton = findViewById(R.id.push_enable);

        // 設定を取得
        final SharedPreferences pref = getSharedPreferences("receive_push", MODE_PRIVATE);
        pushEnableButton.setChecked(pref.getBoolean("receive_push", true));

        pushEnableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The switch has already toggled when its click listener runs, so this reads the
                // new state.
                boolean isChecked = pushEnableButton.isChecked();
                // commit writes synchronously, so the value is stored before the handler is
                // swapped.
                pref.edit().putBoolean("receive_push", isChecked).commit();
                // When on, opened notifications go to the in-app web view. When off, a
                // PortalReceiver wrapping the stock handler is installed instead.
                PushClient.getInstance().setNotificationHandler(isChecked ?
                        new PushNotificationHandler(new NotificationHandler.DefaultHandler() {
                            @Override
                            public void onOpen(Context con, Intent in){
                                String url = in.getExtras().getString("url");
                                // Without a url extra the stock open behaviour applies. With one,
                                // that address opens in a web activity with clear_view set.
                                if (url == null) {
                                    super.onOpen(con, in);
                                    return;
                                }
                                Intent intent = PushSettingActivity.this.makeIntentForWebActivity(url);
                                intent.putExtra("clear_view", true);
                                PushSettingActivity.this.startActivity(intent);
                            }
                        })  : new PortalReceiver(new NotificationHandler.DefaultHandler()));
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
