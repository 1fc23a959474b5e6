/*
 * Shows the current results page for this device's machine in the WebView, and takes no input or
 * output extras. The back key is passed to the page: a script calls the page's back() when it is
 * defined, and otherwise Portal.goBackInJava(). That method walks back through the WebView history
 * and finishes with RESULT_OK once no history is left.
 */
package net.dalrivik.portal.activity;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import net.dalrivik.portal.jsinterface.CurrentResultJSInterface;
import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.logic.AppManager;
import net.dalrivik.portal.logic.PortalWebViewClient;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.ExtraBundle;

public class CurrentResultActivity extends BaseWebActivity {
    @Override
    protected List<ExtraBundle> getInput() {
        return null;
    }

    @Override
    protected void onInputValidateComplete(int errorCode) {
        super.onInputValidateComplete(errorCode);
    }

    @Override
    protected List<ExtraBundle> getOutput() {
        return null;
    }

    @Override
    protected void onOutputValidateComplete(int errorCode) {

    }

    @Override
    protected boolean onBackKey(KeyEvent event) {
        // pushBackButton always returns true, so the back key is always consumed here and never
        // reaches the default handling.
        if (pushBackButton()) {
            return true;
        }
        return false;
    }

    // ページ側に back() があればそれを呼び、なければ Java 側で戻る
    private boolean pushBackButton () {
        loadUrl("javascript:if(typeof back == 'function'){ back(); }else{ Portal.goBackInJava(); }");
        return true;
    }

    public void goBackInJava() {
        WebView vwebview=getWebView();
        if (vwebview.canGoBack()) {
            vwebview.goBack();
        } else {
            finish(RESULT_OK);
        }
    }

    @Override
    protected JSInterface getJSInterface() {
        return new CurrentResultJSInterface(this);
    }

    @Override
    protected String getUrl() {
        AppManager appManager = new AppManager(this);
        int machineId = appManager.getMachineId();

        StringBuilder url = new StringBuilder();
        // With machine id 42 the URL becomes currentResultUrl followed by "?machine_id=42".
        url.append(ApiUrls.currentResultUrl);
        url.append("?machine_id=");
        url.append(machineId);
        return url.toString();
    }

    @Override
    protected WebViewClient getWebViewClient() {
        return new PortalWebViewClient(this);
    }
}
