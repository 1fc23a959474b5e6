/*
 * Hides the wait progress dialog, then calls downloadNew on the owner's activity with its
 * skipNewConfirm flag.
 */
package net.dalrivik.portal.activity;

class DownloadNewRunnable implements Runnable {
	final ExtraDataDownloadTask owner;
	DownloadNewRunnable(ExtraDataDownloadTask o) { owner = o; }
	@Override
	public void run() {
    ExtraDataDownloadActivity.hideWaitProgressDialog(owner.activity);
    owner.activity.downloadNew(owner.skipNewConfirm);
  }
}
