/*
 * Hosts the portal's main WebView and an optional overlay menu WebView for a screen whose subclass
 * supplies the start URL and the JavaScript bridge object. Setup runs in onInputValidateComplete
 * only when validation returns RESULT_OK; it configures the main view, then the menu view, which
 * reuses the main view's chrome client. The main page loads only when UserAgentManager notifies a
 * registered listener. The menu is shown or hidden through the visibility of menuMainParent, which
 * the back key, the special key and the close button all read. The public getters read
 * AppPreferences, PlayCount and AppManager.
 */
package net.dalrivik.portal.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.logic.AppManager;
import net.dalrivik.portal.logic.CrashHandler;
import net.dalrivik.portal.logic.CustomWebChromeClient;
import net.dalrivik.portal.logic.HeaderFooterWebViewClient;
import net.dalrivik.portal.logic.PortalWebViewClient;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.AppConfig;
import net.dalrivik.portal.model.AppPreferences;
import net.dalrivik.portal.model.PlayCount;
import net.dalrivik.portal.model.UserAgentManager;
import net.dalrivik.portal.util.Logger;

public abstract class BaseWebActivity extends BasePortalActivity {
    /**
     * Assigned in onInputValidateComplete and set to null in onDestroy, so loadUrl does nothing
     * after destruction.
     */
    protected WebView mWebView;
    /**
     * Stays null when the layout has no R.id.menu_WebView.
     */
    protected WebView menuWebView;
    protected View menuMainParent;
    protected PortalWebViewClient menuWVClient;
    /**
     * Replaced by setUpWebView and setUpHeaderAndFooterWebView; setUpHeaderAndFooterAndMenuWebView
     * only reads it, so it must run after one of them.
     */
    protected CustomWebChromeClient mWebChromeClient;

    /**
     * Created in onInputValidateComplete; every method that uses it depends on that having run.
     */
    private AppManager mAppManager;

    /**
     * Zero means the menu height has not been measured yet; the first positive height is stored
     * and then pinned.
     */
    private int default_menu_height = 0;

    /**
     * Set by showNoticePage so that the next showMainMenuPage reloads and shows the menu instead
     * of hiding it.
     */
    public boolean displayNoticeFlag = false;
    /**
     * Only the thread that ran onInputValidateComplete sees true here; every other thread reads
     * null.
     */
    private final ThreadLocal<Boolean> isUiThread = new ThreadLocal<Boolean>();

    protected View mView;
    protected boolean bgmFlag = true;
    /**
     * Only logs an exception and never throws, so callers carry on even when called off the UI
     * thread or before setup.
     */
    protected void checkThread() {
        Boolean isOnUI = isUiThread.get();
        if (! (isOnUI != null && isOnUI.booleanValue())) {
            String message = "should be called from UI thread!!. caller thread = "
                    + Thread.currentThread().getName()
                    + "(" + Thread.currentThread().getId() + ")";
            Logger.logException(new Exception(message));
        }
    }
    protected WebView getWebView() {
        return mWebView;
    }

    protected abstract String getUrl();

    protected WebViewClient getWebViewClient() {
        return new PortalWebViewClient(this);
    }

    protected abstract JSInterface getJSInterface();
    protected CustomWebChromeClient getWebChromeClient() {
        return new CustomWebChromeClient(this);
    }

    protected int getContentViewId() {
        return R.layout.base_web;
    }
    
    
    /**
     * Removes five fixed keys plus indexed bonus keys for 0 through 7, e.g. "bonus_name_0" through
     * "bonus_count_7", sixteen indexed keys in all.
     */
    protected void clearGameCloseInfo(){
        AppPreferences appPref = new AppPreferences(this);
        appPref.remove("diff_coin");
        appPref.remove("coin");
        appPref.remove("invest_coin");
        appPref.remove("diff_peace");
        appPref.remove("total_play_count");
        for (int dataNum = 0; dataNum < 8; ++dataNum) {
            appPref.remove("bonus_name_" + dataNum);
            appPref.remove("bonus_count_" + dataNum);
        }
    }
    
    public String getAppIconString() {
	return mAppManager.getIconString(mAppManager.getLastAppPackageName());
    }
    public String getAppName() {
	return mAppManager.getLastAppName();
    }

    public boolean getLastAppInstallStatus() {
        String pkgName = mAppManager.getLastAppPackageName();
        return mAppManager.isInstalled(pkgName);
    }

    public int getRealPlayCount() {
        AppPreferences pref = new AppPreferences(this);
        // Integer.MIN_VALUE marks "no value stored"; hasRealPlayCount tests for the same sentinel.
        return pref.getInt("real_play_count", Integer.MIN_VALUE /** default */);

    }

