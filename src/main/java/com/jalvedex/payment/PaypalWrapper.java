/*
 * Connects the app to the PayPal mobile payments library. One PayPal object, created lazily and
 * shared statically, supplies the checkout buttons. showCheckoutButton places one of them at given
 * coordinates in a container, and a tap on it opens the web list dialog. showPayment builds a
 * payment and launches the PayPal activity with request code 8, and onActivityFinished reads its
 * status: on success the transaction id is reported to the server, and on an error with id "-1" an
 * alert is shown. The static paymentButton tracks the button on screen, so that a new show or
 * hideButton can remove it.
 */
package com.jalvedex.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.jalvedex.Papaya;
import com.jalvedex.si.CacheCleaner;
import com.jalvedex.si.ContentContainer;
import com.jalvedex.si.Logger;
import com.jalvedex.si.R;
import com.jalvedex.si.UiHandler;
import com.jalvedex.si.UrlRequest;
import com.jalvedex.si.WindowUtils;
import com.jalvedex.view.CustomDialog;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;
import com.paypal.android.MEP.PayPalPayment;

public class PaypalWrapper extends PaypalWrapperBase {
  /**
   * Shared by all instances; initPaypal fills it once, and getPaymentButton relies on it being
   * non-null.
   */
  private static PayPal payPal = null;
  /**
   * The checkout button currently added to a view, or null; showCheckoutButton replaces it and
   * hideButton clears it.
   */
  private static CheckoutButton paymentButton = null;

  public PaypalWrapper() {
    initPaypal();
  }

  @Override
  public CheckoutButton getPaymentButton(Activity activity, int width, int buttonLabel) {
    // Calling initPaypal again lets this method work even if no PaypalWrapper was constructed
    // first.
    initPaypal();
    return payPal.getPaymentButton(width, activity, buttonLabel);
  }

  @Override
  public void hideButton(View container) {
    try {
      // The button is removed only when it sits directly inside the given container; hiding from
      // any other view leaves it in place.
      if (paymentButton != null && paymentButton.getParent() == container) {
        UiHandler.removeFromSuperView(paymentButton);
        paymentButton = null;
      }
    } catch (Exception e) {
      Logger.e(e, "Failed in hideButton");
    }
  }

  public static void initPaypal() {
    if (payPal == null) {
      // The application context is used, so the shared PayPal object keeps no reference to any
      // activity.
      payPal = PayPal.initWithAppID(Papaya.getApplicationContext(), "YOUR_PAYPAL_APP_ID", 1);
      payPal.setShippingEnabled(false);
    }
  }

  public static void initialize(Context context) {
  }

  @Override
  public void onActivityFinished(int status, Intent intent, Activity activity) {
    Logger.w("onActivityFinished code = %s", Integer.valueOf(status));
    switch (status) {
      // -1 is Activity.RESULT_OK; the transaction id is sent to the server's paypal handle
      // endpoint, and PaypalRequestListener only logs the reply or toasts on failure.
      case -1:
        try {
          String transactionId = intent.getStringExtra("com.paypal.android.TRANSACTION_ID");
          if (Logger.mv) {
            Logger.d("paypal success:%s", transactionId);
          }
          UrlRequest request = new UrlRequest(CacheCleaner.createURL("json_paypal_handle_request?transactionid=" + transactionId), false);
          request.setDelegate(new PaypalRequestListener());
          request.start(true);
          return;
        } catch (Exception e) {
          Logger.e(e, "Failed in onActivityFinished");
          return;
        }

      // 0 is Activity.RESULT_CANCELED; a debug line is logged only when Logger.mv is set.
      case 0:
        try {
          if (Logger.mv) {
            Logger.d("paypal canceled:");
            return;
          }
          return;
        } catch (Exception e) {
          Logger.e(e, "Failed in onActivityFinished");
          return;
        }

      // Status 2 carries an error id and message in the intent extras; only error id "-1" shows an
      // alert to the user, and other errors are only logged.
      case 2:
        try {
          String errorID = intent.getStringExtra("com.paypal.android.ERROR_ID");
          Logger.w("paypal failed:%s,%s", errorID, intent.getStringExtra("com.paypal.android.ERROR_MESSAGE"));
          if ("-1".equals(errorID)) {
            new CustomDialog.Builder(activity).setMessage(R.stringID("paypal_start_failed")).setPositiveButton(R.stringID("alert_button_ok"), new PaypalStartFailedListener()).show();
            return;
          }
          return;
        } catch (Exception e) {
          Logger.e(e, "Failed in onActivityFinished");
          return;
        }

      default:
        return;
    }
  }

  @Override
  public void showCheckoutButton(ContentContainer container, int buildType, int x, int y, String jsonParams) {
    if (container != null) {
      try {
        Activity activity = container.getOwnerActivity();
        if (activity != null) {
          // Any earlier button is removed first, so each call leaves just one checkout button
          // attached.
          if (paymentButton != null) {
            UiHandler.removeFromSuperView(paymentButton);
          }

          // buildType is passed as the button width, and 1 as the button label.
          paymentButton = getPaymentButton(activity, buildType, 1);
          // Absolute layout puts the button's top-left corner at (x, y) inside the container at
          // its natural size.
          AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, x, y);
          paymentButton.setLayoutParams(params);
          UiHandler.addView(container, paymentButton, true);
          // A tap opens the web list dialog with jsonParams instead of starting the PayPal payment
          // directly.
          paymentButton.setOnClickListener(new PaypalCheckoutClickListener(activity, container, jsonParams));
        }
      } catch (Exception e) {
        Logger.e(e, "Failed in showCheckoutButton");
      }
    }
  }

  @Override
  public void showPayment(Activity activity, float amount, String currencyCode) {
    Logger.w("paypal show payment a %s,mount = %f currency = %s", activity, Float.valueOf(amount), currencyCode);
    // A null activity skips everything, because the intent and the activity launch both need it.
    if (activity != null) {
      try {
        PayPalPayment payPalPayment = new PayPalPayment();
        payPalPayment.setAmount(amount);
        payPalPayment.setCurrency(currencyCode);
        payPalPayment.setRecipient("merchant@shop.example");
        payPalPayment.setItemDescription("buy papayas");
        payPalPayment.setMerchantName("Example Shop");
        Logger.w("paypal wrappler show !!");
        Intent intent = new Intent(activity, PayPalActivity.class);
        intent.putExtra("com.paypal.android.PAYPAL_PAYMENT", payPalPayment);
        WindowUtils.startActivityForResult(activity, intent, 8);
      } catch (Exception e) {
        Logger.e(e, "Failed in showPayment");
      }
    }
  }
}
