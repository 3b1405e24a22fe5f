/*
 * Answer to check_user_status: a status, the wallet balance and a list of Ride entries that stays
 * null unless the JSON has a ride key.
 */
package com.cymetra.rideabird.Response;

import java.util.ArrayList;

public class UserStatus {
    private String status;
    private String balance;
    private ArrayList<Ride> ride;

    public String getStatus() {
        return status;
    }

    public String getBalance() {
        return balance;
    }

    public ArrayList<Ride> getRide() {
        return ride;
    }
}
