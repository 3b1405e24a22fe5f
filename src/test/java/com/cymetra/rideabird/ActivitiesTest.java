/*
 * Builds each of the four screens through Robolectric and checks that each has a content view; the
 * server is started first, so requests made at startup have somewhere to go.
 */
package com.cymetra.rideabird;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
    @Before
    public void setUp() throws Exception {
        Server.start();
    }

    @Test
    public void theLauncherAndEachScreenOpenWithTheirLayouts() {
        for (Class<? extends Activity> screen : new Class[]{MainActivity.class, RideActivity.class, PaymentActivity.class, RideHistoryActivity.class}) {
            // setup drives create, start and resume, so an exception in any of them fails the
            // test, and the assert message names the screen.
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            assertNotNull(screen.getSimpleName(), activity.findViewById(android.R.id.content));
        }
    }
}
