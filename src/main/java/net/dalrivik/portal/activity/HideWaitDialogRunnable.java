/*
 * Only hides the wait progress dialog of the owner's activity, through the activity's static
 * helper.
 */
package net.dalrivik.portal.activity;

class HideWaitDialogRunnable implements Runnable {
	final ExtraDataDownloadTask owner;
	HideWaitDialogRunnable(ExtraDataDownloadTask o) { owner = o; }
	@Override
	public void run() {
    ExtraDataDownloadActivity.hideWaitProgressDialog(owner.activity);
  }
}
