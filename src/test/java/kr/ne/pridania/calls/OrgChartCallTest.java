/*
 * Drives one outgoing VoIP call from the organization chart to hang-up. The test signs in, opens
 * the org tab, picks the colleague and builds the detail screen that this starts, then taps its
 * call button. CallHost feeds the service intents to VOIPService and opens the call screen it
 * requests, while the SIP peer's log is read to confirm that INVITE and BYE reached the far end.
 * The log counts are taken just before dialing, so lines left over from earlier calls cannot
 * satisfy the checks.
 */
package kr.ne.pridania.calls;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.chat.FirebaseChatJobsTest;
import kr.ne.pridania.R;
import kr.ne.pridania.CallUI.CallScreenActivity3;
import kr.ne.pridania.CallUI.CallUtil;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Organization.OrgUserDetailViewActivity;
import kr.ne.pridania.MainMenuUI.Organization.OrganizationFragment2;
import kr.ne.pridania.aar.VoipInterfaceApi;
import kr.ne.pridania.contacts.ContactJobsTest;

@RunWith(RobolectricTestRunner.class)
public class OrgChartCallTest {

    /** The colleague fbpeer (stubs/api/seed.json): the chart row shows "name (ext)"; the detail's call button dials the VoIP number (sip_id). */
    static final String PEER_VOIP = "07000002002";

    /** A colleague's detail opened from the org chart: its call button dials the VoIP number, the SIP far end answers, hang-up sends BYE. */
    @Test
    public void orgChartDetailCallConnectsAndHangsUp() throws Exception {
        // Goes through the full login flow and takes the MainActivity that the login started.
        MainActivity main = JobSupport.loginToMain("fbtester", "fb1234").get();
        // One CallHost collects the service and activity starts for this call only.
        CallHost host = new CallHost();
        OrganizationFragment2 chart = ContactJobsTest.page(main, R.string.action_mainmenu_organization, OrganizationFragment2.class);
        ListView org = chart.getView().findViewById(R.id.org_list);
        FirebaseChatJobsTest.pickPeer(org);
        Intent detail = JobSupport.waitForStarted(main, OrgUserDetailViewActivity.class, 3000);
        assertNotNull("user detail opens", detail);
        OrgUserDetailViewActivity view = Robolectric.buildActivity(OrgUserDetailViewActivity.class, detail).setup().get();

        // Baselines for both methods; the log keeps growing over runs, so only lines added after
        // this point count as this call's.
        long invites = CallHost.peerSaw("INVITE", PEER_VOIP), byes = CallHost.peerSaw("BYE", PEER_VOIP);
        CallHost.click(view.getWindow().getDecorView(), R.id.callBtn);
        // Pumps the started intents into VOIPService until it asks for the call screen, then
        // creates that screen with its CallScreenService bound.
        CallScreenActivity3 screen = host.openCallScreen(10000);
        assertTrue("far end got the INVITE", JobSupport.waitFor(() -> CallHost.peerSaw("INVITE", PEER_VOIP) > invites, 10000));
        // The first call reaching CALL_TYPE_CONNECTING is the state this test takes as the far end
        // having answered.
        assertTrue("far end answers", JobSupport.waitFor(
                () -> screen.getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_CONNECTING, 10000));

        CallHost.click(screen.getWindow().getDecorView(), R.id.hangupButton);
        // Each poll advances the looper clock by 100 ms, so the animations and delayed posts that
        // end in finish() get to run.
        assertTrue("call screen closes", JobSupport.waitFor(() -> { CallHost.advance(100); return screen.isFinishing(); }, 8000));
        // Once hung up, the VoIP library holds no live primary call.
        assertFalse(VoipInterfaceApi.getSharedInstance().isAlivePrimaryCall());
        assertTrue("far end got BYE", JobSupport.waitFor(() -> CallHost.peerSaw("BYE", PEER_VOIP) > byes, 5000));
    }
}
