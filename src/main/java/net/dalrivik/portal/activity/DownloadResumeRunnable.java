/*
 * Calls downloadResume on the owner's activity with skipNewConfirm; it does not hide the wait
 * dialog.
 */
package net.dalrivik.portal.activity;

class DownloadResumeRunnable implements Runnable {
	final ExtraDataDownloadTask owner;
	DownloadResumeRunnable(ExtraDataDownloadTask o) { owner = o; }
	@Override
	public void run() {
    owner.activity.downloadResume(owner.skipNewConfirm);
  }
}
