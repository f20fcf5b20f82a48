package com.evdedex.infra.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evdedex.infra.R;
import com.evdedex.infra.log.LPMobileLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Masks message text matched by configured regexes. At most one kind of masking is applied:
 * real-time first, client-only otherwise.
 */
public class MessageValidator {
    private static final String TAG = "MessageValidator";


    private final boolean mIsRealTimeMaskingEnabled;
    private final String mClientOnlyMaskCharacter;
    private final String mRealTimeMaskCharacter;
    private final String mRealTimeSystemMessage;
    private final String mClientOnlySystemMessage;
    private boolean mIsClientOnlyMaskingEnabled;
    private Pattern mClientOnlyRegexPattern = null;
    private Pattern mRealTimeRegexPattern = null;

    public MessageValidator(Context context, boolean isAuthenticated) {
        mIsClientOnlyMaskingEnabled = context.getResources().getBoolean(R.bool.enable_client_only_masking);
        mIsRealTimeMaskingEnabled = context.getResources().getBoolean(R.bool.enable_real_time_masking);

        // We currently take the value of mIsClientOnlyMaskingEnabled from config but if we are authenticated (what this bool tells us)  we should
        // be given false, the exception is real time masking, which we want to do at all cases. So, we can safely override the mIsClientOnlyMaskingEnabled value
        if (isAuthenticated) {
            // Only client-only masking is disabled for authenticated users; real-time masking
            // keeps its configured value.
            mIsClientOnlyMaskingEnabled = false;
        }

        // Get the regex string (could be empty)
        String clientOnlyMaskRegex = context.getString(R.string.client_only_masking_regex);
        // An empty regex leaves the pattern null, which disables this masking kind even when its
        // flag is true.
        if (!TextUtils.isEmpty(clientOnlyMaskRegex)) {
            // If the regex string is not empty but it is not valid then we abort and disable the feature completely.
            try {
                mClientOnlyRegexPattern = Pattern.compile(clientOnlyMaskRegex);
            } catch (PatternSyntaxException e) {
                LPMobileLog.w(TAG, "Client only masking regex is invalid. aborting.");
                mClientOnlyRegexPattern = null;
            }
        }

        // Get the regex string (could be empty)
        String realTimeMaskRegex = context.getString(R.string.real_time_masking_regex);
        if (!TextUtils.isEmpty(realTimeMaskRegex)) {
            // If the regex string is not empty but it is not valid then we abort and disable the feature completely.
            try {
                mRealTimeRegexPattern = Pattern.compile(realTimeMaskRegex);
            } catch (PatternSyntaxException e) {
                LPMobileLog.w(TAG, "Real time masking regex is invalid. aborting.");
                mRealTimeRegexPattern = null;
            }
        }

        mClientOnlyMaskCharacter = context.getString(R.string.client_only_mask_character);
        mRealTimeMaskCharacter = context.getString(R.string.real_time_mask_character);
        mRealTimeSystemMessage = context.getString(R.string.lp_system_message_real_time_masked);
        mClientOnlySystemMessage = context.getString(R.string.lp_system_message_client_only_masked);
    }

    public MaskedMessage maskMessage(String message) {
        MaskedMessage maskedMessage = null;

        if (mIsClientOnlyMaskingEnabled || mIsRealTimeMaskingEnabled) {
            // Real-time takes precedence. Client-only is tried only when real-time found no match
            // or is off.
            maskedMessage = maskRealTimeMessage(message);
            if (maskedMessage == null) {
                maskedMessage = maskClientOnlyMessage(message);
            }
            // If we did masking on the message, return the result.
            if (maskedMessage != null) {
                return maskedMessage;
            }
        }

        return getDefaultNotMaskedMessage(message);
    }

    private MaskedMessage maskClientOnlyMessage(String message) {

        if (mIsClientOnlyMaskingEnabled && mClientOnlyRegexPattern != null && mClientOnlyMaskCharacter != null) {
            Matcher matcher = mClientOnlyRegexPattern.matcher(message);
            if (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                StringBuilder sb = new StringBuilder();
                // The mask is sized to the first match only, and replaceAll reuses it for every
                // match. For example, with \d+ and "*", "12 and 34567" becomes "** and **".
                for (int i = start; i < end; i++) {
                    sb.append(mClientOnlyMaskCharacter);
                }
                // The mask string is a replaceAll replacement, so '$' or '\' in the mask character
                // are treated specially.
                String replace = matcher.replaceAll(sb.toString());
                // Here the second argument receives the unmasked original, whereas real-time
                // masking passes the masked text for both.
                return new MaskedMessage(replace, message, true, mClientOnlySystemMessage);
            }
        }

        // Didn't find any regex pattern to match. an in any case we don't need to mask this message.
        return null;
    }

    private MaskedMessage maskRealTimeMessage(String message) {

        if (mIsRealTimeMaskingEnabled && mRealTimeRegexPattern != null && mRealTimeMaskCharacter != null) {
            Matcher matcher = mRealTimeRegexPattern.matcher(message);
            if (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                StringBuilder sb = new StringBuilder();
                for (int i = start; i < end; i++) {
                    sb.append(mRealTimeMaskCharacter);
                }
                String replace = matcher.replaceAll(sb.toString());
                return new MaskedMessage(replace, replace, true, mRealTimeSystemMessage);
            }
        }

        // Didn't find any regex pattern to match. an in any case we don't need to mask this message.
        return null;
    }

    @NonNull
    private MaskedMessage getDefaultNotMaskedMessage(String message) {
        // Used when nothing was masked: the text is unchanged and the system message is null.
        return new MaskedMessage(message, message, false, null);
    }
}
