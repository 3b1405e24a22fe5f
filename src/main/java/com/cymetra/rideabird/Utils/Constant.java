package com.cymetra.rideabird.Utils;

/**
 * The ride server's addresses. The system property rideabird.server points the app at another
 * server; by default it is the ride server stand-in on this machine.
 */
public class Constant {
    public static final String RESTROFIT_URL = System.getProperty("rideabird.server", "http://127.0.0.1:8080/");
    public static final String URL = RESTROFIT_URL + "api/actions.php?";
}
