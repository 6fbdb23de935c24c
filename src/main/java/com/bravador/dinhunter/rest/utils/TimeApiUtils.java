/*
 * Interface fields are implicitly public static final, so these act as shared constants.
 */
package com.bravador.dinhunter.rest.utils;

public interface TimeApiUtils {
    String API_KEY = "YOUR_API_KEY";
    String TIME_SERVICE_GATEWAY = "http://api.timezonedb.com";
}
