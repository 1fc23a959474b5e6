package net.dalrivik.portal.activity;

import android.os.Handler;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.TimerTask;

class WebActivity$2
  extends TimerTask
{
  final WebActivity webActivity;
  final Handler handler;
  final FrameLayout splashRoot;
  final Animation anim;

  WebActivity$2(WebActivity paramWebActivity, Handler paramHandler, FrameLayout paramFrameLayout, Animation paramAnimation)
  {
    this.webActivity = paramWebActivity;
    this.handler = paramHandler;
    this.splashRoot = paramFrameLayout;
    this.anim = paramAnimation;
  }
  
  @Override
  public void run()
  {
    this.handler.post(new WebActivity$2$1(this));
  }
}
