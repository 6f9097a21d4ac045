/*
 * Checks under Robolectric that a User made with the flag true and a display name, sent through
 * serialize and Companion.deSerialize, comes back equal and still reports getDoctor as true.
 */
package com.tallelia.tamenyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallelia.tamenyapp.Utils.models.User;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserStoreTest {
    @Test
    public void userSurvivesSerialization() {
        User doctor = new User("ch1", true);
        doctor.setDisplayname("Dr A");
        User back = User.Companion.deSerialize(doctor.serialize());
        assertEquals(doctor, back);
        assertTrue(back.getDoctor());
    }
}
