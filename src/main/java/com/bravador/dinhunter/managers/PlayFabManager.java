/*
 * Validates Google Play purchase receipts with the PlayFab client API, logging in by device ID
 * first. All API calls and their result callbacks run on one single-thread executor, so they run
 * one at a time in submission order. Login state lives in three fields guarded by this object's
 * lock: a pending future, a cached result and a permanent-error flag. ValidateGooglePlayPurchase
 * starts or reuses the login, then queues the validation behind it. It reports each outcome
 * through PurchaseValidationCallbacks as success, or as failure with a boolean that is true only
 * for errors IsPermanentError accepts.
 */
package com.bravador.dinhunter.managers;

import android.os.Build;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.playfab.PlayFabClientAPI;
import com.playfab.PlayFabClientModels.LoginResult;
import com.playfab.PlayFabClientModels.LoginWithAndroidDeviceIDRequest;
import com.playfab.PlayFabClientModels.ValidateGooglePlayPurchaseRequest;
import com.playfab.PlayFabClientModels.ValidateGooglePlayPurchaseResult;
import com.playfab.PlayFabErrors.PlayFabError;
import com.playfab.PlayFabErrors.PlayFabErrorCode;
import com.playfab.PlayFabErrors.PlayFabResult;
import com.playfab.PlayFabSettings;
import com.bravador.dinhunter.EditionConstants;
import com.bravador.dinhunter.managers.purchases.PurchaseValidationCallbacks;
import com.bravador.dinhunter.managers.purchases.PurchaseValidationService;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

public final class PlayFabManager extends ManagerBase implements EditionConstants, PurchaseValidationService {
    /**
     * Non-null while a login request is in flight, and cleared by OnLoginSuccess or
     * OnLoginFailure.
     */
    private ListenableFuture<PlayFabResult<LoginResult>> loginFuture = null;
    private LoginResult loginResult = null;
    /**
     * Only OnLoginSuccess clears this flag, and that needs a login. So once it is true,
     * LoginWithDeviceId returns false from then on and every validation fails at once.
     */
    private boolean isPermanentLoginError = false;

    private ListeningExecutorService executorService;

    public PlayFabManager(final Managers managers) {
        super(managers);
        // Login and validation calls never overlap, and a validation submitted while login is
        // pending starts only after the login call returns.
        executorService = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

        // These static settings are assigned before the first login request is submitted below.
        PlayFabSettings.TitleId = "YOUR_PLAYFAB_TITLE_ID";
        PlayFabSettings.DeveloperSecretKey = "YOUR_PLAYFAB_DEVELOPER_SECRET_KEY";

        // Starts login at construction rather than waiting for the first validation.
        LoginWithDeviceId();
    }

