/*
 * Gives access to PayPal through a lazily created singleton. getInstance looks up PaypalWrapper by
 * name through reflection and uses it when that class is present; otherwise it falls back to this
 * class, whose methods do nothing or return null. Callers therefore make the same calls whether or
 * not the PayPal-backed subclass exists.
 */
package com.jalvedex.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.jalvedex.si.ContentContainer;
import com.jalvedex.si.Logger;
import com.jalvedex.si.ReflectionUtils;

public class PaypalWrapperBase {
  private static PaypalWrapperBase instance = null;

  protected PaypalWrapperBase() {
  }

  public static PaypalWrapperBase getInstance() {
    if (instance == null) {
      // The class is checked by name, so this base class has no compile-time reference to its
      // subclass.
      if (ReflectionUtils.existClass("com.jalvedex.payment.PaypalWrapper")) {
        instance = (PaypalWrapperBase) ReflectionUtils.newInstance("com.jalvedex.payment.PaypalWrapper");
        Logger.w("exist wrapper instance = %s", instance);
      } else {
        instance = new PaypalWrapperBase();
        Logger.w("not exist wrapper instance = %s", instance);
      }
    }
    Logger.w("getinstance instance = %s", instance);
    return instance;
  }

  public Button getPaymentButton(Activity activity, int buttonType, int paypalButtonStyle) {
    return null;
  }

  public static void initialize(Context context) {
  }

  public void hideButton(View container) {
  }

  public void showCheckoutButton(ContentContainer container, int buildType, int x, int y, String jsonParams) {
  }

  public void showPayment(Activity activity, float amount, String currencyCode) {
  }

  public void onActivityFinished(int status, Intent intent, Activity activity) {
  }
}
