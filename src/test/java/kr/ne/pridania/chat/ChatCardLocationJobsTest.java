/*
 * Drives a signed-in 1:1 chat room through two attachment flows under Robolectric: a contact taken
 * from a fake phone book is sent as a vCard file message, and a place typed into the map picker is
 * sent as a location message. Each flow taps an attachment entry, builds the activity the room
 * started, acts on it, and hands that activity's result back to the room with receiveResult,
 * because nothing else passes results between the built activities. A text marker is sent first,
 * and rowAfter and rowOfText search the message adapter for rows added after it.
 */
package kr.ne.pridania.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.ContactsContract;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;

import com.gun0912.tedpermission.TedPermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.FirebaseChat.ChatAddMap.ChatAddMapActivity;
import kr.ne.pridania.FirebaseChat.ChatContactVCF.ContactVCFListActivity;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.MainMenuUI.Chatting.ChattingActivity;
import kr.ne.pridania.contacts.ContactJobsTest;
import kr.ne.pridania.contacts.ContactManageJobsTest;

/** Chat over Firebase: a contact card from the phone's contacts and a location, each sent as a message. */
@RunWith(RobolectricTestRunner.class)
public class ChatCardLocationJobsTest {

    /**
     * Scans adapter rows strictly after index from and returns the first whose type equals type
     * and whose message starts with "http". Rows with a null or non-address message are skipped.
     * With from = -1 (marker not found) the scan starts at row 0; a null adapter or no match gives
     * -1.
     */
    static int rowAfter(ListView messages, int from, String type) {
        Adapter a = messages.getAdapter();
        for (int i = from + 1; a != null && i < a.getCount(); i++) {
            ChatMessagesInfo m = (ChatMessagesInfo) a.getItem(i);
            if (type.equals(m.getMessage_type()) && m.getMessage() != null && m.getMessage().startsWith("http")) return i;
        }
        return -1;
    }

    /**
     * Returns the first row whose chat_message equals text exactly, or -1 when there is none or no
     * adapter.
     */
    static int rowOfText(ListView messages, String text) {
        Adapter a = messages.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++)
            if (text.equals(((ChatMessagesInfo) a.getItem(i)).chat_message)) return i;
        return -1;
    }

    /**
     * The contact-card entry, "my contacts": after the contacts permission the phone's contacts
     * are listed, the ticked one is written as a vCard and sent as a file message. The map entry
     * (the device has Play services) returns a place that is sent as a location message.
     */
    @Test
    public void contactCardAndLocationSent() throws Exception {
        // nanoTime makes each run's contact distinct from contacts left by earlier runs.
        ContactManageJobsTest.PhoneBook.name = "Card " + System.nanoTime();
        // For example, a nanoTime ending in 12345 gives 12345 % 9000 = 3345, then 1000 + 3345 =
        // 4345, so the number is "010-7777-4345".
        ContactManageJobsTest.PhoneBook.number = "010-7777-" + (1000 + System.nanoTime() % 9000);
        // Registers PhoneBook under the contacts authority so the app's contact queries read the
        // name and number set above; this has to happen before the contact list activity runs its
        // query.
        Robolectric.setupContentProvider(ContactManageJobsTest.PhoneBook.class, ContactsContract.AUTHORITY);
        ChattingActivity room = ChatImageJobsTest.openPeerRoom();
        ListView messages = room.findViewById(R.id.messagesListView);
        // The room's later file and map rows are searched only after this marker's row.
        String marker = "card follows " + System.nanoTime();
        FirebaseChatJobsTest.say(room, marker);

        ChatImageJobsTest.attach(room, R.id.add_contact_vcf);
        Dialog kinds = ShadowDialog.getLatestDialog();
        // Row 0 of the chooser dialog's list is the "my contacts" entry.
        shadowOf((ListView) kinds.findViewById(R.id.selectChoiceList)).performItemClick(0);
        // The permission request is read from the application's started-activity queue, not from
        // the room's.
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("contacts permission asked", TedPermissionActivity.class.getName(), ask.getComponent().getClassName());
        // Running the permission activity through setup lets the permission flow finish, after
        // which the room starts the contact list.
        Robolectric.buildActivity(TedPermissionActivity.class, ask).setup();
        // Waits up to 3000 ms for the room to start the contact list activity.
        Intent listIntent = JobSupport.waitForStarted(room, ContactVCFListActivity.class, 3000);
        assertNotNull("phone contacts open", listIntent);
        ContactVCFListActivity list = Robolectric.buildActivity(ContactVCFListActivity.class, listIntent).setup().get();
        ListView phone = list.findViewById(R.id.contactList);
        // Contacts load asynchronously, so this polls for up to 5 s until the list has at least
        // one row.
        assertTrue("phone contact listed", JobSupport.waitFor(() -> phone.getAdapter() != null && phone.getAdapter().getCount() > 0, 5000));
        ContactJobsTest.tapRow(phone, 0);
        // The add button lives in the action bar's custom view, not in the activity layout.
        list.getSupportActionBar().getCustomView().findViewById(R.id.add_button).performClick();
        // The list finishes only after writing the vCard and setting its result, so finishing is
        // the completion signal.
        assertTrue("vCard written", JobSupport.waitFor(list::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // receiveResult matches on the same intent the room started for result, so listIntent must
        // be the one passed here.
        shadowOf(room).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        // The marker's row is looked up again on every poll, so rows arriving before the card do
        // not move the anchor.
        assertTrue("contact card sent as a file", JobSupport.waitFor(() -> rowAfter(messages, rowOfText(messages, marker), "file") >= 0, 15000));
        ChatMessagesInfo card = (ChatMessagesInfo) messages.getAdapter().getItem(rowAfter(messages, rowOfText(messages, marker), "file"));
        assertTrue("a vCard", card.getOriginFileName().endsWith(".vcf"));

        // Registering a package under the Play services name lets the app's availability check
        // pass, so the map entry starts the map picker.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        // The index of the current last row; rowAfter counts only rows added after it.
        int before = messages.getAdapter().getCount() - 1;
        ChatImageJobsTest.attach(room, R.id.add_map);
        Intent mapIntent = JobSupport.waitForStarted(room, ChatAddMapActivity.class, 3000);
        assertNotNull("map picker opens", mapIntent);
        ChatAddMapActivity map = Robolectric.buildActivity(ChatAddMapActivity.class, mapIntent).setup().get();
        ((EditText) map.findViewById(R.id.mapPlaceName)).setText("City Hall");
        ((EditText) map.findViewById(R.id.mapLatitude)).setText("37.5663");
        ((EditText) map.findViewById(R.id.mapLongitude)).setText("126.9779");
        // Sending sets RESULT_OK with the place in the result intent, which the room receives on
        // the next step.
        map.findViewById(R.id.mapSendBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        shadowOf(room).receiveResult(mapIntent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        // Waits up to 15 s for a "map" row whose message is an http address.
        assertTrue("location message shows", JobSupport.waitFor(() -> rowAfter(messages, before, "map") >= 0, 15000));
    }
}
