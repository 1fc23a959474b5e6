/*
 * Its run does nothing; it only holds the owner task.
 */
package net.dalrivik.portal.activity;

class NoOpRunnable implements Runnable {
	final ExtraDataDownloadTask owner;
	NoOpRunnable(ExtraDataDownloadTask o) { owner = o; }
	@Override
	public void run() {
	}
}
