package net.dalrivik.portal.activity;

/**
 * Only hides the wait dialog of the owner's activity and starts nothing further.
 */
class HideWaitDialogRunnable implements Runnable {
	final ExtraDataDownloadActivity$42 owner;
	HideWaitDialogRunnable(ExtraDataDownloadActivity$42 o) { owner = o; }
	@Override
	public void run() {
    ExtraDataDownloadActivity.hideWaitProgressDialog(owner.activity);
  }
}
