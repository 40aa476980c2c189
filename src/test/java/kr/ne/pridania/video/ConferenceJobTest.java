package kr.ne.pridania.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAddMemberActivity2;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.VideoConference.ConferenceActivity;
import kr.ne.pridania.MainMenuUI.VideoConference.ConferenceChatRoomFragment;
import kr.ne.pridania.MainMenuUI.VideoConference.CreateConferenceRoomActivity;
import kr.ne.pridania.R;

/** Job 11, video conferences: the room list, a room created and joined over Firebase signalling. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceJobTest {

    @Test
    public void createRoomFromTabOpensConference() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MainActivity main = JobSupport.loginToMain().get();
        kr.ne.pridania.aar.LogHelper.logInit(main, "/tmp", "x.log", true, false);
        VideoCallJobTest.addCameras(main);
        Fragment tab = VideoCallJobTest.openTab(main, R.string.action_mainmenu_video_conference);
        assertTrue(String.valueOf(tab), tab instanceof ConferenceChatRoomFragment);
        tab.getView().findViewById(R.id.addChatBtn).performClick();
        Intent create = JobSupport.waitForStarted(main, CreateConferenceRoomActivity.class, 2000);
        assertNotNull(create);
        ActivityController<CreateConferenceRoomActivity> cc = Robolectric.buildActivity(CreateConferenceRoomActivity.class, create).setup();
        CreateConferenceRoomActivity c = cc.get();
        String title = "conf " + System.nanoTime();
        ((EditText) c.findViewById(R.id.roomTitle)).setText(title);
        c.findViewById(R.id.addMemberBtn).performClick();
        Intent pick = JobSupport.waitForStarted(c, ChatAddMemberActivity2.class, 2000);
        ArrayList<String> members = new ArrayList<>();
        members.add("peer");
        shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result_add_member", members));
        c.findViewById(R.id.createRoomBtn).performClick();
        Intent[] conf = new Intent[1];
        assertTrue("conference opened", JobSupport.waitFor(() -> (conf[0] = shadowOf(main.getApplication()).getNextStartedActivity()) != null
                && conf[0].getComponent().getClassName().equals(ConferenceActivity.class.getName()), 10000));
        ConferenceActivity screen = Robolectric.buildActivity(ConferenceActivity.class, conf[0]).setup().get();
        JobSupport.waitFor(() -> false, 3000);
    }
}
