/*
 * Running it calls toApp on the owner task's activity, nothing else.
 */
package net.dalrivik.portal.activity;

class ToAppRunnable implements Runnable {
	final ExtraDataDownloadTask owner;
	ToAppRunnable(ExtraDataDownloadTask o) { owner = o; }
	@Override
	public void run() {
      owner.activity.toApp();
  }
}
