/*
 * Logout answer; MainActivity toasts message and never reads status.
 */
package com.cymetra.rideabird.Response;

public class Logout {
    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
