/*
 * Stand-in for the messaging server, which can't be had here. A WebSocket server on localhost
 * (org.java-websocket) speaking the wire format of the SDK's com.evdedex.api classes: it assigns
 * conversation ids and sequences, keeps the events, pushes change notifications and online events,
 * and offers the agent's side, a read side and a few faults as plain calls for the launcher and
 * the tests. Sign-in is not rebuilt: the token of the socket's URL is the consumer's id.
 */
package com.melnorix.mytalktalk.stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessagingServerStub {
    private static final Pattern PATH = Pattern.compile("/ws_api/account/([^/?]+)/messaging/consumer\\?(?:.*&)?token=([^&]+).*");
    private static final String STRING_RESP = ".ReqBody$StringResp";
    private static final String CHANGE_NOTIFICATION = ".ams.aam.ExConversationChangeNotification";
    private static final String ONLINE_EVENT = ".ams.ms.OnlineEventDistribution";
    private static final String PUBLISH_RESPONSE = ".ams.ms.PublishEvent$Response";

    private final int mPort;
    private WebSocketServer mServer;
    private final Map<String, Conversation> mConversations = new LinkedHashMap<>();
    private final Map<String, JSONObject> mProfiles = new HashMap<>();
    private final Map<String, JSONObject> mLastRequests = new HashMap<>();
    private final Map<String, Integer> mFailNext = new HashMap<>();
    private final Set<String> mDropOnNext = new HashSet<>();
    private final List<WebSocket> mSockets = new ArrayList<>();
    private boolean mHoldAcks;
    private int mLastId;

    /** What a socket is for: the brand and consumer of its URL, and its subscriptions. */
    private static class Client {
        final String mBrandId;
        final String mConsumerId;
        final List<String> mSubscriptionIds = new ArrayList<>();

        Client(String brandId, String consumerId) {
            mBrandId = brandId;
            mConsumerId = consumerId;
        }
    }

    private static class Conversation {
        final String mId;
        final String mBrandId;
        final String mConsumerId;
        final String mTtrType;
        final long mStartTs = System.currentTimeMillis();
        String mState = "OPEN";
        long mEndTs = -1;
        String mCloseReason;
        String mAssignedAgentId;
        final List<JSONObject> mEvents = new ArrayList<>();
        final Map<String, List<Integer>> mConsumerStatuses = new HashMap<>();

        Conversation(String id, String brandId, String consumerId, String ttrType) {
            mId = id;
            mBrandId = brandId;
            mConsumerId = consumerId;
            mTtrType = ttrType;
        }

        boolean belongsTo(Client client) {
            return client != null && mBrandId.equals(client.mBrandId) && mConsumerId.equals(client.mConsumerId);
        }

        List<Integer> statuses(String status) {
            if (!mConsumerStatuses.containsKey(status)) {
                mConsumerStatuses.put(status, new ArrayList<Integer>());
            }
            return mConsumerStatuses.get(status);
        }
    }

    public MessagingServerStub(int port) {
        mPort = port;
    }

    public void start() throws InterruptedException {
        final CountDownLatch started = new CountDownLatch(1);
        final Exception[] failure = new Exception[1];
        mServer = new WebSocketServer(new InetSocketAddress("localhost", mPort)) {
            @Override
            public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket socket, Draft draft, ClientHandshake request) throws InvalidDataException {
                Matcher matcher = PATH.matcher(request.getResourceDescriptor());
                if (!matcher.matches()) {
                    throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "no such path " + request.getResourceDescriptor());
                }
                socket.setAttachment(new Client(matcher.group(1), matcher.group(2)));
                return super.onWebsocketHandshakeReceivedAsServer(socket, draft, request);
            }

            @Override
            public void onStart() {
                started.countDown();
            }

            @Override
            public void onOpen(WebSocket socket, ClientHandshake handshake) {
                synchronized (MessagingServerStub.this) {
                    mSockets.add(socket);
                }
            }

            @Override
            public void onMessage(WebSocket socket, String message) {
                if (handle(socket, message)) {
                    socket.closeConnection(CloseFrame.ABNORMAL_CLOSE, "dropped");
                }
            }

            @Override
            public void onClose(WebSocket socket, int code, String reason, boolean remote) {
                synchronized (MessagingServerStub.this) {
                    mSockets.remove(socket);
                }
            }

            @Override
            public void onError(WebSocket socket, Exception e) {
                if (socket == null) {
                    failure[0] = e;
                    started.countDown();
                }
            }
        };
        mServer.setReuseAddr(true);
        mServer.setTcpNoDelay(true);
        mServer.start();
        if (!started.await(10, TimeUnit.SECONDS) || failure[0] != null) {
            throw new IllegalStateException("the messaging server stub did not start on port " + mPort, failure[0]);
        }
    }

    public void stop() throws InterruptedException {
        closeAllSockets();
        mServer.stop(1000);
    }

    // ---------- the agent's side ----------

    public synchronized void addAgentProfile(String agentId, String firstName, String lastName, String nickname, String avatarUrl, String description) {
        mProfiles.put(agentId, json("userId", agentId, "firstName", firstName, "lastName", lastName,
                "nickname", nickname, "avatarUrl", avatarUrl, "description", description));
    }

    /** A conversation opened elsewhere (not by a socket of this consumer). */
    public synchronized String openConversation(String brandId, String consumerId) {
        Conversation conversation = newConversation(brandId, consumerId, "NORMAL");
        notifyChange(conversation);
        return conversation.mId;
    }

    public synchronized void assignAgent(String conversationId, String agentId) {
        Conversation conversation = conversation(conversationId);
        conversation.mAssignedAgentId = agentId;
        notifyChange(conversation);
    }

    /** closeReason: AGENT, CONSUMER or SYSTEM. */
    public synchronized void closeConversation(String conversationId, String closeReason) {
        Conversation conversation = conversation(conversationId);
        conversation.mState = "CLOSE";
        conversation.mEndTs = System.currentTimeMillis();
        conversation.mCloseReason = closeReason;
        notifyChange(conversation);
    }

    public int agentSays(String conversationId, String agentId, String text) {
        return keepAndDistribute(conversationId, agentId, content("text/plain", text));
    }

    public int agentSendsFile(String conversationId, String agentId, String caption, String relativePath, String fileType, String preview) {
        return keepAndDistribute(conversationId, agentId, content("hosted/file", json("caption", caption,
                "relativePath", relativePath, "fileType", fileType, "preview", preview)));
    }

    public int agentSendsFormInvitation(String conversationId, String agentId, String invitationId, String formId, String title) {
        return keepAndDistribute(conversationId, agentId, content("forms/secure-invitation",
                json("invitationId", invitationId, "formId", formId, "title", title)));
    }

    /** status: ACCEPT or READ, of the consumer's messages of these sequences. */
    public int agentAccepts(String conversationId, String agentId, String status, int... sequences) {
        JSONArray sequenceList = new JSONArray();
        for (int sequence : sequences) {
            sequenceList.put(sequence);
        }
        return keepAndDistribute(conversationId, agentId, json("type", "AcceptStatusEvent", "status", status, "sequenceList", sequenceList));
    }

    /** The consumer's own content sent from another device: message is a String for text, else a JSONObject. */
    public synchronized int consumerSendsFromOtherDevice(String conversationId, String contentType, Object message) {
        return keepAndDistribute(conversationId, conversation(conversationId).mConsumerId, content(contentType, message));
    }

    public synchronized void agentTyping(String conversationId, String agentId, boolean composing) {
        Conversation conversation = conversation(conversationId);
        distribute(conversation, json("sequence", -1, "originatorId", agentId, "serverTimestamp", System.currentTimeMillis(),
                "dialogId", conversationId, "event", json("type", "ChatStateEvent", "chatState", composing ? "COMPOSING" : "ACTIVE")), null);
    }

    // ---------- the read side ----------

    /** The kept events of a conversation, oldest first, as content event notifications. */
    public synchronized List<JSONObject> getEvents(String conversationId) {
        return new ArrayList<>(conversation(conversationId).mEvents);
    }

    /** The sequences the consumer reported with this status (ACCEPT or READ), in arrival order. */
    public synchronized List<Integer> getConsumerStatuses(String conversationId, String status) {
        return new ArrayList<>(conversation(conversationId).statuses(status));
    }

    /** The body of the last request of this type, or null. */
    public synchronized JSONObject getLastRequest(String type) {
        return mLastRequests.get(type);
    }

    public synchronized int getOpenSocketCount() {
        return mSockets.size();
    }

    /** The consumer's conversations of a brand, as the "result" of a change notification. */
    public synchronized List<JSONObject> getConversations(String brandId, String consumerId) {
        List<JSONObject> results = new ArrayList<>();
        for (Conversation conversation : mConversations.values()) {
            if (conversation.belongsTo(new Client(brandId, consumerId))) {
                results.add(result(conversation));
            }
        }
        return results;
    }

    // ---------- faults ----------

    /** Answers the next request of this type with a StringResp of this code. */
    public synchronized void failNext(String requestType, int code) {
        mFailNext.put(requestType, code);
    }

    /** Closes the socket that sends the next request of this type, without answering it. */
    public synchronized void dropOnNext(String requestType) {
        mDropOnNext.add(requestType);
    }

    /** While held, content events are kept and distributed but not acked. */
    public synchronized void holdAcks(boolean hold) {
        mHoldAcks = hold;
    }

    /** Drops every socket at once (no close handshake); the server stays up. */
    public void closeAllSockets() {
        List<WebSocket> sockets;
        synchronized (this) {
            sockets = new ArrayList<>(mSockets);
        }
        for (WebSocket socket : sockets) {
            socket.closeConnection(CloseFrame.ABNORMAL_CLOSE, "closed by the server");
        }
    }

    // ---------- requests ----------

    /** Answers one request in place; returns true when its socket is to be dropped instead. */
    private synchronized boolean handle(WebSocket socket, String text) {
        Client client = socket.getAttachment();
        long reqId = -1;
        try {
            JSONObject request = new JSONObject(text);
            reqId = request.getLong("id");
            String type = request.getString("type");
            JSONObject body = request.getJSONObject("body");
            mLastRequests.put(type, body);
            if (mDropOnNext.remove(type)) {
                return true;
            }
            if (mFailNext.containsKey(type)) {
                respond(socket, reqId, mFailNext.remove(type), STRING_RESP, "failed on purpose");
                return false;
            }
            switch (type) {
                case ".GetClock":
                    respond(socket, reqId, 200, ".GetClock$Response", json("currentTime", System.currentTimeMillis()));
                    break;
                case ".ams.aam.SubscribeExConversations":
                    subscribe(socket, client, reqId, body.optJSONArray("convState"));
                    break;
                case ".ams.cm.ConsumerRequestConversation":
                    Conversation conversation = newConversation(client.mBrandId, client.mConsumerId, body.optString("ttrDefName", "NORMAL"));
                    respond(socket, reqId, 200, ".ams.cm.types.RequestConversation$Response", json("conversationId", conversation.mId));
                    notifyChange(conversation);
                    break;
                case ".ams.ms.PublishEvent":
                    publish(socket, client, reqId, body);
                    break;
                case ".ams.ms.QueryMessages":
                    query(socket, client, reqId, body);
                    break;
                case ".ams.userprofile.GetUserProfile":
                    JSONObject profile = mProfiles.get(body.optString("userId"));
                    if (profile == null) {
                        respond(socket, reqId, 404, STRING_RESP, "no such user " + body.optString("userId"));
                    } else {
                        respond(socket, reqId, 200, ".ams.userprofile.GetUserProfile$Response", profile);
                    }
                    break;
                default:
                    respond(socket, reqId, 400, STRING_RESP, "unknown request type " + type);
            }
        } catch (JSONException e) {
            respond(socket, reqId, 400, STRING_RESP, e.getMessage());
        }
        return false;
    }

    private void subscribe(WebSocket socket, Client client, long reqId, JSONArray states) {
        String subscriptionId = "subscription-" + (++mLastId);
        client.mSubscriptionIds.add(subscriptionId);
        respond(socket, reqId, 200, ".ams.aam.SubscribeExConversations$Response", json("subscriptionId", subscriptionId));
        JSONArray changes = new JSONArray();
        for (Conversation conversation : mConversations.values()) {
            if (conversation.belongsTo(client) && (states == null || states.toString().contains('"' + conversation.mState + '"'))) {
                changes.put(change(conversation));
            }
        }
        push(socket, CHANGE_NOTIFICATION, json("subscriptionId", subscriptionId, "changes", changes));
    }

    private void publish(WebSocket socket, Client client, long reqId, JSONObject body) throws JSONException {
        Conversation conversation = mConversations.get(body.optString("dialogId"));
        JSONObject event = body.getJSONObject("event");
        String type = event.getString("type");
        if (conversation == null || !conversation.belongsTo(client)) {
            respond(socket, reqId, 400, STRING_RESP, "no such dialog " + body.optString("dialogId"));
        } else if (type.equals("ContentEvent")) {
            if (conversation.mState.equals("CLOSE")) {
                respond(socket, reqId, 400, STRING_RESP, "conversation " + conversation.mId + " is closed");
                return;
            }
            JSONObject kept = keep(conversation, client.mConsumerId, body.optString("eventId", null), event);
            distribute(conversation, kept, socket);
            if (!mHoldAcks) {
                respond(socket, reqId, 200, PUBLISH_RESPONSE, json("sequence", kept.getInt("sequence")));
            }
        } else if (type.equals("AcceptStatusEvent")) {
            JSONArray sequences = event.getJSONArray("sequenceList");
            for (int i = 0; i < sequences.length(); i++) {
                conversation.statuses(event.getString("status")).add(sequences.getInt(i));
            }
            respond(socket, reqId, 200, PUBLISH_RESPONSE, new JSONObject());
        } else {
            respond(socket, reqId, 400, STRING_RESP, "unknown event type " + type);
        }
    }

    /** newerThanSequence is inclusive, olderThanSequence exclusive; maxQuantity keeps the newest. */
    private void query(WebSocket socket, Client client, long reqId, JSONObject body) {
        Conversation conversation = mConversations.get(body.optString("dialogId"));
        if (conversation == null || !conversation.belongsTo(client)) {
            respond(socket, reqId, 400, STRING_RESP, "no such dialog " + body.optString("dialogId"));
            return;
        }
        long newer = body.optLong("newerThanSequence", -1);
        long older = body.optLong("olderThanSequence", Long.MAX_VALUE);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : conversation.mEvents) {
            int sequence = event.optInt("sequence");
            if (sequence >= newer && sequence < older) {
                found.add(event);
            }
        }
        int max = body.optInt("maxQuantity", -1);
        int from = max < 0 ? 0 : Math.max(0, found.size() - max);
        respond(socket, reqId, 200, ".ams.ms.QueryMessages$Response", new JSONArray(found.subList(from, found.size())));
    }

    // ---------- state and pushes ----------

    private Conversation conversation(String conversationId) {
        Conversation conversation = mConversations.get(conversationId);
        if (conversation == null) {
            throw new IllegalArgumentException("no such conversation " + conversationId);
        }
        return conversation;
    }

    private Conversation newConversation(String brandId, String consumerId, String ttrType) {
        Conversation conversation = new Conversation("conversation-" + (++mLastId), brandId, consumerId, ttrType);
        mConversations.put(conversation.mId, conversation);
        return conversation;
    }

    private synchronized int keepAndDistribute(String conversationId, String originatorId, JSONObject event) {
        Conversation conversation = conversation(conversationId);
        JSONObject kept = keep(conversation, originatorId, null, event);
        distribute(conversation, kept, null);
        return kept.optInt("sequence");
    }

    private JSONObject keep(Conversation conversation, String originatorId, String eventId, JSONObject event) {
        int sequence = conversation.mEvents.size();
        JSONObject kept = json("sequence", sequence, "originatorId", originatorId, "serverTimestamp", System.currentTimeMillis(),
                "eventId", eventId != null ? eventId : conversation.mId + ":" + sequence, "dialogId", conversation.mId, "event", event);
        conversation.mEvents.add(kept);
        return kept;
    }

    /** Pushes an event to every socket of the conversation's consumer but one (null: all). */
    private void distribute(Conversation conversation, JSONObject body, WebSocket except) {
        for (WebSocket socket : mSockets) {
            if (socket != except && conversation.belongsTo(socket.<Client>getAttachment())) {
                push(socket, ONLINE_EVENT, body);
            }
        }
    }

    private void notifyChange(Conversation conversation) {
        for (WebSocket socket : mSockets) {
            Client client = socket.getAttachment();
            if (conversation.belongsTo(client)) {
                for (String subscriptionId : client.mSubscriptionIds) {
                    push(socket, CHANGE_NOTIFICATION, json("subscriptionId", subscriptionId, "changes", new JSONArray().put(change(conversation))));
                }
            }
        }
    }

    private JSONObject change(Conversation conversation) {
        return json("type", "UPSERT", "result", result(conversation));
    }

    private JSONObject result(Conversation conversation) {
        JSONArray participants = new JSONArray().put(json("id", conversation.mConsumerId, "role", "CONSUMER"));
        if (conversation.mAssignedAgentId != null) {
            participants.put(json("id", conversation.mAssignedAgentId, "role", "ASSIGNED_AGENT"));
        }
        JSONObject details = json("brandId", conversation.mBrandId, "state", conversation.mState,
                "startTs", conversation.mStartTs, "endTs", conversation.mEndTs, "closeReason", conversation.mCloseReason,
                "ttr", json("ttrType", conversation.mTtrType), "participants", participants,
                "dialogs", new JSONArray().put(json("dialogId", conversation.mId, "channelType", "MESSAGING", "state", conversation.mState)));
        List<JSONObject> events = conversation.mEvents;
        return json("convId", conversation.mId, "effectiveTTR", -1, "conversationDetails", details,
                "lastContentEventNotification", events.isEmpty() ? null : events.get(events.size() - 1),
                "numberOfUnreadMessages", json(conversation.mConsumerId, unread(conversation)));
    }

    /** The content events of others after the consumer's last READ. */
    private static int unread(Conversation conversation) {
        int lastRead = -1;
        for (int sequence : conversation.statuses("READ")) {
            lastRead = Math.max(lastRead, sequence);
        }
        int unread = 0;
        for (JSONObject event : conversation.mEvents) {
            if (event.optInt("sequence") > lastRead && !conversation.mConsumerId.equals(event.optString("originatorId"))
                    && "ContentEvent".equals(event.optJSONObject("event").optString("type"))) {
                unread++;
            }
        }
        return unread;
    }

    private static JSONObject content(String contentType, Object message) {
        return json("type", "ContentEvent", "contentType", contentType, "message", message);
    }

    private static void respond(WebSocket socket, long reqId, int code, String type, Object body) {
        send(socket, json("kind", "resp", "reqId", reqId, "code", code, "type", type, "body", body));
    }

    private static void push(WebSocket socket, String type, JSONObject body) {
        send(socket, json("kind", "notification", "type", type, "body", body));
    }

    private static void send(WebSocket socket, JSONObject message) {
        try {
            socket.send(message.toString());
        } catch (WebsocketNotConnectedException e) {
            // closed meanwhile: the client reconnects and subscribes anew
        }
    }

    /** A JSONObject of keys and values; a null value leaves its key out. */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}
