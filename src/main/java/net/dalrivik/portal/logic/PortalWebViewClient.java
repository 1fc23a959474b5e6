/*
 * Drives page-load handling for the portal's WebViews. Before a load, it hands custom schemes to
 * other apps, blocks header and footer URLs, reroutes in dev mode, or reopens WebActivity. On page
 * start and finish, it switches the activity's header, footer, menu, background color, BGM and
 * sound settings by matching URL fragments. onPageStarted sets headerFooterFlag and onPageFinished
 * reads it to show the header and footer, so the two depend on running in that order for one load.
 * Registered listeners are told of each start and finish with their slot index. History clearing
 * is armed by setClearHistory and carried out on later finishes.
 */
package net.dalrivik.portal.logic;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.activity.BasePortalActivity;
import net.dalrivik.portal.activity.WebActivity;
import net.dalrivik.portal.model.AppConfig;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.OneTimeTokenDao;
import net.dalrivik.portal.service.PortalAudioService;
import net.dalrivik.portal.util.DialogFactory;
import net.dalrivik.portal.util.Logger;

public class PortalWebViewClient extends WebViewClient {

	/**
	 * Callback for a page start or finish; position is the slot index the listener was registered
	 * at, the same value the add methods return.
	 */
	public interface PageLoadListener {
		public void onPageEvent(WebView webView, String url, int position);
	}

	/**
	 * Listener slots; removal stores null instead of shrinking the list, so handed-out indexes
	 * stay valid and the notify loops skip null entries.
	 */
	private List<PageLoadListener> mStartListenerList = new ArrayList<PageLoadListener>();
	private List<PageLoadListener> mFinishListenerList = new ArrayList<PageLoadListener>();
	private BasePortalActivity activity;
	/**
	 * Set true by onPageStarted for URLs that should show header and footer, false for the hidden
	 * cases; onPageFinished reads it to call visibleHeader and visibleFotter.
	 */
	private boolean headerFooterFlag = false;
	/**
	 * Epoch milliseconds of the last onReceivedError call.
	 */
	private long receive_error_time = 0;
	private OneTimeTokenDao oneTimeTokenDao;

	/**
	 * Arms clearing for the next finished page; clearHistoryUrl then keeps that page's URL so
	 * history is cleared once more when it finishes again, after which it is reset to empty.
	 */
	private boolean clearHistory = false;
	private String clearHistoryUrl = "";

	public PortalWebViewClient(BasePortalActivity activity) {
		this.activity = activity;
	}

	/**
	 * Compares scheme plus host with the two portal domains; portal and local file pages get the
	 * dark background and any other host, such as an external site, gets white.
	 */
	private void resetBackgroundColor(WebView view, String urlString){
		Uri uri = Uri.parse(urlString);
		String domain = uri.getScheme() + "://" + uri.getHost();
		if (		domain.equals(ApiUrls.DOMAIN) || domain.equals(ApiUrls.SECOND_DOMAIN) ||
					domain.equals("file://")){
			view.setBackgroundColor(Color.rgb(33,33,33));	// 背景色を黒色(#212121)にする
		}else{
			view.setBackgroundColor(Color.WHITE);
		}
	}

	/**
	 * Returns the new listener's index, which removeLoadFinishListener expects; for example the
	 * third listener added gets 2.
	 */
	public int addLoadFinishListener(PageLoadListener pageLoaded) {
		mFinishListenerList.add(pageLoaded);
		return mFinishListenerList.size() - 1;
	}

