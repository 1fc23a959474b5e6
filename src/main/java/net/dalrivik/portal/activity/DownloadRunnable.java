package net.dalrivik.portal.activity;

class DownloadRunnable implements Runnable {
	final ExtraDataDownloadActivity$42 owner;
	DownloadRunnable(ExtraDataDownloadActivity$42 o) { owner = o; }
	@Override
	public void run() {
    // The wait dialog is hidden first, then download is called with skipNewConfirm.
    ExtraDataDownloadActivity.hideWaitProgressDialog(owner.activity);
    owner.activity.download(owner.skipNewConfirm);
  }
}
