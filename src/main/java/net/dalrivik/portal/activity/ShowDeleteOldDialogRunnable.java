/*
 * Hides the wait dialog, then shows the activity's confirm-delete-old dialog.
 */
package net.dalrivik.portal.activity;

import net.dalrivik.gp.portal.R;

class ShowDeleteOldDialogRunnable implements Runnable {
	final ExtraDataDownloadTask owner;
	ShowDeleteOldDialogRunnable(ExtraDataDownloadTask o) { owner = o; }
	@Override
	public void run() {
    ExtraDataDownloadActivity.hideWaitProgressDialog(owner.activity);
    // The message is set before show, so the dialog appears with this text.
    ExtraDataDownloadActivity.getConfirmDeleteOldDialog(owner.activity).setMessage(owner.activity.getString(R.string.dialog_dl_delte_old));
    ExtraDataDownloadActivity.getConfirmDeleteOldDialog(owner.activity).show();
  }
}
