package com.evdedex.api.ams.ms.types.events;

/**
 * A message that can be published: getMessage gives what goes under "message" on the wire.
 */
public abstract class PublishMessage extends BasePublishMessage {
    public static final String MESSAGE = "message";

    public abstract Object getMessage();
}
