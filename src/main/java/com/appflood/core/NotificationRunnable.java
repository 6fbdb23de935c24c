package com.appflood.core;

import android.text.SpannableString;

import com.appflood.notification.NotificationDialog;

final class NotificationRunnable
  implements Runnable
{
  final DialogCallback owner;

  NotificationRunnable(DialogCallback p)
  {
    this.owner = p;
  }

  public final void run()
  {
      // The dialog is shown only for a live activity, because Android rejects adding a window to a
      // null or finishing activity.
      if (  owner.activity != null && !owner.activity.isFinishing() ) {
        NotificationDialog dlg = new NotificationDialog(owner.activity);
        SpannableString s = owner.message;

        dlg.messageText.setText(s);
        PositiveButtonListener s1 = new PositiveButtonListener(this);
        dlg.positiveListener = s1;

        NegativeButtonListener s2 = new NegativeButtonListener();
        dlg.negativeListener = s2;
        dlg.show();
      }
  }
}
