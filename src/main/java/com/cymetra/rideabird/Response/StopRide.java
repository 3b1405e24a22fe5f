/*
 * Answer to stop_ride: status, message and the wallet balance left after the ride, all as strings.
 */
package com.cymetra.rideabird.Response;

public class StopRide {
    private String status;
    private String message;
    private String balance;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getBalance() {
        return balance;
    }
}
