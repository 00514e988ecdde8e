package com.brimelor.android;

import static com.brimelor.android.MessagingFixture.ANNA;
import static com.brimelor.android.MessagingFixture.TOMAS;
import static com.brimelor.android.MessagingFixture.click;
import static com.brimelor.android.MessagingFixture.later;
import static com.brimelor.android.MessagingFixture.nextStarted;
import static com.brimelor.android.MessagingFixture.rowText;
import static com.brimelor.android.MessagingFixture.rows;
import static com.brimelor.android.MessagingFixture.type;
import static com.brimelor.android.MessagingFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The messaging jobs (issue 5), each tried once as a delegate would, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {

    private MessagingFixture world;

    @Before
    public void setUp() throws Exception {
        world = new MessagingFixture();
    }

    @After
    public void tearDown() {
        world.stop();
    }

    @Test
    public void logInWithThePin() {
        RadiodaysLoginActivity login = Robolectric.buildActivity(RadiodaysLoginActivity.class).setup().get();
        int[] digits = { R.id.edtPin1, R.id.edtPin2, R.id.edtPin3, R.id.edtPin4, R.id.edtPin5, R.id.edtPin6 };
        for (int i = 0; i < 6; i++) {
            type(login, digits[i], ANNA.substring(i, i + 1));
        }
        waitFor(() -> world.app.delegates != null);
        assertNotNull(world.app.settings.getString("account_token"));
        assertEquals(1, world.app.settings.getInt("account_id"));
        assertEquals(ANNA, world.app.settings.getString("account_pin"));
        assertEquals(3, world.app.delegates.length); // the other delegates
        later(600);
        assertEquals(RadiodaysMessageActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }
}
