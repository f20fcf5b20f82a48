/*
 * Requests sent before a socket opens wait in its buffer and go out in order on open. Each Socket
 * guards its own state with its own lock, and the manager guards the URL map with its lock. No
 * path here holds a socket's lock while taking the manager's. Close, server close and failure all
 * end in one onClosed run; after it, the next send to that URL builds a fresh socket.
 */
package com.evdedex.infra.network.socket;

import com.evdedex.infra.log.LPMobileLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one WebSocket per URL. send() opens the socket when needed and keeps each request that
 * awaits a response under its request id. A frame with the "reqId" of a kept request goes to that
 * request's handler; any other frame goes by its "type" to the registered handler of that type.
 * When a socket closes or fails, the kept requests give up.
 */
public class SocketManager {
    private static final String TAG = SocketManager.class.getSimpleName();
    /**
     * 1000 is the WebSocket status code for a normal closure.
     */
    private static final int NORMAL_CLOSURE = 1000;
    private static SocketManager sInstance;

    /**
     * A read timeout of zero means none, so a quiet socket stays open between frames.
     */
    private final OkHttpClient mClient = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
    /**
     * Guarded by the manager's lock; it holds at most one socket per URL, replaced once the old
     * one is closed.
     */
    private final Map<String, Socket> mSockets = new HashMap<>();
    /**
     * Concurrent maps, since OkHttp's listener threads read them while callers register.
     */
    private final Map<String, BaseResponseHandler> mGeneralHandlers = new ConcurrentHashMap<>();
    private final Map<String, SocketStateListener> mStateListeners = new ConcurrentHashMap<>();

    /**
     * Hears when the socket of a URL opens or closes.
     */
    public interface SocketStateListener {
        void onStateChanged(boolean isOpen);
    }

    public static synchronized SocketManager getInstance() {
        if (sInstance == null) {
            sInstance = new SocketManager();
        }
        return sInstance;
    }

    /**
     * Frames of the handler's type that answer no kept request go to this handler.
     */
    public void registerHandler(BaseResponseHandler handler) {
        // One handler per type: registering a second handler of the same type replaces the first.
        mGeneralHandlers.put(handler.getAPIResponseType(), handler);
    }

    public void setStateListener(String url, SocketStateListener listener) {
        mStateListeners.put(url, listener);
    }

    public void send(BaseSocketRequest request) {
        Socket socket;
        synchronized (this) {
            socket = mSockets.get(request.getSocketUrl());
            // A closed socket still in the map is replaced, so a send after a failure reconnects.
            if (socket == null || socket.mIsClosed) {
                socket = new Socket(request.getSocketUrl());
                mSockets.put(request.getSocketUrl(), socket);
                // Opening inside the lock keeps two callers from building two sockets for one URL.
                // open only starts the connection, so the request below is buffered until onOpen.
                socket.open();
            }
        }
        socket.send(request);
    }

    /**
     * Closes the socket of the URL; its kept requests give up.
     */
    public void disconnect(String url) {
        Socket socket;
        synchronized (this) {
            socket = mSockets.get(url);
        }
        if (socket != null) {
            socket.close("disconnect");
        }
    }

    public void closeAll() {
        List<Socket> sockets;
        synchronized (this) {
            // This is a copy, because each close removes its socket from the map while the loop
            // runs.
            sockets = new ArrayList<>(mSockets.values());
        }
        for (Socket socket : sockets) {
            socket.close("close all");
        }
    }

    private synchronized boolean removeSocket(Socket socket) {
        // Identity check: a late close of an old socket must not remove the new socket that send
        // put under the same URL.
        if (mSockets.get(socket.mUrl) == socket) {
            mSockets.remove(socket.mUrl);
            return true;
        }
        return false;
    }

