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

import kr.ne.pridania.FirebaseChat.FirebaseChatManager;
import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAddMemberActivity2;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.VideoConference.AdminControlInfo;
import kr.ne.pridania.MainMenuUI.VideoConference.ConferenceActivity;
import kr.ne.pridania.MainMenuUI.VideoConference.ConferenceChatRoomFragment;
import kr.ne.pridania.MainMenuUI.VideoConference.CreateConferenceRoomActivity;
import kr.ne.pridania.R;

import org.junit.rules.ExternalResource;

/**
 * What the video conference job tests share (company LOCALCO: CONFERENCE on, so the conference
 * tab and the Firebase conference chat; PARSE_CONFERENCE is never set by the login): a room made
 * from the conference tab and joined over Firebase signalling, and a second member (the app's
 * own signalling and peer client under the peer's ID). One job a test class: each class runs in
 * a JVM of its own, like the app's process, since the chat manager keeps the first application.
 * As a test rule it signs in before each test and lets the added members leave after it.
 */
class ConferenceJobs extends ExternalResource {
    /**
     * Holds every member a test adds, whether through join or directly, so after() lets each one
     * leave.
     */
    final List<ConferenceMember> members = new ArrayList<>();
    MainActivity main;
    ActivityController<ConferenceActivity> controller;
    ConferenceActivity screen;
    String roomKey;

    @Override
    protected void before() throws Throwable {
        // Signing in and adding cameras happen before every test, since each test opens screens of
        // the signed-in main activity.
        main = JobSupport.loginToMain().get();
        VideoCallJobTest.addCameras(main);
    }

    @Override
    protected void after() {
        // Members leave after the test so their signalling and peer connections do not outlive it.
        for (ConferenceMember m : members) m.leave();
    }

    /** Like JobSupport.waitFor, with the main looper's clock moving on, so delayed posts run. */
    static boolean tick(BooleanSupplier condition, long millis) {
        return JobSupport.waitFor(() -> {
            // Each poll moves the paused main looper's clock by 50 ms. Without this, posts delayed
            // on it would never run.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        }, millis);
    }

    /** From the conference tab: the create button, a title, the peer picked, create; the room opens. */
    void createAndJoin(String title) throws Exception {
        Fragment tab = VideoCallJobTest.openTab(main, R.string.action_mainmenu_video_conference);
        // This tab is only a ConferenceChatRoomFragment when the company has CONFERENCE on.
        assertTrue(String.valueOf(tab), tab instanceof ConferenceChatRoomFragment);
        tab.getView().findViewById(R.id.addChatBtn).performClick();
        Intent create = JobSupport.waitForStarted(main, CreateConferenceRoomActivity.class, 2000);
        assertNotNull("create screen opened", create);
        // Robolectric only records started intents, so each started screen is built by hand from
        // its intent.
        CreateConferenceRoomActivity c = Robolectric.buildActivity(CreateConferenceRoomActivity.class, create).setup().get();
        ((EditText) c.findViewById(R.id.roomTitle)).setText(title);
        c.findViewById(R.id.addMemberBtn).performClick();
        Intent pick = JobSupport.waitForStarted(c, ChatAddMemberActivity2.class, 2000);
        assertNotNull("member picker opened", pick);
        ArrayList<String> picked = new ArrayList<>();
        // "peer" is the ID that join("peer") later signs in under, so the member joins as an
        // invited one.
        picked.add("peer");
        shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result_add_member", picked));
        c.findViewById(R.id.createRoomBtn).performClick();
        // A one-element array lets the lambda hand back the intent it matched.
        Intent[] conf = new Intent[1];
        // The manager starts the room from the application context it keeps (the process's first).
        android.app.Application app = (android.app.Application) VideoCallJobTest.field(
                FirebaseChatManager.getInstance(main), FirebaseChatManager.class, "context");
        // getNextStartedActivity takes one intent off the queue each poll. Any other activity
        // started from the application before the conference screen is passed over.
        assertTrue("conference opened", tick(() -> (conf[0] = shadowOf(app).getNextStartedActivity()) != null
                && ConferenceActivity.class.getName().equals(conf[0].getComponent().getClassName()), 10000));
        // The create screen finishes once the room is created.
        assertTrue(c.isFinishing());
        // The room key from the "roomKey" extra is what join, control and the delete test go by.
        roomKey = conf[0].getStringExtra("roomKey");
        // The controller is kept so a test can pause, stop and destroy the conference screen
        // itself.
        controller = Robolectric.buildActivity(ConferenceActivity.class, conf[0]).setup();
        screen = controller.get();
    }

    ConferenceMember join(String userId) throws Exception {
        ConferenceMember m = new ConferenceMember(main.getApplication(), roomKey, userId);
        members.add(m);
        android.view.ViewGroup remote = screen.findViewById(R.id.remote_video_layout);
        // The member counts as connected once ICE with the signed-in user is up and the screen
        // shows at least one remote view. This is allowed up to 15 s.
        assertTrue("member connects " + m.events, tick(() -> m.connected.contains(JobSupport.USER) && remote.getChildCount() > 0, 15000));
        return m;
    }

    @SuppressWarnings("unchecked")
    AdminControlInfo control(String userId) throws Exception {
        // A private map read by reflection. It gives null while the user has no entry.
        return ((Map<String, AdminControlInfo>) VideoCallJobTest.field(screen, ConferenceActivity.class, "adminControlInfoHashMap")).get(userId);
    }
}
