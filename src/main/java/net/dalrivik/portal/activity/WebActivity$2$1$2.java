package net.dalrivik.portal.activity;

import android.view.View;

class WebActivity$2$1$2
  implements View.OnClickListener
{
  final WebActivity$2$1 runnable;

  WebActivity$2$1$2(WebActivity$2$1 runnable)
  {
    this.runnable = runnable;
  }
  
  @Override
  public void onClick(View paramView)
  {
    WebActivity.getGooglePolicyDialog(this.runnable.timerTask.webActivity).dismiss();
    this.runnable.timerTask.webActivity.finish();
  }
}
