/*
 * Robolectric tests drive PurchaseManager against the test BillingClient and check the lines that
 * GameHost records as sent to the engine. Each test starts from a reset TestStore with one in-app
 * product priced 1,990,000 micros in USD, a launched activity and the application's
 * PurchaseManager. BillingClient posts its answers to the main looper, so tests call idle() to
 * drain that looper and then the render queue before reading GameHost.engineLines(). The manager's
 * billing object and its client are read by reflection, and PlayFabManager's private
 * IsPermanentError is invoked directly.
 */
package com.bravador.dinhunter.managers.purchases;

import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.TestStore;
import com.bravador.billing.Billing;
import com.bravador.billing.google.GoogleBilling;
import com.bravador.dinhunter.DinHunterAndroid;
import com.bravador.dinhunter.EditionConstants;
import com.bravador.dinhunter.GameHost;
import com.bravador.dinhunter.managers.Managers;
import com.bravador.dinhunter.managers.PlayFabManager;
import com.playfab.PlayFabErrors.PlayFabError;
import com.playfab.PlayFabErrors.PlayFabErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Products, purchases, restore, the signature check and PlayFab validation. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest implements EditionConstants {
	/**
	 * The cast only works because the Robolectric application object is the Managers instance,
	 * which is how the purchase and PlayFab managers are reached.
	 */
	private final Managers managers = (Managers) RuntimeEnvironment.getApplication();
	private DinHunterAndroid activity;
	private PurchaseManager purchases;

	@Before
	public void start() throws Exception {
		// BillingClient keeps its catalogue, history and paying flag in static fields, so they
		// outlive a test unless reset here.
		TestStore.reset();
		// 1,990,000 micros is 1.99 USD; the first test expects the engine to get 199, that is
		// 1,990,000 / 10,000 hundredths.
		TestStore.addProduct(SMALL_PACK_SKU, BillingClient.SkuType.INAPP, 1_990_000, "USD", "Small pack");
		activity = GameHost.launchLoaded();
		purchases = managers.getPurchaseManager();
	}

	private void initialize() throws Exception {
		// Two SKUs are registered but only SMALL_PACK_SKU is in the catalogue, so the product
		// query finds one entry and the engine sees one onProductInfoReceived line.
		purchases.initializePurchases(new SkuInfo[] {new SkuInfo(SMALL_PACK_SKU, 0, false), new SkuInfo(LARGE_PACK_SKU, 1, false)});
		GameHost.runRenderQueue(activity);
	}

	private void idle() throws Exception {
		// Main looper first, since billing answers are posted there, then the render queue, so
		// that what those answers queued for the engine has run before engineLines() is read.
		ShadowLooper.idleMainLooper();
		GameHost.runRenderQueue(activity);
	}

	@Test
	public void billingStartsOnceAndProductInfoReachesTheEngineInHundredths() throws Exception {
		purchases.initializePurchases(new SkuInfo[0]);
		GameHost.clearEngine();
		initialize();
		final Object billing = ReflectionHelpers.getField(purchases, "mBilling");
		assertTrue(billing instanceof GoogleBilling);
		assertEquals(Collections.singletonList("engine: PurchaseManager.onProductInfoReceived(\"" + SMALL_PACK_SKU
				+ "\", \"1.99 USD\", 199, \"USD\", \"Small pack\", \"Small pack for hunters\")"), GameHost.engineLines());
		initialize();
		// Compared by identity, so a second initialization that built a new billing object would
		// fail here.
		assertTrue(billing == ReflectionHelpers.getField(purchases, "mBilling"));
	}

	@Test
	public void purchasesFailOfflineUnsupportedOrUnknownAndAnUnpaidOneIsACancel() throws Exception {
		GameHost.clearEngine();
		// Billing has not been initialized yet, so the expected result is the not-supported toast
		// and onPurchaseFail with code 7.
		purchases.purchaseProduct(SMALL_PACK_SKU);
		idle();
		assertEquals(activity.getString(com.bravador.dinhunter.R.string.purchasesNotSupported), ShadowToast.getTextOfLatestToast());
		initialize();
		GameHost.setOnline(false);
		purchases.purchaseProduct(SMALL_PACK_SKU);
		idle();
		GameHost.setOnline(true);
		purchases.purchaseProduct("com.bravador.dinhunterhd.unknown");
		idle();
		// LARGE_PACK_SKU is registered but TestStore.userPays was not called, so the flow answers
		// USER_CANCELED and the manager reports a cancel rather than a failure.
		purchases.purchaseProduct(LARGE_PACK_SKU);
		idle();
		assertEquals(Arrays.asList("engine: PurchaseManager.onPurchaseFail(\"" + SMALL_PACK_SKU + "\", 7)",
				"engine: PurchaseManager.onProductInfoReceived(\"" + SMALL_PACK_SKU + "\", \"1.99 USD\", 199, \"USD\", \"Small pack\", \"Small pack for hunters\")",
				"engine: InternetUtils.showOfflineNotification()",
				"engine: PurchaseManager.onPurchaseFail(\"" + SMALL_PACK_SKU + "\", 7)",
				"engine: PurchaseManager.onPurchaseFail(\"com.bravador.dinhunterhd.unknown\", 2)",
				"engine: PurchaseManager.onPurchaseCancel(\"" + LARGE_PACK_SKU + "\")"), GameHost.engineLines());
	}

	@Test
	public void aPaidPurchaseWhoseSignatureDoesNotVerifyFailsAndTheQueueReconnectsFirst() throws Exception {
		initialize();
		// The payment carries a fixed signature that the manager's check is expected to reject, so
		// the paid purchase must end as onPurchaseFail with code 0.
		TestStore.userPays("c2lnbmF0dXJl");
		// Two reflective reads reach the client, PurchaseManager.mBilling and then its
		// mBillingClient; dropping its connection makes the purchase reconnect before the flow can
		// run.
		TestStore.dropConnection((BillingClient) ReflectionHelpers.getField(ReflectionHelpers.getField(purchases, "mBilling"), "mBillingClient"));
		GameHost.clearEngine();
		purchases.purchaseProduct(SMALL_PACK_SKU);
		idle();
		// A second pass lets the reconnection's answer and the purchase flow queued after it both
		// finish before the single failure line is checked.
		idle();
		assertEquals(Collections.singletonList("engine: PurchaseManager.onPurchaseFail(\"" + SMALL_PACK_SKU + "\", 0)"), GameHost.engineLines());
	}

	@Test
	public void inDebugAnOwnedProductBoughtBeforeTheHistoryCameFailsOnceAsOwned() throws Exception {
		// The debuggable flag is the condition under which an owned product is expected to fail
		// with code 3.
		activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		// Because LARGE_PACK_SKU is already in the history, launchBillingFlow answers
		// ITEM_ALREADY_OWNED for it.
		TestStore.addPastPurchase(LARGE_PACK_SKU, "owned-token", "c2lnbmF0dXJl");
		purchases.initializePurchases(new SkuInfo[] {new SkuInfo(SMALL_PACK_SKU, 0, false), new SkuInfo(LARGE_PACK_SKU, 1, false)});
		// Only one main-looper task runs, so the connection is set up while the history answer is
		// still pending, and the purchase comes before it.
		shadowOf(Looper.getMainLooper()).runOneTask();
		final Billing billing = ReflectionHelpers.getField(purchases, "mBilling");
		GameHost.clearEngine();
		// On a worker thread, so that a request run again and again fails the test instead of hanging it.
		final Thread buyer = new Thread(() -> billing.purchaseItem(LARGE_PACK_SKU));
		buyer.setDaemon(true);
		buyer.start();
		buyer.join(10_000);
		assertFalse(buyer.isAlive());
		idle();
		final List<String> failures = new ArrayList<>();
		for (String line : GameHost.engineLines()) {
			if (line.startsWith("engine: PurchaseManager.onPurchaseFail(")) {
				// Only the text from the last comma on is kept, so the assertion proves exactly
				// one failure, with code 3, whatever the SKU argument.
				failures.add(line.substring(line.lastIndexOf(',')));
			}
		}
		assertEquals(Collections.singletonList(", 3)"), failures);
	}

	@Test
	public void restoreSkipsHistoryEntriesThatDoNotVerifyAndDoesNothingOffline() throws Exception {
		// The past purchase has the same rejected signature, so an online restore must send
		// nothing to the engine.
		TestStore.addPastPurchase(LARGE_PACK_SKU, "past-token", "c2lnbmF0dXJl");
		initialize();
		GameHost.clearEngine();
		purchases.restorePurchases();
		idle();
		GameHost.setOnline(false);
		purchases.restorePurchases();
		idle();
		assertEquals(Collections.singletonList("engine: InternetUtils.showOfflineNotification()"), GameHost.engineLines());
	}

	@Test
	public void destroyEndsBillingAndALaterInitializationBuildsItAnew() throws Exception {
		initialize();
		final Object billing = ReflectionHelpers.getField(purchases, "mBilling");
		final BillingClient client = ReflectionHelpers.getField(billing, "mBillingClient");
		// Ending the connection clears the client's ready flag, which isReady() reports next.
		purchases.mainActivityOnDestroy();
		assertFalse(client.isReady());
		GameHost.clearEngine();
		initialize();
		assertNotSame(billing, ReflectionHelpers.getField(purchases, "mBilling"));
		// One line only: the new billing object's product report, since answers still posted for
		// the ended client are dropped once it is not ready.
		assertEquals(1, GameHost.engineLines().size());
	}

	@Test
	public void playFabValidationOfAnUnreachableServerIsATemporaryFailure() throws Exception {
		final PlayFabManager playFab = managers.getPlayFabManager();
		final CountDownLatch answered = new CountDownLatch(1);
		// Starts true, so the assertFalse below passes only if onFailure ran and set it to false.
		final boolean[] permanent = {true};
		playFab.ValidateGooglePlayPurchase(SMALL_PACK_SKU, "USD", 199L, "{}", "sig", new PurchaseValidationCallbacks() {
			@Override
			public void onSuccess(String sku) {
			}

			@Override
			public void onFailure(String sku, boolean isPermanent) {
				permanent[0] = isPermanent;
				answered.countDown();
			}
		});
		assertTrue(answered.await(60, TimeUnit.SECONDS));
		assertFalse(permanent[0]);

		// The method is private and static, hence setAccessible and invoke with a null target.
		final java.lang.reflect.Method isPermanent = PlayFabManager.class.getDeclaredMethod("IsPermanentError", PlayFabError.class);
		isPermanent.setAccessible(true);
		final PlayFabError error = new PlayFabError();
		// The three cases: HTTP 200 with InvalidReceipt is permanent, ConnectionError is not, and
		// InvalidReceipt with HTTP 503 is not, so a server error outweighs the receipt code.
		error.httpCode = 200;
		error.pfErrorCode = PlayFabErrorCode.InvalidReceipt;
		assertTrue((Boolean) isPermanent.invoke(null, error));
		error.pfErrorCode = PlayFabErrorCode.ConnectionError;
		assertFalse((Boolean) isPermanent.invoke(null, error));
		error.pfErrorCode = PlayFabErrorCode.InvalidReceipt;
		error.httpCode = 503;
		assertFalse((Boolean) isPermanent.invoke(null, error));
	}
}
