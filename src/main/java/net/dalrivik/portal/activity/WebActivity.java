/*
 * Sets up the portal screen once input validation completes. It starts caching the header data in
 * the background, lets the base class load the page, wires the header and footer WebViews, and
 * schedules the end of the splash 1.5 s later. SplashTimerTask runs on the Timer thread and posts
 * SplashEndRunnable to the main looper, which either shows the consent dialog or fades the splash
 * out. The nested static classes reach private state only through the static get, set and run
 * helpers. The page drives the header, footer and sound through the public methods.
 */
package net.dalrivik.portal.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.android.PortalApplication;
import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.jsinterface.WebJSInterface;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.AppConfig;
import net.dalrivik.portal.model.AppPreferences;
import net.dalrivik.portal.model.ExtraBundle;
import net.dalrivik.portal.model.UserAgentManager;
import net.dalrivik.portal.service.DownloadService;
import net.dalrivik.portal.model.HttpRequest;
import net.dalrivik.portal.model.HttpResponse;
import net.dalrivik.portal.util.BackgroundTask;
import net.dalrivik.portal.util.FileUtil;
import net.dalrivik.portal.util.Logger;

import org.json.JSONObject;

/**
 * The launcher: the portal page with its header, footer and menu WebViews. A splash covers it
 * until the timer task SplashTimerTask has asked for the Google policy consent (when needed) and
 * faded the splash out. The "url" extra, also from onNewIntent, picks the page.
 */
public class WebActivity extends BaseWebActivity implements Animation.AnimationListener {

    /**
     * Set by ExtraDataDownloadActivity when it returns to the portal; the next resume reloads the
     * header and footer.
     */
    public static boolean HFflag = false;

    /**
     * Created on first use and kept for the process, so a game's screen finds it before any
     * WebActivity ran.
     */
    private static DownloadService downloadService;

    /**
     * Holds the consent flag is_agree_get_google_account: getUrl and the splash runnable read it,
     * and the agree button writes it.
     */
    private AppPreferences preferenceStore;
    /**
     * Null until the splash runnable first needs consent. A new dialog is built only when this is
     * null or not showing, so two dialogs never stack.
     */
    private Dialog googlePolicyDialog;
    /**
     * Cancelled in onDestroy, so a splash task that has not fired yet never runs.
     */
    private Timer timer;
    private FrameLayout splashFrame;
    private WebView headerWebView;
    private WebView footerWebView;
    private String currentUrl;

    /**
     * Created lazily under the class lock, so concurrent first callers get one instance. It is
     * built on the application context rather than on an activity.
     */
    public static synchronized DownloadService getDownloadService() {
        if (downloadService == null) {
            downloadService = new DownloadService(PortalApplication.getContext());
        }
        return downloadService;
    }

    @Override
    protected String getUrl() {
        // Nothing loads before the consent: its agree button loads ApiUrls.mainUrl itself.
        if (AppConfig.googlePolicyEnabled && !preferenceStore.getFlag("is_agree_get_google_account", false)) {
            return null;
        }
        String url = getIntent().getStringExtra("url");
        // Without a url extra, the main portal page loads.
        return url != null ? url : ApiUrls.mainUrl;
    }

    @Override
    protected JSInterface getJSInterface() {
        return new WebJSInterface(this);
    }

    @Override
    protected List<ExtraBundle> getInput() {
        return null;
    }

    @Override
    protected List<ExtraBundle> getOutput() {
        return null;
    }

