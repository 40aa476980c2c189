/*
 * Stand-in for the Parse LiveQuery Android client (not served here): a client of parse-server's
 * LiveQuery protocol over an OkHttp WebSocket. It sends "connect" (application id, the current
 * user's session token), then "subscribe" / "unsubscribe" for each query (its className and
 * where clause), and hands the create/enter/update/leave/delete events to the subscription's
 * callback as ParseObjects on the main thread. After a dropped connection it reconnects and subscribes again.
 * Only what the app uses is here.
 */
package com.parse.livequery;

import com.parse.ParseLiveQueryBridge;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class ParseLiveQueryClient {
    private static final long RECONNECT_DELAY_MS = 5000;

    private final URI uri;
    private final OkHttpClient httpClient = new OkHttpClient();
    private final Map<Integer, SubscriptionHandling<? extends ParseObject>> subscriptions = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<ParseLiveQueryClientCallbacks> callbacks = new CopyOnWriteArrayList<>();
    private final android.os.Handler mainThread = new android.os.Handler(android.os.Looper.getMainLooper());
    private final Timer reconnectTimer = new Timer("ParseLiveQueryReconnect", true);
    private int nextRequestId = 1;
    private WebSocket webSocket;
    private volatile boolean connected;
    private volatile boolean userDisconnected;

    /**
     * This stub builds the client directly from the server URI; the LiveQuery library exposes
     * ParseLiveQueryClient as an interface obtained through
     * ParseLiveQueryClient.Factory.getClient.
     */
    public ParseLiveQueryClient(URI uri) {
        this.uri = uri;
    }

    public void registerListener(ParseLiveQueryClientCallbacks listener) {
        callbacks.add(listener);
    }

    public synchronized void reconnect() {
        userDisconnected = false;
        if (webSocket != null) {
            webSocket.cancel();
        }
        connected = false;
        webSocket = httpClient.newWebSocket(new Request.Builder().url(uri.toString()).build(), new Listener());
    }

    public synchronized void disconnect() {
        userDisconnected = true;
        if (webSocket != null) {
            webSocket.close(1000, null);
            webSocket = null;
        }
    }

    public synchronized <T extends ParseObject> SubscriptionHandling<T> subscribe(ParseQuery<T> query) {
        SubscriptionHandling<T> handling = new SubscriptionHandling<>(nextRequestId++, query);
        subscriptions.put(handling.requestId, handling);
        if (connected) {
            sendSubscribe(handling);
        }
        return handling;
    }

    public synchronized <T extends ParseObject> void unsubscribe(ParseQuery<T> query) {
        Iterator<SubscriptionHandling<? extends ParseObject>> it = subscriptions.values().iterator();
        while (it.hasNext()) {
            SubscriptionHandling<? extends ParseObject> handling = it.next();
            if (handling.query == query) {
                it.remove();
                if (connected) {
                    send(op("unsubscribe", handling.requestId));
                }
            }
        }
    }

    private JSONObject op(String op, int requestId) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", op);
            if (requestId > 0) {
                json.put("requestId", requestId);
            }
        } catch (JSONException ignored) {
        }
        return json;
    }

    private static String sessionToken() {
        ParseUser user = ParseUser.getCurrentUser();
        return user == null ? null : user.getSessionToken();
    }

    private void sendSubscribe(SubscriptionHandling<? extends ParseObject> handling) {
        JSONObject json = op("subscribe", handling.requestId);
        try {
            json.put("query", ParseLiveQueryBridge.queryJSON(handling.query));
            json.putOpt("sessionToken", sessionToken());
        } catch (JSONException e) {
            return;
        }
        send(json);
    }

    private synchronized void send(JSONObject json) {
        if (webSocket != null) {
            webSocket.send(json.toString());
        }
    }

    private void onConnected() {
        synchronized (this) {
            connected = true;
            for (SubscriptionHandling<? extends ParseObject> handling : subscriptions.values()) {
                sendSubscribe(handling);
            }
        }
        for (ParseLiveQueryClientCallbacks cb : callbacks) {
            cb.onLiveQueryClientConnected(this);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends ParseObject> void onEvent(SubscriptionHandling<T> handling, SubscriptionHandling.Event event, JSONObject object) {
        T parseObject = ParseLiveQueryBridge.objectFromJSON(object, handling.query.getClassName());
        if (parseObject != null) {
            // the app's handlers touch views, toasts and activities: events reach them on the main thread
            mainThread.post(() -> handling.dispatch(event, parseObject));
        }
    }

    private void onMessage(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        String op = json.optString("op");
        switch (op) {
            case "connected":
                onConnected();
                break;
            case "create":
            case "enter":
            case "update":
            case "leave":
            case "delete":
                SubscriptionHandling<? extends ParseObject> handling = subscriptions.get(json.optInt("requestId"));
                if (handling != null && json.has("object")) {
                    onEvent(handling, SubscriptionHandling.Event.valueOf(op.toUpperCase(Locale.US)), json.getJSONObject("object"));
                }
                break;
            // This stub drops these messages, whereas the LiveQuery library passes an "error" to
            // the onLiveQueryError callbacks and a subscribe confirmation to the subscription's
            // handlers.
            default:
                // "subscribed", "unsubscribed" and "error" need no action here.
                break;
        }
    }

    private void onDropped(WebSocket socket) {
        synchronized (this) {
            if (socket != webSocket) {
                return;
            }
            connected = false;
            webSocket = null;
        }
        for (ParseLiveQueryClientCallbacks cb : callbacks) {
            cb.onLiveQueryClientDisconnected(this, userDisconnected);
        }
        if (!userDisconnected) {
            reconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!userDisconnected && webSocket == null) {
                        reconnect();
                    }
                }
            }, RECONNECT_DELAY_MS);
        }
    }

    private class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket socket, Response response) {
            JSONObject json = op("connect", 0);
            try {
                json.put("applicationId", ParseLiveQueryBridge.applicationId());
                json.putOpt("clientKey", ParseLiveQueryBridge.clientKey());
                json.putOpt("sessionToken", sessionToken());
            } catch (JSONException ignored) {
            }
            socket.send(json.toString());
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                ParseLiveQueryClient.this.onMessage(text);
            } catch (JSONException ignored) {
            }
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            onDropped(socket);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            onDropped(socket);
        }
    }
}
