/*
 * Handles the OK button of the no-SD error dialog: dismisses that dialog, then calls download
 * again with skipNewConfirm.
 */
package net.dalrivik.portal.activity;

import android.app.Dialog;
import android.view.View;

class NoSdErrorOkClickListener implements View.OnClickListener {
	final NoSdErrorRunnable runnable;
	final Dialog dialog;
	NoSdErrorOkClickListener(NoSdErrorRunnable o, Dialog dialog) { runnable = o; this.dialog = dialog;}
	@Override
	public void onClick(View v) {
    dialog.dismiss();
    runnable.owner.activity.download(runnable.owner.skipNewConfirm);
  }
}
