package com.evdedex.infra.log.logreporter.loggos.logsender;

import com.evdedex.infra.log.logreporter.loggos.LoggosMessage;

import java.util.List;

/**
 * Sends a batch of log messages to the log server of a domain and tells its callback how it went.
 */
public abstract class LogSender {

    protected LogSenderCallback mCallback;

    public void setCallback(LogSenderCallback callback) {
        mCallback = callback;
    }

    public abstract void sendBulk(String domain, List<LoggosMessage> messages);
}
