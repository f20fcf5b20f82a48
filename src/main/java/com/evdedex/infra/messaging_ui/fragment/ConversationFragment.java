/*
 * Shows one brand's conversation, with a text field and a send button. Its arguments carry the
 * brand id, the auth key and features, and onCreate copies the features into FeaturesWrapperUtil.
 * From onResume to onPause the brand is registered with ForegroundService, a local receiver
 * reloads the list when this brand's messages change, and the controller is connected.
 * loadMessages asks for one message more than it shows, to learn whether older ones exist, then
 * hands rows to ConversationAdapter on the main looper and sends read acks when unread agent
 * messages are found.
 */
package com.evdedex.infra.messaging_ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evdedex.infra.ForegroundService;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.messaging_ui.view.adapter.ConversationAdapter;
import com.evdedex.infra.utils.FeaturesWrapperUtil;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.model.AmsMessages;
import com.evdedex.messaging.model.ConversationUtils;
import com.evdedex.messaging.model.MessagingChatMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A brand's conversation: its stored messages, a text field and a send button. While in front it
 * keeps the brand connected and reads its agents' messages.
 */
public class ConversationFragment extends Fragment {
    private static final String BRAND_ID = "brand_id";
    private static final String AUTH_KEY = "auth_key";
    private static final String FEATURES = "features_configuration";
    /**
     * Size of the first page and the number of messages each load-more click adds.
     */
    private static final int PAGE_SIZE = 50;

    private String mBrandId;
    private String mAuthKey;
    private ConversationAdapter mAdapter;
    private RecyclerView mConversationList;
    private EditText mEnterMessageText;
    /**
     * Grows by PAGE_SIZE with each load-more click and is not reset in onResume, so it lasts for
     * the fragment's life.
     */
    private int mShownMessages = PAGE_SIZE;
    /**
     * True only from onResume until the next load completes; only that load may set the unread
     * marker.
     */
    private boolean mIsFirstLoad;
    /**
     * Event id of the message that the unread indicator sits above. Later loads keep it until the
     * next onResume.
     */
    private String mUnreadEventId;
    private int mUnreadCount;

    /**
     * Changes for other targets are ignored; only this fragment's brand triggers a reload.
     */
    private final BroadcastReceiver mMessagesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(mBrandId, intent.getStringExtra(AmsMessages.EXTRA_TARGET_ID))) {
                loadMessages();
            }
        }
    };

    public static ConversationFragment newInstance(String brandId, String authKey, HashMap<String, Boolean> features) {
        ConversationFragment fragment = new ConversationFragment();
        Bundle args = new Bundle();
        args.putString(BRAND_ID, brandId);
        args.putString(AUTH_KEY, authKey);
        args.putSerializable(FEATURES, features);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBrandId = getArguments().getString(BRAND_ID);
        mAuthKey = getArguments().getString(AUTH_KEY);
        @SuppressWarnings("unchecked")
        HashMap<String, Boolean> features = (HashMap<String, Boolean>) getArguments().getSerializable(FEATURES);
        if (features != null) {
            FeaturesWrapperUtil.getInstance();
            for (Map.Entry<String, Boolean> feature : features.entrySet()) {
                FeaturesWrapperUtil.putFeature(feature.getKey(), feature.getValue());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lpui_fragment_conversation, container, false);
        mConversationList = (RecyclerView) view.findViewById(R.id.lpui_conversation_list);
        mConversationList.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new ConversationAdapter(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, 50 becomes 100, and the reload that follows asks for 101 messages.
                mShownMessages += PAGE_SIZE;
                loadMessages();
            }
        });
        mConversationList.setAdapter(mAdapter);
        mEnterMessageText = (EditText) view.findViewById(R.id.lpui_enter_message_text);
        view.findViewById(R.id.lpui_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the brand is registered, NotificationController shows no notification for it.
        ForegroundService.getInstance().register(mBrandId);
        // Registered here and unregistered in onPause, so reloads happen only while the screen is
        // in front.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessagesChangedReceiver, new IntentFilter(AmsMessages.BROADCAST_AMS_MESSAGES_CHANGED));
        Messaging controller = MessagingFactory.getInstance().getController();
        controller.connect(mBrandId, mAuthKey);
        new ConversationUtils(controller).addFirstMessage(mBrandId, getString(R.string.lp_first_message));
        // Reset before the load so that the unread marker is worked out again for this visit.
        mIsFirstLoad = true;
        mUnreadEventId = null;
        loadMessages();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registrations made in onResume; a brand left registered would keep its
        // notifications suppressed.
        ForegroundService.getInstance().unregister(mBrandId);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessagesChangedReceiver);
    }

    private void sendMessage() {
        // Trimmed, so text of only whitespace is not sent; the field is cleared only after a send.
        String text = mEnterMessageText.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            MessagingFactory.getInstance().getController().sendMessage(mBrandId, text);
            mEnterMessageText.setText("");
        }
    }

    /**
     * Shows the latest messages; the first load after the screen comes in front marks where the
     * unread agent messages begin. Unread agent messages on screen are then read.
     */
    private void loadMessages() {
        final Messaging controller = MessagingFactory.getInstance().getController();
        // One more than shown: with 50 shown it queries 51, and a 51st result means older messages
        // exist.
        controller.amsMessages.loadMessages(mBrandId, mShownMessages + 1)
                .setPostQueryOnUI(new DataBaseCommand.QueryCallback<List<MessagingChatMessage>>() {
                    @Override
                    public void onResult(List<MessagingChatMessage> messages) {
                        // The result arrives later on the main looper, when the fragment may
                        // already be detached; getString would throw then.
                        if (!isAdded()) {
                            return;
                        }
                        boolean hasOlder = messages.size() > mShownMessages;
                        if (hasOlder) {
                            // Index 0 is the extra message and is dropped, so 51 results become
                            // the 50 shown.
                            messages.remove(0);
                        }
                        int unread = 0;
                        String firstUnreadEventId = null;
                        for (MessagingChatMessage message : messages) {
                            // An agent message still in RECEIVED state counts as unread, and the
                            // first one met fixes the marker's position.
                            if (message.getMessageType().isAgent() && message.getMessageState() == MessagingChatMessage.MessageState.RECEIVED) {
                                unread++;
                                if (firstUnreadEventId == null) {
                                    firstUnreadEventId = message.getEventId();
                                }
                            }
                        }
                        // Later loads leave the marker where it is, even when unread drops to 0,
                        // so the indicator stays where this visit began.
                        if (mIsFirstLoad && unread > 0) {
                            mUnreadEventId = firstUnreadEventId;
                            mUnreadCount = unread;
                        }
                        mIsFirstLoad = false;
                        mAdapter.setMessages(messages, hasOlder ? getString(R.string.lp_load_more_messages) : null,
                                mUnreadEventId, getString(R.string.lp_unread_messages, mUnreadCount));
                        // Scrolls to the last row on every load, including one after a load-more
                        // click.
                        mConversationList.scrollToPosition(mAdapter.getItemCount() - 1);
                        if (unread > 0) {
                            // Sent on every load that finds unread agent messages, not only the
                            // first, with the brand's originator id.
                            controller.amsMessages.sendReadAckOnMessages(mBrandId, mBrandId, controller.getOriginatorId(mBrandId));
                        }
                    }
                })
                .execute();
    }
}
