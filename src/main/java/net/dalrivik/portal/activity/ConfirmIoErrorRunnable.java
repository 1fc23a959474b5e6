/*
 * Holds an IOException so that running it passes the error to the owner activity's confirmError,
 * with null.
 */
package net.dalrivik.portal.activity;

import java.io.IOException;

class ConfirmIoErrorRunnable implements Runnable {
	final ExtraDataDownloadTask owner;
	final IOException e;
	ConfirmIoErrorRunnable(ExtraDataDownloadTask o, IOException e) { owner = o; this.e = e; }
	@Override
	public void run() {
	    owner.activity.confirmError(e, null);
  }
}
