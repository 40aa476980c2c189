/*
 * Keeps a push WebSocket alive in a foreground service and restarts it when needed. Static helpers
 * turn requests into start intents; onStartCommand opens the WebSocketThread once and otherwise
 * only runs connection checks. One shared alarm PendingIntent is used three ways: onCreate sets it
 * repeating, restartService replaces it with a single shot, and stopPushService cancels it.
 * WebSocketThread reports registration to a main-thread Handler, and a registration failure stops
 * the service.
 */
package kr.ne.pridania.SkyPush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import kr.ne.pridania.MyBR.CheckConnectAlarmReceiver;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.RequestUtils;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.NotificationHelper;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

/**
 * Foreground service that owns the private push WebSocket (WebSocketThread). It runs while the user
 * is logged in and local push is on; an alarm (CheckConnectAlarmReceiver) checks the connection
 * every 15 minutes and brings the service back after the process was ended.
 */
public class PushService extends Service {
    private static final String TAG = PushService.class.getSimpleName();

    private static final String ACTION_START = "kr.ne.pridania.SkyPush.action.START";
    /**
     * With a socket already open, only this action does anything; a repeated ACTION_START is
     * ignored.
     */
    private static final String ACTION_CHECK_CONNECT = "kr.ne.pridania.SkyPush.action.CHECK_CONNECT";

    private static final int FOREGROUND_NOTI_ID = 1921;
    /**
     * 15 * 60 * 1000 = 900000 ms. The first check fires one interval after onCreate.
     */
    private static final long CHECK_CONNECT_INTERVAL = 15 * 60 * 1000L;
    private static final long RESTART_DELAY = 3 * 1000L;

    // WebSocketThread messages
    static final int PUSH_REGISTERED = 200;
    /**
     * Compared against msg.what in the handler below. Only the failure code changes anything: it
     * stops the service.
     */
    static final int PUSH_REGISTER_FAILED = 400;

    private WebSocketThread webSocketThread;
    private ConnectivityManager.NetworkCallback networkCallback;

    public static void startPushService(Context context, String from) {
        LogHelper.d(TAG, "startPushService from " + from);
        // Both login and local push must be on here. checkConnectFromBR checks login only.
        if (!SharedPreferenceManager.getLoginStatus(context) || !SharedPreferenceManager.getLocalPushPreference(context)) {
            LogHelper.d(TAG, "startPushService logged out or local push off");
            return;
        }
        sendCommand(context, ACTION_START);
    }

    public static void stopPushService(Context context, String from) {
        LogHelper.d(TAG, "stopPushService from " + from);
        // The alarm is cancelled first so it cannot bring the stopped service back.
        getAlarmManager(context).cancel(checkConnectIntent(context));
        context.stopService(new Intent(context, PushService.class));
    }

    /**
     * From the alarm: reconnects if the socket dropped, or starts the service again.
     */
    public static void checkConnectFromBR(Context context) {
        LogHelper.d(TAG, "checkConnectFromBR");
        if (!SharedPreferenceManager.getLoginStatus(context)) return;
        sendCommand(context, ACTION_CHECK_CONNECT);
    }

    /**
     * Called just before the process is ended: the alarm starts the service again shortly after.
     */
    public static void restartService(Context context) {
        LogHelper.d(TAG, "restartService");
        // This uses the same PendingIntent as the repeating check, so this one-shot alarm replaces
        // it. The next onCreate installs the repeating alarm again.
        getAlarmManager(context).set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + RESTART_DELAY, checkConnectIntent(context));
    }

    private static void sendCommand(Context context, String action) {
        Intent intent = new Intent(context, PushService.class);
        intent.setAction(action);
        // From Android O on, a service started this way must call startForeground soon after;
        // onCreate does this on every start path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent checkConnectIntent(Context context) {
        Intent intent = new Intent(context, CheckConnectAlarmReceiver.class);
        // Request code 0 and the same explicit intent always yield the same PendingIntent. That is
        // what lets set() and cancel() elsewhere find this alarm.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Bound to the main looper, so stopSelf() runs on the main thread whichever thread sends the
     * message.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == PUSH_REGISTERED) {
                LogHelper.d(TAG, "push registered");
            } else if (msg.what == PUSH_REGISTER_FAILED) {
                LogHelper.e(TAG, "push registration failed, stop service");
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.d(TAG, "onCreate");
        startForeground(FOREGROUND_NOTI_ID, new NotificationHelper(this).createNotificationBuilder("service_id_1")
                .setContentTitle(getString(R.string.app_name))
                .setTicker(getString(R.string.app_name))
                .setContentText(getString(R.string.settings_foreground_service_desc))
                .setSmallIcon(R.drawable.app_logo_white)
                .setOngoing(true)
                .build());

        // Inexact, so the system may batch it with other alarms. Each onCreate replaces the
        // previous schedule rather than adding one.
        getAlarmManager(this).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + CHECK_CONNECT_INTERVAL, CHECK_CONNECT_INTERVAL, checkConnectIntent(this));

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Ignored until a socket exists, e.g. while the access token is still being
                // fetched.
                if (webSocketThread != null) webSocketThread.networkConnectivityChanged();
            }
        };
        ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system recreates a sticky service; it is treated as a
        // plain start.
        String action = intent != null ? intent.getAction() : ACTION_START;
        LogHelper.d(TAG, "onStartCommand " + action);
        // Any command opens the socket when none exists, so the alarm's check also serves as a
        // restart.
        if (webSocketThread == null) {
            startWebSocket();
        } else if (ACTION_CHECK_CONNECT.equals(action)) {
            webSocketThread.checkWebSocketConnection();
        }
        return START_STICKY;
    }

    /**
     * The socket registers with the current access token, fetched first when there is none yet.
     */
    private void startWebSocket() {
        String accessToken = FirebaseTokenManager.getInstance().getACCESS_TOKEN();
        if (TextUtils.isEmpty(accessToken)) {
            RequestUtils.getNewAccessToken(this, new RequestUtils.NewTokenRequestInterface() {
                @Override
                public void notifyNewToken(boolean result, FirebaseTokenManager tokenManager) {
                    // The fetch is asynchronous. The null check keeps a socket opened meanwhile by
                    // another start from being replaced.
                    if (result && webSocketThread == null) {
                        openWebSocket(tokenManager.getACCESS_TOKEN());
                    } else if (!result) {
                        LogHelper.e(TAG, "no access token, push not started");
                    }
                }
            }, TAG);
        } else {
            openWebSocket(accessToken);
        }
    }

    private void openWebSocket(String accessToken) {
        // The thread is started before its first connection check so that the check has a running
        // thread to use.
        webSocketThread = new WebSocketThread(this, handler, accessToken);
        webSocketThread.requestStart();
        webSocketThread.checkWebSocketConnection();
    }

    @Override
    public void onDestroy() {
        LogHelper.d(TAG, "onDestroy");
        if (webSocketThread != null) {
            webSocketThread.requestStop();
            // Cleared so the network callback, which may still fire, has no thread to call.
            webSocketThread = null;
        }
        // Drops queued registration results so a late failure cannot call stopSelf() on a
        // destroyed service.
        handler.removeCallbacksAndMessages(null);
        ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients only start the service; it cannot be bound.
        return null;
    }
}
