/*
 * Hides the wait dialog, then builds and shows a full-screen dialog from the no-SD error layout.
 */
package net.dalrivik.portal.activity;

import android.app.Dialog;

import net.dalrivik.gp.portal.R;

class NoSdErrorRunnable implements Runnable {
	final ExtraDataDownloadTask owner;
	NoSdErrorRunnable(ExtraDataDownloadTask o) { owner = o; }
	@Override
	public void run() {
    ExtraDataDownloadActivity.hideWaitProgressDialog(owner.activity);
    final Dialog dialog = new Dialog(owner.activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    dialog.setContentView(R.layout.confirm_download_nosd_error_dialog);
    // The listener takes this runnable to reach the owner task and its skipNewConfirm flag, and
    // takes the dialog so it can dismiss it.
    dialog.findViewById(R.id.confirm_download_nosd_error_dialog_ok)
        .setOnClickListener(new NoSdErrorOkClickListener(this, dialog));
    dialog.show();
  }
}
