package net.dalrivik.portal.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the ad screen that AppEntryActivity opens after the game's downloader (request
 * code 3). No ad service is rebuilt in this project, so it shows nothing and returns RESULT_OK at
 * once, which lets AppEntryActivity go on to item selection or the game launch.
 */
public class AdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
