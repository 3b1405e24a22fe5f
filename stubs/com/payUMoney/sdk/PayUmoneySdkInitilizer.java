/*
 * Stand-in for the PayUmoney payment SDK, a billing service that is not rebuilt here; see
 * README.md. Only the members that the app calls. It takes no payment: its payment screen,
 * PayUmoneyActivity, answers unpaid.
 */
package com.payUMoney.sdk;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class PayUmoneySdkInitilizer {
    public static final int PAYU_SDK_PAYMENT_REQUEST_CODE = 1001;

    /**
     * The payment parameters are ignored: the started screen gets none and answers
     * RESULT_CANCELED, whereas the PayUmoney SDK hands them to its payment screen.
     */
    public static void startPaymentActivityForResult(Activity activity, PaymentParam paymentParam) {
        activity.startActivityForResult(new Intent(activity, PayUmoneyActivity.class), PAYU_SDK_PAYMENT_REQUEST_CODE);
    }

    public static class PaymentParam {
        private final Map<String, String> params;

        private PaymentParam(Map<String, String> params) {
            this.params = params;
        }

        public void setMerchantHash(String hash) {
            params.put("hash", hash);
        }

        public Map<String, String> getParams() {
            return params;
        }

        public static class Builder {
            private final Map<String, String> params = new HashMap<>();

            private Builder set(String name, Object value) {
                params.put(name, String.valueOf(value));
                return this;
            }

            public Builder setAmount(double amount) {
                return set("amount", amount);
            }

            public Builder setTnxId(String txnId) {
                return set("txnid", txnId);
            }

            public Builder setPhone(String phone) {
                return set("phone", phone);
            }

            public Builder setProductName(String productName) {
                return set("productinfo", productName);
            }

            public Builder setFirstName(String firstName) {
                return set("firstname", firstName);
            }

            public Builder setEmail(String email) {
                return set("email", email);
            }

            public Builder setsUrl(String url) {
                return set("surl", url);
            }

            public Builder setfUrl(String url) {
                return set("furl", url);
            }

            public Builder setUdf1(String udf) {
                return set("udf1", udf);
            }

            public Builder setUdf2(String udf) {
                return set("udf2", udf);
            }

            public Builder setUdf3(String udf) {
                return set("udf3", udf);
            }

            public Builder setUdf4(String udf) {
                return set("udf4", udf);
            }

            public Builder setUdf5(String udf) {
                return set("udf5", udf);
            }

            public Builder setIsDebug(boolean debug) {
                return set("debug", debug);
            }

            public Builder setKey(String key) {
                return set("key", key);
            }

            public Builder setMerchantId(String merchantId) {
                return set("merchantId", merchantId);
            }

            public PaymentParam build() {
                return new PaymentParam(params);
            }
        }
    }
}
