package kr.ne.pridania.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.CallUI.WebRtcVideo.VideoCallActivity;
import kr.ne.pridania.CallUI.WebRtcVideo.VideoCallHistoryFragment;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class VideoCallJobTest {

    static Fragment openTab(MainActivity main, int titleRes) {
        ListView menu = main.findViewById(R.id.navigation_drawer_menu);
        String title = main.getString(titleRes);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            Object item = menu.getAdapter().getItem(i);
            try {
                java.lang.reflect.Field f = item.getClass().getDeclaredField("titleResId");
                f.setAccessible(true);
                if (f.getInt(item) == titleRes) {
                    menu.performItemClick(null, i, i);
                    break;
                }
            } catch (Exception e) { throw new RuntimeException(e); }
        }
        JobSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null, 2000);
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens the one TedPermission screen the tap started; with the grant, it calls its listener. */
    static void permissionScreen(android.app.Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("permission screen", next);
        Robolectric.buildActivity(com.gun0912.tedpermission.TedPermissionActivity.class, next).setup();
    }

    /** The device's cameras: a back one and a front one, as camera2 reports them. */
    static void addCameras(android.content.Context context) {
        android.hardware.camera2.CameraManager cm = (android.hardware.camera2.CameraManager) context.getSystemService(android.content.Context.CAMERA_SERVICE);
        int[] facing = {android.hardware.camera2.CameraMetadata.LENS_FACING_BACK, android.hardware.camera2.CameraMetadata.LENS_FACING_FRONT};
        for (int i = 0; i < facing.length; i++) {
            android.hardware.camera2.CameraCharacteristics ch = org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics();
            org.robolectric.shadows.ShadowCameraCharacteristics sc = org.robolectric.shadow.api.Shadow.extract(ch);
            sc.set(android.hardware.camera2.CameraCharacteristics.LENS_FACING, facing[i]);
            sc.set(android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, android.hardware.camera2.CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
            shadowOf(cm).addCamera(String.valueOf(i), ch);
        }
    }

    /** The host's part of bindService: creates the call-screen service and hands on its binder. */
    static kr.ne.pridania.CallUI.WebRtcVideo.VideoCallScreenService screenService(android.app.Application app) {
        Intent bind = new Intent(app, kr.ne.pridania.CallUI.WebRtcVideo.VideoCallScreenService.class);
        kr.ne.pridania.CallUI.WebRtcVideo.VideoCallScreenService service =
                Robolectric.buildService(kr.ne.pridania.CallUI.WebRtcVideo.VideoCallScreenService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        return service;
    }

    @Test
    public void callFromTab() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> c = JobSupport.loginToMain();
        MainActivity main = c.get();
        addCameras(main);
        kr.ne.pridania.aar.LogHelper.logInit(main, "/tmp", "x.log", true, false);
        Fragment tab = openTab(main, R.string.action_mainmenu_webrtc_video_call);
        assertTrue(String.valueOf(tab), tab instanceof VideoCallHistoryFragment);
        tab.getView().findViewById(R.id.call_atalk).performClick();
        JobSupport.waitFor(() -> false, 500);
        DialogFragment d = (DialogFragment) tab.getChildFragmentManager().findFragmentByTag("WebrtcVideoCallFragment");
        assertNotNull(d);
        ((EditText) d.getDialog().findViewById(R.id.inputNumber)).setText("07000001002");
        d.getDialog().findViewById(R.id.callBtn).performClick();
        permissionScreen(main);
        Intent call = JobSupport.waitForStarted(main, VideoCallActivity.class, 10000);
        assertNotNull(call);
        screenService(main.getApplication());
        VideoCallActivity screen = Robolectric.buildActivity(VideoCallActivity.class, call).setup().get();
        android.view.View waiting = screen.findViewById(R.id.waitingText);
        assertTrue("joined the room", JobSupport.waitFor(() -> waiting.getVisibility() == android.view.View.VISIBLE, 10000));
        FarEnd peer = new FarEnd(main, call.getStringExtra("roomKey"), "07000001002");
        try {
            assertTrue("call connects", JobSupport.waitFor(() -> waiting.getVisibility() == android.view.View.INVISIBLE, 10000));
            System.out.println("PEER " + peer.events + " ice=" + peer.ice);
        } finally {
            peer.release();
        }
    }
}