    public long getRemainingPlayCount() {
        PlayCount playCount = new PlayCount(this);
        if (playCount.hasRemainingCount()) {
            return playCount.getRemainingCount();
        }
        // -1 signals that PlayCount reports no remaining count.
        return -1;
    }

    public String getSlotMode() {
        return new AppPreferences(this).getString("slot_mode", "");
    }

    public boolean getTutorialFlag() {
        AppPreferences pref = new AppPreferences(this);
        return pref.getBoolean("tutorial_flag", false);
    }

    /**
     * The argument is appended directly to ApiUrls.portalUrl, so it must be a path such as "/top".
     */
    public void goTo(String url) {
        Logger.log("");
        Intent intent = makeIntentForWebActivity(ApiUrls.portalUrl + url);
        intent.putExtra("clear_view", true);
        startActivity(intent);
    }

    public boolean hasRealPlayCount() {
        AppPreferences pref = new AppPreferences(this);
        return pref.getInt("real_play_count", Integer.MIN_VALUE
                /** default */) != Integer.MIN_VALUE;
    }

    // メインメニューを非表示にする
    public void hideMenuView() {
        if (menuMainParent != null) {
            if (menuWebView != null) {
                // Stops any load in progress so the hidden menu does not keep loading.
                menuWebView.stopLoading();
            }
            menuMainParent.setVisibility(View.GONE);
        }
    }

    public boolean isAppInstalled(String pkgName) {
        return mAppManager.isInstalled(pkgName);
    }

    /**
     * Either the stored omakase_mode flag or a slot_mode of exactly "omakase" makes this true.
     */
    public boolean isOmakaseMode() {
        AppPreferences pref = new AppPreferences(this);

        if (pref.getBoolean("omakase_mode", false)) {
            return true;
        }
        if (getSlotMode().equals("omakase")) {
            return true;
        }
        return false;
    }

    public boolean isPachislot(){ // パチスロ台か判定
        int gameDiv = new AppPreferences(getApplicationContext()).getInt("game_div", 0);

        // Only a stored game_div of 1 returns true; a missing key gives 0 and so false.
        return 1 == gameDiv;
    }

    public void loadUrl(String url) {
        Logger.log("url:" + url);
        // An off-thread call is logged but still loads.
        checkThread();
        String scheme = getString(R.string.scheme) + "://";
        // Links in the app's own scheme are rebased onto the portal, keeping everything from the
        // first '/' after "://". For example, "<scheme>://x/a/b?c" becomes ApiUrls.portalUrl +
        // "/a/b?c", and "<scheme>://x" becomes ApiUrls.portalUrl.
        if (url.startsWith(scheme)) {
            int pathStart = url.indexOf('/', scheme.length());
            url = ApiUrls.portalUrl + (pathStart < 0 ? "" : url.substring(pathStart));
        }

        if (mWebView != null) {
            // Stops the current load first so the new URL replaces it.
            mWebView.stopLoading();
            mWebView.loadUrl(url);
        }
    }