	public int addLoadStartListener(PageLoadListener pageLoaded) {
		mStartListenerList.add(pageLoaded);
		return mStartListenerList.size() - 1;
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);

	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		Logger.d("onPageFinished");
		Logger.d("url:" + url);
		// setClearHistory()後の最初の読込完了時と、そのURLに戻った時に履歴を消す
		if (clearHistory) {
			clearHistory = false;
			clearHistoryUrl = url;
			view.clearHistory();
		} else if (clearHistoryUrl.equals(url)) {
			clearHistoryUrl = "";
			view.clearHistory();
		}
		//ヘッダー・フッターを表示するURLかチェック
		if (   (url.indexOf("/top/index") != -1)
			&& AppConfig.gpEnabled && activity instanceof WebActivity
		){
			((WebActivity)activity).loadHeaderAndFooter("/top/index");
		}
		// The adjusted page skips finish listeners and header handling, since onPageStarted hides
		// the WebView root while its one-time token is consumed.
		if (url.startsWith(ApiUrls.DOMAIN + "/gameapp/adjusted")) {
			return;
		}
		// Each non-null slot is called with its own index; slots cleared by
		// removeLoadFinishListener are null and skipped.
		for (int idx = 0; idx < mFinishListenerList.size(); ++idx) {
			PageLoadListener listner = mFinishListenerList.get(idx);
			if (listner != null) {
				listner.onPageEvent(view, url, idx);
			}
		}
		if( activity instanceof WebActivity ) {
			// Shows the WebView root again, which onPageStarted may have set to GONE for an
			// adjusted page.
			if ((url.startsWith(ApiUrls.DOMAIN + "/gameapp/adjustmentResults"))){
				activity.findViewById(R.id.webview_root).setVisibility(View.VISIBLE);
			}
			Logger.d("headerFooterFlag:"+headerFooterFlag);
			// The flag was set by onPageStarted for this load; exactly /teamroom is left alone,
			// while other URLs get header and footer shown.
			if( headerFooterFlag ) {

				if( url.equals(ApiUrls.DOMAIN + "/teamroom") ) {
					//do nothing
				} else {
					Logger.d("change_header");
					((WebActivity)activity).visibleHeader();
					((WebActivity)activity).visibleFotter();
				}
			}

			if (url.indexOf("/figureComposite/compositeDirection") != -1) {
				PortalAudioService.playSE(activity, "mixse");
			}

			// Path plus query for updateHeaderAndFooter; it stays empty when java.net.URL cannot
			// parse the URL.
			String path = "";
			try {
				path = new URL(url).getFile();
			} catch (MalformedURLException e) {
				Logger.e(e);
			}
			// MENU_URL shows the native menu view, the local menu page updates header and footer
			// in menu mode (true), and login and logout pages leave them untouched.
			if (url.equals(ApiUrls.MENU_URL)) {
				Logger.d("showMenuView()");
				((WebActivity)activity).showMenuView();
			} else if (url.equals("file:///android_asset/menu.html")) {
				((WebActivity)activity).updateHeaderAndFooter(true, path);
			} else {
				if (url.equals(ApiUrls.DOMAIN + "/auth/login") || (url.indexOf("/logout") != -1)) {
					// ログイン・ログアウトならば処理しない
				} else {
					Logger.d("updateHeaderAndFooter");
					((WebActivity)activity).updateHeaderAndFooter(false, path);
				}
			}
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// ログアウト時、WebActivity以外からはWebActivityをクリア表示で開き直す
		if (url.equals(ApiUrls.DOMAIN + "/logout"))  {
			if(!(activity instanceof WebActivity)){
				Intent intent = activity.makeIntentForWebActivity(url);
				intent.putExtra("clear_view", true);
				activity.startActivity(intent);
				activity.finish(Activity.RESULT_OK);
				return;
			}
		}
		super.onPageStarted(view, url, favicon);

		// The rest needs WebActivity's header, footer and BGM methods, so other activities stop
		// here.
		if (!(activity instanceof WebActivity)) return;
		// メインのWebView以外は対象外
		if (R.id.WebView != view.getId()) return;

		((WebActivity)activity).setCurrentUrl(url);

		// Only an adjusted URL carrying both token and game_transaction_id goes through token
		// consumption.
		if (url.matches(".*" + "token" + ".*")){
			if (url.matches(".*" + "game_transaction_id" + ".*")){
				if (url.startsWith(ApiUrls.DOMAIN + "/gameapp/adjusted")) {
					//WebViewを非表示にする
					activity.findViewById(R.id.webview_root).setVisibility(View.GONE);
					((WebActivity) activity).goneHeader();
					((WebActivity) activity).goneFooter();
					// token[1] is all text after &token=, so token must be the last parameter for
					// parseLong to accept it; for example ...&token=12345 gives 12345.
					String[] token = url.split("&token=");
					oneTimeTokenDao = new OneTimeTokenDao(activity.getApplicationContext());
					Logger.d(" String:token:=" + token[1]);
					long result = oneTimeTokenDao.consume(Long.parseLong(token[1]));
					Logger.d("result:=" + result + "　String::token:=" + token[1]+"Long::token"+Long.parseLong(token[1]));
					// A non-zero consume result ends the handler here, skipping background, start
					// listeners, BGM and header logic; zero falls through to them.
					if (result != 0) {
						return;
					}
				}
			}
		}
		resetBackgroundColor(view, url);

		// 読込開始リスナーに通知する
		for (int idx = 0; idx < mStartListenerList.size(); ++idx) {
			PageLoadListener listner = mStartListenerList.get(idx);
			if (listner != null) {
				listner.onPageEvent(view, url, idx);
			}
		}

		if (AppConfig.logLevel != 0) {
			Logger.d(activity, url);
		}

		// BGM is chosen from the URL with the server timestamp held by WebActivity.
		PortalAudioService.stopAndPlayBGMfromPath(activity, url, ((WebActivity)activity).getCurrentServerTimeStamp());

		//ここからヘッダー・フッター表示切替
		if (url.contains("/carrierId")){
			//何もしない
		// ヘッダー・フッターを表示しないURL
		} else if ((!url.contains(ApiUrls.PORTAL_HOST)
					&& !url.contains("file:///android_asset/menu.html")
					&& !url.contains(ApiUrls.MENU_URL))
				|| (url.contains("/register") && !url.contains("/gpTakeover"))
				|| url.contains("/auth")
				|| (url.contains("/page/contents/gprules_license") && AppConfig.gpEnabled)
				|| (url.contains("/gpAuth") && !url.contains("/gpAuth/takeoverInput"))
				|| (url.contains("/gpolicy"))
				|| (url.contains("/gpInquiry"))
				|| (url.contains("/device"))
				|| (url.contains("/openid"))
				|| (url.contains("/paymentMock"))
				|| (url.contains("/gameapp/adjustmentResults"))
				|| (url.contains("/gameapp/forceAdjustment"))
				|| (url.contains("/item/gacha"))
				|| (url.contains("/figureComposite/compositeDirection"))
				|| (url.contains("/item/figureGacha"))
				|| (url.contains("/top/nickname"))
				|| (url.contains("header=none"))
				|| (url.contains("/page/contents/tutorial/entry"))
				|| (url.contains("/page/contents/tutorial/members"))
                || (url.contains("/page/contents/duplicateAccount/error"))
                || (url.contains("/setting/policy"))
                ) {
			((WebActivity)activity).goneHeader();
			((WebActivity)activity).goneFooter();
			((WebActivity)activity).hideMenuView();
			// Clearing the flag stops onPageFinished from showing header and footer again. The
			// condition above matches any URL outside the portal host except the menu pages, plus
			// the listed fragments. /carrierId URLs are caught earlier and keep the current flag.
			if( headerFooterFlag ) {
				headerFooterFlag = false;
			}
		// チーム機能では常に表示しない
        } else if (url.contains("/teamroom/")) {
            // Team room pages do not hide anything here, but clearing the flag keeps
            // onPageFinished from forcing the header and footer visible.
            if (headerFooterFlag) {
                headerFooterFlag = false;
            }
        // Topページ
        }else if (url.equals(ApiUrls.DOMAIN + "/top") || url.contains("/top/index")) {
            ((WebActivity)activity).visibleHeader();
			((WebActivity)activity).visibleFotter();
			((WebActivity)activity).loadHeaderAndFooter("/top");
			// Top shows and loads the header and footer right away, so the flag is cleared to
			// avoid showing them again on finish.
			if( headerFooterFlag ) {
				headerFooterFlag = false;
			}
		// このURLではヘッダー・フッターを非表示にする
		}else if( url.equals(ApiUrls.NO_HEADER_URL)) {
			((WebActivity)activity).goneHeader();
			((WebActivity)activity).goneFooter();
			if (headerFooterFlag) {
				headerFooterFlag = false;
			}
		// これ以外の場合はヘッダー・フッターを表示する
		}else{
			Logger.d(url);
			// Any other URL, for example a portal page ending in /item/box, sets the flag and gets
			// its header and footer shown in onPageFinished.
			if( !headerFooterFlag ){
				headerFooterFlag = true;
			}
		}

		// サウンド設定を更新するURL
		if (   url.equals(ApiUrls.DOMAIN + "/top")
				|| url.contains("/top/index")
				|| url.startsWith(ApiUrls.MACHINE_PAGE_URL)
				|| url.endsWith("/item/box")
				|| url.endsWith("/item/presentBox")
				|| url.endsWith("/status/profile")
				|| url.endsWith("/event/top")) {
				
				// Top, machine pages and the listed box, profile and event pages refresh sound
				// settings after BGM has been switched above.
				Logger.d("BGM api:"+url);
			((WebActivity)activity).updateSoundSetting();
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		receive_error_time = System.currentTimeMillis();

		if (AppConfig.logLevel != 0) {
			Logger.d(activity, description + ": " + failingUrl);
		}
		// エラービュー（エラーがあった場合に表示させたいHTML）
		view.loadUrl("file:///android_asset/0-0-0.html");
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Logger.d("shouldOverrideUrlLoading:"+url);

		// These schemes go to an installed app through ACTION_VIEW; returning true keeps the
		// WebView from loading them even when no app handles them.
		if (url.startsWith("control-auoneidsetting://") || url.startsWith("ast-servicestart://") || url.startsWith("auonemkt://")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				view.getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Logger.d("no app for " + url);
			}
			return true;
		}
		// Header and footer URLs are never loaded in this WebView; the load is stopped and
		// consumed.
		if (url.indexOf("/header") != -1 || url.indexOf("/footer") != -1) {
			view.stopLoading();
			return true;
		}

        // In dev mode, any URL outside login, gpAuth, top and the listed prefixes is sent to the
        // dev index page.
        if (AppConfig.devMode) {
            if (!url.equals(ApiUrls.DOMAIN + "/auth/login")
                    && !url.startsWith(ApiUrls.DOMAIN + "/gpAuth")
                    && !url.startsWith(ApiUrls.DOMAIN + "/top")
                    && !url.startsWith(ApiUrls.DOMAIN + "/anotherItem/")
                    && !url.startsWith(ApiUrls.DOMAIN + "/gold/")
                    && !url.startsWith(ApiUrls.DOMAIN + "/anotherGameapp/")) {
                view.loadUrl(ApiUrls.DOMAIN + "/anotherGameapp/devIndex");
                return true;
            }
        }

		view.requestFocus();

        // キャリアID送信ページの場合
		if (url.endsWith("/carrierId")) {
			// With a stored carrier id the URL is reloaded with it appended, e.g. .../carrierId
			// with id 5 becomes .../carrierId?carrier_id=5. An id of 0 lets the plain URL load.
			if (DialogFactory.getCarrierId(activity) != 0) {
				final String trans_url = url + "?carrier_id=" + DialogFactory.getCarrierId(activity);
				view.stopLoading();
				view.loadUrl(trans_url);
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
		// ログイン画面の場合
		if (url.endsWith("/auth/login")) {
			// Outside WebActivity, login opens in WebActivity and this activity finishes; the
			// default return value still applies to this WebView.
			if(!(activity instanceof WebActivity)){
				Intent intent =  activity.makeIntentForWebActivity(url);
				activity.startActivity(intent);
				activity.finish(Activity.RESULT_OK);
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		if (url.startsWith(ApiUrls.DOMAIN + "/gameapp/adjustmentResults")) {
			// Same hand-off as login, but with clear_view set on the intent.
			if(!(activity instanceof WebActivity)){
				Intent intent = activity.makeIntentForWebActivity(url);
				intent.putExtra("clear_view", true);
				activity.startActivity(intent);
				activity.finish(Activity.RESULT_OK);
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
        // machine_id付きのURLではキャッシュをクリアする
        if (url.matches(".*" + "machine_id" + ".*")){
            // Only machine pages clear the cache; other machine_id URLs load normally.
            if (url.startsWith(ApiUrls.MACHINE_PAGE_URL)) {
                view.clearCache(true);
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		// Uses the credentials the WebView has stored for this host and realm; when the flag is
		// off or none are stored, the handler is neither proceeded nor cancelled.
		if (AppConfig.basicAuthEnabled) {
			String[] credential = view.getHttpAuthUsernamePassword(host, realm);
			if (credential != null && credential.length == 2) {
				handler.proceed(credential[0], credential[1]);
			}
		}
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		if (AppConfig.logLevel != 0) {
			Logger.d(activity, "SslError: " + error.toString());
		}
		// The config flag alone decides between continuing past the certificate error and
		// cancelling the load.
		if (AppConfig.sslIgnoreEnabled) {
			handler.proceed();
		} else {
			handler.cancel();
		}
	}

	/**
	 * Nulls the slot so later indexes keep their meaning; position must be one returned by
	 * addLoadFinishListener, or set throws IndexOutOfBoundsException.
	 */
	public void removeLoadFinishListener(int position) {
		mFinishListenerList.set(position, null);
	}

	public void removeLoadStartListener(int position) {
		mStartListenerList.set(position, null);
	}

	/**
	 * Takes effect in the next onPageFinished; see clearHistoryUrl.
	 */
	public void setClearHistory() {
		clearHistory = true;
	}

}