    @Override
    public synchronized void ValidateGooglePlayPurchase(final String sku, final String currencyCode, final Long purchasePrice, final String receiptJson, final String signature, final PurchaseValidationCallbacks callbacks) {
        // False only after a permanent login error. The failure is still delivered asynchronously
        // on the executor, with the permanent flag false.
        if (!LoginWithDeviceId()) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    callbacks.onFailure(sku, false);
                }
            });

            return;
        }

        // The sku is not sent in the request and only labels the callback results.
        final ValidateGooglePlayPurchaseRequest validateRequest = new ValidateGooglePlayPurchaseRequest();
        validateRequest.CurrencyCode = currencyCode;
        validateRequest.PurchasePrice = purchasePrice;
        validateRequest.ReceiptJson = receiptJson;
        validateRequest.Signature = signature;

        final ListenableFuture<PlayFabResult<ValidateGooglePlayPurchaseResult>> future = executorService.submit(new Callable<PlayFabResult<ValidateGooglePlayPurchaseResult>>() {
            @Override
            public PlayFabResult<ValidateGooglePlayPurchaseResult> call() {
                return PlayFabClientAPI.ValidateGooglePlayPurchase(validateRequest);
            }
        });

        Futures.addCallback(future, new FutureCallback<PlayFabResult<ValidateGooglePlayPurchaseResult>>() {
            @Override
            public void onSuccess(PlayFabResult<ValidateGooglePlayPurchaseResult> result) {
                if (result == null) {
                    if (callbacks != null) {
                        callbacks.onFailure(sku, false);
                    }
                    return;
                }

                if (result.Error != null) {
                    // A ReceiptAlreadyUsed error is reported as success, so validating the same
                    // receipt again does not fail.
                    if (result.Error.pfErrorCode == PlayFabErrorCode.ReceiptAlreadyUsed) {
                        if (callbacks != null) {
                            callbacks.onSuccess(sku);
                        }
                    } else {
                        if (callbacks != null) {
                            callbacks.onFailure(sku, IsPermanentError(result.Error));
                        }
                    }
                } else {
                    // A response with neither an error nor a result payload is treated as a
                    // non-permanent failure.
                    if (result.Result != null) {
                        if (callbacks != null) {
                            callbacks.onSuccess(sku);
                        }
                    } else {
                        if (callbacks != null) {
                            callbacks.onFailure(sku, false);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callbacks != null) {
                    callbacks.onFailure(sku, false);
                }
            }
        }, executorService);
    }

    /**
     * Returns true when a login result is cached, a login is pending, or one has just been
     * submitted, and callers go on without waiting for it. Only a recorded permanent error gives
     * false.
     */
    private synchronized boolean LoginWithDeviceId() {
        if (loginResult != null) {
            return true;
        }

        if (loginFuture != null) {
            return true;
        }

        if (isPermanentLoginError) {
            return false;
        }

        // We must login first
        final LoginWithAndroidDeviceIDRequest loginRequest = new LoginWithAndroidDeviceIDRequest();
        // Concatenated with no separator; for example, manufacturer "Maker" and model "M1" give
        // "MakerM1".
        loginRequest.AndroidDevice = Build.MANUFACTURER + Build.MODEL;
        loginRequest.AndroidDeviceId = "android_id";
        loginRequest.CreateAccount = true;
        loginRequest.OS = Build.VERSION.RELEASE;

        loginFuture = executorService.submit(new Callable<PlayFabResult<LoginResult>>() {
            @Override
            public PlayFabResult<LoginResult> call() {
                return PlayFabClientAPI.LoginWithAndroidDeviceID(loginRequest);
            }
        });

        Futures.addCallback(loginFuture, new FutureCallback<PlayFabResult<LoginResult>>() {
            @Override
            public void onSuccess(PlayFabResult<LoginResult> result) {
                if (result != null) {
                    if (result.Result != null) {
                        OnLoginSuccess(result);
                    } else {
                        // A null response, or a failed one without an Error object, is recorded as
                        // permanent, while a thrown exception below is not.
                        OnLoginFailure(result.Error == null || IsPermanentError(result.Error));
                    }
                } else {
                    OnLoginFailure(true);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                OnLoginFailure(false);
            }
        }, executorService);

        return true;
    }

    /**
     * Caches the result, and while it is set LoginWithDeviceId returns true without sending a new
     * request.
     */
    private synchronized void OnLoginSuccess(PlayFabResult<LoginResult> result) {
        loginFuture = null;
        loginResult = result.Result;
        isPermanentLoginError = false;
    }

    /**
     * A non-permanent failure leaves all three fields cleared, so the next validation submits a
     * fresh login.
     */
    private synchronized void OnLoginFailure(boolean isPermanentLoginError) {
        loginFuture = null;
        loginResult = null;
        this.isPermanentLoginError = isPermanentLoginError;
    }

    /**
     * Permanent only for an HTTP status in 200–299 combined with a code outside the listed
     * transient ones. For example, httpCode 500 gives false whatever the code. httpCode 200 with
     * ConnectionError gives false, while 200 with any code not listed gives true.
     */
    private static boolean IsPermanentError(PlayFabError error) {
        return error.httpCode >= 200 && error.httpCode <= 299 &&
                error.pfErrorCode != PlayFabErrorCode.Unknown &&
                error.pfErrorCode != PlayFabErrorCode.ConnectionError &&
                error.pfErrorCode != PlayFabErrorCode.JsonParseError &&
                error.pfErrorCode != PlayFabErrorCode.UnknownError &&
                error.pfErrorCode != PlayFabErrorCode.APIClientRequestRateLimitExceeded &&
                error.pfErrorCode != PlayFabErrorCode.APIConcurrentRequestLimitExceeded &&
                error.pfErrorCode != PlayFabErrorCode.ConcurrentEditError &&
                error.pfErrorCode != PlayFabErrorCode.DataUpdateRateExceeded &&
                error.pfErrorCode != PlayFabErrorCode.DownstreamServiceUnavailable &&
                error.pfErrorCode != PlayFabErrorCode.InvalidAPIEndpoint &&
                error.pfErrorCode != PlayFabErrorCode.OverLimit;
    }

}
