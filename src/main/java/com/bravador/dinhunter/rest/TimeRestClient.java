package com.bravador.dinhunter.rest;

import com.bravador.dinhunter.rest.service.TimeApiService;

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
                .setEndpoint("http://api.timezonedb.com")
                .build();
        mApiService = restAdapter.create(TimeApiService.class);
    }

    public TimeApiService getApiService() {
        return mApiService;
    }

}
