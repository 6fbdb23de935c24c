/*
 * Lazily builds one shared Retrofit client for the time service gateway with full request logging
 * and exposes the generated TimeApiService. The public constructor lets callers build separate
 * clients as well.
 */
package com.bravador.dinhunter.rest;

import com.bravador.dinhunter.rest.service.TimeApiService;
import com.bravador.dinhunter.rest.utils.TimeApiUtils;

import retrofit.RestAdapter;

public class TimeRestClient {

    private static TimeRestClient instance;

    private TimeApiService mApiService;

    public static TimeRestClient getInstance() {
        if (instance == null) {
            instance = new TimeRestClient();
        }
        return instance;
    }

    public TimeRestClient() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setEndpoint(TimeApiUtils.TIME_SERVICE_GATEWAY)
                .build();
        // Retrofit generates an implementation of the TimeApiService interface bound to this
        // adapter.
        mApiService = restAdapter.create(TimeApiService.class);
    }

    public TimeApiService getApiService() {
        return mApiService;
    }

}
