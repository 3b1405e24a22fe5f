/*
 * Stand-in for the PayUmoney SDK's payment screen, a billing service that is not rebuilt here;
 * see README.md. It takes no payment and always answers unpaid.
 */
package com.payUMoney.sdk;

import android.app.Activity;
import android.os.Bundle;

public class PayUmoneyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
