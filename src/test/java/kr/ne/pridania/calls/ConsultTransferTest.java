/*
 * Drives a consult-then-transfer call from start to finish under Robolectric. The dial tab places
 * a first call to the local SIP peer. The consult popup then holds that call and opens a keypad
 * for a second number, and the transfer button on the second call sends a REFER that names both
 * numbers. Both legs use dial. Each step checks the screen's call statuses and the
 * CallHost.peerSaw counts of what the peer received, so it acts only after the previous step's
 * signalling has gone through.
 */
package kr.ne.pridania.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.CallUI.CallScreenActivity3;
import kr.ne.pridania.CallUI.CallUtil;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;

/** Consult and transfer: in a connected call the user dials a consult call on the in-call keypad, then transfers. */
@RunWith(RobolectricTestRunner.class)
public class ConsultTransferTest {

    /**
     * Each digit maps to a view id formed from "button" plus that character, looked up at run
     * time, so the number may only contain characters that have such a button. The 500 ms advance
     * after the call button runs before the call screen is looked for.
     */
    static void dial(View keypad, String number) {
        for (char ch : number.toCharArray()) {
            CallHost.click(keypad, keypad.getResources().getIdentifier("button" + ch, "id", keypad.getContext().getPackageName()));
        }
        CallHost.click(keypad, R.id.callButton);
        CallHost.advance(500);
    }

    @Test
    public void consultCallThenTransferSendsRefer() throws Exception {
        MainActivity main = JobSupport.loginToMain().get();
        CallHost host = new CallHost();
        // Both numbers share one clock stamp of at most seven digits, not zero-padded. At
        // 1234567890123 ms the first number is 07067890123 and the consulted one 07077890123, so
        // peer counts left from earlier runs don't match.
        String stamp = String.valueOf(System.currentTimeMillis() % 10000000L);
        String first = "0706" + stamp, consulted = "0707" + stamp;
        dial(CallHost.openTab(main, R.string.action_mainmenu_dial).getView(), first);
        CallScreenActivity3 screen = host.openCallScreen(10000);
        assertTrue("first call connects", JobSupport.waitFor(
                () -> screen.getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_CONNECTING, 10000));

        // Consult: the option popup's "input" opens the keypad over the call; the first call goes on hold.
        CallHost.click(screen.getWindow().getDecorView(), R.id.consultButtonWrap);
        // The consult click shows a dialog, and the latest dialog shown is taken to be the option
        // popup, so nothing else may open a dialog in between.
        Dialog options = ShadowDialog.getLatestDialog();
        CallHost.click(options.getWindow().getDecorView(), R.id.selectInputButton);
        // The hold must reach the peer before the second number is dialled, and == 1 demands
        // exactly one recvonly re-INVITE for the first number.
        assertTrue("first call held", JobSupport.waitFor(() -> CallHost.peerSaw("REINVITE", first, "recvonly") == 1, 5000));
        // The consult keypad is a child fragment of the first call's fragment, not of the
        // activity, hence the two-level lookup.
        Fragment firstCall = screen.getSupportFragmentManager().findFragmentById(R.id.mainCallContainer);
        dial(firstCall.getChildFragmentManager().findFragmentById(R.id.container2).getView(), consulted);

        assertTrue("consult call reaches the peer", JobSupport.waitFor(() -> CallHost.peerSaw("INVITE", consulted) == 1, 10000));
        assertTrue("consult call connects", JobSupport.waitFor(
                () -> screen.getSecondCallStatus() == CallUtil.SecondCallStatus.CALL_TYPE_CONSULT_CALL_CONNECTING, 10000));
        // Transfer lives in the second call's fragment. Its visibility is asserted first because
        // performClick alone would also fire on a hidden button.
        View transfer = screen.getSupportFragmentManager().findFragmentById(R.id.secondCallContainer).getView().findViewById(R.id.transferButtonWrap);
        assertEquals(View.VISIBLE, transfer.getVisibility());
        transfer.performClick();

        assertTrue("REFER to the consulted party", JobSupport.waitFor(() -> CallHost.peerSaw("REFER", first, consulted) == 1, 5000));
        assertTrue("transfer done: the peer's NOTIFY ends the first call", JobSupport.waitFor(() -> CallHost.peerSaw("BYE", first) == 1, 8000));
        assertTrue("the call screen closes", JobSupport.waitFor(() -> { CallHost.advance(100); return screen.isFinishing(); }, 8000));
    }
}
