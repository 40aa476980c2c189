/*
 * Bound foreground service that keeps an ongoing-call notification and, on request, a draggable
 * overlay window drawn over other apps. Callers bind through startCallScreenService, which passes
 * the other party's name and number as extras; onBind then promotes the service to foreground with
 * that notification and returns a Messenger. Messages sent to that Messenger register the
 * activity's reply Messenger, rebuild the notification, or show and hide the overlay. In the
 * overlay, the hang-up button sends message 500 back to the registered Messenger, and the other
 * button brings CallScreenActivity3 to the front.
 */
package kr.ne.pridania.CallUI;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import butterknife.ButterKnife;

import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.NotificationHelper;
import kr.ne.pridania.aar.LogHelper;

/**
 * 통화 화면 서비스 클래스 (오버레이)
 */
public class CallScreenService extends Service {
    private static final String TAG = CallScreenService.class.getSimpleName();

    /**
     * Serves both as the foreground notification id and as the notification PendingIntent's
     * request code, so changeOpperUserInfo replaces the same notification instead of adding a new
     * one.
     */
    private static final int FOREGROUND_NOTI_ID = 19790;
    /**
     * Request code for the overlay button's PendingIntent; because it differs from
     * FOREGROUND_NOTI_ID, the two PendingIntents stay distinct even though both target the same
     * activity.
     */
    private static final int SERVICE_UI_ID = 19799;

    /**
     * Values for Message.what that IncomingHandler dispatches on; any other value goes to the base
     * Handler.
     */
    public static final int REQ_MESSENGER = 99;
    public static final int REQ_UPDATE_NOTIFICATION = 100;
    public static final int REQ_SHOW_CALL_SERVICE_WINDOW = 101;
    public static final int REQ_HIDE_CALL_SERVICE_WINDOW = 102;

    private WindowManager windowManager = null;
    /**
     * Overlay layout built by createCallServiceWindow and changed in place by the drag listener
     * before each updateViewLayout.
     */
    private WindowManager.LayoutParams params = null;

    /**
     * Null means no overlay exists; showCallServiceWindow builds one only when it is null, and
     * hideCallServiceWindow removes it and sets it back to null.
     */
    protected View rootView;

    final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Reply channel to the bound activity, set by REQ_MESSENGER; until then it is null and the
     * hang-up button only logs.
     */
    private Messenger activity_messenger = null;

    /**
     * Binds rather than starts the service; BIND_AUTO_CREATE creates it if needed, and the extras
     * reach onBind to build the first notification. The caller must keep serviceConnection so it
     * can pass it to stopCallScreenService.
     */
    public static void startCallScreenService(Context context, ServiceConnection serviceConnection, String displayName, String phoneNumber) {
        Intent intent = new Intent(context, CallScreenService.class);
        intent.putExtra("opperName", displayName);
        intent.putExtra("opperNumber", phoneNumber);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinding the last connection lets the system destroy the service, and onDestroy then
     * removes the overlay; a null connection is ignored.
     */
    public static void stopCallScreenService(Context context, ServiceConnection serviceConnection) {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
    }

    @SuppressLint("HandlerLeak")
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQ_MESSENGER:
                    Bundle bundle = msg.getData();
                    // Expects the sender's Messenger under the key messenger; a message without
                    // that key sets activity_messenger back to null.
                    activity_messenger = bundle.getParcelable("messenger");
                    break;
                case REQ_UPDATE_NOTIFICATION:
                    // Any opperName or opperNumber key missing from the bundle falls back to a
                    // fixed placeholder label.
                    changeOpperUserInfo(msg.getData());
                    break;
                case REQ_SHOW_CALL_SERVICE_WINDOW:
                    showCallServiceWindow();
                    break;
                case REQ_HIDE_CALL_SERVICE_WINDOW:
                    hideCallServiceWindow();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only binding is supported; a startService call ends in this exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        LogHelper.d(TAG, "onDestroy");
        // Removes the overlay before the service goes away so the window is not left attached to
        // the window manager.
        hideCallServiceWindow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogHelper.d(TAG, "onBind");
        // Promotes the service to foreground before handing out the binder, so the call
        // notification is posted as soon as the first client binds.
        startForeground(FOREGROUND_NOTI_ID, createNotification(intent.getStringExtra("opperName"), intent.getStringExtra("opperNumber")));
        return mMessenger.getBinder();
    }