    // お知らせ・メインメニュー画面用WebViewを読み込む
    public void loadUrlMainMenu(String url) {
        // Does nothing when the layout has no menu WebView.
        if (menuWebView != null) {
            menuWebView.loadUrl(url);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        /** for file upload */
        if (requestCode == 200) {
            Uri[] results;
            if (intent == null) {
                results = null;
            } else if (null != intent.getDataString()) {
                results = WebChromeClient.FileChooserParams.parseResult(
                        resultCode, intent);
            } else {
                ClipData clipData = intent.getClipData();
                if (null != clipData) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                } else {
                    super.onActivityResult(requestCode, resultCode, intent);
                    results = null;
                }
            }
            CustomWebChromeClient.filePathCallback
                    .onReceiveValue(results);
            CustomWebChromeClient.filePathCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected boolean onBackKey(final KeyEvent event) {
        // While the menu is visible, back walks the menu's history first and hides the menu once
        // that history is exhausted; true consumes the key, and false leaves it to the base class.
        if (menuMainParent.getVisibility() == View.VISIBLE) {
            if (menuWebView.canGoBack()) {
                menuWebView.goBack();
            } else {
                hideMenuView();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Failed input validation has already finished the screen, without a layout.
        if (isFinishing()) {
            return;
        }

        // Installed on every create, so it covers crashes on any thread of the process.
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashHandler(getApplicationContext()));

        // ホームボタン押下時のメインメニュー画面　基本となるレイアウト
        if (menuMainParent == null) {
            menuMainParent = findViewById(R.id.menu_main_parent);
        }

        // Fires on every layout pass, but only the first pass with a positive height while nothing
        // is stored pins it: e.g. heights 0, 640 and then 500 store 640 and fix the layout height
        // at 640.
        menuMainParent.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                Logger.log(""+menuMainParent.getHeight());
                if (menuMainParent.getHeight() > 0
                        && getDefaultMenuHeight(BaseWebActivity.this) == 0) {

                    setDefaultMenuHeight(BaseWebActivity.this, menuMainParent.getHeight());
                    ViewGroup.LayoutParams layoutParams
                            = menuMainParent.getLayoutParams();
                    layoutParams.height
                            = getDefaultMenuHeight(BaseWebActivity.this);
                    menuMainParent.setLayoutParams(layoutParams);
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            // Flushes cookies before the view that holds them is destroyed.
            CookieSyncManager.getInstance().sync();
            ((ViewGroup) mView).removeView(mWebView);
            // Detached from mView before destroy; the cast requires R.id.main to be a ViewGroup
            // containing the WebView.
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
    }

    @Override
    protected void onInputValidateComplete(int result) {
        // On any other result nothing is set up, and the fields stay null.
        if(result != RESULT_OK)
            return;
        mAppManager = new AppManager(this);
        // Marks this thread as the UI thread for checkThread.
        isUiThread.set(true);
        // Must precede the CookieSyncManager.getInstance calls in onPause, onResume and onDestroy.
        CookieSyncManager.createInstance(this);
        setContentView(getContentViewId());


        View webView = findViewById(R.id.WebView);
        mView=findViewById(R.id.main);
        // Fails at once when the layout lacks a real WebView under R.id.WebView.
        if (webView == null) {
            throw new NullPointerException("R.id.WebView is null");
        } else {
            if (!(webView instanceof WebView)) {
                throw new RuntimeException("R.id.WebView is not instance of WebView");
            }
        }
        // Must be assigned before setUpWebView, which enables DOM storage through mWebView rather
        // than its parameter.
        this.mWebView = (WebView) webView;
        setUpWebView((WebView) webView);

        // メインメニュー用WebView
        View menuView = findViewById(R.id.menu_WebView);
        menuMainParent = findViewById(R.id.menu_main_parent);
        if (menuView != null) {
            this.menuWebView = (WebView) menuView;
            // Runs after setUpWebView so the menu shares the main view's chrome client.
            setUpHeaderAndFooterAndMenuWebView(this.menuWebView);
            // The cast requires getWebViewClient overrides to return a PortalWebViewClient.
            this.menuWVClient = (PortalWebViewClient) getWebViewClient();
            this.menuWebView.setWebViewClient(this.menuWVClient);

            // Keeps the menu's user agent in step with the one UserAgentManager publishes.
            UserAgentManager.getInstance().addListener(
                    new UserAgentManager.UserAgentCallback(){

                @Override
                public void run(boolean success) {
                    menuWebView.getSettings().setUserAgentString(
                            UserAgentManager.getInstance().getUserAgent());
                    getUrl();
                }
            });

            findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    menuMainParent.setVisibility(View.GONE);
                    // Tells the main page the menu closed; the try/catch keeps a page without
                    // onCloseMenuWindow to a console log.
                    loadUrl("javascript:try{onCloseMenuWindow();}catch(e){console.log(e);}");
                }

            });
        }


        return;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView timers are process-wide, so this pauses JavaScript timers for every WebView, the
        // menu's included.
        mWebView.pauseTimers();
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.resumeTimers();
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected boolean onSpcKeyDown(final KeyEvent event) {
        // Swallows the special key while the menu is visible.
        if (menuMainParent.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    public void resumeLastPlayGameApp() {
        try {
            // If the last played app cannot be launched, its portal page at the last app index is
            // opened instead and this screen finishes.
            mAppManager.resumeLastApp(null);
        } catch (final ActivityNotFoundException e) {
            int position = mAppManager.getLastAppIndex();
            startActivity(makeIntentForWebActivity(mAppManager.getAppUrl(position)));
            finish(RESULT_OK);
        }
    }

    public void setBgmFlag(boolean isPlay) {
        Logger.log("setBgmFlag:" + isPlay);
        bgmFlag = isPlay;
    }

    protected void setProgress(boolean b) {
        // Does nothing before setUpWebView has created the chrome client.
        if (mWebChromeClient != null) {
            mWebChromeClient.setProgressVisible(b);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void setUpHeaderAndFooterAndMenuWebView(final WebView view) {
        view.getSettings().setSupportZoom(false);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setPluginState(WebSettings.PluginState.ON);
        view.getSettings().setSavePassword(false);
        view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        WebView.enableSlowWholeDocumentDraw();
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
        view.setWebChromeClient(mWebChromeClient);
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        view.addJavascriptInterface(getJSInterface(), "Portal");

        // 背景色を透過させる
        view.setBackgroundColor(Color.TRANSPARENT);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void setUpHeaderAndFooterWebView(final WebView view) {
        view.getSettings().setSupportZoom(false);
        view.getSettings().setJavaScriptEnabled(true); // js有効
        view.getSettings().setPluginState(WebSettings.PluginState.ON);
        view.getSettings().setSavePassword(false);

        mWebChromeClient = getWebChromeClient();
        view.setWebChromeClient(mWebChromeClient);
        view.setWebViewClient(new HeaderFooterWebViewClient(this));
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        WebView.enableSlowWholeDocumentDraw();
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);

        view.addJavascriptInterface(getJSInterface(), "Portal");

        // The first view configured seeds UserAgentManager with the WebView default, so later
        // views share one user agent.
        String userAgent = UserAgentManager.getInstance().getUserAgent();
        if (userAgent == null) {
            userAgent = view.getSettings().getUserAgentString();
            UserAgentManager.getInstance().setUserAgent(userAgent);
        }

        // 背景色を透過させる
        view.setBackgroundColor(Color.TRANSPARENT);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void setUpWebView(final WebView view) {
        view.setBackgroundColor(Color.rgb(33, 33, 33));
        view.getSettings().setSupportZoom(false);
        view.getSettings().setJavaScriptEnabled(true); // js有効
        view.getSettings().setPluginState(WebSettings.PluginState.ON);
        view.getSettings().setSavePassword(false);

        view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        WebView.enableSlowWholeDocumentDraw();
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);

        mWebChromeClient = getWebChromeClient();
        view.setWebChromeClient(mWebChromeClient);
        mWebView.getSettings().setDomStorageEnabled(true);

        view.setWebViewClient(getWebViewClient());

        AppPreferences pref = new AppPreferences(this);
        boolean hwAccelEnable = pref.getBoolean("setting_hw_accel", true);
        if (hwAccelEnable == false) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        view.addJavascriptInterface(getJSInterface(), "Portal");

        String userAgent = UserAgentManager.getInstance().getUserAgent();
        if (userAgent == null) {
            userAgent = view.getSettings().getUserAgentString();
            UserAgentManager.getInstance().setUserAgent(userAgent);
        }

        // The page loads only when UserAgentManager invokes this callback, whatever its success
        // value; a null getUrl leaves the view empty.
        UserAgentManager.getInstance().addListener(new UserAgentManager.UserAgentCallback() {

            @Override
            public void run(final boolean success) {
                view.getSettings()
                        .setUserAgentString(
                                UserAgentManager.getInstance().getUserAgent());

                String url = getUrl();
                if (url != null) {
                    view.loadUrl(url);
                }
            }
        });
    }

    // メインメニューを表示する
    public void showMainMenuPage() {
        // A toggle: with the menu visible and no pending notice, it hides; otherwise it reloads
        // menu.html with history cleared and shows the menu. The flag is reset either way, so a
        // notice affects only the next call.
        if (AppConfig.menuDisabled) {
            return;
        }
        if (!displayNoticeFlag && menuMainParent.getVisibility() == View.VISIBLE) {
            hideMenuView();
        } else {
            menuWVClient.setClearHistory();
            loadUrlMainMenu("file:///android_asset/menu.html");
            showMenuView();
        }
        displayNoticeFlag = false;
    }

    public void showMenuView() {
        if (AppConfig.menuDisabled) {
            return;
        }
        menuMainParent.setVisibility(View.VISIBLE);
    }

    public void showMenuWindow(String url, String base) {
        displayNoticeFlag = false;
        // Makes the path absolute, e.g. "news" with base "sns" becomes ApiUrls.snsUrl + "/news";
        // any other base leaves just "/news".
        if (!url.startsWith("/")) {
            url = "/" + url;
        }

        if (base.equals("portal")) {
            url = ApiUrls.portalUrl + url;
        } else if (base.equals("sns")) {
            url = ApiUrls.snsUrl + url;
        } else if (base.equals("game")) {
            url = ApiUrls.gameUrl + url;
        }

        menuWVClient.setClearHistory();
        loadUrlMainMenu(url);
        showMenuView();
    }

    public void showNoticePage() {
        // Loads the notice into the menu view without showing it; the next showMainMenuPage then
        // shows the menu instead of hiding it.
        displayNoticeFlag = true;
        menuWVClient.setClearHistory();
        loadUrlMainMenu(ApiUrls.noticeUrl);
    }
    /**
     * Static accessors let the anonymous layout listener in onCreate read and write the private
     * height.
     */
    static int getDefaultMenuHeight(BaseWebActivity i) {
        return i.default_menu_height;
    }
    static void setDefaultMenuHeight(BaseWebActivity i, int value) {
        i.default_menu_height = value;
    }
}
