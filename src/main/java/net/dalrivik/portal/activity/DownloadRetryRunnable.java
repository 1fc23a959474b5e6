/*
 * Hides the wait progress dialog, then calls download with skipNewConfirm, the same steps as
 * DownloadRunnable.
 */
package net.dalrivik.portal.activity;

class DownloadRetryRunnable implements Runnable {
	final ExtraDataDownloadTask owner;
	DownloadRetryRunnable(ExtraDataDownloadTask o) { owner = o; }
	@Override
	public void run() {
    ExtraDataDownloadActivity.hideWaitProgressDialog(owner.activity);
    owner.activity.download(owner.skipNewConfirm);
}
}
