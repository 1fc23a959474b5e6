/*
 * Logs a fixed message, then reports an IllegalStateException to the owner activity's
 * confirmError, with null.
 */
package net.dalrivik.portal.activity;

import net.dalrivik.portal.util.Logger;

class IllegalStateErrorRunnable implements Runnable {
	final ExtraDataDownloadTask owner;
	final IllegalStateException e;
	IllegalStateErrorRunnable(ExtraDataDownloadTask o, IllegalStateException e) { owner = o; this.e = e; }
	@Override
	public void run() {
		Logger.log(" download illeagal5 ");
      // The wrapped cause is reported when present; otherwise the exception itself is.
      owner.activity.confirmError((e.getCause() != null) ? e.getCause() : e, null);
  }
}
