/*
 * Turns the conversationDetails object of a change notification into typed fields, building Ttr,
 * Delay and Participants only when their JSON is there, and a Dialog or CobrowseDialog for each
 * dialog through Dialog.fromJson. State and close reason go through enum valueOf, so a name
 * outside the enum throws IllegalArgumentException and the whole parse fails. Absent numbers fall
 * back to 0, except endTs.
 */
package com.evdedex.api.ams.aam;

import com.evdedex.api.ams.cm.types.CSAT;
import com.evdedex.api.ams.cm.types.CloseReason;
import com.evdedex.api.ams.cm.types.ConversationState;
import com.evdedex.api.ams.cm.types.ParticipantRole;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The details of a conversation in a change notification.
 */
public class ConversationDetails {
    public String brandId;
    public ConversationState state;
    public long startTs;
    public long endTs;
    public CloseReason closeReason;
    public Ttr ttr;
    public Delay delay;
    public Participants participants;
    public Dialog[] dialogs;
    public CSAT csat;

    public ConversationDetails(JSONObject json) {
        brandId = json.optString("brandId", null);
        String stateName = json.optString("state", null);
        // A missing state stays null instead of taking any enum value.
        state = stateName != null ? ConversationState.valueOf(stateName) : null;
        startTs = json.optLong("startTs");
        // -1 marks a missing end time, while a missing startTs gives 0.
        endTs = json.optLong("endTs", -1);
        String closeReasonName = json.optString("closeReason", null);
        closeReason = closeReasonName != null ? CloseReason.valueOf(closeReasonName) : null;
        JSONObject ttrJson = json.optJSONObject("ttr");
        ttr = ttrJson != null ? new Ttr(ttrJson) : null;
        JSONObject delayJson = json.optJSONObject("delay");
        delay = delayJson != null ? new Delay(delayJson) : null;
        JSONArray participantsJson = json.optJSONArray("participants");
        participants = participantsJson != null ? new Participants(participantsJson) : null;
        JSONArray dialogsJson = json.optJSONArray("dialogs");
        // The array is never null: with no "dialogs" it has length 0 and the loop below does not
        // run, so dialogsJson is only read when it exists.
        dialogs = new Dialog[dialogsJson != null ? dialogsJson.length() : 0];
        for (int i = 0; i < dialogs.length; i++) {
            dialogs[i] = Dialog.fromJson(dialogsJson.optJSONObject(i));
        }
        // CSAT is built from the whole details object, not from a nested one.
        csat = new CSAT(json);
    }

    public static class Ttr {
        public String ttrType;

        Ttr(JSONObject json) {
            ttrType = json.optString("ttrType", null);
        }
    }

    public static class Delay {
        public String type;
        public long tillWhen;

        Delay(JSONObject json) {
            type = json.optString("type", null);
            tillWhen = json.optLong("tillWhen");
        }
    }

    /**
     * The participants [{"id","role"}] sorted by their ParticipantRole: the managers and readers
     * are the other agents, and every role but the consumer's is an agent.
     */
    public static class Participants {
        public String[] CONSUMER;
        public String[] ASSIGNED_AGENT;
        public String[] OTHER_AGENTS;
        public String[] ALL_AGENTS;

        /**
         * Each id lands in exactly one of the three role lists, and every non-consumer also lands
         * in ALL_AGENTS. For example, one CONSUMER "c", one ASSIGNED_AGENT "a" and one participant
         * "m" with any other role give CONSUMER [c], ASSIGNED_AGENT [a], OTHER_AGENTS [m] and
         * ALL_AGENTS [a, m].
         */
        Participants(JSONArray json) {
            List<String> consumers = new ArrayList<>();
            List<String> assignedAgents = new ArrayList<>();
            List<String> otherAgents = new ArrayList<>();
            List<String> allAgents = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                JSONObject participant = json.optJSONObject(i);
                String id = participant.optString("id");
                // A missing role reads as an empty string, which valueOf rejects with
                // IllegalArgumentException.
                ParticipantRole role = ParticipantRole.valueOf(participant.optString("role"));
                if (role == ParticipantRole.CONSUMER) {
                    consumers.add(id);
                    // continue skips the agent lists, so a consumer never appears in ALL_AGENTS.
                    continue;
                }
                if (role == ParticipantRole.ASSIGNED_AGENT) {
                    assignedAgents.add(id);
                } else {
                    otherAgents.add(id);
                }
                allAgents.add(id);
            }
            // Each array is empty, never null, when no participant has that role.
            CONSUMER = consumers.toArray(new String[0]);
            ASSIGNED_AGENT = assignedAgents.toArray(new String[0]);
            OTHER_AGENTS = otherAgents.toArray(new String[0]);
            ALL_AGENTS = allAgents.toArray(new String[0]);
        }
    }
}
