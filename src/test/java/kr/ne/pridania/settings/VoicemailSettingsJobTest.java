/*
 * Drives the voicemail greeting screen end to end for a shared account. It first resets the
 * server: removes any greeting, turns the voicemail flag off, and subscribes the line to voicemail
 * recording. Next it switches voicemail on from the call-settings tile and opens the greeting
 * screen from the list's set button. There it checks the save and preview refusals, fetches the
 * spoken preview and checks it is RIFF audio, then saves. The saved greeting is read back from the
 * server before it is deleted through the confirm dialog.
 */
package kr.ne.pridania.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Home.HomeMenuHelper;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Vms.PreviewVMSPlayerActivity;
import kr.ne.pridania.MainMenuUI.Vms.VMSListFragment;
import kr.ne.pridania.MainMenuUI.Vms.VMSSetActivity;
import kr.ne.pridania.R;

/** The voicemail greeting: checks, spoken preview, save on the server and delete. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailSettingsJobTest {
    /**
     * The account is shared with BusyBlockJobTest, so this test resets the greeting state itself
     * instead of assuming it.
     */
    static final String USER = BusyBlockJobTest.USER, PASSWORD = BusyBlockJobTest.PASSWORD;

    @Test
    public void greetingPreviewedSavedAndDeleted() throws Exception {
        // Deleting first makes the count of exactly one stored greeting after the save hold.
        SettingsJobs.internal("/vms/delete", "user_id", USER);
        // With the flag at "0", the single click on the switch below turns voicemail on.
        SettingsJobs.internal("/post/set_vms_flag.json", "user_id", USER, "vms_flag", "0");
        SettingsJobs.internal("/internal/service_item", "user_id", USER, "VMS", "1");   // the line subscribes to voicemail recording
        // the device plays whatever the server streams: the host's media player knows the URL
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        MainActivity main = SettingsJobs.login(USER, PASSWORD);
        // voicemail switched on in call settings; then the home tile opens the list
        Switch on = SettingsJobs.tile(main, "call_setting").getView().findViewById(R.id.vmsSwitch);
        // The click waits until the switch is enabled, which the test takes as the flag having
        // been read from the server.
        assertTrue("voicemail flag read", JobSupport.waitFor(on::isEnabled, 5000));
        on.performClick();
        // The settings_call_forward_registered toast confirms the switch change reached the
        // server.
        assertTrue("voicemail on", JobSupport.waitFor(() -> main.getString(R.string.settings_call_forward_registered).equals(ShadowToast.getTextOfLatestToast()), 8000));
        HomeMenuHelper.goTargetHomeMenu(main, "vms");
        // The fragment change is asynchronous, so the container is polled until it holds the
        // voicemail list.
        assertTrue("list opened", JobSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VMSListFragment, 8000));
        Fragment vms = main.getSupportFragmentManager().findFragmentById(R.id.container);
        vms.getView().findViewById(R.id.setVmsBtn).performClick();
        VMSSetActivity set = SettingsJobs.follow(main, VMSSetActivity.class);
        TextView title = set.findViewById(R.id.vms_title_text), ment = set.findViewById(R.id.vms_ment_text);

        // title first, then the greeting; no preview without a greeting
        set.findViewById(R.id.saveVmsBtn).performClick();
        // With both fields empty, the title is checked first.
        assertEquals(set.getString(R.string.common_insert_title), ShadowToast.getTextOfLatestToast());
        title.setText("Away");
        set.findViewById(R.id.saveVmsBtn).performClick();
        // With a title but no greeting, save asks for the greeting.
        assertEquals(set.getString(R.string.vms_greeting_enter), ShadowToast.getTextOfLatestToast());
        set.findViewById(R.id.previewBtn).performClick();
        // Preview refuses in the same way while the greeting is empty.
        assertEquals(set.getString(R.string.vms_greeting_enter), ShadowToast.getTextOfLatestToast());

        // The clock makes the greeting unique, so matching the stored ment proves it came from
        // this save.
        String text = "Please leave a message " + System.nanoTime();
        ment.setText(text);
        set.findViewById(R.id.previewBtn).performClick();
        // Preview opens PreviewVMSPlayerActivity, and the audio URL is taken from that intent's
        // extra.
        Intent preview = JobSupport.waitForStarted(set, PreviewVMSPlayerActivity.class, 8000);
        String url = preview.getStringExtra(PreviewVMSPlayerActivity.AUDIO_URL);
        try (InputStream in = new URL(url).openStream()) {
            // The first four bytes must be the RIFF header of a WAV file. ISO-8859-1 maps each
            // byte to exactly one char, so the comparison is byte for byte.
            assertEquals("spoken greeting", "RIFF", new String(in.readNBytes(4), "ISO-8859-1"));
        }
        // The started activity is not launched by itself, so it is built from the captured intent.
        PreviewVMSPlayerActivity player = Robolectric.buildActivity(PreviewVMSPlayerActivity.class, preview).setup().get();
        // The play/pause button becomes enabled once the player is ready.
        assertTrue("playing", JobSupport.waitFor(() -> player.findViewById(R.id.buttonPlayPause).isEnabled(), 5000));
        assertEquals(set.getString(R.string.vms_preview), ((TextView) player.findViewById(R.id.displayNameOrNum)).getText().toString());

        set.findViewById(R.id.saveVmsBtn).performClick();
        // The common_set_completed toast marks the end of the asynchronous save.
        assertTrue("saved", JobSupport.waitFor(() -> set.getString(R.string.common_set_completed).equals(ShadowToast.getTextOfLatestToast()), 8000));
        // After saving, the title shows in the vms_title_list view.
        assertEquals("Away", ((TextView) set.findViewById(R.id.vms_title_list)).getText().toString());
        JSONArray kept = stored();
        // Exactly one greeting is stored because the test deleted any earlier one at its start.
        assertEquals(1, kept.length());
        assertEquals(text, kept.getJSONObject(0).getString("ment"));

        set.findViewById(R.id.deleteBtn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        BusyBlockJobTest.positive(confirm);
        // Hiding vms_info_layout is the sign that the delete has finished.
        assertTrue("deleted", JobSupport.waitFor(() -> set.findViewById(R.id.vms_info_layout).getVisibility() == View.GONE, 8000));
        assertEquals(0, stored().length());
    }

    private static JSONArray stored() throws Exception {
        // Reads the vms_list array that the server returns for USER.
        return new JSONObject(SettingsJobs.internal("/vms/vmsInfo", "user_id", USER)).getJSONArray("vms_list");
    }
}
