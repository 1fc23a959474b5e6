/*
 * Entry step that opens an app's web page. Once app_id and package_name validate, it either shows
 * a blocking error dialog while a download screen is flagged as showing and a download service
 * exists, or it looks up the app's launch URL, starts WebActivity with it and finishes with
 * RESULT_OK. The dialog's button finishes through the base finish(), which reports
 * RESULT_CANCELED.
 */
package net.dalrivik.portal.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.logic.AppManager;
import net.dalrivik.portal.model.ExtraBundle;
import net.dalrivik.portal.model.PrefStore;
import net.dalrivik.portal.service.DownloadService;
import net.dalrivik.portal.util.DialogFactory;

public class AppTopActivity extends BasePortalActivity {

    private static final String[] inExtraKeys = {
            "app_id",
            "package_name",
    };
    private static final String[] outExtraKeys = {
            "url",
    };

    /**
     * Must be set before finish(RESULT_OK), because that finish validates getOutput against it for
     * the url key.
     */
    Intent mOutputIntent;

    private AlertDialog bootErrorDialog;
    private DownloadService downloadService;

    @Override
    protected List<ExtraBundle> getInput() {
        List<ExtraBundle> in = new ArrayList<>();
        in.add(new ExtraBundle(getIntent(), inExtraKeys));
        return in;
    }

    @Override
    protected List<ExtraBundle> getOutput() {
        List<ExtraBundle> out = new ArrayList<>();
        out.add(new ExtraBundle(mOutputIntent, outExtraKeys));
        return out;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate because the base onCreate calls onInputValidateComplete,
        // which may show this dialog.
        bootErrorDialog = DialogFactory.createNoticeDialog(
                this,
                getString(R.string.dialog_title_notice),
                getString(R.string.dialog_error_nanagou_boot),
                getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppTopActivity.this.finish();
                    }
                });
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onInputValidateComplete(int resultStatus) {
        if (resultStatus != RESULT_OK) {
            return;
        }

        final PrefStore downloadPref = new PrefStore("DownloadActivity", this);
        boolean isShowing = downloadPref.getBoolean("DOWNLOADER_SHOWING", false);
        downloadService = WebActivity.getDownloadService();

        // The error shows only when the flag is set and a service exists; the activity stays open
        // until the dialog button finishes it.
        if (isShowing && null != downloadService) {
            bootErrorDialog.show();
            return;
        }

        // Without a service the flag is cleared and launch continues, even when the flag was set.
        if (null == downloadService) {
            // ダウンロード中フラグを下ろす
            new PrefStore("DownloadActivity", this).putBoolean("DOWNLOADER_SHOWING", false);
        }

        // A missing app_id is passed to getLaunchUrl as -1.
        int appId = getIntent().getIntExtra("app_id", -1);
        AppManager appMgr = new AppManager(this);
        String url = appMgr.getLaunchUrl(appId);
        mOutputIntent = makeIntentForWebActivity(url);
        startActivity(mOutputIntent);
        finish(RESULT_OK);
    }

    @Override
    protected void onOutputValidateComplete(int resultStatus) {
    }

}
