/*
 * Shows a notification dialog on the owner's activity only if it exists and is not finishing. The
 * dialog carries the owner's message and positive and negative button listeners, and the positive
 * listener gets this runnable.
 */
package com.appflood.core;

import com.appflood.notification.NotificationDialog;

final class NotificationRunnable
  implements Runnable
{
  final DialogCallback owner;

  NotificationRunnable(DialogCallback owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
      if (  owner.activity != null && !owner.activity.isFinishing() ) {
        NotificationDialog dlg = new NotificationDialog(owner.activity);
        dlg.messageText.setText(owner.message);
        dlg.positiveListener = new PositiveButtonListener(this);
        dlg.negativeListener = new NegativeButtonListener();
        dlg.show();
      }
  }
}
