/*
 * Hides the wait progress dialog, then calls download on the owner's activity with its
 * skipNewConfirm flag.
 */
package net.dalrivik.portal.activity;

class DownloadRunnable implements Runnable {
	final ExtraDataDownloadTask owner;
	DownloadRunnable(ExtraDataDownloadTask o) { owner = o; }
	@Override
	public void run() {
    ExtraDataDownloadActivity.hideWaitProgressDialog(owner.activity);
    owner.activity.download(owner.skipNewConfirm);
  }
}
