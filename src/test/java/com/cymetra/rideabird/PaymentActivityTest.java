/*
 * Checks PaymentActivity's wallet flow. open signs a rider in, credits 50 through add_balance and
 * builds the screen; pick selects a spinner package and waits until totalamount matches; result
 * calls onActivityResult with the PayU request code, as if the SDK had answered. With HTTPS routed
 * to a closed local port no real payment starts, so the tests either call result directly or check
 * the messages up to the hash request.
 */
package com.cymetra.rideabird;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.payUMoney.sdk.PayUmoneySdkInitilizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    PaymentActivity activity;

    @Before
    public void setUp() throws Exception {
        Server.start();
        // The hash server is out of reach here: its requests go to a closed port on this machine.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "1");
    }

    @After
    public void tearDown() {
        // Cleared after each test, so the proxy can't reach other test classes running in the same
        // JVM.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private void open(String phone) throws Exception {
        String key = Server.signIn(phone);
        // The fixed 50 gives every rider the Rs50.00 starting balance that the first test checks.
        Server.get("actions.php?action=add_balance&phone=" + phone + "&key=" + key + "&payment_by=Payu&txnid=t&amount=50");
        activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
    }

    private void pick(int position, String amount) throws InterruptedException {
        ((Spinner) activity.findViewById(R.id.time_apinner)).setSelection(position);
        // Spinner selection reaches the activity through a posted listener call, so the test waits
        // for totalamount instead of reading it at once.
        Server.until(() -> activity.totalamount.equals(amount));
    }

    private void result(int resultCode, String extra, String value) {
        // The request code is the SDK's own, so onActivityResult treats this as a PayU answer;
        // only the result code and one extra vary.
        activity.onActivityResult(PayUmoneySdkInitilizer.PAYU_SDK_PAYMENT_REQUEST_CODE, resultCode, new Intent().putExtra(extra, value));
    }

    private String balance(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tvTotalAmount)).getText().toString();
    }

    @Test
    public void aPaidPackageIsAddedToTheWallet() throws Exception {
        open("9200000001");
        // The balance text shows only after the screen's own request has answered, hence the wait;
        // the two spaces after the colon are part of the text.
        Server.until(() -> balance(activity).equals("Total Balance :  Rs50.00"));
        // Position 2 is the 100 package; position 1, used in the tests below, is 50.
        pick(2, "100");
        result(Activity.RESULT_OK, "paymentId", "pay-1");
        // The message prints 100.0, while the package picked was the string "100".
        Server.until(() -> "Payment of 100.0 has become done successfully".equals(Server.alert(activity)));
        // After a successful payment the screen starts itself again, so the new balance is checked
        // on the restarted copy.
        Intent reopened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), reopened.getComponent().getClassName());
        Activity next = Robolectric.buildActivity(PaymentActivity.class, reopened).setup().get();
        // 50 from open plus the 100 package gives Rs150.00.
        Server.until(() -> balance(next).equals("Total Balance :  Rs150.00"));
    }

    @Test
    public void payingNeedsAPackageThenAsksTheHashServer() throws Exception {
        open("9200000002");
        activity.findViewById(R.id.btn_enter).performClick();
        // Paying with no package picked is stopped with an alert.
        assertEquals("Please select payment package.", Server.alert(activity));
        pick(1, "50");
        activity.findViewById(R.id.btn_enter).performClick();
        // This toast comes right on the tap, before any network answer, so no wait is needed.
        assertEquals("Please wait... Generating hash from server ... ", ShadowToast.getTextOfLatestToast());
        // The hash request goes to the closed proxy port, fails and shows connect_to_internet.
        Server.until(() -> activity.getString(R.string.connect_to_internet).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anUnpaidResultGivesItsMessage() throws Exception {
        open("9200000003");
        result(Activity.RESULT_CANCELED, "result", "cancel");
        assertEquals("Transaction cancelled, please recharge again", Server.alert(activity));
        result(90, "result", "failure");
        assertEquals("Transaction failed, please recharge again", Server.alert(activity));
        result(8, "result", "back");
        // This outcome is a toast, not an alert, so it is read from ShadowToast.
        assertEquals(activity.getString(R.string.userreturned), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoNetworkPayingShowsTheFooter() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what CheckinternetConnection reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open("9200000004");
        pick(1, "50");
        activity.findViewById(R.id.btn_enter).performClick();
        // With no network, the pay tap shows the footer view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footer).getVisibility());
    }
}
