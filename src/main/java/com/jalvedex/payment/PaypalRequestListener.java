/*
 * Delegate for the PayPal transaction report request: success only logs a warning-level line, and
 * any failure code shows a "Connection Failed" toast.
 */
package com.jalvedex.payment;

import com.jalvedex.si.Logger;
import com.jalvedex.si.UiHandler;
import com.jalvedex.si.UrlRequest;

final class PaypalRequestListener implements UrlRequest.Delegate {
  PaypalRequestListener() {
  }

  @Override
  public final void requestFinished(UrlRequest req) {
    Logger.w("paypal request finished ");
  }

  @Override
  public final void requestFailed(UrlRequest req, int errorCode) {
    UiHandler.showToast("Connection Failed", 1);
  }
}
