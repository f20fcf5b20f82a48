/*
 * Hosts one brand's conversation screen. It reads the brand id, the auth key and an optional
 * feature map from the launching intent and adds a ConversationFragment built from them. A later
 * intent that carries the hide-conversation action finishes the screen.
 */
package com.evdedex.infra.messaging_ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.evdedex.infra.messaging_ui.fragment.ConversationFragment;
import com.evdedex.messaging.MessagingFactory;

import java.util.HashMap;

/**
 * The conversation screen of a brand. It shows the ConversationFragment with the features of the
 * configuration, and closes on the hide-conversation action.
 */
public class ConversationActivity extends FragmentActivity {
    public static final String CONVERSATION_ACTION = "conversation action";
    public static final int HIDE_CONVERSATION_ACTION = 17771;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lpui_activity_conversation);
        Intent intent = getIntent();
        String brandId = intent.getStringExtra("brand_id");
        String authKey = intent.getStringExtra("auth_key");
        // The accounts controller supplies the key only when the intent has none and a controller
        // exists; otherwise the key stays null.
        if (authKey == null && MessagingFactory.getInstance().getController() != null) {
            // Opened from a notification: the brand's auth key is known from its connect.
            authKey = MessagingFactory.getInstance().getController().mAccountsController.getAuthKey(brandId);
        }
        // The map is read only when should_use_configuration is true; otherwise the fragment gets
        // null and sets no features.
        @SuppressWarnings("unchecked")
        HashMap<String, Boolean> features = intent.getBooleanExtra("should_use_configuration", false)
                ? (HashMap<String, Boolean>) intent.getSerializableExtra("features_configuration") : null;
        // Only on a fresh start: after a recreate, the fragment manager restores the existing
        // fragment, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.lpui_conversation_container, ConversationFragment.newInstance(brandId, authKey, features))
                    .commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Any other action value, or none (-1), leaves the screen open.
        if (intent.getIntExtra(CONVERSATION_ACTION, -1) == HIDE_CONVERSATION_ACTION) {
            finish();
        }
    }
}
