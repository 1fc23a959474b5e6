package net.dalrivik.portal.activity;

/**
 * An empty action: running it has no effect.
 */
class NoOpRunnable implements Runnable {
	final ExtraDataDownloadActivity$42 owner;
	NoOpRunnable(ExtraDataDownloadActivity$42 o) { owner = o; }
	@Override
	public void run() {
	}
}