    private void onMessage(Socket socket, String text) {
        try {
            JSONObject json = new JSONObject(text);
            String type = json.optString("type");
            BaseResponseHandler handler = null;
            if (json.has("reqId")) {
                // Taking the handler removes the kept request, so a second frame with the same
                // reqId falls through to the general handlers.
                BaseResponseHandler requestHandler = socket.takeHandler(json.getLong("reqId"));
                if (requestHandler != null) {
                    // If the frame's type is not the one the request expects, this is null and the
                    // frame goes by type to a general handler, while the kept request stays
                    // removed.
                    handler = requestHandler.getResponseByExpectedType(type);
                }
            }
            if (handler == null) {
                handler = mGeneralHandlers.get(type);
            }
            if (handler == null) {
                LPMobileLog.d(TAG, "onMessage: no handler for " + type);
            } else if (!handler.handleResponse(json)) {
                LPMobileLog.d(TAG, "onMessage: " + type + " was not handled");
            }
        } catch (JSONException e) {
            // A frame that is not JSON, whose reqId is not a number, or that a handler cannot
            // parse, is logged and dropped.
            LPMobileLog.w(TAG, "onMessage: bad frame " + e.getMessage());
        }
    }

    private class Socket extends WebSocketListener {
        private final String mUrl;
        /**
         * Handlers by request id, in send order; each leaves when its answer arrives or when the
         * socket closes.
         */
        private final Map<Long, BaseResponseHandler> mKeptRequests = new LinkedHashMap<>();
        /**
         * Frames sent before onOpen, flushed there in order; they are dropped if the socket closes
         * first.
         */
        private final List<String> mWaitingData = new ArrayList<>();
        private WebSocket mWebSocket;
        private boolean mIsOpen;
        /**
         * Volatile because the manager reads it under its own lock, not this socket's.
         */
        private volatile boolean mIsClosed;

        Socket(String url) {
            mUrl = url;
        }

        void open() {
            LPMobileLog.d(TAG, "open: " + mUrl);
            mWebSocket = mClient.newWebSocket(new Request.Builder().url(mUrl).build(), this);
        }

        synchronized void send(BaseSocketRequest request) {
            BaseResponseHandler handler = request.getResponseHandler();
            if (handler != null) {
                mKeptRequests.put(request.getRequestId(), handler);
            }
            String data = request.getData();
            LPMobileLog.d(TAG, "send " + request.getRequestName() + " (" + request.getRequestId() + ")");
            // Checked under this lock, which onOpen also takes while it flushes, so no frame slips
            // between the flush and the flag and send order holds.
            if (mIsOpen) {
                mWebSocket.send(data);
            } else {
                mWaitingData.add(data);
            }
        }

        synchronized BaseResponseHandler takeHandler(long requestId) {
            return mKeptRequests.remove(requestId);
        }

        void close(String reason) {
            // onClosed runs at once instead of waiting for the server's close, so kept requests
            // give up right away; any later onClosing or onFailure finds mIsClosed set and
            // returns.
            mWebSocket.close(NORMAL_CLOSURE, reason);
            onClosed(reason);
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (this) {
                mIsOpen = true;
                for (String data : mWaitingData) {
                    webSocket.send(data);
                }
                mWaitingData.clear();
            }
            LPMobileLog.i(TAG, "onOpen: " + mUrl);
            SocketStateListener listener = mStateListeners.get(mUrl);
            if (listener != null) {
                listener.onStateChanged(true);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            SocketManager.this.onMessage(this, text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the server's close handshake before tidying up.
            webSocket.close(NORMAL_CLOSURE, null);
            onClosed(reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            LPMobileLog.w(TAG, "onFailure: " + mUrl + " " + t);
            onClosed(String.valueOf(t));
        }

        /**
         * Runs once per socket: forgets it, gives up its kept requests and tells the listener.
         */
        private void onClosed(String reason) {
            List<BaseResponseHandler> keptRequests;
            synchronized (this) {
                if (mIsClosed) {
                    return;
                }
                // Set first under the lock, so close, onClosing and onFailure together run the
                // rest only once.
                mIsClosed = true;
                mIsOpen = false;
                keptRequests = new ArrayList<>(mKeptRequests.values());
                mKeptRequests.clear();
                mWaitingData.clear();
            }
            LPMobileLog.i(TAG, "closed: " + mUrl + " (" + reason + ")");
            // Handlers and the listener run with no lock held, and removeSocket takes the
            // manager's lock only after this socket's lock is released.
            removeSocket(this);
            for (BaseResponseHandler handler : keptRequests) {
                handler.giveUp();
            }
            SocketStateListener listener = mStateListeners.get(mUrl);
            if (listener != null) {
                listener.onStateChanged(false);
            }
        }
    }
}
