/*
 * Waits on a background thread for the URL initializer to finish, then loads its URL into the
 * activity, or hands off to the UI handler thread if it times out.
 */
package com.jalvedex.payment;

import com.jalvedex.si.UiHandler;
import com.jalvedex.si.UrlInitializer;

final class AmazonActivityWaitThread extends Thread {
  final AmazonActivity amazonActivity;
  private UrlInitializer info;

  AmazonActivityWaitThread(AmazonActivity amazonActivity, UrlInitializer info) {
    this.amazonActivity = amazonActivity;
    this.info = info;
  }

  @Override
  public final void run() {
    try {
      // waitCount lives on the activity rather than on this thread, so the limit of ten one-second
      // sleeps is shared with any other thread using the same activity.
      while (!this.info.isInitFinish() && this.amazonActivity.waitCount < 10) {
        this.amazonActivity.waitCount++;
        Thread.sleep(1000);
      }
      if (this.info.isInitFinish()) {
        this.amazonActivity.url = this.info.getUrl();
        this.amazonActivity.loadUrl(this.amazonActivity.url);
        return;
      }
      UiHandler.runInHandlerThread(new AmazonActivityWaitThread$1(this));
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
}
