/*
 * Sends a prepaid card recharge to the ShenZhouFu gateway in two steps. startPay stores the
 * amount, card details and callback in fields, sets a new order id in the static ORDER_ID and logs
 * the order with the app server through requestDelegate. startRecharge later reads those same
 * fields to build the gateway query, with DES-encoded card data and an MD5 checksum, and passes
 * the reply to the caller's callback. getInstance lazily creates one shared instance.
 */
package com.jalvedex.payment;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.si.CacheCleaner;
import com.jalvedex.si.ContentContainer;
import com.jalvedex.si.HashUtils;
import com.jalvedex.si.Logger;
import com.jalvedex.si.ShenZhouFuLogDelegate;
import com.jalvedex.si.UrlRequest;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ShenZhouFuWrapper {

  public static final String SECRET_KEY = "YOUR_DES_KEY";
  public static String ORDER_ID;
  /**
   * Static but written by every constructor; it holds the charge_szf_com string after a UTF-8
   * round trip.
   */
  private static String merchantUserName;
  private UrlRequest.Delegate callback;
  private int payMoney, cardType, cardTypeCombine;
  private String cardNumber, cardPassword;
  private static ShenZhouFuWrapper instance;
  /**
   * startPay's order-log request reports to this delegate, while the gateway request in
   * startRecharge reports to the caller's callback instead.
   */
  private UrlRequest.Delegate requestDelegate = new ShenZhouFuLogDelegate(this);
  
  public ShenZhouFuWrapper() {
    try {
      merchantUserName = new String(Papaya.getString("charge_szf_com").getBytes("UTF-8"), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      Logger.e(e, "convert to UTF-8 error");
    }
  }
  
  private String cardInfoDES(int cardType, String cardNumber, String cardPassword) {
    StringBuilder sb = new StringBuilder();
    // The plain text is type, number and password joined by @, for example 1@1234@5678; if
    // encoding throws, an empty cardInfo is returned.
    sb.append(cardType).append("@").append(cardNumber).append("@").append(cardPassword);
    String desValue = "";
    try {
      desValue = DES.encode(sb.toString(), SECRET_KEY);
    } catch (Exception e) {
      Logger.w("card Info Des encrype error");
    }
    return desValue;
  }
  
  private String generateMD5Verify(String md5str) {
    return HashUtils.md5(md5str);
  }
  
  /**
   * Produces yyyyMMdd-merchant-userId_HHmmss_version, with the dots in the version replaced by $,
   * so version 1.2.3 becomes 1$2$3; both formats read one Date, so day and time agree.
   */
  private String generateOrderID() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss");
    Date date = new Date();
    String dateStr = sdf.format(date);
    String dateStr2 = sdf2.format(date);
    StringBuilder orderId = new StringBuilder(dateStr);
    orderId.append("-").append("YOUR_MERCHANT_ID").append("-").append(Papaya.getSession().getUserID());
    orderId.append("_").append(dateStr2).append("_").append(PapayaConfigBase.CLIENT_VERSION.replace(".", "$"));
    return orderId.toString();
  }
  
  public static ShenZhouFuWrapper getInstance(){
    if (instance == null) {
      instance = new ShenZhouFuWrapper();
    }
    return instance;
  }
  
  public final void startRecharge() {
    HashMap<String, Object> params = new HashMap<String, Object>();
    params.put("version", 3);
    params.put("merId", "YOUR_MERCHANT_ID");
    params.put("payMoney", payMoney);
    params.put("orderId", ORDER_ID);
    params.put("returnUrl", "http://cn.merchant.example/shzhf_callback");
    String cardInfo = cardInfoDES(cardType, cardNumber, cardPassword);
    params.put("cardInfo", cardInfo);
    params.put("verifyType", 1);
    params.put("cardTypeCombine", cardTypeCombine);
    params.put("merUserName", merchantUserName);
    params.put("merUserMail", "contact@merchant.example");
    params.put("privateField", "a");
    // The literals repeat the map values above (version 3, returnUrl, privateField a, verifyType
    // 1) in a fixed order, so a change to a parameter must be made here too; the MD5 key goes last
    // and is not sent itself.
    String md5Str = "3" + "YOUR_MERCHANT_ID" + payMoney + ORDER_ID + "http://cn.merchant.example/shzhf_callback" + cardInfo + "a" + 1 + "YOUR_MD5_KEY";
    params.put("md5String", generateMD5Verify(md5Str));
    params.put("signString", "bbbb");
    String baseUrl = "http://pay3.shenzhoufu.com/interface/version3/serverconnszx/entry-noxml.aspx";
    String requestUrl = CacheCleaner.compositeUrl(baseUrl, params);
    UrlRequest exRequest = new UrlRequest(CacheCleaner.createURL(requestUrl), false);
    // The full URL carries the encrypted card data, so only the endpoint is logged
    Logger.w("shenzhoufu url = %s", baseUrl);
    exRequest.setDelegate(callback);
    exRequest.start(true);
  }
  
  /**
   * Only records the arguments and logs the new order with the server; the gateway request itself
   * is made later by startRecharge from these stored values.
   */
  public void startPay(UrlRequest.Delegate callback, int payMoney, int cardType, int cardTypeCombine, String cardNumber, String cardPassword) {
    this.payMoney = payMoney;
    this.cardType = cardType;
    this.cardNumber = cardNumber;
    this.cardPassword = cardPassword;
    this.cardTypeCombine = cardTypeCombine;
    this.callback = callback;
    ShenZhouFuWrapper.ORDER_ID = generateOrderID();
    UrlRequest request = new UrlRequest();
    String url = "json_addShenzhoufulog";
    HashMap<String, Object> params = new HashMap<String, Object>();
    params.put("payMoney", payMoney);
    params.put("orderId", ORDER_ID);
    String requestUrl = CacheCleaner.compositeUrl(url, params);
    request.setUrl(CacheCleaner.createURL(requestUrl));
    request.setDelegate(requestDelegate);
    request.start(true);
  }
  
  /**
   * The container is ignored; this overload forwards to the six-argument startPay.
   */
  public void startPay(UrlRequest.Delegate callback, int payMoney, int cardType, int cardTypeCombine, String cardNumber, String cardPassword, ContentContainer container) {
    startPay(callback, payMoney, cardType, cardTypeCombine, cardNumber, cardPassword);
  }
}
