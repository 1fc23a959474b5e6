package net.dalrivik.portal.activity;

import org.json.JSONException;

/**
 * Hands the captured JSON error to confirmError; the second argument is always null.
 */
class ConfirmJsonErrorRunnable implements Runnable {
	final ExtraDataDownloadActivity$42 owner;
	final JSONException e;
	ConfirmJsonErrorRunnable(ExtraDataDownloadActivity$42 o, JSONException e) { owner = o; this.e = e; }
	@Override
	public void run() {
      owner.activity.confirmError(e, null);
  }
}
