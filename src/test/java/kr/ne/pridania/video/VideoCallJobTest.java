/*
 * Exercises one-to-one video calls in both directions against the signalling server. Outgoing
 * tests use createFromTab, which opens the drawer tab, fills the call dialog, passes the
 * permission screen and returns the call screen's intent. Incoming tests first have the peer
 * create a call over HTTP and join it as a FarEnd. They then feed an FCM message through the
 * messaging and VOIP services to obtain the notification's full-screen intent. The static helpers
 * are shared with the conference and invite tests.
 */
package kr.ne.pridania.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.gun0912.tedpermission.TedPermissionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.CallUI.WebRtcVideo.VideoCallActivity;
import kr.ne.pridania.CallUI.WebRtcVideo.VideoCallHistoryFragment;
import kr.ne.pridania.CallUI.WebRtcVideo.VideoCallScreenService;
import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.R;

/**
 * Direct video calls: from the video-call tab a call is created, the far end (the app's
 * own signalling client under the peer's number) joins through the local socket.io server and
 * the call connects over the WebRTC engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallJobTest {
    /**
     * Typed into the call dialog, used as the far end's number and sent as local_device_id when
     * the peer creates a call; the history tests expect it as remote_device_id.
     */
    static final String PEER = "07000001002";

    /**
     * Every FarEnd made through farEnd is added here, so releaseFarEnds releases it after each
     * test, even one that fails partway.
     */
    private final List<FarEnd> farEnds = new ArrayList<>();
    private MainActivity main;

    @Before
    public void signIn() throws Exception {
        main = JobSupport.loginToMain().get();
        addCameras(main);
    }

    @After
    public void releaseFarEnds() {
        for (FarEnd f : farEnds) f.release();
    }

    /** The device's cameras: a back one and a front one, as camera2 reports them. */
    static void addCameras(Context context) {
        CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        int[] facing = {CameraMetadata.LENS_FACING_BACK, CameraMetadata.LENS_FACING_FRONT};
        for (int i = 0; i < facing.length; i++) {
            CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics sc = Shadow.extract(ch);
            sc.set(CameraCharacteristics.LENS_FACING, facing[i]);
            sc.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
            // Camera ids come from the loop index, so the back camera is "0" and the front camera
            // "1", both reporting the FULL hardware level.
            shadowOf(cm).addCamera(String.valueOf(i), ch);
        }
    }

    /** Taps the drawer's menu entry with the given title, as the user opens a tab. */
    static Fragment openTab(MainActivity main, int titleRes) throws Exception {
        ListView menu = main.findViewById(R.id.navigation_drawer_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            Object item = menu.getAdapter().getItem(i);
            // Drawer items are matched on their private titleResId field through reflection; an
            // item class without that field throws NoSuchFieldException and fails the test.
            Field f = item.getClass().getDeclaredField("titleResId");
            f.setAccessible(true);
            if (f.getInt(item) == titleRes) {
                // Clicked with a null view, using i as both position and id; only the first
                // matching item is clicked.
                menu.performItemClick(null, i, i);
                break;
            }
        }
        // If no item matched, nothing is clicked and the returned fragment is whatever the
        // container already holds, possibly null. Callers assert its type.
        JobSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null, 2000);
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens the one TedPermission screen a tap started; with the grant, it calls its listener. */
    static void permissionScreen(Activity from) {
        // getNextStartedActivity removes the oldest started intent from the queue. This must
        // therefore run right after the tap that opened the permission screen, before anything
        // else is started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("permission screen", next);
        Robolectric.buildActivity(TedPermissionActivity.class, next).setup();
    }

    /** The host's part of bindService: creates the call-screen service and hands on its binder. */
    static VideoCallScreenService screenService(Application app) {
        Intent bind = new Intent(app, VideoCallScreenService.class);
        VideoCallScreenService service = Robolectric.buildService(VideoCallScreenService.class, bind).create().get();
        // Makes the shadow application answer bindService for this intent with the service's
        // component and binder. A call screen built afterwards then connects to this same
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        return service;
    }

    static Object field(Object o, Class<?> c, String name) throws Exception {
        // The field is looked up on the given class c, not on o's runtime class, so a field
        // declared in a superclass can be reached. A wrong name throws NoSuchFieldException.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The tab's create button of the given kind, the number typed, the send tapped: the started call screen. */
    private Intent createFromTab(int button) throws Exception {
        Fragment tab = openTab(main, R.string.action_mainmenu_webrtc_video_call);
        assertTrue(String.valueOf(tab), tab instanceof VideoCallHistoryFragment);
        tab.getView().findViewById(button).performClick();
        // The wait's result is not checked; a dialog fragment that never appears makes getDialog
        // below fail on null.
        JobSupport.waitFor(() -> tab.getChildFragmentManager().findFragmentByTag("WebrtcVideoCallFragment") != null, 2000);
        DialogFragment d = (DialogFragment) tab.getChildFragmentManager().findFragmentByTag("WebrtcVideoCallFragment");
        ((EditText) d.getDialog().findViewById(R.id.inputNumber)).setText(PEER);
        d.getDialog().findViewById(R.id.callBtn).performClick();
        // The tap starts the permission screen first, so it is taken and set up here before the
        // call screen's intent is awaited for up to 10000 ms.
        permissionScreen(main);
        Intent call = JobSupport.waitForStarted(main, VideoCallActivity.class, 10000);
        assertNotNull("call screen started", call);
        return call;
    }

    private FarEnd farEnd(String roomKey) throws Exception {
        FarEnd f = new FarEnd(main, roomKey, PEER);
        farEnds.add(f);
        return f;
    }

    /** The peer's side creates a call to this user on the server, as its app does (2300). */
    static String peerCreatesCall() throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                kr.ne.pridania.Util.ServerAddress.HTTPS_SERVER_ADDRESS + ":9815/api/createCall").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // The body names PEER as the local device and the fixed number as the remote one, written
        // as UTF-8 bytes.
        c.getOutputStream().write(("{\"local_device_id\":\"" + PEER + "\",\"remote_device_id\":\"07000001001\"}").getBytes("UTF-8"));
        // HttpURLConnection.getInputStream throws an IOException on an error status, so a refused
        // call fails the test at this line.
        String body = new String(c.getInputStream().readAllBytes(), "UTF-8");
        // The response must be a JSON object with a roomKey string; otherwise JSONObject throws.
        return new org.json.JSONObject(body).getString("roomKey");
    }

    /**
     * The incoming call as the device delivers it: the FCM message to the app's messaging
     * service, the VOIP service it starts, and the full-screen intent of the notification posted.
     */
    private Intent incomingCall(String roomKey) throws Exception {
        Application app = main.getApplication();
        kr.ne.pridania.Service.MyGcmListenerService fcm = Robolectric.buildService(kr.ne.pridania.Service.MyGcmListenerService.class).create().get();
        // The message data gives the type, the caller number PEER, the room key, a fresh random
        // uuid and isInviteCall "0".
        fcm.onMessageReceived(new com.google.firebase.messaging.RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("type", "video_call").addData("from_number", PEER).addData("roomKey", roomKey)
                .addData("uuid", java.util.UUID.randomUUID().toString()).addData("isInviteCall", "0").build());
        Intent voip = null, next;
        // Drains every service intent started so far and keeps the last one aimed at VOIPService;
        // all other services are skipped.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (kr.ne.pridania.Service.VOIPService.class.getName().equals(next.getComponent().getClassName())) voip = next;
        }
        assertNotNull("VOIP service started", voip);
        // VOIPService is created and sent one start command with flags 0 and start id 1, after
        // which the notification is polled for.
        Robolectric.buildService(kr.ne.pridania.Service.VOIPService.class, voip).create().startCommand(0, 1);
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array lets the polling lambda store what it finds, because captured locals
        // must be effectively final.
        android.app.PendingIntent[] full = new android.app.PendingIntent[1];
        assertTrue("incoming call notification", JobSupport.waitFor(() -> {
            for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
                // Each pass keeps the last notification that has a full-screen intent.
                if (n.fullScreenIntent != null) full[0] = n.fullScreenIntent;
            }
            return full[0] != null;
        }, 10000));
        // Returns the intent wrapped by the PendingIntent, so it can build the call screen
        // directly.
        return shadowOf(full[0]).getSavedIntent();
    }

    @Test
    public void callFromTabConnectsSwitchesCameraShowsFloatingWindowAndHangsUp() throws Exception {
        Intent call = createFromTab(R.id.call_atalk);
        // The atalk button gives inviteType "call"; smsAndShareInvitesOpenTheCallScreen checks the
        // other two kinds.
        assertEquals("call", call.getStringExtra("inviteType"));
        // Bound before the activity is built so the call screen's bindService finds it; the
        // floating-window checks read its fields later.
        VideoCallScreenService service = screenService(main.getApplication());
        org.robolectric.android.controller.ActivityController<VideoCallActivity> controller =
                Robolectric.buildActivity(VideoCallActivity.class, call).setup();
        VideoCallActivity screen = controller.get();
        View waiting = screen.findViewById(R.id.waitingText);
        // The far end is created only after the waiting text shows, which this test takes as the
        // screen having joined the room.
        assertTrue("joined the room", JobSupport.waitFor(() -> waiting.getVisibility() == View.VISIBLE, 10000));

        FarEnd peer = farEnd(call.getStringExtra("roomKey"));
        // Connected means the screen has hidden its waiting text and the far end's ICE state is
        // CONNECTED, both within 10000 ms.
        assertTrue("call connects", JobSupport.waitFor(() -> waiting.getVisibility() == View.INVISIBLE
                && peer.ice == org.webrtc.PeerConnection.IceConnectionState.CONNECTED, 10000));
        assertTrue(peer.events.toString(), peer.events.contains("sdp:offer"));

        // Camera switch: the front camera (mirrored) becomes the back one.
        Object local = field(screen, VideoCallActivity.class, "localRender");
        // Before the tap the switchCamera field must hold TRUE; afterwards the local renderer's
        // mirror field must turn FALSE.
        assertEquals(Boolean.TRUE, field(screen, VideoCallActivity.class, "switchCamera"));
        screen.findViewById(R.id.button_call_switch_camera).performClick();
        assertTrue("camera switched", JobSupport.waitFor(() -> {
            try {
                // mirror is read as a SurfaceViewRenderer field, and a reflection error counts as
                // not yet switched, so the 5000 ms poll continues.
                return Boolean.FALSE.equals(field(local, org.webrtc.SurfaceViewRenderer.class, "mirror"));
            } catch (Exception e) {
                return false;
            }
        }, 5000));

        // Leaving the screen shows the floating call window; coming back hides it.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        // Overlay drawing is allowed first, then the screen goes through pause and stop; the
        // service's rootView must become non-null within 3000 ms.
        controller.pause().stop();
        assertTrue("floating window shown", JobSupport.waitFor(() -> {
            try {
                return field(service, VideoCallScreenService.class, "rootView") != null;
            } catch (Exception e) {
                return false;
            }
        }, 3000));
        controller.restart().resume();
        // A condition that is never true makes this wait run out its 200 ms, which serves only as
        // a pause before rootView is checked for null.
        JobSupport.waitFor(() -> false, 200);
        assertEquals(null, field(service, VideoCallScreenService.class, "rootView"));

        // The video settings open from the call with the capture format in use.
        screen.findViewById(R.id.button_settings).performClick();
        Intent settings = JobSupport.waitForStarted(screen, kr.ne.pridania.CallUI.VideoCallSettingsActivity.class, 3000);
        assertNotNull("video settings opened", settings);
        kr.ne.pridania.CallUI.VideoCallSettingsActivity settingsScreen =
                Robolectric.buildActivity(kr.ne.pridania.CallUI.VideoCallSettingsActivity.class, settings).setup().get();
        // The call's settings screen must show a subtitle describing a 1280 by 720 capture at 30
        // frames per second.
        assertEquals("1280 x 720, 30 fps", String.valueOf(settingsScreen.getSupportActionBar().getSubtitle()));

        screen.findViewById(R.id.button_call_disconnect).performClick();
        assertTrue("far end told of the hang-up", JobSupport.waitFor(() -> peer.events.stream().anyMatch(e -> e.startsWith("hangupFrom:")), 5000));
        assertTrue(JobSupport.waitFor(screen::isFinishing, 3000));
    }

    @Test
    public void incomingCallRejected() throws Exception {
        String roomKey = peerCreatesCall();
        FarEnd caller = farEnd(roomKey);
        // The ring is delivered only once the far end's joinCode reads 200, so the caller has
        // joined before this user answers or refuses.
        assertTrue(JobSupport.waitFor(() -> caller.joinCode == 200, 5000));
        Intent ring = incomingCall(roomKey);
        // The full-screen intent asks the call screen to receive a call, and the receive panel
        // must be visible before deny is tapped.
        assertEquals("receive_call", ring.getStringExtra("call_action"));
        screenService(main.getApplication());
        VideoCallActivity screen = Robolectric.buildActivity(VideoCallActivity.class, ring).setup().get();
        View receive = screen.findViewById(R.id.receive_videocall_fragement_container);
        assertEquals(View.VISIBLE, receive.getVisibility());
        screen.findViewById(R.id.denyButton).performClick();
        assertTrue("caller told of the rejection", JobSupport.waitFor(() -> caller.events.stream().anyMatch(e -> e.startsWith("reject:")), 5000));
        // Asserted without polling, after the caller has seen the rejection.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void incomingCallAcceptedConnects() throws Exception {
        String roomKey = peerCreatesCall();
        FarEnd caller = farEnd(roomKey);
        assertTrue(JobSupport.waitFor(() -> caller.joinCode == 200, 5000));
        Intent ring = incomingCall(roomKey);
        screenService(main.getApplication());
        VideoCallActivity screen = Robolectric.buildActivity(VideoCallActivity.class, ring).setup().get();
        screen.findViewById(R.id.acceptButton).performClick();
        View waiting = screen.findViewById(R.id.waitingText);
        assertTrue("call connects", JobSupport.waitFor(() -> caller.ice == org.webrtc.PeerConnection.IceConnectionState.CONNECTED
                && waiting.getVisibility() == View.INVISIBLE, 10000));
        // On the accepted path the caller must have an sdp:answer event, and the receive panel
        // must be GONE.
        assertTrue(caller.events.toString(), caller.events.contains("sdp:answer"));
        assertEquals(View.GONE, screen.findViewById(R.id.receive_videocall_fragement_container).getVisibility());

        // hung up: the callee's history shows the caller's number and the call's end
        screen.findViewById(R.id.button_call_disconnect).performClick();
        // From the callee's side, the far end's event starts with hangup: rather than the
        // hangupFrom: that the outgoing test waits for.
        assertTrue("call ended", JobSupport.waitFor(() -> caller.events.stream().anyMatch(e -> e.startsWith("hangup:")), 5000));
        Fragment tab = openTab(main, R.string.action_mainmenu_webrtc_video_call);
        ListView list = tab.getView().findViewById(R.id.callListView);
        // The adapter may be missing or empty at first, so the test polls up to 10000 ms for a row
        // before reading row 0.
        assertTrue("history loaded", JobSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
        assertEquals(PEER, ((kr.ne.pridania.CallUI.WebRtcVideo.VideoCallLogInfo) list.getAdapter().getItem(0)).remote_device_id);
        // Opens the history view for row 0; its end-time text must not be empty.
        list.performItemClick(null, 0, 0);
        Activity view = Robolectric.buildActivity(kr.ne.pridania.CallUI.WebRtcVideo.VideoCallHistoryViewActivity.class,
                JobSupport.waitForStarted(main, kr.ne.pridania.CallUI.WebRtcVideo.VideoCallHistoryViewActivity.class, 2000)).setup().get();
        assertTrue("end time shown", ((android.widget.TextView) view.findViewById(R.id.callEndTimeTxt)).getText().length() > 0);
    }

    @Test
    public void smsAndShareInvitesOpenTheCallScreen() throws Exception {
        // Each kind reopens the tab and goes through the whole dialog and permission path, one
        // after the other on the same main activity.
        Intent sms = createFromTab(R.id.call_sms);
        assertEquals("sms", sms.getStringExtra("inviteType"));
        Intent share = createFromTab(R.id.call_share);
        assertEquals("share", share.getStringExtra("inviteType"));
        assertTrue(share.getStringExtra("share_message").contains(share.getStringExtra("roomKey")));
    }

    @Test
    public void historyViewAndDelete() throws Exception {
        // A call created from the peer's side gives this user's history a row to show, view and
        // delete.
        String roomKey = peerCreatesCall();
        Fragment tab = openTab(main, R.string.action_mainmenu_webrtc_video_call);
        ListView list = tab.getView().findViewById(R.id.callListView);
        assertTrue("history loaded", JobSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
        kr.ne.pridania.CallUI.WebRtcVideo.VideoCallLogInfo first = (kr.ne.pridania.CallUI.WebRtcVideo.VideoCallLogInfo) list.getAdapter().getItem(0);
        assertEquals("the far end, from this user's side", PEER, first.remote_device_id);

        list.performItemClick(null, 0, 0);
        Intent view = JobSupport.waitForStarted(main, kr.ne.pridania.CallUI.WebRtcVideo.VideoCallHistoryViewActivity.class, 2000);
        assertNotNull("history view opened", view);
        Activity viewScreen = Robolectric.buildActivity(kr.ne.pridania.CallUI.WebRtcVideo.VideoCallHistoryViewActivity.class, view).setup().get();
        assertEquals(first.call_create_time, ((android.widget.TextView) viewScreen.findViewById(R.id.displayCallStartTime)).getText().toString());

        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_delete));
        Intent del = JobSupport.waitForStarted(main, kr.ne.pridania.CallUI.WebRtcVideo.VideoCallHistoryDeleteActivity.class, 2000);
        assertNotNull("delete screen opened", del);
        org.robolectric.android.controller.ActivityController<kr.ne.pridania.CallUI.WebRtcVideo.VideoCallHistoryDeleteActivity> dc =
                Robolectric.buildActivity(kr.ne.pridania.CallUI.WebRtcVideo.VideoCallHistoryDeleteActivity.class, del).setup();
        ListView delList = dc.get().findViewById(R.id.callhistory_delete_list);
        // Row 0 of the delete list is selected by a click carrying the adapter's view for that
        // row.
        delList.performItemClick(delList.getAdapter().getView(0, null, delList), 0, 0);
        dc.get().getSupportActionBar().getCustomView().findViewById(R.id.delete_button).performClick();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete screen must finish within 10000 ms and leave RESULT_OK as its result code.
        assertTrue("deleted", JobSupport.waitFor(() -> dc.get().isFinishing(), 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(dc.get()).getResultCode());
        // Starts at -1 so the poll can tell a callback that has not run from one that found
        // nothing. The callback resets it to 0 and counts rows whose idx equals the deleted row's.
        int[] left = {-1};
        kr.ne.pridania.CallUI.WebRtcVideo.VideoCallUtil.getCallLog(main).done(l -> {
            left[0] = 0;
            for (kr.ne.pridania.CallUI.WebRtcVideo.VideoCallLogInfo x : l) if (x.idx == first.idx) left[0]++;
        });
        assertTrue(JobSupport.waitFor(() -> left[0] >= 0, 10000));
        // Checks the server's log rather than the screen: no row may still carry the deleted idx.
        assertEquals("row gone from the server's log", 0, left[0]);
    }
}
