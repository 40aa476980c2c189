/*
 * Checks that the room admin can ban a member from the member's video tile. Two Firebase value
 * listeners follow the member's entry under the room's members and the room's entry in that
 * member's video_rooms list, and the ban must delete both. Each node must first be seen with a
 * real value, so that null afterwards means removed rather than never written. The room, the
 * second member and the screen come from the ConferenceJobs rule.
 */
package kr.ne.pridania.video;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import kr.ne.pridania.MainMenuUI.VideoConference.ConferenceActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.Util.SharedPreferenceManager;

/** Video conference admin ban: the admin puts a member out of the room from the member's video tile. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceBanJobTest {
    @Rule
    public final ConferenceJobs c = new ConferenceJobs();

    /** The latest value at a Firebase address ("unread" until the first answer, null once gone). */
    static AtomicReference<Object> watch(String url) {
        AtomicReference<Object> value = new AtomicReference<>("unread");
        new Firebase(url).addValueEventListener(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value.set(snapshot.getValue()); }
            // Cancellation is ignored, so a refused read leaves the holder at "unread" and the
            // waits below run until they time out.
            @Override public void onCancelled(FirebaseError error) { }
        });
        return value;
    }

    @Test
    public void adminBansMember() throws Exception {
        c.createAndJoin("ban " + System.nanoTime());
        c.join("peer");
        ConferenceActivity screen = c.screen;
        AtomicReference<Object> member = watch(FirebaseAddressUtil.URI_FIREBASE_ROOMS + c.roomKey + "/members/peer");
        AtomicReference<Object> listed = watch(FirebaseAddressUtil.URI_FIREBASE_USERS + SharedPreferenceManager.getMyCompany(screen)
                + "/peer/video_rooms/" + c.roomKey);
        // Both nodes must have answered and be non-null before the ban; otherwise a node that
        // never existed would pass the null check afterwards.
        assertTrue("peer is a member", ConferenceJobs.tick(() -> member.get() != null && !"unread".equals(member.get())
                && listed.get() != null && !"unread".equals(listed.get()), 5000));

        // Takes the first child of the remote video layout as the peer's tile, since the peer is
        // the only other member in this room.
        ViewGroup tile = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.remote_video_layout)).getChildAt(0);
        tile.findViewById(R.id.adminControlBtn).performClick();
        tile.findViewById(R.id.banMenu).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The ban must remove both the room membership and the entry in the member's room list;
        // either one left behind keeps the test waiting until it times out.
        assertTrue("peer taken out of the room and off their room list",
                ConferenceJobs.tick(() -> member.get() == null && listed.get() == null, 10000));
    }
}
