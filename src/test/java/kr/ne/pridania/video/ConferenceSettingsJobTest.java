/*
 * Changes the conference resolution in the settings screen and checks the capture size of the
 * conference screen's peer connection client. The settings activity is built from the intent the
 * conference screen started, and its resolution preference is set to "HD". Its result code and
 * intent are then handed back to the conference screen. The client must report a 1280 by 720
 * capture within 3000 ms.
 */
package kr.ne.pridania.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import kr.ne.pridania.MainMenuUI.VideoConference.AdminControlInfo;
import kr.ne.pridania.MainMenuUI.VideoConference.ConferenceActivity;
import kr.ne.pridania.MainMenuUI.VideoConference.ConferenceSettingActivity;
import kr.ne.pridania.MainMenuUI.VideoConference.PeerConnection.PeerConnectionClient;
import kr.ne.pridania.R;

/** Video conference settings: the resolution chosen in the settings screen sets the camera's capture size. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceSettingsJobTest {
    @Rule
    public final ConferenceJobs c = new ConferenceJobs();

    @Test
    public void resolutionChosenInSettingsSetsCaptureSize() throws Exception {
        c.createAndJoin("settings " + System.nanoTime());
        ConferenceActivity screen = c.screen;
        screen.findViewById(R.id.button_settings).performClick();
        Intent open = kr.ne.pridania.JobSupport.waitForStarted(screen, ConferenceSettingActivity.class, 2000);
        assertNotNull("settings opened", open);
        ConferenceSettingActivity settings = Robolectric.buildActivity(ConferenceSettingActivity.class, open).setup().get();
        // The preferences sit in a framework PreferenceFragment placed in android.R.id.content. It
        // is therefore found through the framework fragment manager, not a support one.
        android.preference.PreferenceFragment prefs = (android.preference.PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        android.preference.ListPreference res = (android.preference.ListPreference) prefs.findPreference(settings.getString(R.string.pref_conference_resolution_key));
        res.setValue("HD");
        // The summary must already read HD right after setValue, with no polling.
        assertEquals("HD", String.valueOf(res.getSummary()));
        // Forwarding the settings screen's own result code and intent plays out its return to the
        // conference screen without finishing either activity.
        shadowOf(screen).receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        // peerConnectionClient is a private field, read by reflection through
        // VideoCallJobTest.field.
        PeerConnectionClient client = (PeerConnectionClient) VideoCallJobTest.field(screen, ConferenceActivity.class, "peerConnectionClient");
        assertTrue("capture size follows", ConferenceJobs.tick(() -> client.getCameraCaptureWdith() == 1280 && client.getCameraCaptureHeight() == 720, 3000));
    }
}
