/*
 * The wallet's transaction list. Each Transactions entry holds type, details, amount, currency,
 * balance and date as raw strings, so callers format or parse amounts themselves.
 */
package com.cymetra.rideabird.Response;

import java.util.List;

public class RideHistory {
    /**
     * Stays null unless the JSON has a transactions key, so a reader checks before looping.
     */
    private List<Transactions> transactions;

    public List<Transactions> getTransactions() {
        return transactions;
    }

    /**
     * Static, so an entry is created without any enclosing RideHistory.
     */
    public static class Transactions {
        private String type;
        private String details;
        private String amount;
        private String currency;
        private String balance;
        private String date;

        public String getType() {
            return type;
        }

        public String getDetails() {
            return details;
        }

        public String getAmount() {
            return amount;
        }

        public String getCurrency() {
            return currency;
        }

        public String getBalance() {
            return balance;
        }

        public String getDate() {
            return date;
        }
    }
}
