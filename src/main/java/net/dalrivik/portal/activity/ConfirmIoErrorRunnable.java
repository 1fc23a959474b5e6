package net.dalrivik.portal.activity;

import java.io.IOException;

/**
 * Hands the captured IOException to confirmError; the second argument is always null.
 */
class ConfirmIoErrorRunnable implements Runnable {
	final ExtraDataDownloadActivity$42 owner;
	final IOException e;
	ConfirmIoErrorRunnable(ExtraDataDownloadActivity$42 o, IOException e) { owner = o; this.e = e; }
	@Override
	public void run() {
	    owner.activity.confirmError(e, null);
  }
}
