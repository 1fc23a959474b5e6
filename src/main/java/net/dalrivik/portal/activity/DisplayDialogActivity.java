/*
 * Shows one authentication-login dialog as soon as the activity is created, and the dialog's yes
 * button finishes the activity, so the activity exists only to host that dialog.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.util.DialogFactory;

public class DisplayDialogActivity extends Activity {

    private AlertDialog authLoginDosDialog;

    /**
     * 認証ログインのDoSダイアログを表示する
     */
    private void showAuthLoginDosDialog() {

        this.authLoginDosDialog = DialogFactory.createDialog(this
                , getString(R.string.dialog_authLogin_dos_title)
                , getString(R.string.dialog_authLogin_dos_message)
                , getString(R.string.dialog_yes)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // このActivityを終わる
                        finish();
                    }
                });

        authLoginDosDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // auth login の dos [denial of service attack]
        showAuthLoginDosDialog();


        // super.onCreate runs only after the dialog has been created and shown; no layout is set,
        // so the dialog is the only content.
        super.onCreate(savedInstanceState);
    }
}
