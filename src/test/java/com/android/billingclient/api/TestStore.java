package com.android.billingclient.api;

import org.json.JSONObject;

/**
 * Test-only access to the billing stand-in's store: products, past purchases, a paying user and a
 * dropped connection. Only tests may make the store answer paid.
 */
public final class TestStore {
	private TestStore() {
	}

	public static void reset() {
		BillingClient.catalogue.clear();
		BillingClient.history.clear();
		BillingClient.userPays = false;
		BillingClient.storeSignature = "";
	}

	public static void addProduct(String sku, String type, long priceMicros, String currency, String title) throws Exception {
		BillingClient.catalogue.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", type)
				.put("price", String.format("%.2f %s", priceMicros / 1e6, currency)).put("price_amount_micros", priceMicros)
				.put("price_currency_code", currency).put("title", title).put("description", title + " for hunters").toString()));
	}

	public static void addPastPurchase(String sku, String token, String signature) throws Exception {
		BillingClient.history.add(new Purchase(new JSONObject().put("orderId", "order-" + token).put("productId", sku)
				.put("purchaseToken", token).toString(), signature));
	}

	public static void userPays(String signature) {
		BillingClient.userPays = true;
		BillingClient.storeSignature = signature;
	}

	/** The store drops the client's connection without telling it. */
	public static void dropConnection(BillingClient client) {
		client.endConnection();
	}
}
