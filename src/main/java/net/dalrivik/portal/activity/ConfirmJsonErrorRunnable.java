/*
 * Holds a JSONException so that running it passes the error to the owner activity's confirmError,
 * with null.
 */
package net.dalrivik.portal.activity;

import org.json.JSONException;

class ConfirmJsonErrorRunnable implements Runnable {
	final ExtraDataDownloadTask owner;
	final JSONException e;
	ConfirmJsonErrorRunnable(ExtraDataDownloadTask o, JSONException e) { owner = o; this.e = e; }
	@Override
	public void run() {
      owner.activity.confirmError(e, null);
  }
}
