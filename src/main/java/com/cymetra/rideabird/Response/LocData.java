/*
 * One recorded point of a ride, read from RideInfo's ride_meta list: lat, lang and created_at, all
 * strings.
 */
package com.cymetra.rideabird.Response;

public class LocData {
    private String lat;
    private String lang;
    private String created_at;

    public String getLat() {
        return lat;
    }

    public String getLang() {
        return lang;
    }

    public String getCreated_at() {
        return created_at;
    }
}
