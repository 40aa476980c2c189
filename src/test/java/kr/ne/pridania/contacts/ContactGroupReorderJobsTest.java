package kr.ne.pridania.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;



import kr.ne.pridania.JobSupport;
import kr.ne.pridania.chat.FirebaseChatJobsTest;
import kr.ne.pridania.R;
import kr.ne.pridania.MainMenuUI.Contact.ContactFragment;
import kr.ne.pridania.MainMenuUI.Contact.ContactGroupData;
import kr.ne.pridania.MainMenuUI.Contact.ContactGroupListViewActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactGroupReOrderActivity;
import kr.ne.pridania.MainMenuUI.Contact.DragAndDropList.RecyclerListAdapter;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.Util.ServerAddress;

/** Contacts: reordering the groups on the group list's reorder screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactGroupReorderJobsTest {

    /** A request the user's other phone (or a colleague's) makes to the local API; answers 200. */
    static void post(String path, String body) throws Exception {
        FirebaseChatJobsTest.post(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850" + path, body);
    }

    String a, b;
    ContactGroupListViewActivity groups;
    ListView list;
    Intent orderIntent;
    ContactGroupReOrderActivity order;

    /**
     * Two groups (made on the user's other phone) come in the server's order; on the reorder
     * screen the second is dragged above the first, step by step as the touch helper reports it,
     * and the screen sees the change.
     */
    void dragSecondGroupUp() throws Exception {
        a = "Ord A " + System.nanoTime();
        b = "Ord B " + System.nanoTime();
        post("/post/add_contact_group.json", "user_id=" + JobSupport.USER + "&types=PRI&ordernum=5000&group_name=" + FirebaseChatJobsTest.enc(a));
        post("/post/add_contact_group.json", "user_id=" + JobSupport.USER + "&types=PRI&ordernum=5001&group_name=" + FirebaseChatJobsTest.enc(b));
        MainActivity main = ContactJobsTest.signIn(JobSupport.USER, JobSupport.PASSWORD);
        ContactFragment contacts = ContactJobsTest.page(main, R.string.action_mainmenu_contact, ContactFragment.class);
        contacts.getView().findViewById(R.id.groupBtn).performClick();
        Intent listIntent = JobSupport.waitForStarted(main, ContactGroupListViewActivity.class, 3000);
        groups = Robolectric.buildActivity(ContactGroupListViewActivity.class, listIntent).setup().get();
        list = groups.findViewById(R.id.groupListView);
        assertTrue("both listed", JobSupport.waitFor(() -> ContactManageJobsTest.groupRow(list, b) >= 0, 10000));
        assertTrue("in the server's order", ContactManageJobsTest.groupRow(list, a) < ContactManageJobsTest.groupRow(list, b));

        shadowOf(groups).clickMenuItem(R.id.menu_reorder);
        orderIntent = JobSupport.waitForStarted(groups, ContactGroupReOrderActivity.class, 3000);
        assertNotNull("reorder screen opens", orderIntent);
        order = Robolectric.buildActivity(ContactGroupReOrderActivity.class, orderIntent).setup().get();
        Fragment f = order.getSupportFragmentManager().findFragmentById(R.id.content);
        RecyclerListAdapter adapter = (RecyclerListAdapter) ((RecyclerView) f.getView()).getAdapter();
        assertTrue("order unchanged at first", order.isSameOrder());
        for (int i = ContactManageJobsTest.groupRow(list, b); i > ContactManageJobsTest.groupRow(list, a); i--)
            adapter.onItemMove(i, i - 1);
        assertTrue("the screen sees the new order", !order.isSameOrder());
    }

    /** The moved groups are saved; the reloaded list keeps the new order. */
    @Test
    public void groupReorderIsSaved() throws Exception {
        dragSecondGroupUp();
        shadowOf(order).clickMenuItem(R.id.menu_add);
        assertTrue("saved on the server", JobSupport.waitFor(order::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(order).getResultCode());
        shadowOf(groups).receiveResult(orderIntent, Activity.RESULT_OK, null);
        assertTrue("new order kept", JobSupport.waitFor(() -> ContactManageJobsTest.groupRow(list, b) >= 0
                && ContactManageJobsTest.groupRow(list, b) < ContactManageJobsTest.groupRow(list, a), 10000));
    }

    /**
     * One of the groups is deleted on the user's other phone before the save: the server refuses
     * its update, so the screen says the save failed and stays open.
     */
    @Test
    public void refusedReorderShowsFailure() throws Exception {
        dragSecondGroupUp();
        for (ContactGroupData g : orderIntent.<ContactGroupData>getParcelableArrayListExtra("groupItemInfo"))
            if (a.equals(g.group_name)) post("/post/delete_contact_group.json", "user_id=" + JobSupport.USER + "&group_id=" + g.group_id);
        shadowOf(order).clickMenuItem(R.id.menu_add);
        String failed = order.getString(R.string.settings_push_change_mode_fail);
        assertTrue("the failure is shown", JobSupport.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertFalse("the screen stays open", order.isFinishing());
    }
}
