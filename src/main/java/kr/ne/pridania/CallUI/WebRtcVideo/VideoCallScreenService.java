/*
 * Keeps a video-call service in the foreground with an ongoing notification and, when another
 * component asks through a Messenger, shows or removes a small draggable overlay window drawn
 * above other apps. Starting or binding the service calls startForeground with a notification
 * whose tap reopens VideoCallActivity. A bound client sends codes that IncomingHandler turns into
 * calls: one hands over the client's own Messenger, which is kept in activity_messenger, and the
 * others add or remove the overlay. The overlay is held in rootView and has a button that brings
 * the call activity back and a hang-up button that forwards a message to the stored client
 * Messenger. When the service is destroyed it removes the overlay.
 */
package kr.ne.pridania.CallUI.WebRtcVideo;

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
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.ButterKnife;

import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.NotificationHelper;
import kr.ne.pridania.aar.LogHelper;

public class VideoCallScreenService extends Service {
    private static final String TAG = VideoCallScreenService.class.getSimpleName();

    // FOREGROUND
    private static final int FOREGROUND_NOTI_ID = 19791;

    // COMMAND
    public final static int REQ_MESSENGER = 99;
    public static final int REQ_UPDATE_NOTIFICATION = 100;
    /**
     * A client puts one of these codes in Message.what to show or remove the overlay, and
     * IncomingHandler matches each one.
     */
    public static final int REQ_SHOW_CALL_SERVICE_WINDOW = 101;
    public static final int REQ_HIDE_CALL_SERVICE_WINDOW = 102;

    private final static int SERVICE_UI_ID = 19809;

    // For communicate with other process
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * The no-argument Handler binds to the looper of the thread that builds the service object,
     * which is the main thread, so the window calls made here touch views on the UI thread.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQ_MESSENGER:
                    // Set MESSENGER OF Activity
                    Bundle bundle = msg.getData();
                    // The client must put its Messenger under the key "messenger". If the key is
                    // absent this stores null, and hang-up clicks are then dropped by the null
                    // check in initComponent.
                    activity_messenger = bundle.getParcelable("messenger");
                    break;

                // Repeated show requests do nothing extra, because showCallServiceWindow skips its
                // work while rootView is set.
                case REQ_SHOW_CALL_SERVICE_WINDOW:
                    showCallServiceWindow();
                    break;

                case REQ_HIDE_CALL_SERVICE_WINDOW:
                    hideCallServiceWindow();
                    break;

                default:
                    // The base Handler ignores any other code.
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Called from Activity
    // --------------------------------------------------------------------------------------------
    public static void startCallScreenService(@NonNull Context context) {
        Intent intent = new Intent(context, VideoCallScreenService.class);
        // Arrives in onStartCommand, which promotes the service to the foreground.
        context.startService(intent);
    }

    public static void stopCallScreenService(@NonNull Context context) {
        Intent intent = new Intent(context, VideoCallScreenService.class);
        // The service only ends once no client is still bound, and onDestroy then removes the
        // overlay.
        context.stopService(intent);
    }

    public static void startCallScreenService(@NonNull Context context, ServiceConnection conn) {
        Intent intent = new Intent(context, VideoCallScreenService.class);
        // BIND_AUTO_CREATE creates the service if needed. onBind then promotes it and returns the
        // messenger binder that conn receives in onServiceConnected.
        context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    public static void stopCallScreenService(@NonNull Context context, ServiceConnection conn) {
        // A null conn is ignored. Unbinding a connection that was never bound makes the framework
        // throw IllegalArgumentException.
        if (conn != null) {
            context.unbindService(conn);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        LogHelper.d(TAG, "onDestroy");

        // Detaches the overlay so it does not stay in the window manager after the service ends.
        // The null check in hideCallServiceWindow covers the case where no overlay was shown.
        hideCallServiceWindow();
        super.onDestroy();
    }

    // Foreground Service 만들기 위함
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        LogHelper.d(TAG, "onBind");
        // Foreground is entered here as well, so a service reached only by binding still holds the
        // ongoing notification.
        startForeground(FOREGROUND_NOTI_ID, createNotification());

        return mMessenger.getBinder();
    }

    // Foreground Service 만들기 위함
    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both entry points post under the same notification id, so starting and binding together
        // leave a single notification.
        startForeground(FOREGROUND_NOTI_ID, createNotification());
        return Service.START_NOT_STICKY;        // 서비스가 강제 종료 후 자동 재시작 하지 않음.
    }

