/*
 * Covers inviting another number into a running one-to-one video call. Before each test,
 * callFromTab places a call from the video-call tab and passes the permission screen. It also
 * binds the call-screen service and builds the call activity, then waits for its waiting text.
 * Each test then calls invite to fill and confirm the in-call invite dialog, and waits for either
 * the success toast or the refusal dialog's message.
 */
package kr.ne.pridania.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kr.ne.pridania.CallUI.WebRtcVideo.VideoCallActivity;
import kr.ne.pridania.CallUI.WebRtcVideo.VideoCallHistoryFragment;
import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.R;

/** Inviting into a running video call: the invite dialog of the call screen asks the signalling server to ring a number. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallInviteJobTest {
    /**
     * Both fields are set in callFromTab before each test and used by invite and the tests.
     */
    private MainActivity main;
    private VideoCallActivity screen;

    @Before
    public void callFromTab() throws Exception {
        main = JobSupport.loginToMain().get();
        VideoCallJobTest.addCameras(main);
        Fragment tab = VideoCallJobTest.openTab(main, R.string.action_mainmenu_webrtc_video_call);
        assertTrue(String.valueOf(tab), tab instanceof VideoCallHistoryFragment);
        tab.getView().findViewById(R.id.call_atalk).performClick();
        // The wait's result is ignored; if the dialog fragment never appears, the getDialog call
        // below fails on null instead.
        JobSupport.waitFor(() -> tab.getChildFragmentManager().findFragmentByTag("WebrtcVideoCallFragment") != null, 2000);
        DialogFragment d = (DialogFragment) tab.getChildFragmentManager().findFragmentByTag("WebrtcVideoCallFragment");
        ((EditText) d.getDialog().findViewById(R.id.inputNumber)).setText(VideoCallJobTest.PEER);
        d.getDialog().findViewById(R.id.callBtn).performClick();
        // Must follow the call tap: the permission screen is the next started activity that tap
        // queued, and it is taken off the queue before the call screen's intent is awaited.
        VideoCallJobTest.permissionScreen(main);
        Intent call = JobSupport.waitForStarted(main, VideoCallActivity.class, 10000);
        assertNotNull("call screen started", call);
        // The binder is registered before the activity is built so the call screen's bindService
        // reaches this service.
        VideoCallJobTest.screenService(main.getApplication());
        screen = Robolectric.buildActivity(VideoCallActivity.class, call).setup().get();
        View waiting = screen.findViewById(R.id.waitingText);
        assertTrue("joined the room", JobSupport.waitFor(() -> waiting.getVisibility() == View.VISIBLE, 10000));
    }

    /** Types the number into the invite dialog and confirms the invite by call; the toast or popup shown after the server's answer. */
    private void invite(String number) {
        screen.findViewById(R.id.button_add_chat_member).performClick();
        // The invite dialog uses the same fragment tag as the tab's call dialog, but it is found
        // in the call activity's own fragment manager.
        JobSupport.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("WebrtcVideoCallFragment") != null, 2000);
        DialogFragment d = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("WebrtcVideoCallFragment");
        ((EditText) d.getDialog().findViewById(R.id.inputSearch)).setText(number);
        d.getDialog().findViewById(R.id.inviteCallBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    }

    @Test
    public void knownNumberInvited() throws Exception {
        invite("07000002001");
        assertTrue("invited", JobSupport.waitFor(() -> screen.getString(R.string.video_conference_invited).equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    /** A number no user has is refused by the server (410) and the screen says so. */
    @Test
    public void unknownNumberRefused() throws Exception {
        invite("09999999999");
        String expected = screen.getString(R.string.video_call_no_atalk_number);
        assertTrue("refused", JobSupport.waitFor(() -> {
            android.app.Dialog latest = ShadowDialog.getLatestDialog();
            // While the server's answer is pending, the latest dialog may be null or lack a
            // message view, and either case only keeps the poll going.
            android.widget.TextView message = latest == null ? null : latest.findViewById(android.R.id.message);
            return message != null && expected.contentEquals(message.getText());
        }, 10000));
    }
}
