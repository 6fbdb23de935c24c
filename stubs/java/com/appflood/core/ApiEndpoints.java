/* Stand-in for AppFlood's internal table of server addresses, filled when the SDK connects. */
package com.appflood.core;

public final class ApiEndpoints {
    public static String token;
    public static String tokenUrl;
    public static String staticUrl;
    public static String notificationUrl;
    public static String imageBaseUrl;

    private ApiEndpoints() {
    }
}
