package net.dalrivik.portal.activity;

import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.model.AppConfig;
import net.dalrivik.portal.util.Logger;

class WebActivity$2$1
  implements Runnable
{
  final WebActivity$2 timerTask;

  WebActivity$2$1(WebActivity$2 timerTask)
  {
    this.timerTask = timerTask;
  }
  
  @Override
  public void run()
  {
    Logger.log("mTimer");
    if ((AppConfig.googlePolicyEnabled) && (!WebActivity.getPreferenceStore(this.timerTask.webActivity).getFlag("is_agree_get_google_account", false)) && (((WebActivity.getGooglePolicyDialog(this.timerTask.webActivity) != null) && (!WebActivity.getGooglePolicyDialog(this.timerTask.webActivity).isShowing())) || (WebActivity.getGooglePolicyDialog(this.timerTask.webActivity) == null)))
    {
      WebActivity localWebActivity = this.timerTask.webActivity;
      WebActivity.setGooglePolicyDialog(localWebActivity, WebActivity.createConfirmDialog(localWebActivity, localWebActivity, R.string.dialog_google_policy, new WebActivity$2$1$1(this), new WebActivity$2$1$2(this)));
      WebActivity.getGooglePolicyDialog(this.timerTask.webActivity).setOnKeyListener(new WebActivity$2$1$3(this));
      WebActivity.getGooglePolicyDialog(this.timerTask.webActivity).show();
    }
    else
    {
      this.timerTask.webActivity.webViewVersionCheck();
      WebActivity.runCheckFirstTime(this.timerTask.webActivity);
      this.timerTask.splashRoot.startAnimation(this.timerTask.anim);
    }
  }
}
