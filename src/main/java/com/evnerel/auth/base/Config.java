package com.evnerel.auth.base;

/**
 * The auth module's settings. The server's base URL is read from the "bird.server" system property, the one
 * setting that the app's Config reads too; it defaults to a server on this machine.
 */
public class Config {

    public static String APP_KEY = "";

    public static boolean DEBUG = false;

    /**
     * Read on each call, so a property set later applies to the next request that builds a URL.
     */
    public static String getUrl() {
        return System.getProperty("bird.server", "http://127.0.0.1:18080/");
    }

    public static String getMoxieApiKey() {
        return APP_KEY;
    }
}
