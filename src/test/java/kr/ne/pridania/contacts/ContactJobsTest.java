/*
 * Drives the contact and favorites screens end to end under Robolectric: it signs in through the
 * real login form, then opens pages of the main screen. Screens the app starts are not run by
 * themselves. Each test catches the started intent, builds that activity, acts on its views and
 * menus, then hands the finished screen's result back to the starter with receiveResult so the
 * starter reloads. The static helpers here (sign-in, page lookup, adding a contact, finding and
 * tapping rows) are shared by the other contact tests in this package, so their waits and
 * assertions hold there too.
 */
package kr.ne.pridania.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.gun0912.tedpermission.TedPermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.MainMenuUI.Contact.ContactFragment;
import kr.ne.pridania.MainMenuUI.Contact.ContactInputManualActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.Contact.PrivacyContactListFragment;
import kr.ne.pridania.MainMenuUI.Favorite.FavoriteAddActivity;
import kr.ne.pridania.MainMenuUI.Favorite.FavoriteDeleteActivity;
import kr.ne.pridania.MainMenuUI.Favorite.FavoriteFragment;
import kr.ne.pridania.MainMenuUI.Login.LoginActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.parse.ParseJobs;

/** Contacts: the address book page of the main screen and its add form, against the local API. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

    /**
     * Signs in as the given user through the login form. The app's singletons outlive a test in
     * this JVM, so an earlier test's sign-in would log in by itself: it is signed out first, as
     * the app's log-out does.
     */
    public static MainActivity signIn(String user, String password) throws Exception {
        CommUtil.setAutoLogin(RuntimeEnvironment.getApplication(), false, "test signs in anew");
        LoginActivity login = JobSupport.startLogin().get();
        JobSupport.submitLogin(login, user, password);
        // The login screen only starts MainActivity and does not run it; the caught intent is used
        // below to build the main screen, with up to 20 s allowed for sign-in to finish.
        Intent started = JobSupport.waitForStarted(login, MainActivity.class, 20000);
        assertNotNull("login leads to MainActivity", started);
        // setup() runs create, start and resume, so the menu and fragments exist before the caller
        // touches them.
        return Robolectric.buildActivity(MainActivity.class, started).setup().get();
    }

    /**
     * Switches the main screen to the page with the given title resource and returns its fragment,
     * found by the tag "FRAGMENT_TAG_" plus the class's simple name, e.g.
     * "FRAGMENT_TAG_ContactFragment" for ContactFragment. If the fragment has not appeared after 5
     * s, the lookup returns null instead of failing here.
     */
    public static <T extends Fragment> T page(MainActivity main, int title, Class<T> type) {
        main.changeMainMenu(title);
        // The poll covers a fragment transaction that is committed after changeMainMenu returns.
        JobSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_" + type.getSimpleName()) != null, 5000);
        return type.cast(main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_" + type.getSimpleName()));
    }

    /**
     * Returns the first PrivacyContactListFragment among the contact page's child fragments, or
     * null while none is attached. Callers poll it through listed, which treats null as not
     * listed.
     */
    static PrivacyContactListFragment privacyList(ContactFragment contacts) {
        for (Fragment f : contacts.getChildFragmentManager().getFragments())
            if (f instanceof PrivacyContactListFragment) return (PrivacyContactListFragment) f;
        return null;
    }

    /**
     * True when a loaded contact's username equals name. A null fragment or data not loaded yet
     * both count as not listed, so this can be polled from before loading ends.
     */
    static boolean listed(PrivacyContactListFragment list, String name) {
        ArrayList<ContactsInfo> data = list == null ? null : list.getContactData();
        if (data != null) for (ContactsInfo c : data) if (name.equals(c.username)) return true;
        return false;
    }

    /** Adds a private contact through the contact page's add menu and the manual form; returns its name. */
    static String addContact(MainActivity main, ContactFragment contacts) {
        // The add menu opens a choice dialog, and its inputContact entry leads to the manual input
        // form.
        shadowOf(main).clickMenuItem(R.id.menu_add);
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.inputContact).performClick();
        Intent add = JobSupport.waitForStarted(main, ContactInputManualActivity.class, 3000);
        assertNotNull("manual input opens", add);

        ContactInputManualActivity form = Robolectric.buildActivity(ContactInputManualActivity.class, add).setup().get();
        // The nanoTime suffix keeps the names of different runs apart, so a contact left by an
        // earlier run is not taken for this one.
        String name = "Hand " + System.nanoTime();
        ((EditText) form.findViewById(R.id.inputName)).setText(name);
        // The form starts with one number row, child 0 of addNumberLayout. Its number is 0101234
        // followed by nanoTime modulo 10000 without padding: a remainder of 42 gives 010123442,
        // one of 5678 gives 01012345678.
        ViewGroup numbers = form.findViewById(R.id.addNumberLayout);
        ((EditText) numbers.getChildAt(0).findViewById(R.id.inputNumber)).setText("0101234" + (System.nanoTime() % 10000));
        shadowOf(form).clickMenuItem(R.id.menu_save);
        // Saving may raise one more dialog with a choice list. If the latest dialog is still the
        // add choice, or is no longer showing, no such list came up and the step is skipped;
        // otherwise its first row is taken.
        Dialog primary = ShadowDialog.getLatestDialog();
        ListView rows = primary == choice || !primary.isShowing() ? null : primary.findViewById(R.id.selectChoiceList);
        if (rows != null) shadowOf(rows).performItemClick(0);
        // The form finishes only when the save is done, so isFinishing is polled for up to 10 s.
        assertTrue("saved on the server", JobSupport.waitFor(form::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Robolectric does not deliver the form's result to main by itself. Handing it over here
        // is what lets the contact page reload, and the listed check below depends on it.
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertTrue("new contact listed", JobSupport.waitFor(() -> listed(privacyList(contacts), name), 10000));
        return name;
    }

    /**
     * Index of the first adapter row whose ContactsInfo username equals name, or -1 when the list
     * has no adapter yet or no such row. Every item is cast to ContactsInfo, so this suits contact
     * lists only.
     */
    static int rowOf(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (name.equals(((ContactsInfo) list.getAdapter().getItem(i)).username)) return i;
        return -1;
    }

    /** Taps a row as the user does: scrolled into view and laid out, so the row's view exists. */
    public static void tapRow(ListView list, int pos) {
        // The list has no child views until it is measured and laid out. Selecting the row and
        // then laying out at an exact 480 by 800 makes it a child. Its index is pos minus the
        // first visible position: pos 12 with first visible 10 gives child 2.
        list.setSelection(pos);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
    }

    @Test
    public void addContactByHandShowsInPrivacyList() throws Exception {
        MainActivity main = signIn(JobSupport.USER, JobSupport.PASSWORD);
        ContactFragment contacts = page(main, R.string.action_mainmenu_contact, ContactFragment.class);
        assertNotNull("contact page opens", contacts);
        // addContact itself asserts the save, the result and the listing, so this test needs no
        // assertion of its own.
        addContact(main, contacts);
    }

    /** The form's photo camera is opened and cancelled; the contact is still saved, without a photo. */
    @Test
    public void cancelledCameraStillSavesContact() throws Exception {
        ParseJobs.freshFileProvider();
        MainActivity main = signIn(JobSupport.USER, JobSupport.PASSWORD);
        page(main, R.string.action_mainmenu_contact, ContactFragment.class);
        shadowOf(main).clickMenuItem(R.id.menu_add);
        ShadowDialog.getLatestDialog().findViewById(R.id.inputContact).performClick();
        Intent add = JobSupport.waitForStarted(main, ContactInputManualActivity.class, 3000);
        ContactInputManualActivity form = Robolectric.buildActivity(ContactInputManualActivity.class, add).setup().get();

        // The photo control opens a list dialog, and its entry at index 1 is the one this test
        // expects to start the camera.
        form.findViewById(R.id.chatPhoto).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        Intent[] camera = new Intent[1];
        // Each poll drains every intent the form started. A permission screen is built and set up
        // as Android would run it, and an image-capture intent is kept. The wait ends once one has
        // been seen.
        assertTrue("camera opens", JobSupport.waitFor(() -> {
            for (Intent i; (i = shadowOf(form).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && TedPermissionActivity.class.getName().equals(i.getComponent().getClassName()))
                    Robolectric.buildActivity(TedPermissionActivity.class, i).setup();
                else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction())) camera[0] = i;
            }
            return camera[0] != null;
        }, 5000));
        // Returning RESULT_CANCELED with no data stands for backing out of the camera without a
        // picture.
        shadowOf(form).receiveResult(camera[0], Activity.RESULT_CANCELED, null);

        ((EditText) form.findViewById(R.id.inputName)).setText("Hand " + System.nanoTime());
        // The 0107654 prefix keeps this number apart from those addContact makes.
        ViewGroup numbers = form.findViewById(R.id.addNumberLayout);
        ((EditText) numbers.getChildAt(0).findViewById(R.id.inputNumber)).setText("0107654" + (System.nanoTime() % 10000));
        shadowOf(form).clickMenuItem(R.id.menu_save);
        // The add choice dialog was never captured here. If no new dialog came up, the latest one
        // is the photo list, which no longer shows after its pick, so isShowing alone decides
        // whether a choice list is waiting.
        Dialog primary = ShadowDialog.getLatestDialog();
        ListView rows = primary.isShowing() ? primary.findViewById(R.id.selectChoiceList) : null;
        if (rows != null) shadowOf(rows).performItemClick(0);
        assertTrue("saved on the server", JobSupport.waitFor(form::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    /** Favorites: a contact picked on the favorites add screen is listed, then deleted. */
    @Test
    public void favoriteAddListDelete() throws Exception {
        MainActivity main = signIn(JobSupport.USER, JobSupport.PASSWORD);
        // A fresh contact is made first so the favorites add screen has a known row to pick.
        String name = addContact(main, page(main, R.string.action_mainmenu_contact, ContactFragment.class));
        FavoriteFragment favorites = page(main, R.string.action_mainmenu_favorite, FavoriteFragment.class);
        ListView favList = favorites.getView().findViewById(R.id.favoriteListView);

        shadowOf(main).clickMenuItem(R.id.menu_add);
        Intent addIntent = JobSupport.waitForStarted(main, FavoriteAddActivity.class, 3000);
        FavoriteAddActivity add = Robolectric.buildActivity(FavoriteAddActivity.class, addIntent).setup().get();
        // The add screen hosts a ContactFragment under the tag "contactSelect" as its picker; its
        // rows fill in after loading, hence the wait below.
        ContactFragment picker = (ContactFragment) add.getSupportFragmentManager().findFragmentByTag("contactSelect");
        ListView pick = picker.getView().findViewById(R.id.contactsListView);
        assertTrue("contact offered", JobSupport.waitFor(() -> rowOf(pick, name) >= 0, 10000));
        tapRow(pick, rowOf(pick, name));
        // doneSelect confirms the tapped row, and the add screen finishes once the favorite is
        // stored.
        picker.getView().findViewById(R.id.doneSelect).performClick();
        assertTrue("favorite saved", JobSupport.waitFor(add::isFinishing, 10000));
        // The result goes back with no data; receiving it is what lets the favorites page reload.
        shadowOf(main).receiveResult(addIntent, Activity.RESULT_OK, null);
        assertTrue("favorite listed", JobSupport.waitFor(() -> rowOf(favList, name) >= 0, 10000));

        shadowOf(main).clickMenuItem(R.id.menu_delete);
        Intent delIntent = JobSupport.waitForStarted(main, FavoriteDeleteActivity.class, 3000);
        FavoriteDeleteActivity del = Robolectric.buildActivity(FavoriteDeleteActivity.class, delIntent).setup().get();
        ListView delList = del.findViewById(R.id.favorite_delete_list);
        assertTrue(JobSupport.waitFor(() -> rowOf(delList, name) >= 0, 10000));
        tapRow(delList, rowOf(delList, name));
        // The delete button sits in the action bar's custom view and opens a confirmation dialog,
        // whose positive button is clicked next.
        del.getSupportActionBar().getCustomView().findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("favorite deleted", JobSupport.waitFor(del::isFinishing, 10000));
        shadowOf(main).receiveResult(delIntent, Activity.RESULT_OK, shadowOf(del).getResultIntent());
        // The favorites list still on the page is polled until the row has gone after the reload.
        assertTrue("favorite gone", JobSupport.waitFor(() -> rowOf(favList, name) < 0, 10000));
    }
}
