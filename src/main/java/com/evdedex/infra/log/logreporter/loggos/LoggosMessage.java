/*
 * Holds one log entry bound for the log server and turns it into a JSON object. The account id is
 * the only field set after construction. Because org.json's put drops the key for a null value, an
 * entry with no account id has no accountId field.
 */
package com.evdedex.infra.log.logreporter.loggos;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One log line for the log server: its level, context, text, tag, account and time.
 */
public class LoggosMessage {
    private final String mLevel;
    private final String mContext;
    private final String mText;
    private final String mTag;
    private final long mTime;
    private String mAccountId;

    public LoggosMessage(String level, String context, String text, String tag) {
        mLevel = level;
        mContext = context;
        mText = text;
        mTag = tag;
        // Wall-clock milliseconds taken at construction, not at send time, so each entry in a
        // batch sent later keeps its own time.
        mTime = System.currentTimeMillis();
    }

    public String getAccountId() {
        return mAccountId;
    }

    public void setAccountId(String accountId) {
        mAccountId = accountId;
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("level", mLevel);
            json.put("context", mContext);
            json.put("text", mText);
            json.put("tag", mTag);
            json.put("time", mTime);
            json.put("accountId", mAccountId);
        } catch (JSONException ignored) {
            // keys are never null
        }
        return json;
    }
}
