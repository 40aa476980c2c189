package kr.ne.pridania.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAddMemberActivity2;
import kr.ne.pridania.MainMenuUI.Chatting.FileShareByChatActivity;
import kr.ne.pridania.MainMenuUI.Common.AvatarViewActivity;
import kr.ne.pridania.MainMenuUI.Common.SendToGatewayActivity;
import kr.ne.pridania.MainMenuUI.Login.LoginActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.ParseChat.Chat.ParseChattingActivity;
import kr.ne.pridania.ParseChat.Sms.ParseSmsActivity;
import kr.ne.pridania.parse.ParseJobs;

/** Text, images and files shared from another app reach a chat or the SMS screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoAppJobTest {

    /** Another app shares through the system's share sheet: the host opens the manifest's target. */
    static Activity share(Intent send) {
        Application app = RuntimeEnvironment.getApplication();
        String target = app.getPackageManager().resolveActivity(send, 0).activityInfo.name;
        assertEquals(SendToGatewayActivity.class.getName(), target);
        return Robolectric.buildActivity(SendToGatewayActivity.class, send).setup().get();
    }

    /** Picks the entry of the choice popup with this label. */
    static void choose(int label) {
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.selectChoiceList);
        String text = RuntimeEnvironment.getApplication().getString(label);
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (text.equals(String.valueOf(rows.getAdapter().getItem(i)))) {
                shadowOf(rows).performItemClick(i);
                return;
            }
        throw new AssertionError("not offered: " + text);
    }

    /**
     * Text shared while the app is closed, by a signed-in user: the chat choice goes through the
     * login screen and the main screen to the room list, where a new chat with a colleague gets
     * the text, sent through Parse.
     */
    @Test
    public void textSharedToNewChatWhileAppClosed() throws Exception {
        ActivityController<MainActivity> first = JobSupport.loginToMain();
        first.pause().stop().destroy();
        Application app = RuntimeEnvironment.getApplication();

        String text = "shared " + System.nanoTime();
        Activity gateway = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
        choose(R.string.action_mainmenu_chactting);
        Intent login = JobSupport.waitForStarted(gateway, LoginActivity.class, 2000);
        assertNotNull("the closed app is opened through its login screen", login);
        assertTrue(gateway.isFinishing());

        LoginActivity relogin = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        JobSupport.showPermissionScreens(app);
        Intent toMain = JobSupport.waitForStarted(relogin, MainActivity.class, 20000);
        assertNotNull("auto-login opens the main screen", toMain);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        Intent pickRoom = JobSupport.waitForStarted(main, FileShareByChatActivity.class, 5000);
        assertNotNull("the main screen passes the share on to the chat rooms", pickRoom);
        assertEquals(text, pickRoom.getStringExtra("share_text"));

        FileShareByChatActivity rooms = Robolectric.buildActivity(FileShareByChatActivity.class, pickRoom).setup().get();
        assertTrue("room list shown", ParseJobs.waitFor(() -> rooms.findViewById(R.id.addChatBtn) != null, 10000));
        rooms.findViewById(R.id.addChatBtn).performClick();
        Intent pick = JobSupport.waitForStarted(rooms, ChatAddMemberActivity2.class, 2000);
        ArrayList<String> members = new ArrayList<>();
        members.add("peer");
        shadowOf(rooms).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("title", "peer")
                .putStringArrayListExtra("result_add_member", members));
        Intent open = ParseJobs.nextStarted(app, ParseChattingActivity.class, 5000);
        assertNotNull("the new chat opens with the share", open);
        ParseChattingActivity chat = Robolectric.buildActivity(ParseChattingActivity.class, open).setup().get();
        ListView list = chat.findViewById(R.id.messagesListView);
        assertTrue("the shared text is sent to the chat", ParseJobs.waitFor(() -> ParseJobs.listHolds(list, text), 20000));
    }

    /** Content another app offers, as its content provider serves it. */
    static Uri offered(String name, byte[] bytes) {
        Uri uri = Uri.parse("content://com.example.gallery/media/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        return uri;
    }

    /** A small real PNG picture. */
    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    static byte[] copied(Uri fileUri) throws Exception {
        return Files.readAllBytes(new File(fileUri.getPath()).toPath());
    }

    /**
     * With the app open: a shared image chosen for SMS opens the SMS screen with a copy of the
     * image; any other file, and a contact card, goes straight to the chat rooms, also as a copy.
     */
    @Test
    public void imageToSmsAndFileToChatWithAppOpen() throws Exception {
        JobSupport.loginToMain();
        byte[] png = png();
        Activity gateway = share(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, offered("photo" + System.nanoTime() + ".png", png)));
        choose(R.string.action_mainmenu_sms);
        Intent sms = JobSupport.waitForStarted(gateway, ParseSmsActivity.class, 10000);
        assertNotNull("the SMS screen opens", sms);
        assertEquals("image", sms.getStringExtra("shareType"));
        ArrayList<Uri> images = sms.getParcelableArrayListExtra("shareImages");
        assertArrayEquals(png, copied(images.get(0)));

        // The avatar view: the SMS screen shows the attached image; a tap opens it full size.
        ParseSmsActivity smsScreen = Robolectric.buildActivity(ParseSmsActivity.class, sms).setup().get();
        ViewGroup attached = smsScreen.findViewById(R.id.attachFileLinearLayout);
        assertTrue("the image is attached", ParseJobs.waitFor(() -> attached.getChildCount() == 1, 10000));
        attached.getChildAt(0).performClick();
        Intent view = JobSupport.waitForStarted(smsScreen, AvatarViewActivity.class, 2000);
        assertNotNull("a tap opens the image view", view);
        AvatarViewActivity avatar = Robolectric.buildActivity(AvatarViewActivity.class, view).setup().get();
        ImageView photo = avatar.findViewById(R.id.chatPhoto);
        assertTrue("the image is shown", ParseJobs.waitFor(() -> photo.getDrawable() != null, 10000));
        assertTrue(!avatar.isFinishing());

        byte[] pdf = "%PDF-1.4 shared".getBytes(StandardCharsets.UTF_8);
        gateway = share(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, offered("doc" + System.nanoTime() + ".pdf", pdf)));
        Intent rooms = JobSupport.waitForStarted(gateway, FileShareByChatActivity.class, 2000);
        assertNotNull("a file goes to the chat rooms", rooms);
        assertEquals("file", rooms.getStringExtra("file_type"));
        ArrayList<Uri> files = rooms.getParcelableArrayListExtra("file_uris");
        assertArrayEquals(pdf, copied(files.get(0)));

        // A contact card with a Korean name goes to the chat rooms as a .vcf file of the same bytes.
        byte[] vcf = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:홍길동\r\nTEL:01012345678\r\nEND:VCARD\r\n".getBytes(StandardCharsets.UTF_8);
        gateway = share(new Intent(Intent.ACTION_SEND).setType("text/x-vcard")
                .putExtra(Intent.EXTRA_STREAM, offered("contact" + System.nanoTime() + ".vcf", vcf)));
        rooms = JobSupport.waitForStarted(gateway, FileShareByChatActivity.class, 5000);
        assertNotNull("a contact card goes to the chat rooms", rooms);
        files = rooms.getParcelableArrayListExtra("file_uris");
        assertArrayEquals(vcf, copied(files.get(0)));
    }

    /** Nobody signed in: the share is refused with the log-out notice and nothing opens. */
    @Test
    public void shareRefusedWhenLoggedOut() throws Exception {
        Activity gateway = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "x"));
        assertTrue(gateway.isFinishing());
        assertEquals(gateway.getString(R.string.toast_now_logout), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(gateway).getNextStartedActivity());
    }
}
