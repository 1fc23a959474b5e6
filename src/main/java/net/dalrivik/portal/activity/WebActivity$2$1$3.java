package net.dalrivik.portal.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

class WebActivity$2$1$3
  implements DialogInterface.OnKeyListener
{
  final WebActivity$2$1 runnable;

  WebActivity$2$1$3(WebActivity$2$1 runnable)
  {
    this.runnable = runnable;
  }
  
  @Override
  public boolean onKey(DialogInterface paramDialogInterface, int paramInt, KeyEvent paramKeyEvent)
  {
    boolean bool = false;
    if ((84 == paramInt) || (4 == paramInt)) {
      bool = true;
    }
    return bool;
  }
}
