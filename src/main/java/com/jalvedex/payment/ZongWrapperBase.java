/*
 * Picks a Zong implementation once, when the class loads: it creates ZongWrapper through
 * reflection when that class exists and falls back to this base class otherwise. preStartZong
 * forwards to that instance's startZong.
 */
package com.jalvedex.payment;

import android.app.Activity;

import com.jalvedex.si.ReflectionUtils;
import com.jalvedex.web.WebViewController;

public class ZongWrapperBase {
  private static ZongWrapperBase instance = null;
  public static boolean SUPPORT_ZONG = false;

  static {
    // Runs when the class is first loaded, before any preStartZong call can read instance.
    instance = getInstance();
  }

  protected void startZong(Activity activity, WebViewController controller, String countryCode) {
  }

  public static void preStartZong(Activity activity, WebViewController container, String countryCode) {
    instance.startZong(activity, container, countryCode);
  }

  private static ZongWrapperBase getInstance() {
    if (instance == null) {
      if (ReflectionUtils.existClass("com.jalvedex.payment.ZongWrapper")) {
        instance = (ZongWrapperBase) ReflectionUtils.newInstance("com.jalvedex.payment.ZongWrapper");
      } else {
        instance = new ZongWrapperBase();
      }
    }
    return instance;
  }
}