    private Notification createNotification(String opperName, String opperNumber) {
        LogHelper.d(TAG, "createNotification " + opperName + ", " + opperNumber);
        NotificationHelper noti = new NotificationHelper(this);
        // service_id_1 is the notification channel id passed to NotificationHelper.
        Notification.Builder builder = noti.createNotificationBuilder("service_id_1");

        Intent intent = new Intent(this, CallScreenActivity3.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent with the same request code, and
        // FLAG_IMMUTABLE is required from Android 12 onward.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, FOREGROUND_NOTI_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        builder.setSmallIcon(R.drawable.ic_phone_white_24);
        builder.setAutoCancel(false);
        // Marked as ongoing and kept when tapped, so tapping it opens the call screen without
        // removing the notification.
        builder.setOngoing(true);

        builder.setContentTitle(getString(R.string.app_name)+ " "+getString(R.string.call_now_calling));
        // For example, name A and number 123 produce the text A(123).
        builder.setContentText(String.format("%s(%s)", opperName, opperNumber));

        return builder.build();
    }

    private void changeOpperUserInfo(Bundle bundle) {
        if (bundle == null) {
            LogHelper.e(TAG, "changeOpperUserInfo bundle is null");
            return;
        }

        Notification notification = createNotification(bundle.getString("opperName", "알수없음"), bundle.getString("opperNumber", "알수없음"));
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(getApplicationContext());
        // Posting again under FOREGROUND_NOTI_ID replaces the foreground notification in place.
        managerCompat.notify(FOREGROUND_NOTI_ID, notification);
    }

    private void showCallServiceWindow() {
        LogHelper.d(TAG, "showCallServiceWindow");

        // Builds the overlay only when none exists, so repeated show requests never add a second
        // window. Listeners are attached before addView, and if creation fails nothing is added.
        if (rootView == null) {
            if (createCallServiceWindow() == true) {
                setDraggable();
                initComponent();
                windowManager.addView(rootView, params);
            }
        }
    }

    private void hideCallServiceWindow() {
        LogHelper.d(TAG, "hideCallServiceWindow");
        if (rootView != null) {
            // removeView is called only when a view exists; setting rootView to null afterward
            // lets the next show request build a fresh overlay.
            windowManager.removeView(rootView);
        }
        rootView = null;
    }

    /**
     * Screen size captured by the last createCallServiceWindow call; the drag listener uses it as
     * the bounds.
     */
    Point outSize = new Point();
    private boolean createCallServiceWindow() {
        try {
            windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

            outSize = CommUtil.getCurrentWindowMetricsSize(this);
            LogHelper.d(TAG, "createCallServiceWindow "+outSize.toString());

            // TYPE_APPLICATION_OVERLAY is the overlay window type from API 26 (O) onward, and
            // older versions use TYPE_SYSTEM_ERROR. Both need the draw-over-other-apps permission.
            // FLAG_NOT_FOCUSABLE leaves key input to the app underneath.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params = new WindowManager.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
                                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                        PixelFormat.TRANSLUCENT
                );
            }
            else {
                params = new WindowManager.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
                                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                        PixelFormat.TRANSLUCENT
                );
            }

            // With START and TOP gravity, x and y are offsets of the window's top-left corner from
            // the screen's top-left corner.
            params.gravity = Gravity.START | Gravity.TOP;

            // Places the window's corner at the screen centre; for example, a 1080x1920 screen
            // gives (540, 960).
            params.x = outSize.x/2;
            params.y = outSize.y/2;

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.layout_call_service_window, null);
            ButterKnife.bind(this, rootView );

            // Any exception, such as a failed inflate, is logged and returns false, so the overlay
            // is not shown.
            return true;
        }
        catch (Exception ex) {
            LogHelper.e(TAG, "createCallServiceWindow ERR "+ex.getMessage());
        }
        return false;
    }

    /**
     * Moves the overlay by the finger's travel since ACTION_DOWN rather than to the finger's
     * absolute position, and keeps the window on screen.
     */
    private void setDraggable() {
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        // Raw coordinates are relative to the screen, so they stay stable while
                        // the window moves under the finger.
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Example with outSize 1080x1920 and a 300x200 view: down at raw (500,
                        // 900) with params (540, 960), then a move to raw (900, 900), gives x =
                        // 940. Since 940 + 300 > 1080, x becomes 780, and y stays 960.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);

                        if (params.x < 0)
                            params.x = 0;
                        if (params.y < 0)
                            params.y = 0;

                        int vw = rootView.getWidth();
                        int vh = rootView.getHeight();
                        // These clamps run after the zero clamps, so they take effect when the
                        // view is larger than outSize.
                        if (params.x + vw > outSize.x)
                            params.x = outSize.x - vw;
                        if (params.y + vh > outSize.y)
                            params.y = outSize.y - vh;

                        if( rootView != null ) {
                            windowManager.updateViewLayout(rootView, params);
                        }
                        return true;
                }
                // Other actions, such as ACTION_CANCEL, are not consumed.
                return false;
            }

            // Drag start state kept per listener; it is set on ACTION_DOWN and read on each
            // ACTION_MOVE.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
        });
    }

    private void initComponent() {
        // Both button ids must exist in layout_call_service_window, because findViewById is
        // dereferenced directly.
        rootView.findViewById(R.id.hangupBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.d(TAG, "click CallScreenService hangupBtn");

                if (activity_messenger != null) {
                    // 500: hang-up request sent to the bound activity
                    Message msg = Message.obtain(null, 500, 0, 0);
                    try {
                        // A RemoteException means the activity's handler can no longer be reached;
                        // it is printed and the tap is dropped.
                        activity_messenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        rootView.findViewById(R.id.goCallScreenBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.d(TAG, "click CallScreenService goCallScreenBtn");

                Intent intent = new Intent(CallScreenService.this, CallScreenActivity3.class);
                // SINGLE_TOP with CLEAR_TOP brings an existing CallScreenActivity3 to the top
                // instead of stacking a new instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(CallScreenService.this, SERVICE_UI_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
                try {
                    // A cancelled PendingIntent is printed and otherwise ignored, so the tap does
                    // nothing.
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
