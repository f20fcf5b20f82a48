/*
 * Connects each brand to the messaging socket and keeps a per-brand AmsConnection with its
 * connecting, connected and updated flags and its clock difference. connect registers the
 * notification handlers and a state listener on the brand's URL, then sends a clock request and a
 * conversations subscription. Socket state changes come back through onConnectionChanged. That
 * method updates the flags, broadcasts the connection change and errors, and re-sends the clock
 * request and subscription when the socket reopens on its own. Two more maps link subscription ids
 * to brands and record the last update time per subscription.
 */
package com.evdedex.messaging.controller;

import com.evdedex.api.ams.ms.OnlineEventDistribution;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.TaskType;
import com.evdedex.messaging.network.socket.ExConversationChangeNotificationResponseHandler;
import com.evdedex.messaging.network.socket.requests.GetClockRequest;
import com.evdedex.messaging.network.socket.requests.SubscribeExConversationsRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Connects brands to the messaging server and keeps each connection's state, clock diff and
 * subscription.
 */
public class ConnectionsController {
    private static final String TAG = ConnectionsController.class.getSimpleName();

    private final Messaging mController;
    private final Map<String, AmsConnection> mConnections = new ConcurrentHashMap<>();
    /**
     * Keyed by subscription id, with the brand id as the value, so a notification's subscription
     * id leads back to its brand.
     */
    private final Map<String, String> mSubscriptionBrands = new ConcurrentHashMap<>();
    private final Map<String, Long> mLastUpdateTimes = new ConcurrentHashMap<>();

    public ConnectionsController(Messaging controller) {
        mController = controller;
    }

    /**
     * Opens the brand's socket, asks the server's clock and subscribes to the consumer's
     * conversations. A brand connected or connecting already is left as it is.
     */
    public void connect(final String brandId) {
        AmsConnection connection = getOrCreateConnection(brandId);
        // A repeated connect while connected or connecting does nothing, so no second subscription
        // is sent.
        if (connection.isConnected() || connection.isConnecting()) {
            return;
        }
        // Set before anything is sent and cleared only when the socket closes. While it stays
        // true, an open event counts as this connect's own and not as a reopen.
        connection.setIsConnecting(true);
        String url = mController.mAccountsController.getConnectionUrl(brandId);
        SocketManager socketManager = SocketManager.getInstance();
        socketManager.registerHandler(new ExConversationChangeNotificationResponseHandler(mController));
        socketManager.registerHandler(OnlineEventDistribution.getResponseHandler(mController));
        // The URL includes the brand's auth key as the token. The listener, and disconnect later
        // on, use whatever URL the key produces at the time of the call.
        socketManager.setStateListener(url, new SocketManager.SocketStateListener() {
            @Override
            public void onStateChanged(boolean isOpen) {
                onConnectionChanged(brandId, isOpen);
            }
        });
        LPMobileLog.i(TAG, "connect: " + brandId);
        sendClockAndSubscription(brandId);
    }

    private void sendClockAndSubscription(String brandId) {
        String url = mController.mAccountsController.getConnectionUrl(brandId);
        SocketManager.getInstance().send(new GetClockRequest(this, brandId, url));
        SocketManager.getInstance().send(new SubscribeExConversationsRequest(this, -1, brandId, url, mController.getOriginatorId(brandId)));
    }

    public void disconnect(String brandId) {
        SocketManager.getInstance().disconnect(mController.mAccountsController.getConnectionUrl(brandId));
    }

    public void disconnectAll() {
        // Covers only the brands that have an AmsConnection entry.
        for (String brandId : mConnections.keySet()) {
            disconnect(brandId);
        }
    }

    private void onConnectionChanged(String brandId, boolean isOpen) {
        AmsConnection connection = getOrCreateConnection(brandId);
        // Example: connect sets connecting; the socket then reports closed while not yet
        // connected, so failedToOpen is true and an OPEN_SOCKET error is broadcast. A close after
        // a successful open is not reported as an error.
        boolean failedToOpen = !isOpen && !connection.isConnected();
        // Opened by a send after it was lost, not by connect: subscribe again.
        boolean reopened = isOpen && !connection.isConnecting();
        connection.setIsConnected(isOpen);
        if (!isOpen) {
            connection.setIsConnecting(false);
            // A closed socket means the stored conversations may be stale, so updated is cleared
            // until the next subscription's conversations are fetched.
            connection.setIsUpdated(false);
        }
        // Every state change is broadcast to the host app, whether the socket opened or closed.
        mController.mEventsProxy.onConnectionChanged(isOpen);
        if (failedToOpen) {
            mController.mEventsProxy.onError(TaskType.OPEN_SOCKET, "Could not connect to the messaging server of " + brandId);
        }
        if (reopened) {
            sendClockAndSubscription(brandId);
        }
    }

    /**
     * Creates an entry on first use, so state callbacks and setClockDiff work for brands that have
     * not called connect.
     */
    private AmsConnection getOrCreateConnection(String brandId) {
        AmsConnection connection = mConnections.get(brandId);
        if (connection == null) {
            connection = new AmsConnection();
            mConnections.put(brandId, connection);
        }
        return connection;
    }

    public AmsConnection getConnection(String brandId) {
        // The null check matters because ConcurrentHashMap throws on a null key. The same reason
        // applies to the subscription lookups below.
        return brandId == null ? null : mConnections.get(brandId);
    }

    /**
     * Local time less the server's for the brand; 0 before its clock is known.
     */
    public long getClockDiff(String brandId) {
        AmsConnection connection = getConnection(brandId);
        // A brand with no connection yet gives 0, which means server time is taken as local time.
        return connection != null ? connection.getClockDiff() : 0;
    }

    public void setClockDiff(String brandId, long clockDiff) {
        getOrCreateConnection(brandId).setClockDiff(clockDiff);
    }

    public void setSubscription(String brandId, String subscriptionId) {
        mSubscriptionBrands.put(subscriptionId, brandId);
    }

    public String getBrandIDForSubscription(String subscriptionId) {
        return subscriptionId == null ? null : mSubscriptionBrands.get(subscriptionId);
    }

    public boolean isLastUpdateTimeExists(String subscriptionId) {
        return subscriptionId != null && mLastUpdateTimes.containsKey(subscriptionId);
    }

    public void setLastUpdateTime(String subscriptionId, long time) {
        // A null subscription id is ignored, because ConcurrentHashMap rejects null keys.
        if (subscriptionId != null) {
            mLastUpdateTimes.put(subscriptionId, time);
        }
    }
}
