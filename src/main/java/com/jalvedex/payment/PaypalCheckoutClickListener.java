/*
 * Handles a tap on the checkout button by parsing the stored JSON parameters and showing a web
 * list dialog that wraps a new custom dialog owned by the given activity.
 */
package com.jalvedex.payment;

import android.app.Activity;
import android.view.View;

import com.jalvedex.si.CacheCleaner;
import com.jalvedex.si.ContentContainer;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.WebListDialogWrapper;

final class PaypalCheckoutClickListener implements View.OnClickListener {
  private Activity ownerActivity;
  private String jsonParams;
  private ContentContainer container;

  PaypalCheckoutClickListener(Activity ownerActivity, ContentContainer container, String jsonParams) {
    this.ownerActivity = ownerActivity;
    this.container = container;
    this.jsonParams = jsonParams;
  }

  @Override
  public final void onClick(View v) {
    // The JSON string is parsed at each click rather than when the listener is built.
    WebListDialogWrapper wrapper = new WebListDialogWrapper(new CustomDialog.Builder(this.ownerActivity).create(), this.container, CacheCleaner.parseJsonObject(this.jsonParams));
    wrapper.getDialog().show();
  }
}
