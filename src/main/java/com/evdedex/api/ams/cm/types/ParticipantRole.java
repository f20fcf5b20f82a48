/*
 * Lists the four roles a participant can take.
 */
package com.evdedex.api.ams.cm.types;

/**
 * Participant roles.
 */

public enum ParticipantRole {
    ASSIGNED_AGENT,
    CONSUMER,
    MANAGER,
    READER,
}
