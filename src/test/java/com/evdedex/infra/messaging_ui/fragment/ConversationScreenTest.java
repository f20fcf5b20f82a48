/*
 * Writes messages straight into the SDK message store, then opens the conversation screen and
 * checks it. It checks which view holder each row gets, the branding text colours, that typed text
 * reaches the server and that the welcome message is added only once. The store helper writes
 * synchronously, so the rows exist before the screen opens. Branding values live in a shared map,
 * which is cleared in a finally block.
 */
package com.evdedex.infra.messaging_ui.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.evdedex.infra.messaging_ui.ConversationActivity;
import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.messaging_ui.configuration.UIConfigurationKeys.IBrandingConfigurationKeys;
import com.evdedex.infra.ui.view.adapter.viewholder.MiddleViewHolder;
import com.evdedex.infra.utils.BrandingWrapperUtil;
import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.messaging.model.MessagingChatMessage;
import com.evdedex.messaging.model.MessagingChatMessage.MessageState;
import com.evdedex.messaging.model.MessagingChatMessage.MessageType;
import com.melnorix.mytalktalk.SdkTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConversationScreenTest extends SdkTestBase {

    /**
     * Every message goes into "conversation-0" with event id "event-" plus its text, so texts
     * within one test must differ. executeSynchronously makes sure the write is done before the
     * method returns.
     */
    private void store(String originatorId, String text, MessageType type, MessageState state, long time) {
        controller.amsMessages.addMessage(BRAND, new MessagingChatMessage(originatorId, text, time, "conversation-0", "event-" + text,
                type, state, EncryptionVersion.NONE), false).executeSynchronously();
    }

    /**
     * Gives, for example, "MiddleViewHolder:question 2", matching the entries built in the
     * expected list.
     */
    private static String describe(MiddleViewHolder row) {
        return row.getClass().getSimpleName() + ":" + text(row);
    }

    /**
     * Reads the current colour of the row's message text view, as an ARGB int.
     */
    private static int colour(MiddleViewHolder row) {
        return ((TextView) row.itemView.findViewById(R.id.lpui_message_text)).getCurrentTextColor();
    }

    /** The screen lists the latest stored messages with their view holders, in the branding colours. */
    @Test
    public void screenListsStoredMessagesWithTheirRows() throws Exception {
        // Timestamps start 100 s in the past and rise by 1 ms per message, so the storage order is
        // also the time order.
        long time = System.currentTimeMillis() - 100000;
        List<String> expected = new ArrayList<>();
        expected.add("AmsLoadMoreViewHolder:" + context.getString(R.string.lp_load_more_messages));
        // Fifty-two messages are stored: 48 questions, the masked one and 3 answers. The screen
        // shows only the latest 50, so questions 0 and 1 are not shown and a load-more row comes
        // first.
        for (int i = 0; i < 48; i++) {
            store(CONSUMER, "question " + i, MessageType.CONSUMER, MessageState.SENT, time + i);
            if (i >= 2) {
                expected.add("MiddleViewHolder:question " + i);
            }
        }
        store(CONSUMER, "masked", MessageType.SYSTEM_MASKED, MessageState.RECEIVED, time + 48);
        expected.add("AmsSystemMaskedViewHolder:masked");
        // The unread indicator, with count 3, comes right before the three received agent answers.
        expected.add("UiUnreadIndicatorViewHolder:" + context.getString(R.string.lp_unread_messages, 3));
        for (int i = 0; i < 3; i++) {
            store(AGENT, "answer " + i, MessageType.AGENT, MessageState.RECEIVED, time + 49 + i);
            expected.add("MiddleViewHolder:answer " + i);
        }
        BrandingWrapperUtil branding = BrandingWrapperUtil.getInstance();
        // Red is set for the system bubble text and green for the unread indicator text, so each
        // colour can be traced to its row.
        branding.put(IBrandingConfigurationKeys.SYSTEM_BUBBLE_TEXT_COLOR, "#FF0000");
        branding.put(IBrandingConfigurationKeys.UNREAD_INDICATOR_BUBBLE_TEXT_COLOR, "#00FF00");
        try {
            final Activity screen = openScreen().get();
            // Waits for 52 rows: the load-more row, 46 questions, the masked row, the unread
            // indicator and 3 answers.
            waitUntil("the rows", () -> rows(screen).size() == expected.size());
            List<String> shown = new ArrayList<>();
            for (MiddleViewHolder row : rows(screen)) {
                shown.add(describe(row));
            }
            assertEquals(expected, shown);
            // Index 0 is load-more and indices 1 to 46 are questions, so 47 is the masked row and
            // 48 is the unread indicator. Both colours are expected with full alpha.
            assertEquals(0xFFFF0000, colour(rows(screen).get(47)));
            assertEquals(0xFF00FF00, colour(rows(screen).get(48)));
        } finally {
            // The shared branding map is cleared so its colours do not carry into later tests.
            branding.getBrandingMap().clear();
        }
    }

    /** The send button sends the typed text to the server. */
    @Test
    public void sendButtonSendsTheTypedText() throws Exception {
        Activity screen = openScreen().get();
        ((EditText) screen.findViewById(R.id.lpui_enter_message_text)).setText("Where is my parcel?");
        screen.findViewById(R.id.lpui_send_button).performClick();
        // The check waits for the last recorded PublishEvent request. Its event's message field
        // must hold the typed text.
        waitUntil("the message on the server", () -> server.getLastRequest(".ams.ms.PublishEvent") != null);
        JSONObject event = server.getLastRequest(".ams.ms.PublishEvent").getJSONObject("event");
        assertEquals("Where is my parcel?", event.getString("message"));
    }

    /** The first open adds the welcome message once; a second resume adds none. */
    @Test
    public void firstOpenAddsTheWelcomeMessageOnce() throws Exception {
        ActivityController<ConversationActivity> screen = openScreen();
        final String welcome = context.getString(R.string.lp_first_message);
        // The welcome text must be the one and only row.
        waitUntil("the welcome row", () -> rows(screen.get()).size() == 1 && text(rows(screen.get()).get(0)).equals(welcome));
        // Pausing and resuming simulates a second open, which must not add another welcome
        // message.
        screen.pause().resume();
        for (int i = 0; i < 3; i++) {
            drainDatabase();
        }
        // Draining three times lets any queued writes finish before the count. Type is stored as
        // the enum ordinal, so the query passes it as a string, and exactly one BRAND message with
        // the welcome text must exist.
        assertEquals(Collections.singletonList(welcome), query("SELECT text FROM messages WHERE type = ?", String.valueOf(MessageType.BRAND.ordinal())));
    }
}
