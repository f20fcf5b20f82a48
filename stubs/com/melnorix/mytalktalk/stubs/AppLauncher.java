/*
 * Stand-in for the device: starts the app's launcher under Robolectric (the Android host here)
 * against the stand-in messaging and log servers, lets the consumer send one message and the
 * agent answer it, and prints what the conversation screen shows. Run it with the README's start
 * command; its name keeps it out of the test run.
 */
package com.melnorix.mytalktalk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evdedex.infra.messaging_ui.ConversationActivity;
import com.evdedex.infra.messaging_ui.R;
import com.melnorix.mytalktalk.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        LogServerStub logServer = new LogServerStub(18443);
        logServer.start();
        MessagingServerStub server = new MessagingServerStub(18081);
        server.start();
        server.addAgentProfile("agent-1", "Dana", "Brook", "Dana", "", "Support");

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent conversationIntent = shadowOf(launcher).getNextStartedActivity();
        ConversationActivity screen = Robolectric.buildActivity(ConversationActivity.class, conversationIntent).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.lpui_conversation_list);
        idle(1000);

        ((EditText) screen.findViewById(R.id.lpui_enter_message_text)).setText("Hello, is anyone there?");
        screen.findViewById(R.id.lpui_send_button).performClick();
        idle(1000);
        List<JSONObject> conversations = server.getConversations(screen.getString(R.string.brand_id), screen.getString(R.string.auth_key));
        String conversationId = conversations.get(conversations.size() - 1).getString("convId");
        server.assignAgent(conversationId, "agent-1");
        server.agentSays(conversationId, "agent-1", "Hi! I'm Dana. How can I help?");
        idle(1000);

        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        System.out.println("=== " + screen.getString(R.string.app_name) + ": conversation of " + screen.getString(R.string.brand_id) + " ===");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i).findViewById(R.id.lpui_message_text);
            int gravity = ((FrameLayout.LayoutParams) row.getLayoutParams()).gravity;
            String side = gravity == Gravity.END ? "                    you: " : gravity == Gravity.START ? "agent: " : "          -- ";
            System.out.println(side + row.getText());
        }
        System.out.println("===");
        server.stop();
        logServer.stop();
    }

    /**
     * Under Robolectric, tasks posted to the main looper, such as socket callbacks handed to the
     * UI, run only when the test idles that looper, whereas a device's main thread runs them on
     * its own; so each wait idles it every 20 ms for the given time.
     */
    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
