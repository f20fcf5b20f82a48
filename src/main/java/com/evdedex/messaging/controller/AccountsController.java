package com.evdedex.messaging.controller;

import android.content.Context;

import com.evdedex.infra.messaging.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The brands' accounts: each brand's auth key, and the server URLs built from the messaging
 * server setting.
 */
public class AccountsController {
    private static final String CONNECTION_URL = "ws://%s/ws_api/account/%s/messaging/consumer?v=3&token=%s";
    private static final String TOKENIZER_URL = "http://%s/api/account/%s/tokenizer";

    private final String mMessagingDomain;
    private final Map<String, String> mAuthKeys = new ConcurrentHashMap<>();

    public AccountsController(Context context) {
        mMessagingDomain = context.getString(R.string.evdedex_messaging_domain);
    }

    public void setAuthKey(String brandId, String authKey) {
        mAuthKeys.put(brandId, authKey);
    }

    /**
     * The auth key stands for the consumer: the server takes it as the consumer's id.
     */
    public String getAuthKey(String brandId) {
        return brandId == null ? null : mAuthKeys.get(brandId);
    }

    public String getConnectionUrl(String brandId) {
        return String.format(CONNECTION_URL, mMessagingDomain, brandId, getAuthKey(brandId));
    }

    public String getTokenizerUrl(String brandId) {
        return String.format(TOKENIZER_URL, mMessagingDomain, brandId);
    }
}
