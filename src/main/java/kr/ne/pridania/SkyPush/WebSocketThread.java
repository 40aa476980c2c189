/*
 * Keeps a WebSocket push connection alive on its own looper thread, registers the user over it,
 * and turns incoming JSON packets into chat, call, notice and other notifications. requestStart
 * starts the thread and blocks until its Handler exists. After that, connection checks, connect
 * attempts, packet parsing and shutdown are all posted to that Handler, and the running flag
 * guards nearly every step. Each frame in both directions is a two-character packet type, a
 * two-byte big-endian length and a UTF-8 JSON body. After connecting, an RR packet registers the
 * client and a 200 reply triggers a GM request, while SM packets are acknowledged and dispatched
 * one at a time. Status changes go back to the owning service through the push service Handler.
 */
package kr.ne.pridania.SkyPush;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.util.Charsets;
import cz.msebera.android.httpclient.util.ByteArrayBuffer;

import java.io.UnsupportedEncodingException;

import kr.ne.pridania.CallUI.CallUtil;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.DNDInfo;
import kr.ne.pridania.MainMenuUI.Settings.SettingsUtil;
import kr.ne.pridania.ServerHttpManage.RequestUtils;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketThread extends Thread {
    private static final String TAG = WebSocketThread.class.getSimpleName();

    /**
     * Handler of the owning service. It receives PushService.PUSH_REGISTERED after a successful
     * registration reply, and PushService.PUSH_REGISTER_FAILED once registration has failed more
     * than three times in a row.
     */
    private Handler mPushServiceHandler = null;
    private Context context;
    /**
     * Current connection. It is replaced on each successful connect and set to null by
     * closeSocket, so every sender checks it for null before writing.
     */
    private WebSocket webSocketClient;
    /**
     * Loaded once in the constructor. Its user_id and user_sip_id go into registration packets,
     * and its user_id goes into SM acknowledgements.
     */
    private UserInfo userInfo;

    /**
     * Wire tags for the first two bytes of each frame; sendReceiveDataHandler matches incoming
     * tags against them ignoring case.
     */
    private static final String PACKET_TYPE_RR = "RR";
    private static final String PACKET_TYPE_GM = "GM";
    private static final String PACKET_TYPE_SM = "SM";

    /**
     * Message.what codes used only between sendReceiveDataHandler and the Handler built in
     * createEventHandler; each selects one parser.
     */
    private static final int REQUEST_PARSING_DATA_RR = 300;
    private static final int REQUEST_PARSING_DATA_GM = 400;
    private static final int REQUEST_PARSING_DATA_SM = 500;

    /**
     * Bound to this thread's Looper, because createEventHandler runs inside run(). It stays null
     * until the looper is prepared, which requestStart waits for.
     */
    private Handler mWebSocketThreadHanlHandler = null;

    /**
     * Monitor shared by run and requestStart so the caller can wait until the Handler has been
     * created.
     */
    private final Object looperStartedEvent = new Object();

    /**
     * Set by requestStart and cleared by requestStop. Almost every method returns early when it is
     * false, so callbacks that arrive after a stop do nothing.
     */
    private boolean running = false;

    private static final int SEC_1 = 1000;
    private static final int MINUTE_2 = SEC_1 * 120;

    private static final int SEC_10 = 10000;

    /**
     * Reflects only the latest RR reply: true after a 200 result, false after any other.
     */
    private boolean isSuccessReg = false;

    public boolean isSuccessReg() {
        return isSuccessReg;
    }

    /**
     * Sent as oauthToken in RR and GM packets; replaced by execGetNewAccessToken when a
     * registration fails.
     */
    private String mAccessToken = "";
    private String mServerSocketAddr = ServerAddress.WEB_SOCKET_URI_FOR_PUSH;

    /**
     * True only while a connection object exists and the library reports it open.
     */
    public boolean isServerConnectStatus() {
        if (webSocketClient != null) {
            return webSocketClient.isOpen();
        } else {
            return false;
        }
    }

    public WebSocketThread(Context context, Handler pushServiceHandler, String accessToken) {
        this.context = context;
        mPushServiceHandler = pushServiceHandler;
        mAccessToken = accessToken;
        mServerSocketAddr = ServerAddress.WEB_SOCKET_URI_FOR_PUSH;
        DBManager dbManager = DBManager.getInstance(context);
        userInfo = dbManager.selectUserInfo();
    }

    @Override
    public void run() {
        // Looper.prepare must come before createEventHandler, because the no-argument Handler
        // constructor binds to the calling thread's Looper and throws if that thread has none.
        Looper.prepare();

        synchronized (looperStartedEvent) {
            // The Handler is created and notify is sent under the same lock as requestStart's wait
            // loop, so the notify cannot slip in between that loop's null check and its wait.
            createEventHandler();
            looperStartedEvent.notify();
        }

        // Blocks here processing posted work until requestStop's final Runnable quits the Looper.
        Looper.loop();
    }

    /**
     * The running check and start() happen under the object lock, so two callers cannot both start
     * the thread. Thread.start may be called only once per Thread object, so calling this again
     * after requestStop throws IllegalThreadStateException.
     */
    public synchronized void requestStart() {
        if (running) {
            LogHelper.d(TAG, "alreaady running thread");
            return;
        }

        running = true;
        // Cleared so the wait loop below blocks until run() has built the Handler.
        mWebSocketThreadHanlHandler = null;
        start();

        synchronized (looperStartedEvent) {
            // Looping on the null check covers spurious wakeups. The caller stays blocked until
            // the Handler exists, so methods called right after requestStart can post to it.
            while (mWebSocketThreadHanlHandler == null) {
                try {
                    looperStartedEvent.wait();
                    LogHelper.d(TAG, "created WebSocketThread");
                } catch (InterruptedException e) {
                    LogHelper.e(TAG, "Can not start WebSocketThread thread");
                    running = false;
                }
            }
        }
    }

    public synchronized void requestStop() {
        if (!running) {
            LogHelper.d(TAG, "requestStop no running thread");
            return;
        }
        LogHelper.d(TAG, "requestStop");
        // Cleared first so connect, parse and check steps already in the queue see the stop and
        // return early.
        running = false;

        if (mWebSocketThreadHanlHandler != null) {
            // Drops the pending periodic check so it neither reschedules itself nor reconnects.
            mWebSocketThreadHanlHandler.removeCallbacks(checkConnectionRunnable);
        }

        // Closing and quitting are posted instead of run here, so they happen on the looper thread
        // after work already queued. Inside the Runnable, Looper.myLooper is this thread's Looper,
        // not the caller's.
        mWebSocketThreadHanlHandler.post(new Runnable() {
            @Override
            public void run() {
                closeSocket();
                Looper.myLooper().quit();
                LogHelper.d(TAG, "WebSocketThread finished.");
            }
        });
    }

    private void createEventHandler() {

        // Every parse runs here on this one thread, so the three parsers never run at the same
        // time as each other.
        mWebSocketThreadHanlHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case REQUEST_PARSING_DATA_RR:
                        String registData = (String) msg.obj;
                        parsingReceiveDataRR(registData);
                        break;

                    case REQUEST_PARSING_DATA_GM:
                        String gmData = (String) msg.obj;
                        parsingReceiveDataGM(gmData);
                        break;

                    case REQUEST_PARSING_DATA_SM:
                        String smData = (String) msg.obj;
                        parsingReceiveDataSM(smData);
                        break;
                }
            }
        };

    }

    /**
     * Pulls the next connection check forward to one second after a network change. It has an
     * effect only while running and once the Handler exists.
     */
    public void networkConnectivityChanged() {
        if (!running) {
            LogHelper.d(TAG, "networkConnectivityChanged no running thread");
            return;
        }
        if (mWebSocketThreadHanlHandler != null) {
            LogHelper.d(TAG, "networkConnectivityChanged");
            checkWebSocketConnectionHandler(SEC_1);
        }
    }

    /**
     * A single shared Runnable instance, so removeCallbacks can cancel any pending check before a
     * new one is queued.
     */
    private Runnable checkConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            checkWebSocketConnection();
        }
    };

    public void sendPing() {
    }

    /**
     * Runs on the looper through checkConnectionRunnable and forms the periodic watchdog. It
     * queues a reconnect when there is no open socket, then always queues the next check ten
     * seconds later. Example: a socket that closes just after a check at t=0 is re-created at the
     * t=10 s check, unless its closed callback has already moved the check to about one second.
     */
    public void checkWebSocketConnection() {
        if (!running) {
            LogHelper.d(TAG, "checkWebSocketConnection no running thread");
            return;
        }
        if (webSocketClient == null) {
            LogHelper.d(TAG, "checkWebSocketConnection webSocketClient is null");
        } else if (!webSocketClient.isOpen()) {
            LogHelper.d(TAG, "checkWebSocketConnection webSocketClient.isOpen() == false");
        }

        // A reconnect is only queued here; the socket is created later by createWebSocketRunnable
        // on the same looper.
        if (webSocketClient == null || !webSocketClient.isOpen()) {
            createWebSocketHandler("checkWebSocketConnection");
        } else {
            sendPing();
            LogHelper.d(TAG, "WebSocket is good");
        }
        // Rescheduled even right after a reconnect was queued, so the next check confirms whether
        // that attempt worked.
        checkWebSocketConnectionHandler(SEC_10);
    }

    private void checkWebSocketConnectionHandler(int delayTime) {
        if (!running) {
            LogHelper.d(TAG, "checkWebSocketConnectionHandler no running thread");
            return;
        }
        // Removing first keeps at most one pending check. Repeated triggers, such as a network
        // change or a closed socket, reset the timer instead of stacking checks.
        mWebSocketThreadHanlHandler.removeCallbacks(checkConnectionRunnable);
        mWebSocketThreadHanlHandler.postDelayed(checkConnectionRunnable, delayTime);
    }

    private void closeSocket() {
        if (webSocketClient != null) {
            LogHelper.d(TAG, "closeSocket");
            // The closed callback is cleared before close, so this deliberate close does not
            // schedule a reconnect check.
            webSocketClient.setClosedCallback(null);
            webSocketClient.close();
            webSocketClient = null;
        }
    }

    private void createWebSocketHandler(String from) {
        if (!running) {
            LogHelper.d(TAG, "createWebSocketHandler no running thread");
            return;
        }
        LogHelper.e(TAG, "createWebSocketHandler from " + from);
        // Same de-duplication as the check timer: several reconnect requests in a row collapse
        // into one queued attempt.
        mWebSocketThreadHanlHandler.removeCallbacks(createWebSocketRunnable);
        mWebSocketThreadHanlHandler.post(createWebSocketRunnable);
    }

    private Runnable createWebSocketRunnable = new Runnable() {
        @Override
        public void run() {
            createWebSocketClient();
        }
    };

    /**
     * Does nothing unless the local push preference is on. Any existing socket is closed first,
     * and if the device is offline the method returns and the next periodic check tries again. The
     * connect is asynchronous, and everything after it happens in the completion callback.
     */
    private synchronized void createWebSocketClient() {
        if (!running) {
            LogHelper.d(TAG, "createWebSocketClient no running thread");
            return;
        }
        if (SharedPreferenceManager.getLocalPushPreference(context)) {

            LogHelper.d(TAG, "createWebSocketClient");
            closeSocket();

            if (!CommUtil.isOnline(context)) {
                LogHelper.d(TAG, "createWebSocketClient isOnline false");
                return;
            }

            AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
            // Connects to mServerSocketAddr with the path "/ws" through the library's shared
            // default client.
            String socketPath = "/ws";
            client.websocket(mServerSocketAddr, socketPath, new AsyncHttpClient.WebSocketConnectCallback() {

                @Override
                public void onCompleted(Exception ex, WebSocket webSocket) {
                    // A failed connect is only logged. Recovery relies on the periodic check,
                    // which checkWebSocketConnection, the only path to this connect, has already
                    // queued.
                    if (ex != null) {
                        LogHelper.e(TAG, "error createWebSocketClient = " + ex.getMessage());
                        return;
                    }
                    LogHelper.d(TAG, "createWebSocketClient ===> Create OK");
                    // A connect that completes after requestStop is closed at once instead of
                    // being stored.
                    if (!running) {
                        webSocket.close();
                        return;
                    }
                    // Drops any socket stored since this attempt began, with its closed callback
                    // cleared, before the new one takes its place.
                    closeSocket();
                    webSocketClient = webSocket;
                    // Registration goes out as soon as the socket is stored. Its RR reply arrives
                    // through the data callback set below and is handled by parsingReceiveDataRR.
                    requestRegistoration();

                    webSocketClient.setClosedCallback(new CompletedCallback() {

                        @Override
                        public void onCompleted(Exception e) {
                            LogHelper.e(TAG, "setClosedCallback.. need to check connection");
                            if (e != null) {
                                LogHelper.e(TAG, "setClosedCallback ex = " + e.getMessage());
                            }

                            // Takes a wake lock and schedules a check one second later, which
                            // reconnects because the socket is no longer open. closeSocket clears
                            // this callback, so only drops that closeSocket did not start reach
                            // it.
                            CommUtil.setCPUWakeLock(context, "setClosedCallback");
                            checkWebSocketConnectionHandler(SEC_1);

                        }
                    });

                    webSocketClient.setPingCallback(new WebSocket.PingCallback() {
                        public void onPingReceived(String message) {
                            LogHelper.e(TAG, "onPingReceived " + message);
                        }
                    });

                    webSocketClient.setPongCallback(new WebSocket.PongCallback() {
                        public void onPongReceived(String s) {
                        }
                    });

                    webSocketClient.setDataCallback(new DataCallback() {

                        public void onDataAvailable(DataEmitter stream, final ByteBufferList byteBufferList) {

                            // packet: 2-byte type, 2-byte big-endian size, JSON body
                            try {
                                CommUtil.setCPUWakeLock(context, "setDataCallback", SEC_10);
                                // get(n) takes n bytes off the front of the list, so the three get
                                // calls consume the type, the length and the body in order.
                                // Example: bytes 'S','M',0x01,0x2C followed by 300 bytes of JSON
                                // give packetType "SM" and dataSize 300, and the body is read as
                                // exactly those 300 bytes.
                                String packetType = byteBufferList.get(2).readString(Charsets.UTF_8);
                                LogHelper.d(TAG, "packetType = " + packetType);

                                byte[] bAry = byteBufferList.get(2).getBytes(2);
                                // fromByteArray masks both bytes, so lengths from 0 to 65535 are
                                // read without sign extension.
                                int dataSize = fromByteArray(bAry);

                                String jsonData = byteBufferList.get(dataSize).readString(Charsets.UTF_8);

                                // Non-GM bodies are parsed here only to pretty-print them to the
                                // log; a body that is not a JSON object throws and the frame is
                                // dropped by the catch below. GM bodies are JSON arrays, which is
                                // why they skip this step.
                                if (!packetType.equals(PACKET_TYPE_GM)) {
                                    JSONObject jsonObject = new JSONObject(jsonData);
                                    LogHelper.d(TAG, "I got some bytes! \n" + jsonObject.toString(2));
                                }

                                // Parsing is handed to the looper thread through the Handler
                                // instead of being done inside the socket callback.
                                sendReceiveDataHandler(packetType, jsonData);
                                byteBufferList.recycle();
                            } catch (Exception e) {
                                // Any failure here, such as a short frame or bad JSON, is logged
                                // and the frame discarded; the connection stays open.
                                LogHelper.e(TAG, "error onDataAvailable " + e.getMessage());
                            }
                        }
                    });
                }
            });
        } else {
            LogHelper.d(TAG, "createWebSocketClient - local_push_on : false");
        }
    }

    /**
     * Maps the type tag to a Message code, ignoring case, and passes jsonData on unchanged as
     * msg.obj. Unknown tags are logged and dropped.
     */
    private void sendReceiveDataHandler(String packetType, String jsonData) throws Exception {
        if (!running) {
            LogHelper.d(TAG, "sendReceiveDataHandler no running thread");
            return;
        }
        // Message.obtain reuses a pooled message; after sendMessage the queue owns it and recycles
        // it once handleMessage returns.
        Message msg = Message.obtain();
        msg.obj = jsonData;

        if (packetType.equalsIgnoreCase(PACKET_TYPE_RR)) {
            msg.what = REQUEST_PARSING_DATA_RR;
        } else if (packetType.equalsIgnoreCase(PACKET_TYPE_GM)) {
            msg.what = REQUEST_PARSING_DATA_GM;
        } else if (packetType.equalsIgnoreCase(PACKET_TYPE_SM)) {
            msg.what = REQUEST_PARSING_DATA_SM;
        } else {
            LogHelper.e(TAG, "unKnown packetType = " + packetType);
            return;
        }

        mWebSocketThreadHanlHandler.sendMessage(msg);
    }

    private void parsingReceiveDataRR(String jsonData) {
        if (!running) {
            LogHelper.d(TAG, "parsingReceiveDataRR no running thread");
            return;
        }
        LogHelper.d(TAG, "parsingReceiveDataRR");
        try {
            JSONObject jsonObject = new JSONObject(jsonData);

            // Only a result_code equal to 200 counts as success; a missing key or any other value
            // takes the failure path.
            if (jsonObject.has("result_code") && jsonObject.getInt("result_code") == 200) {
                LogHelper.d(TAG, "Registration success");
                isSuccessReg = true;
                reg_fail_cnt = 0;
                mPushServiceHandler.sendEmptyMessage(PushService.PUSH_REGISTERED);
                // The GM request follows a successful registration and goes over the same
                // connection.
                requestGMEvent();
            } else {
                LogHelper.d(TAG, "Registration fail");
                isSuccessReg = false;
                // Counts consecutive failures, and a success resets it. Example: three failed
                // replies each lead to a token refresh and a retry. The fourth makes the count 4,
                // which exceeds 3, so the owning service is told registration failed and no retry
                // is made.
                reg_fail_cnt++;

                if (reg_fail_cnt > 3) {
                    LogHelper.d(TAG, "Registration fail cnt > 3, so finish this service");
                    mPushServiceHandler.sendEmptyMessage(PushService.PUSH_REGISTER_FAILED);
                    return;
                }

                // The retry is sent whether or not the token refresh succeeded. It runs one second
                // later on this looper and uses whatever mAccessToken holds at that time.
                execGetNewAccessToken(new CallbackNewAccesstoken() {
                    @Override
                    public void notifyNewAccessToken(boolean isSuccess) {
                        LogHelper.d(TAG, "Registration fail.. so again try get NewAccessToken = " + isSuccess);
                        mWebSocketThreadHanlHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestRegistoration();
                            }
                        }, SEC_1);
                    }
                });

            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error parsingReceiveDataRR " + e.getMessage());
        }
    }

    private void parsingReceiveDataGM(String jsonData) {
        LogHelper.d(TAG, "parsingReceiveDataGM");

        try {
            // Each array element is read as a string and parsed as a JSON object for logging, but
            // only the last one is forwarded. An empty array forwards nothing, and an element that
            // fails to parse ends the loop before the last element is reached.
            JSONArray jsonArray = new JSONArray(jsonData);
            for (int i = 0; i < jsonArray.length(); i++) {

                String dataString = jsonArray.getString(i);
                JSONObject jsonObject = new JSONObject(dataString);
                LogHelper.d(TAG, "parsingReceiveDataGM = \n" + jsonObject.toString(2));

                if (i == jsonArray.length() - 1) {
                    // Forwarded with packet type GM, so parsingAndSentToSKYRTC sends no
                    // acknowledgement for it.
                    parsingAndSentToSKYRTC(PACKET_TYPE_GM, dataString);
                }
            }

        } catch (Exception e) {
            LogHelper.e(TAG, "error parsingReceiveDataGM " + e.getMessage());
        }
    }

    /**
     * An SM body is a single JSON object and goes straight to the dispatcher, which acknowledges
     * it.
     */
    private void parsingReceiveDataSM(String jsonData) {
        LogHelper.d(TAG, "parsingReceiveDataSM");
        parsingAndSentToSKYRTC(PACKET_TYPE_SM, jsonData);
    }

    /**
     * Reads the required type field, applies the optional do-not-disturb state, acknowledges SM
     * packets, then routes by type to the matching service, most of them only while logged in.
     * Returns false when type is empty or a required field is missing, since getString then
     * throws. Returns true otherwise, including for types it does not recognise.
     */
    private boolean parsingAndSentToSKYRTC(String packetType, String jsonData) {

        try {
            JSONObject jsonObject = new JSONObject(jsonData);

            // getString throws when type is absent, and the outer catch turns that into a false
            // return.
            String type = jsonObject.getString("type");

            if (TextUtils.isEmpty(type)) {
                LogHelper.e(TAG, "parsingAndSentToSKYRTC type is null");
                return false;
            }

            boolean nowDND = false;

            // DND parsing has its own try, so a missing dnd_* field only skips the notification.
            // nowDND has already been set by then and still applies to the dispatch below.
            try {
                if (jsonObject.has("nowDND")) {
                    nowDND = jsonObject.getBoolean("nowDND");
                    if (nowDND) {
                        LogHelper.d(TAG, "now DNS active status");

                        DNDInfo dndInfo = new DNDInfo();
                        // DNDInfo fields copy the server's dnd_* keys one to one, including the
                        // dnd_thurday key name, which has to match the payload.
                        dndInfo.always = jsonObject.getInt("dnd_always");
                        dndInfo.use_time_dnd = jsonObject.getInt("dnd_use_time");
                        dndInfo.sunday = jsonObject.getInt("dnd_sunday");
                        dndInfo.monday = jsonObject.getInt("dnd_monday");
                        dndInfo.tuesday = jsonObject.getInt("dnd_tuesday");
                        dndInfo.wednesday = jsonObject.getInt("dnd_wednesday");
                        dndInfo.thurday = jsonObject.getInt("dnd_thurday");
                        dndInfo.friday = jsonObject.getInt("dnd_friday");
                        dndInfo.saturday = jsonObject.getInt("dnd_saturday");
                        dndInfo.start_time = jsonObject.getString("dnd_start_time");
                        dndInfo.end_time = jsonObject.getString("dnd_end_time");

                        SettingsUtil.showDNDNotification(context, dndInfo);
                    } else {
                        // nowDND present and false clears the DND notification; an absent key
                        // leaves it unchanged.
                        SettingsUtil.cancelDNDNotification(context);
                    }
                }
            } catch (Exception e) {
                LogHelper.e(TAG, "DND params error = " + e.getMessage());
            }

            // The acknowledgement goes out before dispatch and always reports success. It needs
            // uuid, and a missing uuid aborts the whole packet with no acknowledgement and no
            // dispatch.
            if (packetType.equals(PACKET_TYPE_SM)) {
                String uuid = jsonObject.getString("uuid");
                sendResultToServer(true, packetType, uuid);
            }

            // func defaults to "firebase" when the payload omits it, and is passed on in the
            // bundle for several message types.
            String func = "firebase";
            if (jsonObject.has("func")) {
                func = jsonObject.getString("func");
            }

            LogHelper.d(TAG, "func = " + func);

            Bundle bundle = new Bundle();

            // Type names up to "log" are matched ignoring case; from "vms" on they must match
            // exactly.
            if (type.equalsIgnoreCase("message")) { // chat
                LogHelper.d(TAG, "<<Chat Message received>>");

                String roomid = jsonObject.getString("roomid");
                String from_id = jsonObject.getString("from_id");
                String from_name = jsonObject.getString("from_name");
                String message = jsonObject.getString("message");
                String msg_key = jsonObject.getString("msg_key");
                String avatar_url = jsonObject.getString("avatar_url");
                String uuid = jsonObject.getString("uuid");

                bundle.putString("type", type);
                bundle.putString("roomid", roomid);
                bundle.putString("from_id", from_id);
                bundle.putString("from_name", from_name);
                bundle.putString("message", message);
                bundle.putString("msg_key", msg_key);
                bundle.putString("avatar_url", avatar_url);
                bundle.putString("uuid", uuid);
                bundle.putString("func", func);
                bundle.putBoolean("nowDND", nowDND);

                // The bundle is built even when logged out, but it is delivered only while logged
                // in.
                if (SharedPreferenceManager.getLoginStatus(context)) {
                    MessageNoticeService.chatMessageReceive(context, bundle);
                }
                return true;
            } else if (type.equalsIgnoreCase("call")) {      // call
                LogHelper.d(TAG, "<<Call received>>");
                if (SharedPreferenceManager.getLoginStatus(context)) {
                    // An incoming call during DND is dropped here without any missed-call
                    // notification.
                    if (nowDND) {
                        return true;
                    }
                    String key1 = jsonObject.getString("key1");
                    String uuid = jsonObject.getString("uuid");
                    bundle.putString("uuid", uuid);

                    VOIPService.startActionInit(context, VOIPService.INIT_TYPE.INIT_AND_RECEIVE, key1, uuid, "WebSocketThread");
                }
                return true;
            } else if (type.equalsIgnoreCase("missedcall")) {         // missedcall
                // Missed calls are shown regardless of login status, with nowDND passed through.
                LogHelper.d(TAG, "<<missedCall received>>");
                String key1 = jsonObject.getString("key1");
                String uuid = jsonObject.getString("uuid");
                bundle.putString("uuid", uuid);
                bundle.putBoolean("nowDND", nowDND);
                CallUtil.showMissedCallNotificationStart(context, key1, null, null, uuid, nowDND, TAG + " MSG_TYPE_MISSEDCALL");
                return true;
            } else if (type.equalsIgnoreCase("notice")) {     // notice
                LogHelper.d(TAG, "<<Notice received>>");

                String notice_idx = jsonObject.getString("notice_idx");
                String from_id = jsonObject.getString("from_id");
                String uuid = jsonObject.getString("uuid");
                bundle.putString("notice_idx", notice_idx);
                bundle.putString("from_id", from_id);
                bundle.putString("uuid", uuid);
                bundle.putBoolean("nowDND", nowDND);

                if (SharedPreferenceManager.getLoginStatus(context)) {
                    MessageNoticeService.noticeMessageReceive(context, bundle);
                }
                return true;
            } else if (type.equalsIgnoreCase("sms")) {      // sms

                String from_id = jsonObject.getString("from_id");
                // SMS from the sender id "admin" are ignored here, after any SM acknowledgement
                // above has already gone out.
                if ("admin".equals(from_id)) {
                    return true;
                }

                LogHelper.d(TAG, "<<SMS Message received>>");

                String roomid = jsonObject.getString("roomid");
                String from_name = jsonObject.getString("from_name");
                String message = jsonObject.getString("message");
                String msg_key = jsonObject.getString("msg_key");
                String avatar_url = jsonObject.getString("avatar_url");
                String uuid = jsonObject.getString("uuid");

                bundle.putString("type", type);
                bundle.putString("roomid", roomid);
                bundle.putString("from_id", from_id);
                bundle.putString("from_name", from_name);
                bundle.putString("message", message);
                bundle.putString("msg_key", msg_key);
                bundle.putString("avatar_url", avatar_url);
                bundle.putString("uuid", uuid);
                bundle.putString("func", func);
                bundle.putBoolean("nowDND", nowDND);

                if (SharedPreferenceManager.getLoginStatus(context)) {
                    MessageNoticeService.smsMessageReceive(context, bundle);
                }
                return true;
            } else if (type.equalsIgnoreCase("mo_sms")) {
                String from_id = jsonObject.getString("from_id");

                LogHelper.d(TAG, "<<MO SMS Message received>>");

                String roomId = jsonObject.getString("roomid");
                String fromName = jsonObject.getString("from_name");
                String message = jsonObject.getString("message");
                String msgKey = jsonObject.getString("msg_key");
                String uuid = jsonObject.getString("uuid");

                // A silent_push of "1" forces nowDND to true for this message, even when the
                // payload's DND state was off.
                if (jsonObject.has("silent_push")) {
                    LogHelper.d(TAG, "silent_push = " + jsonObject.getString("silent_push"));
                    if (TextUtils.equals("1", jsonObject.getString("silent_push"))) {
                        nowDND = true;
                    }
                }

                bundle.putString("type", type);
                bundle.putString("roomid", roomId);
                bundle.putString("from_id", from_id);
                bundle.putString("from_name", fromName);
                bundle.putString("message", message);
                bundle.putString("msg_key", msgKey);
                // avatar_url is set empty because this type's payload is not read for one.
                bundle.putString("avatar_url", "");
                bundle.putString("uuid", uuid);
                bundle.putString("func", func);
                bundle.putBoolean("nowDND", nowDND);

                if (SharedPreferenceManager.getLoginStatus(context)) {
                    // When consult talk is supported, the same bundle is relabelled as
                    // consult_talk, with the sender as customer_number, and goes to the
                    // consult-talk handler instead of the MO SMS handler.
                    if (MainMenu2.isSupportConsultTalk(context)) {
                        bundle.putString("type", "consult_talk");
                        bundle.putString("service_type", "mo");
                        bundle.putString("customer_key", "");
                        bundle.putString("customer_number", from_id);

                        MessageNoticeService.consultTalkMessageReceive(context, bundle);
                        return true;
                    }

                    MessageNoticeService.moSmsMessageReceive(context, bundle);
                }

                return true;
            } else if (type.equalsIgnoreCase("conference")) {    // conference
                LogHelper.d(TAG, "<<Conference Message received>>");

                String roomid = jsonObject.getString("roomid");
                String from_id = jsonObject.getString("from_id");
                String from_name = jsonObject.getString("from_name");
                String message = jsonObject.getString("message");
                String msg_key = jsonObject.getString("msg_key");
                String avatar_url = jsonObject.getString("avatar_url");
                String uuid = jsonObject.getString("uuid");

                bundle.putString("type", type);
                bundle.putString("roomid", roomid);
                bundle.putString("from_id", from_id);
                bundle.putString("from_name", from_name);
                bundle.putString("message", message);
                bundle.putString("msg_key", msg_key);
                bundle.putString("avatar_url", avatar_url);
                bundle.putString("uuid", uuid);
                bundle.putBoolean("nowDND", nowDND);

                if (SharedPreferenceManager.getLoginStatus(context)) {
                    MessageNoticeService.conferenceMessageReceive(context, bundle);
                }
                return true;
            } else if (type.equalsIgnoreCase("log")) {
                LogHelper.d(TAG, "<<log received>>");
                // A log request is ignored during DND; otherwise CommUtil.getLogAction runs with
                // the packet's uuid.
                if (nowDND) {
                    return true;
                }
                String uuid = jsonObject.getString("uuid");
                CommUtil.getLogAction(context, uuid);
                return true;
            } else if (type.equals("vms")) {
                LogHelper.d(TAG, "<<VMS Message received>>");
                bundle.putString("type", type);
                bundle.putString("from_id", jsonObject.getString("from_id"));
                bundle.putString("from_name", jsonObject.getString("from_name"));
                bundle.putString("message", jsonObject.getString("message"));
                bundle.putString("uuid", jsonObject.getString("uuid"));
                bundle.putString("func", func);
                bundle.putBoolean("nowDND", nowDND);

                if (SharedPreferenceManager.getLoginStatus(context)) {
                    MessageNoticeService.vmsMessageReceive(context, bundle);
                }
                return true;
            } else if (type.equals("fax")) {
                LogHelper.d(TAG, "<<FAX Message received>>");

                bundle.putString("type", type);
                bundle.putString("from_id", jsonObject.getString("from_id"));
                bundle.putString("from_name", jsonObject.getString("from_name"));
                bundle.putString("message", jsonObject.getString("message"));
                bundle.putString("uuid", jsonObject.getString("uuid"));
                bundle.putString("func", func);
                bundle.putBoolean("nowDND", nowDND);

                if (SharedPreferenceManager.getLoginStatus(context)) {
                    MessageNoticeService.faxMessageReceive(context, bundle);
                }
                return true;
            } else if (type.equals("fax_sent")) {
                LogHelper.d(TAG, "<<FAX Sent notify received>>");

                bundle.putString("type", type);
                // fax_sent takes both the sender id and the sender name from callerID and reuses
                // the fax handler.
                bundle.putString("from_id", jsonObject.getString("callerID"));
                bundle.putString("from_name", jsonObject.getString("callerID"));
                bundle.putString("message", jsonObject.getString("message"));
                bundle.putString("uuid", jsonObject.getString("uuid"));
                bundle.putString("func", func);
                bundle.putBoolean("nowDND", nowDND);

                if (SharedPreferenceManager.getLoginStatus(context)) {
                    MessageNoticeService.faxMessageReceive(context, bundle);
                }
                return true;
            } else if (type.equals("callback")) {
                LogHelper.d(TAG, "<<Callback Message received>>");

                bundle.putString("type", type);
                bundle.putString("message", jsonObject.getString("message"));
                bundle.putString("uuid", jsonObject.getString("uuid"));
                bundle.putBoolean("nowDND", nowDND);

                if (SharedPreferenceManager.getLoginStatus(context)) {
                    MessageNoticeService.callBackMessageReceive(context, bundle);
                }
                return true;
            } else if (type.equals("manage_counsel_proc") || type.equals("history_counsel_proc")) {
                LogHelper.d(TAG, "<<CRM Assign Message received>>");

                bundle.putString("type", type);
                bundle.putString("message", jsonObject.getString("message"));
                bundle.putString("uuid", jsonObject.getString("uuid"));
                bundle.putBoolean("nowDND", nowDND);

                if (SharedPreferenceManager.getLoginStatus(context)) {
                    MessageNoticeService.crmAssignMessageReceive(context, bundle);
                }
                return true;
            } else if (type.equals("video_call")) {     // video call
                LogHelper.d(TAG, "<<Video Call received>>");

                if (SharedPreferenceManager.getLoginStatus(context)) {
                    // Video calls are dropped during DND, the same as voice calls.
                    if (nowDND) {
                        return true;
                    }
                    String from_number = jsonObject.getString("from_number");
                    String roomKey = jsonObject.getString("roomKey");
                    String uuid = jsonObject.getString("uuid");
                    String isInviteCall = jsonObject.getString("isInviteCall");

                    LogHelper.d(TAG, "from_number = " + from_number + ", roomKey = " + roomKey + ", isInviteCall=" + isInviteCall);

                    bundle.putString("from_number", from_number);
                    bundle.putString("roomKey", roomKey);
                    bundle.putString("uuid", uuid);
                    bundle.putString("isInviteCall", isInviteCall);

                    VOIPService.startDirectVideoCall(context, bundle);
                }
                return true;
            } else if (type.equals("missed_video_call")) {     // missed video call
                LogHelper.d(TAG, "<<Missed Video Call received>>");
                // Unlike missed voice calls, missed video calls are shown only while logged in;
                // nowDND is passed to the notification.
                if (SharedPreferenceManager.getLoginStatus(context)) {
                    String from_number = jsonObject.getString("from_number");
                    String roomKey = jsonObject.getString("roomKey");
                    String uuid = jsonObject.getString("uuid");

                    LogHelper.d(TAG, "from_number = " + from_number + ", roomKey = " + roomKey);

                    VOIPService.showMissedVideoCallNotification(context, from_number, uuid, roomKey, nowDND);

                }
                return true;
            } else if (type.equals("dnd_sync")) {
                // dnd_sync has no action beyond the DND handling above; it and any unrecognised
                // type fall through to true.
                LogHelper.d(TAG, "<<MSG_DND_SYNC>>");
            }
            return true;
        } catch (Exception e) {
            LogHelper.e(TAG, "error parsingAndSentToSKYRTC " + e.getMessage());
        }
        return false;
    }

    /**
     * Builds the acknowledgement JSON: result selects the strings "200" and "success", or "400"
     * and "fail". Only the SM path calls this, always with true.
     */
    private void sendResultToServer(boolean result, String packet_type, String uuidString) {
        if (!running) {
            LogHelper.d(TAG, "sendResultToServer no running thread");
            return;
        }
        if (webSocketClient != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("userID", userInfo.user_id);
                jsonObject.put("result_code", result ? "200" : "400");
                jsonObject.put("result_message", result ? "success" : "fail");
                jsonObject.put("uuid", uuidString);
            } catch (JSONException e) {
                LogHelper.e(TAG, "error JSONException " + e.getMessage());
                return;
            }
            sendMessageToServer(packet_type, jsonObject);
        } else {
            LogHelper.d(TAG, "sendResultToServer webSocketClient is null");
        }
    }

    /**
     * Sends the RR packet with the user id, SIP id, stored push token and current access token. It
     * is skipped, with only a log line, when there is no socket.
     */
    private void requestRegistoration() {
        if (!running) {
            LogHelper.d(TAG, "requestRegistoration no running thread");
            return;
        }
        if (webSocketClient != null) {
            LogHelper.d(TAG, "requestRegistoration");
            JSONObject jsonObject = new JSONObject();
            String gcmTokenPreferences = SharedPreferenceManager.getGCMTokenPreferences(context);
            try {
                jsonObject.put("userID", userInfo.user_id);
                jsonObject.put("voipNum", userInfo.user_sip_id);
                jsonObject.put("pushToken", gcmTokenPreferences);
                jsonObject.put("oauthToken", mAccessToken);
            } catch (JSONException e) {
                LogHelper.e(TAG, "error JSONException " + e.getMessage());
                return;
            }
            sendMessageToServer(PACKET_TYPE_RR, jsonObject);
        } else {
            LogHelper.d(TAG, "requestRegistoration webSocketClient is null");
        }
    }

    private void requestGMEvent() {
        if (!running) {
            LogHelper.d(TAG, "requestGMEvent no running thread");
            return;
        }
        if (webSocketClient != null) {
            LogHelper.d(TAG, "requestGMEvent");
            JSONObject jsonObject = new JSONObject();
            // Reads user info afresh from the database instead of using the instance loaded in the
            // constructor.
            UserInfo info = DBManager.getInstance(context).selectUserInfo();
            String gcmTokenPreferences = SharedPreferenceManager.getGCMTokenPreferences(context);
            try {
                jsonObject.put("userID", info.user_id);
                jsonObject.put("oauthToken", mAccessToken);
                jsonObject.put("pushToken", gcmTokenPreferences);
            } catch (JSONException e) {
                LogHelper.e(TAG, "error JSONException " + e.getMessage());
                return;
            }
            sendMessageToServer(PACKET_TYPE_GM, jsonObject);
        } else {
            LogHelper.d(TAG, "requestGMEvent webSocketClient is null");
        }

    }

    /**
     * Frames a packet as type bytes, then a two-byte big-endian body length, then the UTF-8 JSON.
     * Example: type "RR" with a 120-byte body gives 124 bytes: 'R','R',0x00,0x78, then the body.
     * The length counts UTF-8 bytes, not characters.
     */
    private void sendMessageToServer(String packet_type, JSONObject jsonObject) {
        if (webSocketClient != null) {
            LogHelper.d(TAG, "sendMessageToServer packet_type = " + packet_type);
            byte[] packetTypeBytes = null;
            byte[] jsonBytes = null;
            byte[] packetSizeBytes = null;
            int jsonBytesLength = 0;

            try {
                packetTypeBytes = packet_type.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                LogHelper.e(TAG, "error UnsupportedEncodingException " + e.getMessage());
                return;
            }
            try {
                jsonBytes = jsonObject.toString().getBytes("utf-8");
                jsonBytesLength = jsonBytes.length;
                packetSizeBytes = to2ByteArray(jsonBytesLength);
            } catch (UnsupportedEncodingException e) {
                LogHelper.e(TAG, "error UnsupportedEncodingException " + e.getMessage());
            }
            ByteArrayBuffer buffer = new ByteArrayBuffer(packetTypeBytes.length + packetSizeBytes.length + jsonBytesLength);
            buffer.append(packetTypeBytes, 0, packetTypeBytes.length);
            buffer.append(packetSizeBytes, 0, packetSizeBytes.length);
            buffer.append(jsonBytes, 0, jsonBytes.length);
            webSocketClient.send(buffer.buffer());
        } else {
            LogHelper.d(TAG, "sendMessageToServer webSocketClient is null");
        }
    }


    /**
     * Consecutive registration failures; read and reset only by parsingReceiveDataRR.
     */
    private int reg_fail_cnt = 0;

    //2바이트 배열을 Integer로 복원(Big Endian)
    public int fromByteArray(byte[] bytes) {
        // Operator precedence makes this (bytes[0] << 8) & 0xFF00 | (bytes[1] & 0xFF), and the
        // masks undo sign extension. Example: {0x01, 0x2C} gives 300, and {(byte)0xFF, (byte)0xFF}
        // gives 65535 rather than -1.
        return bytes[0] << 8 & 0xFF00 |
                bytes[1] & 0xFF;
    }

    // 2바이트 정수를 2바이트 배열로 변환(Big Endian)
    public byte[] to2ByteArray(int value) {
        // Only the low 16 bits survive. Example: 300 becomes {0x01, 0x2C}, while 70000 (0x11170)
        // becomes {0x11, 0x70}, which fromByteArray reads back as 4464.
        byte[] byteAry = new byte[2];
        byteAry[0] = (byte) (value >>> 8);
        byteAry[1] = (byte) value;
        return byteAry;
    }

    /**
     * Lets parsingReceiveDataRR continue once the token request finishes, whatever its outcome.
     */
    private interface CallbackNewAccesstoken {
        void notifyNewAccessToken(boolean isSuccess);
    }

    /**
     * Asks RequestUtils for a new token. On success it stores the access token in mAccessToken for
     * later RR and GM packets, and in every case it then calls the callback with the result.
     */
    private void execGetNewAccessToken(final CallbackNewAccesstoken callback) {
        LogHelper.d(TAG, "execGetNewAccessToken");
        RequestUtils.NewTokenRequestInterface callbackJson = new RequestUtils.NewTokenRequestInterface() {
            @Override
            public void notifyNewToken(boolean result, FirebaseTokenManager nTokens) {
                if (result) {
                    LogHelper.d(TAG, "execGetNewAccessToken success");
                    FirebaseTokenManager firebaseTokenManager = nTokens;
                    mAccessToken = firebaseTokenManager.getACCESS_TOKEN();
                } else {
                    LogHelper.d(TAG, "execGetNewAccessToken fail");
                }

                if (callback != null) {
                    callback.notifyNewAccessToken(result);
                }
            }
        };

        RequestUtils.getNewAccessToken(context, callbackJson, TAG);
    }
}
