package net.dalrivik.portal.activity;

class DownloadResumeRunnable implements Runnable {
	final ExtraDataDownloadActivity$42 owner;
	DownloadResumeRunnable(ExtraDataDownloadActivity$42 o) { owner = o; }
	@Override
	public void run() {
    // Unlike the other download actions, this leaves the wait dialog as it is.
    owner.activity.downloadResume(owner.skipNewConfirm);
  }
}
