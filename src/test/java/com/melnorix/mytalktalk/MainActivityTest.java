/*
 * Launches MainActivity under Robolectric, with the server and SDK that SdkTestBase sets up, and
 * checks that the activity it starts is ConversationActivity with brand_id and auth_key extras
 * equal to the app's string settings.
 */
package com.melnorix.mytalktalk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evdedex.infra.messaging_ui.ConversationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends SdkTestBase {

    /** The start: launching MainActivity opens the conversation screen of the settings' brand and auth key. */
    @Test
    public void launchStartsTheConversationOfTheSettings() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives null when MainActivity started nothing, so the next line then fails with a
        // NullPointerException.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(context.getString(R.string.brand_id), started.getStringExtra("brand_id"));
        assertEquals(context.getString(R.string.auth_key), started.getStringExtra("auth_key"));
    }
}
