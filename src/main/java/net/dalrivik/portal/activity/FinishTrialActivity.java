/*
 * Ends a trial: once the intent's app_id and package_name pass validation, it clears play data,
 * opens the finish-trial web page for this machine and closes with RESULT_OK.
 */
package net.dalrivik.portal.activity;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.dalrivik.portal.logic.AppManager;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.ExtraBundle;

public class FinishTrialActivity extends BasePortalActivity {

    private static final String[] inExtraKeys = { "app_id", "package_name" };

    @Override
    protected List<ExtraBundle> getInput() {
        List<ExtraBundle> bundles = new ArrayList<>();

        bundles.add(new ExtraBundle(getIntent(), inExtraKeys));

        return bundles;
    }

    /**
     * Any state other than RESULT_OK returns without clearing data or opening the page.
     */
    @Override
    protected void onInputValidateComplete(int state){
        switch (state){
            case RESULT_OK: break;
            default: return;
        }

        // Read before clearPlayInfo runs, then sent as the machine_id query parameter.
        int machineId = new AppManager(this).getMachineId();

        // データ消去
        clearPlayInfo();

        startActivity(makeIntentForWebActivity(ApiUrls.FINISH_TRIAL_URL + "?machine_id=" + machineId));
        finish(RESULT_OK);
    }

    @Override
    protected List<ExtraBundle> getOutput() {
        return null;
    }

    @Override
    protected void onOutputValidateComplete(int state){
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

}
