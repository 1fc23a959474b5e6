package net.dalrivik.portal.activity;

class DownloadRetryRunnable implements Runnable {
	final ExtraDataDownloadActivity$42 owner;
	DownloadRetryRunnable(ExtraDataDownloadActivity$42 o) { owner = o; }
	@Override
	public void run() {
    // Hides the wait dialog, then calls download again with the same skipNewConfirm.
    ExtraDataDownloadActivity.hideWaitProgressDialog(owner.activity);
    owner.activity.download(owner.skipNewConfirm);
}
}
