/*
 * Button listener for the PayPal start-failure alert whose click handler is empty.
 */
package com.jalvedex.payment;

import android.content.DialogInterface;

final class PaypalStartFailedListener implements DialogInterface.OnClickListener {
  PaypalStartFailedListener() {
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
  }
}