    @Override
    protected void onInputValidateComplete(int resultStatus) {
        // The store must exist before super sets up the WebView, whose page load asks getUrl().
        preferenceStore = new AppPreferences(this);
        // Started before the views are wired; nothing in this method waits for it to finish.
        new HeaderCacheTask().execute();
        super.onInputValidateComplete(resultStatus);

        // Both views come from the layout that super sets up, so these lookups must follow the
        // super call.
        headerWebView = findViewById(R.id.header_WebView);
        footerWebView = findViewById(R.id.footer_WebView);
        setUpHeaderAndFooterWebView(headerWebView);
        setUpHeaderAndFooterWebView(footerWebView);

        splashFrame = findViewById(R.id.splash_frame);
        splashFrame.setVisibility(View.VISIBLE);
        // A 500 ms fade from fully opaque to transparent; onAnimationEnd then takes the splash out
        // of the layout.
        Animation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(500);
        fadeOut.setAnimationListener(this);
        timer = new Timer();
        // Fires once after 1500 ms on the Timer's own thread. The main-looper Handler carries the
        // view work back to the UI thread.
        timer.schedule(new SplashTimerTask(this, new Handler(Looper.getMainLooper()), splashFrame, fadeOut), 1500);
    }

    @Override
    protected void onOutputValidateComplete(int resultStatus) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent reads, such as in getUrl, see this url
        // rather than the launch one.
        setIntent(intent);
        String url = intent.getStringExtra("url");
        if (url != null) {
            // Only an intent with a url extra changes the page; one without it leaves the current
            // page as it is.
            loadUrl(url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the static flag first means one set causes one reload, however many resumes
        // follow.
        if (HFflag) {
            HFflag = false;
            headerWebView.reload();
            footerWebView.reload();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the splash task if it has not fired yet.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Needed because the fade does not keep its final alpha once it ends, so the splash would
        // otherwise show again.
        splashFrame.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Logs the version of the device's WebView provider.
     */
    void webViewVersionCheck() {
        // WebView.getCurrentWebViewPackage exists only from API 26 (O). Older devices, and a null
        // package, are both logged as unknown.
        PackageInfo info = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WebView.getCurrentWebViewPackage() : null;
        Logger.log("WebView: " + (info != null ? info.versionName : "unknown"));
    }

    /**
     * Runs after the splash; does nothing.
     */
    private void checkFirstTime() {
    }

    /**
     * A two-button dialog built in code: the message, then agree (yes) and disagree (no).
     */
    private Dialog createConfirmDialog(Context context, int messageId, View.OnClickListener yes, View.OnClickListener no) {
        // No title, and a touch outside does not close it, so only the two buttons (plus any key
        // listener the caller adds) decide the outcome.
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(context);
        message.setText(messageId);
        layout.addView(message);
        Button yesButton = new Button(context);
        yesButton.setText(R.string.dialog_yes);
        yesButton.setOnClickListener(yes);
        layout.addView(yesButton);
        Button noButton = new Button(context);
        noButton.setText(R.string.dialog_no);
        noButton.setOnClickListener(no);
        layout.addView(noButton);
        dialog.setContentView(layout);
        return dialog;
    }

    /**
     * Both views get the current UserAgentManager agent before each load. path is appended to the
     * query string as given.
     */
    public void loadHeaderAndFooter(String path) {
        String userAgent = UserAgentManager.getInstance().getUserAgent();
        headerWebView.getSettings().setUserAgentString(userAgent);
        footerWebView.getSettings().setUserAgentString(userAgent);
        headerWebView.loadUrl(ApiUrls.portalUrl + "/header?path=" + path);
        footerWebView.loadUrl(ApiUrls.portalUrl + "/footer?path=" + path);
    }

    public void visibleHeader() {
        headerWebView.setVisibility(View.VISIBLE);
    }

    public void visibleFotter() {
        footerWebView.setVisibility(View.VISIBLE);
    }

    public void goneHeader() {
        headerWebView.setVisibility(View.GONE);
    }

    public void goneFooter() {
        footerWebView.setVisibility(View.GONE);
    }

    /**
     * Tells the header and footer pages which page the main view shows; pages without
     * updateHeaderAndFooter ignore it.
     */
    public void updateHeaderAndFooter(boolean isMenuPage, String path) {
        // JSONObject.quote makes path a quoted, escaped JavaScript string. For example, true and
        // "top" give javascript:try{updateHeaderAndFooter(true,"top");}catch(e){console.log(e);}.
        // The try/catch keeps a page that lacks the function from throwing.
        String js = "javascript:try{updateHeaderAndFooter(" + isMenuPage + "," + JSONObject.quote(path)
                + ");}catch(e){console.log(e);}";
        headerWebView.loadUrl(js);
        footerWebView.loadUrl(js);
    }

    public void setCurrentUrl(String url) {
        currentUrl = url;
    }

    /**
     * The time that picks a page's BGM: the device clock, in milliseconds.
     */
    public long getCurrentServerTimeStamp() {
        return System.currentTimeMillis();
    }

    /**
     * Logs bgmFlag, which the page sets through Portal.setBgmFlag.
     */
    public void updateSoundSetting() {
        Logger.log("updateSoundSetting: bgmFlag=" + bgmFlag);
    }

    /**
     * These static helpers let the nested static classes, which hold only a WebActivity reference,
     * reach its private members.
     */
    static AppPreferences getPreferenceStore(WebActivity activity) {
        return activity.preferenceStore;
    }

    static Dialog getGooglePolicyDialog(WebActivity activity) {
        return activity.googlePolicyDialog;
    }

    static void setGooglePolicyDialog(WebActivity activity, Dialog dialog) {
        activity.googlePolicyDialog = dialog;
    }

    static Dialog createConfirmDialog(WebActivity activity, Context context, int messageId,
            View.OnClickListener yes, View.OnClickListener no) {
        return activity.createConfirmDialog(context, messageId, yes, no);
    }

    static void runCheckFirstTime(WebActivity activity) {
        activity.checkFirstTime();
    }

    /**
     * Keeps the server's header data (the member id that the download and move logs send) in the
     * file named by the last segment of ApiUrls.HEADER_FILE, where those screens read it.
     */
    private static class HeaderCacheTask extends BackgroundTask<Void> {
        @Override
        protected Runnable doInBackground(Void... params) {
            try {
                HttpRequest request = new HttpRequest(ApiUrls.HEADER_FILE);
                // Fetched with the same user agent the WebViews send.
                request.setUserAgent(UserAgentManager.getInstance().getUserAgent());
                HttpResponse response = request.execute();
                // Only a 200 response body is written; any other status leaves the earlier cached
                // file in place.
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    // The body is decoded as UTF-8 before it is written.
                    FileUtil.writeFile(ExtraDataDownloadActivity.getFileNameFromUriString(ApiUrls.HEADER_FILE),
                            new String(response.getBody(), "UTF-8"));
                }
            } catch (IOException e) {
                // A network or file failure is only logged. The task returns null either way, so
                // it hands back no follow-up Runnable.
                Logger.error(e);
            }
            return null;
        }
    }

    /**
     * Carries what the end of the splash needs: the activity, the main-thread handler, the splash
     * view and the fade animation.
     */
    static class SplashTimerTask
        extends TimerTask
    {
        final WebActivity webActivity;
        final Handler handler;
        final FrameLayout splashRoot;
        final Animation anim;

        SplashTimerTask(WebActivity webActivity, Handler handler, FrameLayout splashRoot, Animation anim)
        {
            this.webActivity = webActivity;
            this.handler = handler;
            this.splashRoot = splashRoot;
            this.anim = anim;
        }

        @Override
        public void run()
        {
            // Views must not be touched from the Timer thread, so the work is posted to the main
            // looper.
            this.handler.post(new SplashEndRunnable(this));
        }
    }

    /**
     * Runs on the main thread and chooses between asking for consent and ending the splash.
     */
    static class SplashEndRunnable
        implements Runnable
    {
        final SplashTimerTask timerTask;

        SplashEndRunnable(SplashTimerTask timerTask)
        {
            this.timerTask = timerTask;
        }

        @Override
        public void run()
        {
            Logger.log("mTimer");
            // True when consent is enabled, not yet stored, and no dialog is showing, either
            // because none exists yet or because an earlier one is not showing. For example, a
            // first launch with consent enabled gives true, so the splash stays up behind the
            // dialog.
            if ((AppConfig.googlePolicyEnabled) && (!WebActivity.getPreferenceStore(this.timerTask.webActivity).getFlag("is_agree_get_google_account", false)) && (((WebActivity.getGooglePolicyDialog(this.timerTask.webActivity) != null) && (!WebActivity.getGooglePolicyDialog(this.timerTask.webActivity).isShowing())) || (WebActivity.getGooglePolicyDialog(this.timerTask.webActivity) == null)))
            {
                WebActivity activity = this.timerTask.webActivity;
                // The activity is both the owner and the dialog context. The listeners get this
                // runnable so they can reach the splash view and the fade.
                WebActivity.setGooglePolicyDialog(activity, WebActivity.createConfirmDialog(activity, activity, R.string.dialog_google_policy, new PolicyAgreeClickListener(this), new PolicyDisagreeClickListener(this)));
                // Blocks back and search so the dialog can only end through one of its buttons.
                WebActivity.getGooglePolicyDialog(this.timerTask.webActivity).setOnKeyListener(new PolicyKeyBlocker(this));
                WebActivity.getGooglePolicyDialog(this.timerTask.webActivity).show();
            }
            else
            {
                // Consent is stored or not required: log the WebView version, run the first-time
                // hook and fade out the splash.
                this.timerTask.webActivity.webViewVersionCheck();
                WebActivity.runCheckFirstTime(this.timerTask.webActivity);
                this.timerTask.splashRoot.startAnimation(this.timerTask.anim);
            }
        }
    }

    static class PolicyAgreeClickListener
        implements View.OnClickListener
    {
        final SplashEndRunnable runnable;

        PolicyAgreeClickListener(SplashEndRunnable runnable)
        {
            this.runnable = runnable;
        }

        @Override
        public void onClick(View view)
        {
            // Stored first, so getUrl now returns a page and later launches skip the dialog.
            WebActivity.getPreferenceStore(this.runnable.timerTask.webActivity).putBoolean("is_agree_get_google_account", true);
            this.runnable.timerTask.webActivity.webViewVersionCheck();
            // Needed because getUrl returned null during setup, so no page has been loaded until
            // now.
            this.runnable.timerTask.webActivity.loadUrl(ApiUrls.mainUrl);
            Logger.log(">>loadUrl_2");
            this.runnable.timerTask.splashRoot.startAnimation(this.runnable.timerTask.anim);
            WebActivity.runCheckFirstTime(this.runnable.timerTask.webActivity);
            // Dismissed last; the splash fade has already started behind it.
            WebActivity.getGooglePolicyDialog(this.runnable.timerTask.webActivity).dismiss();
        }
    }

    static class PolicyDisagreeClickListener
        implements View.OnClickListener
    {
        final SplashEndRunnable runnable;

        PolicyDisagreeClickListener(SplashEndRunnable runnable)
        {
            this.runnable = runnable;
        }

        @Override
        public void onClick(View view)
        {
            WebActivity.getGooglePolicyDialog(this.runnable.timerTask.webActivity).dismiss();
            // Disagreeing closes the launcher. Consent stays unstored, so the next launch asks
            // again.
            this.runnable.timerTask.webActivity.finish();
        }
    }

    static class PolicyKeyBlocker
        implements DialogInterface.OnKeyListener
    {
        final SplashEndRunnable runnable;

        PolicyKeyBlocker(SplashEndRunnable runnable)
        {
            this.runnable = runnable;
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            // Returning true consumes back and search; any other key goes on to the dialog as
            // usual.
            return (KeyEvent.KEYCODE_SEARCH == keyCode) || (KeyEvent.KEYCODE_BACK == keyCode);
        }
    }
}