    // --------------------------------------------------------------------------------------------
    // NOTIFICATION
    // --------------------------------------------------------------------------------------------
    private Notification createNotification() {
        LogHelper.d(TAG, "createNotification");
        NotificationHelper noti_helper = new NotificationHelper(this);
        // "service_id_1" is the channel id passed to the helper.
        Notification.Builder builder = noti_helper.createNotificationBuilder("service_id_1");

        // Activity 로 이동하기 위한 Intent
        Intent notificationIntent = new Intent(this, VideoCallActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot. CLEAR_TOP with
        // SINGLE_TOP brings an existing VideoCallActivity to the front instead of stacking a new
        // one. FLAG_IMMUTABLE is required on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        // Notification Style
        builder.setSmallIcon(R.drawable.ic_phone_white_24);

        builder.setAutoCancel(false); // true 는 터치 하면 자동으로 사라짐
        // Ongoing plus no auto-cancel keeps the notification until foreground mode ends.
        builder.setOngoing(true);

        // Notification Text
        builder.setContentTitle(getString(R.string.app_name) + " " +getString(R.string.call_now_calling));
        builder.setContentText("영상 통화");

        return builder.build();
    }

    // Service 용 시스템 윈도우
    private void showCallServiceWindow() {
        LogHelper.d(TAG, "showCallServiceWindow");

        // rootView doubles as the "shown" flag. The order matters: createCallServiceWindow must
        // succeed first, because setDraggable, initComponent and addView all need its rootView and
        // params.
        if (rootView == null) {
            if ( createCallServiceWindow() ) {
                setDraggable();
                initComponent();
                windowManager.addView(rootView, params);
            }
        }
    }

    private void hideCallServiceWindow() {
        LogHelper.d(TAG, "hideCallServiceWindow");

        if (rootView != null) {
            windowManager.removeView(rootView);
        }
        // Clearing the reference makes the next show inflate a fresh view and rebuild params.
        rootView = null;
    }

    // --------------------------------------------------------------------------------------------
    // VIEW
    // --------------------------------------------------------------------------------------------
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    protected View rootView;

    /**
     * Holds the display size, and the drag handler clamps the window against it.
     */
    Point outSize = new Point();
    private boolean createCallServiceWindow() {
        try {
            windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);

            // Get device display size
            outSize = CommUtil.getCurrentWindowMetricsSize(this);
            LogHelper.d(TAG, "createCallServiceWindow " + outSize.toString());

            // From Android O, apps must use TYPE_APPLICATION_OVERLAY for overlays, so older
            // versions take the TYPE_SYSTEM_ERROR branch. FLAG_NOT_FOCUSABLE leaves key focus with
            // the app below while touches on the overlay still reach it.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                        PixelFormat.TRANSLUCENT);
            } else {
                params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                        PixelFormat.TRANSLUCENT);
            }
            // With TOP|START gravity, x and y are offsets from the top-left corner. Half the
            // display puts the window's corner at the centre: a 1080x2340 display gives (540,
            // 1170).
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = outSize.x / 2;
            params.y = outSize.y / 2;

            // A null parent means the layout's root attributes are ignored, and the size comes
            // from the WRAP_CONTENT params.
            rootView = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_call_service_window, null);
            ButterKnife.bind(this, rootView);

        } catch(Exception ex) {
            // Any failure is logged and reported as false, so showCallServiceWindow does not add
            // the view.
            LogHelper.e(TAG, "createCallServiceWindow ERR " + ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     **************************************************************************
     * * 드래그 가능하도록 하기 위한 코드
     **************************************************************************
     */
    private void setDraggable() {
        // Records the window and finger positions at touch-down, then on each move sets the window
        // to the start position plus the finger's travel.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        // Raw coordinates are screen-relative, so they stay fixed while the window
                        // moves under the finger; view-relative values would shift as the window
                        // moves.
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_UP:
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Example: window at (540, 1170), finger down at (600, 1200) and moved to
                        // (650, 1100) gives (590, 1070).
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);

                        if (params.x < 0) {
                            params.x = 0;
                        }
                        if (params.y < 0) {
                            params.y = 0;
                        }
                        // Width and height are the laid-out size of the overlay. The right and
                        // bottom clamps run after the zero clamps, so they take effect last.
                        int width = rootView.getWidth();
                        int height = rootView.getHeight();

                        // Example: on a display 1080 wide, a 300-wide window dragged to x=900 is
                        // pulled back to 780.
                        if (params.x + width > outSize.x) {
                            params.x = outSize.x - width;
                        }
                        if (params.y + height > outSize.y) {
                            params.y = outSize.y - height;
                        }

                        if (rootView != null) {
                            windowManager.updateViewLayout(rootView, params);
                        }

                        return true;
                }

                // Other actions, such as ACTION_CANCEL, are not consumed.
                return false;
            }
        });
    }

    // --------------------------------------------------------------------------------------------
    // UI
    // --------------------------------------------------------------------------------------------
    private void initComponent() {
        rootView.findViewById(R.id.hangupBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.d(TAG, "click CallScreenService hangupBtn");
                // activity_messenger stays null until a client sends REQ_MESSENGER, and until then
                // the click has no effect.
                if (activity_messenger != null) {
                    // 500: hang up request to the activity
                    Message msg = Message.obtain(null, 500, 0, 0);
                    try {
                        activity_messenger.send(msg);
                    } catch (RemoteException e) {
                        // A RemoteException means the client's process or binder is gone. The
                        // click is logged and otherwise ignored.
                        e.printStackTrace();
                    }
                }
            }
        });
        // The listener is attached before the button is hidden, so making it visible again is
        // enough to enable hang-up.
        rootView.findViewById(R.id.hangupBtn).setVisibility(View.GONE);

        ((TextView)rootView.findViewById(R.id.title)).setText("아톡 영상통화");

        rootView.findViewById(R.id.goCallScreenBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.d(TAG, "click CallScreenService goCallScreenBtn");

                // 통화하는 화면으로 이동
                Intent intent = new Intent(kr.ne.pridania.CallUI.WebRtcVideo.VideoCallScreenService.this, VideoCallActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Builds the same intent, flags and request code as the notification tap, so
                // tapping here opens the call screen the same way the notification does.
                PendingIntent pendingIntent = PendingIntent.getActivity(kr.ne.pridania.CallUI.WebRtcVideo.VideoCallScreenService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Written only by the REQ_MESSENGER case and read only by the hang-up click, both on the main
     * thread.
     */
    private Messenger activity_messenger;
}
