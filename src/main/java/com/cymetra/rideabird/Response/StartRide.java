/*
 * Answer to start_ride: a message and the new ride's ride_id, as a string.
 */
package com.cymetra.rideabird.Response;

public class StartRide {
    private String message;
    private String ride_id;

    public String getMessage() {
        return message;
    }

    public String getRide_id() {
        return ride_id;
    }
}
