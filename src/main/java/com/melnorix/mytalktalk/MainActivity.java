/*
 * When created, initializes the messaging UI factory with the brand id from the string resources
 * and the app's package name. Once init succeeds, it opens that brand's conversation with the
 * auth_key resource. A failed init is only logged.
 */
package com.melnorix.mytalktalk;

import android.app.Activity;
import android.os.Bundle;

import com.evdedex.infra.callbacks.InitEvdeDexCallBack;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.messaging_ui.MessagingUIFactory;
import com.evdedex.infra.messaging_ui.MessagingUiConfiguration;
import com.evdedex.infra.messaging_ui.MessagingUiInitData;

/**
 * The app's start: initializes the messaging SDK for the brand of the settings and shows its
 * conversation.
 */
public class MainActivity extends Activity {
    private static final String TAG = MainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Final, so the anonymous callback can read it. The same id goes to both init and
        // showConversation.
        final String brandId = getString(R.string.brand_id);
        MessagingUIFactory.getInstance().init(this, new MessagingUiInitData(brandId, getPackageName(), new InitEvdeDexCallBack() {
            @Override
            public void onInitSucceed() {
                // Needs MainActivity.this, because a bare this inside the callback is the
                // InitEvdeDexCallBack.
                MessagingUIFactory.getInstance().showConversation(MainActivity.this, brandId, getString(R.string.auth_key));
            }

            @Override
            public void onInitFailed(Exception e) {
                // The exception is passed to the logger together with the message, not turned into
                // text.
                LPMobileLog.e(TAG + ": the messaging SDK failed to start", e);
            }
        }), new MessagingUiConfiguration(null));
    }
}
