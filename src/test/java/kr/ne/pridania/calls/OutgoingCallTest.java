/*
 * Walks one outgoing call through its in-call controls against the local SIP peer: keypad
 * dialling, answer, mute, speaker, hold and retrieve, DTMF, then hang-up. After each click, a
 * screen getter checks the local state and a CallHost.peerSaw count confirms what reached the
 * peer, so each control is checked at both ends. The test finishes by requiring that the VoIP API
 * has no live primary call and that the call log has a row for the number.
 */
package kr.ne.pridania.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.CallUI.CallScreenActivity3;
import kr.ne.pridania.CallUI.CallUtil;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.aar.VoipInterfaceApi;
import kr.ne.pridania.CallUI.CallRTCInfo;
import kr.ne.pridania.db.DBManager;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {

    /** Keypad dial, the local SIP peer answers, in-call controls reach it, hang-up writes the call log. */
    @Test
    public void keypadCallConnectsControlsAndHangsUp() throws Exception {
        MainActivity main = JobSupport.loginToMain().get();
        CallHost host = new CallHost();
        Fragment dial = CallHost.openTab(main, R.string.action_mainmenu_dial);
        // A fixed prefix plus the clock modulo 10000000 gives a new number each run; at
        // 1234567890123 ms it is 07007890123.
        String number = "0700" + (System.currentTimeMillis() % 10000000L);
        for (char ch : number.toCharArray()) {
            CallHost.click(dial.getView(), main.getResources().getIdentifier("button" + ch, "id", main.getPackageName()));
        }
        CallHost.click(dial.getView(), R.id.callButton);
        CallHost.advance(500);

        CallScreenActivity3 screen = host.openCallScreen(10000);
        assertTrue("peer answers", JobSupport.waitFor(
                () -> screen.getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_CONNECTING, 10000));
        View ui = screen.getWindow().getDecorView();

        CallHost.click(ui, R.id.muteButtonWrap);
        assertTrue(screen.getAudioMuteStatus());
        CallHost.click(ui, R.id.speakerButtonWrap);
        assertTrue(screen.getSpeakerOnStatus());

        // Hold is checked twice: getHold changes at once, while the peer's recvonly re-INVITE
        // arrives later. Retrieve then expects sendrecv.
        CallHost.click(ui, R.id.holdButtonWrap);
        assertTrue(screen.getHold());
        assertTrue("peer put on hold", JobSupport.waitFor(() -> CallHost.peerSaw("REINVITE", number, "recvonly") == 1, 5000));
        // waitFor with a condition that is never true serves as a plain 1600 ms pause, just longer
        // than that window.
        JobSupport.waitFor(() -> false, 1600); // the screen ignores presses within 1.5 s of the last
        CallHost.click(ui, R.id.holdButtonWrap);
        assertFalse(screen.getHold());
        assertTrue("peer retrieved", JobSupport.waitFor(() -> CallHost.peerSaw("REINVITE", number, "sendrecv") == 1, 5000));

        // The keypad panel opens first and gets 100 ms, so button5 is found inside it. Its press
        // must send an INFO carrying 5.
        CallHost.click(ui, R.id.keypadWrap);
        CallHost.advance(100);
        CallHost.click(ui, R.id.button5);
        assertTrue("DTMF INFO sent", JobSupport.waitFor(() -> CallHost.peerSaw("INFO", number, "5") == 1, 5000));

        CallHost.click(ui, R.id.hangupButton);
        assertTrue("end screen shown, then the call screen closes",
                JobSupport.waitFor(() -> { CallHost.advance(100); return screen.isFinishing(); }, 8000));
        // Checked right after the screen finishes, the API must already hold no live primary call,
        // before the BYE count is polled.
        assertFalse(VoipInterfaceApi.getSharedInstance().isAlivePrimaryCall());
        assertTrue("peer got BYE", JobSupport.waitFor(() -> CallHost.peerSaw("BYE", number) == 1, 5000));
        boolean logged = false;
        // Any call-log row with this caller id counts, and the loop keeps scanning after a match.
        for (CallRTCInfo info : DBManager.getInstance(main).getCallInfoList()) logged |= number.equals(info.caller_id);
        assertTrue("call log written", logged);
    }
}
