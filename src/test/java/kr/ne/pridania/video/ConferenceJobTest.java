package kr.ne.pridania.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAddMemberActivity2;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.VideoConference.AdminControlInfo;
import kr.ne.pridania.MainMenuUI.VideoConference.ConferenceActivity;
import kr.ne.pridania.MainMenuUI.VideoConference.ConferenceChatRoomFragment;
import kr.ne.pridania.MainMenuUI.VideoConference.CreateConferenceRoomActivity;
import kr.ne.pridania.R;

/**
 * Job 11, video conferences (company LOCALCO: CONFERENCE on, so the tab and the Firebase
 * conference chat): a room created from the conference tab, joined over Firebase signalling
 * with a second member (the app's own signalling and peer client under the peer's ID), its chat,
 * admin controls, drawing board, settings, leaving and deleting rooms.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceJobTest {
    private final List<ConferenceMember> members = new ArrayList<>();
    private MainActivity main;
    private ActivityController<ConferenceActivity> controller;
    private ConferenceActivity screen;
    private String roomKey;

    @Before
    public void signIn() throws Exception {
        main = JobSupport.loginToMain().get();
        kr.ne.pridania.aar.LogHelper.logInit(main, "/tmp", "x.log", true, false); org.robolectric.shadows.ShadowLog.stream = System.out;
        VideoCallJobTest.addCameras(main);
    }

    @After
    public void leaveMembers() {
        for (ConferenceMember m : members) m.leave();
    }

    /** Like JobSupport.waitFor, with the main looper's clock moving on, so delayed posts run. */
    static boolean tick(BooleanSupplier condition, long millis) {
        return JobSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        }, millis);
    }

    /** From the conference tab: the create button, a title, the peer picked, create; the room opens. */
    private void createAndJoin(String title) throws Exception {
        Fragment tab = VideoCallJobTest.openTab(main, R.string.action_mainmenu_video_conference);
        assertTrue(String.valueOf(tab), tab instanceof ConferenceChatRoomFragment);
        tab.getView().findViewById(R.id.addChatBtn).performClick();
        Intent create = JobSupport.waitForStarted(main, CreateConferenceRoomActivity.class, 2000);
        assertNotNull("create screen opened", create);
        CreateConferenceRoomActivity c = Robolectric.buildActivity(CreateConferenceRoomActivity.class, create).setup().get();
        ((EditText) c.findViewById(R.id.roomTitle)).setText(title);
        c.findViewById(R.id.addMemberBtn).performClick();
        Intent pick = JobSupport.waitForStarted(c, ChatAddMemberActivity2.class, 2000);
        assertNotNull("member picker opened", pick);
        ArrayList<String> picked = new ArrayList<>();
        picked.add("peer");
        shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result_add_member", picked));
        c.findViewById(R.id.createRoomBtn).performClick();
        Intent[] conf = new Intent[1];
        assertTrue("conference opened", tick(() -> (conf[0] = JobSupport.nextStarted(c, ConferenceActivity.class)) != null
                || (conf[0] = shadowOf(main.getApplication()).getNextStartedActivity()) != null
                && ConferenceActivity.class.getName().equals(conf[0].getComponent().getClassName()), 10000));
        assertTrue(c.isFinishing());
        roomKey = conf[0].getStringExtra("roomKey");
        controller = Robolectric.buildActivity(ConferenceActivity.class, conf[0]).setup();
        screen = controller.get();
    }

    private ConferenceMember join(String userId) throws Exception {
        ConferenceMember m = new ConferenceMember(main.getApplication(), roomKey, userId);
        members.add(m);
        android.view.ViewGroup remote = screen.findViewById(R.id.remote_video_layout);
        assertTrue("member connects " + m.events, tick(() -> m.connected.contains(JobSupport.USER) && remote.getChildCount() > 0, 15000));
        return m;
    }

    @SuppressWarnings("unchecked")
    private AdminControlInfo control(String userId) throws Exception {
        return ((Map<String, AdminControlInfo>) VideoCallJobTest.field(screen, ConferenceActivity.class, "adminControlInfoHashMap")).get(userId);
    }

    @Test
    public void createJoinWithPeerAndLeave() throws Exception {
        createAndJoin("conf " + System.nanoTime());
        ConferenceMember peer = join("peer");
        assertTrue(peer.events.toString(), peer.events.contains("answerTo:tester") && peer.events.contains("sdp:offer"));

        screen.findViewById(R.id.button_call_disconnect).performClick();
        assertTrue("member sees the user leave", tick(() -> peer.events.contains("gone:tester"), 5000));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void chatMessageShownInTheRoomChat() throws Exception {
        createAndJoin("chat " + System.nanoTime());
        screen.findViewById(R.id.button_chat).performClick();
        tick(() -> screen.findViewById(R.id.chat_fragment_container).getVisibility() == View.VISIBLE, 2000);
        String text = "hello " + System.nanoTime();
        ((EditText) screen.findViewById(R.id.editChatInput)).setText(text);
        screen.findViewById(R.id.chat_msg_send_btn).performClick();
        ListView list = screen.findViewById(R.id.messagesListView);
        assertTrue("message comes back from the room", tick(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (String.valueOf(list.getAdapter().getItem(i)).contains(text)) return true;
            }
            return false;
        }, 10000));
    }

    @Test
    public void adminControlsMemberAndHandsOverAdmin() throws Exception {
        createAndJoin("admin " + System.nanoTime());
        join("peer");
        assertTrue("the creator is admin", tick(() -> screen.findViewById(R.id.adminImg).getVisibility() == View.VISIBLE, 5000));

        screen.findViewById(R.id.adminOptionBtn).performClick();
        screen.findViewById(R.id.allSettingBtn).performClick();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Switch) popup.findViewById(R.id.audio_switch)).setChecked(true);
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("member's mic locked", tick(() -> {
            try {
                AdminControlInfo peer = control("peer");
                return peer != null && "1".equals(peer.mute_disable) && "0".equals(peer.video_disable);
            } catch (Exception e) {
                return false;
            }
        }, 10000));

        screen.findViewById(R.id.adminOptionBtn).performClick();
        screen.findViewById(R.id.changeAdminBtn).performClick();
        AlertDialog change = (AlertDialog) ShadowDialog.getLatestDialog();
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("admin handed to the member", tick(() -> "peer".equals(screen.getAdminId())
                && screen.findViewById(R.id.adminImg).getVisibility() == View.GONE, 10000));
    }
}
