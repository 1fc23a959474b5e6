/*
 * Builds two radio choice lists in code once input validation completes, and writes each click
 * straight to AppPreferences. getOutput then packs the stored play_info for the caller, and the
 * back key picks the result from config_flag, so the preference store links all three steps.
 */
package net.dalrivik.portal.activity;

import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.AppPreferences;
import net.dalrivik.portal.model.ExtraBundle;

/**
 * In-game settings opened from AppMenuActivity ("AppConfig", request code 4): one choice list each
 * for reel_speed (ApiUrls.reelSpeeds) and push_order (ApiUrls.pushOrders), built in code. A choice
 * is stored in AppPreferences together with config_flag, which AppMenuActivity.close() reads. Back
 * returns RESULT_OK when something was chosen.
 */
public class AppConfigActivity extends BasePortalActivity {

    /**
     * The key names handed to ExtraBundle together with the serialized play_info in getOutput.
     */
    private static final String[] outExtraKeys = {
            "reel_speed",
            "push_order",
    };
    /**
     * Created in onInputValidateComplete; getOutput, addChoices and onBackKey all read through it,
     * so they depend on that method having run first.
     */
    private AppPreferences mAppShared;

    @Override
    protected List<ExtraBundle> getInput() {
        // Returns null: this screen declares no input extras.
        return null;
    }

    @Override
    protected List<ExtraBundle> getOutput() {
        List<ExtraBundle> out = new ArrayList<>();
        out.add(new ExtraBundle(mAppShared.getSerialized("play_info"), outExtraKeys));
        return out;
    }

    @Override
    protected void onInputValidateComplete(int resultStatus) {
        // Must come before addChoices, which reads each key's stored value through it to pre-check
        // a button.
        mAppShared = new AppPreferences(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        addChoices(layout, "reel_speed", ApiUrls.reelSpeeds);
        addChoices(layout, "push_order", ApiUrls.pushOrders);
        setContentView(layout);
    }

    private void addChoices(LinearLayout layout, final String key, int[] values) {
        TextView label = new TextView(this);
        label.setText(key);
        layout.addView(label);
        RadioGroup group = new RadioGroup(this);
        for (final int value : values) {
            RadioButton button = new RadioButton(this);
            button.setText(String.valueOf(value));
            // With Integer.MIN_VALUE as the default, no button starts checked until a value has
            // been stored for the key.
            button.setChecked(mAppShared.getInt(key, Integer.MIN_VALUE) == value);
            // Each click stores its value at once and sets config_flag, so leaving with back needs
            // no separate save step.
            button.setOnClickListener(v -> {
                mAppShared.putInt(key, value);
                mAppShared.putBoolean("config_flag", true);
            });
            group.addView(button);
        }
        layout.addView(group);
    }

    @Override
    protected void onOutputValidateComplete(int resultStatus) {
    }

    @Override
    protected boolean onBackKey(KeyEvent ev) {
        // RESULT_OK only when config_flag is true. The flag lives in preferences, so it stays true
        // on later visits unless code elsewhere resets it.
        finish(mAppShared.getBoolean("config_flag", false) ? RESULT_OK : RESULT_CANCELED);
        return true;
    }
}
