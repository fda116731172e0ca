/*
 * Checks that each of the three option buttons starts its screen: finger registration, or the card
 * screen with the write extra false for registering and true for writing. Robolectric records
 * started intents instead of launching them. click reads the next recorded intent right after each
 * click, so each intent belongs to the button just pressed.
 */
package com.example.alvaro.myapplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {
    @Test
    public void eachButtonStartsItsScreen() {
        Activity activity = Robolectric.buildActivity(OptionsActivity.class).setup().get();

        assertEquals(MainActivity.class.getName(), click(activity, R.id.btnRegisterFinger).getComponent().getClassName());
        Intent register = click(activity, R.id.btnRegisterClassic);
        assertEquals(MifareListActivity.class.getName(), register.getComponent().getClassName());
        // The extra comes back boxed, so it is compared as a Boolean object.
        assertEquals(false, register.getExtras().get("write"));
        Intent write = click(activity, R.id.btnReaderClassic);
        assertEquals(MifareListActivity.class.getName(), write.getComponent().getClassName());
        assertEquals(true, write.getExtras().get("write"));
    }

    private static Intent click(Activity activity, int button) {
        activity.findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }
}
