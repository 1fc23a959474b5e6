package net.dalrivik.portal.activity;

class ToAppRunnable implements Runnable {
	final ExtraDataDownloadActivity$42 owner;
	ToAppRunnable(ExtraDataDownloadActivity$42 o) { owner = o; }
	@Override
	public void run() {
      // Calls toApp directly, without hiding the wait dialog first.
      owner.activity.toApp();
  }
}
