package net.dalrivik.portal.logic;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.dalrivik.portal.activity.BaseWebActivity;

/**
 * Client of the header and footer WebViews: a link tapped there opens in the main WebView, so the
 * bars stay as they are.
 */
public class HeaderFooterWebViewClient extends WebViewClient {

	private final BaseWebActivity activity;

	public HeaderFooterWebViewClient(BaseWebActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		activity.loadUrl(url);
		return true;
	}
}
