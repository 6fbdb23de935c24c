/*
 * Asynchronous Retrofit GET requests to the service root that fetch a Time by coordinates or by
 * zone name; each result arrives through the Callback instead of a return value.
 */
package com.bravador.dinhunter.rest.service;

import com.bravador.dinhunter.rest.model.Time;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface TimeApiService {
    @GET("/")
    void getUserTimeByLocation(@Query("lat") double latitude, @Query("lng") double longitude, @Query("format") String format, @Query("key") String key, Callback<Time> callback);

    @GET("/")
    void getUserTimeByZone(@Query("zone") String geoZone, @Query("format") String format, @Query("key") String key, Callback<Time> callback);
}
