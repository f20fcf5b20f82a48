package com.evdedex.infra.log.logreporter.loggos.logsender;

import com.evdedex.infra.log.logreporter.loggos.LoggosMessage;

import java.util.List;

/**
 * Hears how a bulk send ended; on error it gets back the messages that were not sent.
 */
public interface LogSenderCallback<E> {
    void onSuccess();

    void onError(List<LoggosMessage> failedMessages, E e);
}
