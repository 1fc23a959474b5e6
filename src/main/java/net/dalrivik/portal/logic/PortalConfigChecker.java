package net.dalrivik.portal.logic;

import java.net.HttpURLConnection;

import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.HttpRequest;
import net.dalrivik.portal.model.HttpResponse;
import net.dalrivik.portal.util.Logger;

/**
 * Reads the portal's app config from the server. Blocking: call it off the UI thread.
 */
public class PortalConfigChecker {

	/** Answers the User-Agent key as plain text, e.g. "abcdef123456". */
	static final String UA_KEY_URL = ApiUrls.BASE_URL + "/api/config/uakey";

	/**
	 * The UA key the server hands out (12 letters or digits), or null when it can't be had.
	 */
	public static String fetchUaKey() {
		try {
			HttpResponse response = new HttpRequest(UA_KEY_URL).execute();
			if (response == null || response.getStatusCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return new String(response.getBody(), "UTF-8").trim();
		} catch (Exception e) {
			Logger.error(e);
			return null;
		}
	}
}
