package net.dalrivik.portal.activity;

import android.view.View;

import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.util.Logger;

class WebActivity$2$1$1
  implements View.OnClickListener
{
  final WebActivity$2$1 runnable;

  WebActivity$2$1$1(WebActivity$2$1 runnable)
  {
    this.runnable = runnable;
  }
  
  @Override
  public void onClick(View paramView)
  {
    WebActivity.getPreferenceStore(this.runnable.timerTask.webActivity).putBoolean("is_agree_get_google_account", true);
    this.runnable.timerTask.webActivity.webViewVersionCheck();
    this.runnable.timerTask.webActivity.loadUrl(ApiUrls.mainUrl);
    Logger.log(">>loadUrl_2");
    WebActivity$2 timerTask = this.runnable.timerTask;
    timerTask.splashRoot.startAnimation(timerTask.anim);
    WebActivity.runCheckFirstTime(this.runnable.timerTask.webActivity);
    WebActivity.getGooglePolicyDialog(this.runnable.timerTask.webActivity).dismiss();
  }
}
