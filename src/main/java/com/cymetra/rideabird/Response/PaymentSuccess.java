/*
 * A payment answer that carries only a status string.
 */
package com.cymetra.rideabird.Response;

public class PaymentSuccess {
    private String status;

    public String getStatus() {
        return status;
    }
}
