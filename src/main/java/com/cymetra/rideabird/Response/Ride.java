/*
 * One ride entry of UserStatus: its id and status, as strings.
 */
package com.cymetra.rideabird.Response;

public class Ride {
    private String ride_id;
    private String status;

    public String getRide_id() {
        return ride_id;
    }

    public String getStatus() {
        return status;
    }
}
