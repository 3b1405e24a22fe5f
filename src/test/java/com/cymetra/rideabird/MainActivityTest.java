/*
 * Drives MainActivity against the server started in setUp and checks what it shows and what it
 * stores in "mypreference". open builds the activity and binds the same preference file. click
 * resets the toast record, taps a view and hands Server.until the expected toast text, so each
 * step goes on only after its callback has shown that text. Tests that begin signed in call
 * Server.signIn before open.
 */
package com.cymetra.rideabird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;
    SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        Server.start();
    }

    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Same name as PRENAME_KEY, so reads here see the values that login committed.
        preferences = activity.getSharedPreferences("mypreference", Context.MODE_PRIVATE);
    }

    private void click(int id, String toast) throws InterruptedException {
        // Reset first, so an earlier toast with the same text can't satisfy the wait.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        // The toast comes from a network callback, so the test waits for it instead of asserting
        // right after the click.
        Server.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registersAndLogsInWithTheOtpThatWasSentLast() throws Exception {
        open();
        ((EditText) activity.findViewById(R.id.et_phone)).setText("9000000001");
        ((EditText) activity.findViewById(R.id.et_email)).setText("one@mail.example");
        click(R.id.btn_register, "An OTP was sent to 9000000001.");
        // Server.otp() is read only after this resend, so the login below uses the code from the
        // latest request.
        click(R.id.btn_resend_otp, "An OTP was sent to 9000000001.");

        ((EditText) activity.findViewById(R.id.et_otp)).setText("12345");
        // A wrong code shows the server's message, but with a status other than success the key
        // stays empty.
        click(R.id.btn_login, "Wrong OTP.");
        assertEquals("", preferences.getString("key", ""));

        ((EditText) activity.findViewById(R.id.et_otp)).setText(Server.otp());
        click(R.id.btn_login, "Welcome.");
        assertEquals("9000000001", preferences.getString("phone", ""));
        // Only the length is checked, since the key's value comes from the server; this server
        // issues 36 characters.
        assertEquals(36, preferences.getString("key", "").length());
        assertEquals("one@mail.example", preferences.getString("email", ""));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_sign_in).getVisibility());
        // Nine rows from NavigationListAdapter, so position 8, MainActivity's logout branch, is
        // the last row.
        assertEquals(9, ((ListView) activity.findViewById(R.id.lv_menu)).getCount());
    }

    @Test
    public void theMenuOpensTheScreensThatExist() throws Exception {
        Server.signIn("9000000002");
        open();
        // The request shows that fine location was not granted in this test; it comes first in
        // onCreate's array.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Cleared, so the asserts below see only the starts caused by the clicks that follow.
        shadowOf(activity).clearNextStartedActivities();
        ListView menu = activity.findViewById(R.id.lv_menu);
        // performItemClick calls the listener directly; MainActivity branches on the position
        // argument.
        menu.performItemClick(null, 0, 0);
        assertEquals(PaymentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.performItemClick(null, 1, 1);
        // Position 1 has no branch in the listener, so nothing starts.
        assertNull(shadowOf(activity).getNextStartedActivity());
        menu.performItemClick(null, 2, 2);
        assertEquals(RideHistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_ride).performClick();
        assertEquals(RideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutDropsTheKeyHereAndOnTheServer() throws Exception {
        // The key is kept to ask the server afterwards whether it still accepts it.
        String key = Server.signIn("9000000003");
        open();
        ShadowToast.reset();
        ((ListView) activity.findViewById(R.id.lv_menu)).performItemClick(null, 8, 8);
        // The toast comes first in the same callback that clears the key and calls showScreen, so
        // the asserts below read the state it leaves.
        Server.until(() -> "You are logged out.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", preferences.getString("key", ""));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_sign_in).getVisibility());
        // A "fail" status for check_user_status with the old key shows that the server dropped it
        // too, not only the device.
        assertEquals("fail", Server.get("actions.php?action=check_user_status&phone=9000000003&key=" + key).getString("status"));
    }
}
