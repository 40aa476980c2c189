/*
 * Exercises MainActivity after JobSupport.loginToMain, with the database reset before each test.
 * page reads the fragment in R.id.container, homePage swipes the home ViewPager2 with fake drags
 * and returns the resumed page fragment, and tapTile clicks a grid tile. opened then classifies
 * what the tap produced: a started activity first, then a replaced container fragment, then a
 * newly shown dialog. The tests check every home tile's target, switching pages with
 * changeMainMenu, Back and Up, the quick-menu bar, and home-menu editing as stored by DBManager.
 */
package kr.ne.pridania.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Contact.ContactFragment;
import kr.ne.pridania.MainMenuUI.Dial.DialFragment3;
import kr.ne.pridania.MainMenuUI.Home.HomeFragment;
import kr.ne.pridania.MainMenuUI.Home.HomeMenuEditActivity;
import kr.ne.pridania.MainMenuUI.Home.HomeMenuModel;
import kr.ne.pridania.MainMenuUI.Home.HomeMenuPageFragment;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsFragment3;
import kr.ne.pridania.R;
import kr.ne.pridania.db.DBManager;

/** The main screen: home tiles, menu pages (changeMainMenu, Back, Up), the quick menu bar, home-menu editing. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void freshDatabase() throws Exception {
        // Reuses StartAndLoginTest's reset, so each test logs in against the same starting
        // database.
        new StartAndLoginTest().freshDatabase();
    }

    static Fragment page(MainActivity main) {
        // The fragment now in the main container: HomeFragment at home, or whichever page
        // changeMainMenu or a tap put there.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Swipes the home pager, as a finger does, until page p shows; returns that page's grid. */
    static HomeMenuPageFragment homePage(MainActivity main, int p) {
        // The pager lives inside HomeFragment's view, so this only works while home is showing.
        ViewPager2 pager = page(main).getView().findViewById(R.id.homeMenuPager);
        // Waits until the pager is laid out and has a page p; a zero width would make the drag
        // distance below zero.
        JobSupport.waitFor(() -> pager.getWidth() > 0 && pager.getAdapter().getItemCount() > p, 2000);
        // At most four drags, each meant to move one page toward p; the loop stops as soon as p is
        // current.
        for (int tries = 0; tries < 4 && pager.getCurrentItem() != p; tries++) {
            int from = pager.getCurrentItem();
            pager.beginFakeDrag();
            // 60% of the width carries the drag past the halfway point, so it settles on the
            // neighbour: a negative offset goes forward, a positive one back.
            pager.fakeDragBy((from < p ? -0.6f : 0.6f) * pager.getWidth());
            pager.endFakeDrag();
            // Waits for the pager to settle and leave the page it started from before the next
            // drag is tried.
            JobSupport.waitFor(() -> pager.getScrollState() == ViewPager2.SCROLL_STATE_IDLE && pager.getCurrentItem() != from, 2000);
        }
        // ViewPager2 keeps neighbouring pages as child fragments but resumes only the shown one,
        // so the resumed one is page p; null if none is resumed.
        for (Fragment f : page(main).getChildFragmentManager().getFragments()) {
            if (f instanceof HomeMenuPageFragment && f.isResumed()) return (HomeMenuPageFragment) f;
        }
        return null;
    }

    /** Taps the tile at position of a home page's grid, scrolling it into view first. */
    static View tapTile(HomeMenuPageFragment page, int position) {
        RecyclerView grid = page.getView().findViewById(R.id.recyclerView);
        // Scrolling first makes the holder exist, because a RecyclerView only binds holders for
        // rows in view.
        grid.scrollToPosition(position);
        JobSupport.waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null, 2000);
        View tile = grid.findViewHolderForAdapterPosition(position).itemView;
        // The click goes to home_menu_root inside the tile, which holds the tile's click handling,
        // not to the holder's root view.
        tile.findViewById(R.id.home_menu_root).performClick();
        return tile;
    }

    /** What a tap opened: the started activity, the new menu page or a dialog; null for nothing. */
    static String opened(MainActivity main, Dialog before) {
        // Peeks instead of reading, so repeated polling sees the same answer; starts made through
        // the activity or through the application context are both checked.
        Intent started = shadowOf(main).peekNextStartedActivity();
        if (started == null) started = shadowOf(main.getApplication()).peekNextStartedActivity();
        // A component gives its simple class name, e.g. ".ui.FooActivity" becomes "FooActivity";
        // an intent without one, such as a VIEW intent, gives its action.
        if (started != null) return started.getComponent() != null ? started.getComponent().getShortClassName().replaceAll(".*\\.", "") : started.getAction();
        // A tap that switches pages replaces HomeFragment in the container, so the new fragment's
        // class is the target.
        if (!(page(main) instanceof HomeFragment)) return page(main).getClass().getSimpleName();
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a dialog other than the one seen before the tap, and still showing, counts, so a
        // dialog left by an earlier tile is not taken for this one.
        return d != before && d != null && d.isShowing() ? "dialog" : null;
    }

    @Test
    public void eachHomeTileOpensItsTarget() throws Exception {
        ActivityController<MainActivity> controller = JobSupport.loginToMain();
        MainActivity main = controller.get();
        List<String> ids = new ArrayList<>();
        // The stored home-menu order, which the tile order on screen must follow.
        for (HomeMenuModel m : DBManager.getInstance(main).getHomeMenuList()) ids.add(m.menuId);
        int pages = ((ViewPager2) page(main).getView().findViewById(R.id.homeMenuPager)).getAdapter().getItemCount();
        // Ceiling division by 12 tiles per page, e.g. 22 ids give (22 + 11) / 12 = 2 pages.
        assertEquals("pages of 12 tiles: " + ids, (ids.size() + 11) / 12, pages);
        // More than one page, so the swiping in homePage is exercised.
        assertTrue(pages > 1);

        java.util.Map<String, String> targets = new java.util.LinkedHashMap<>();
        List<String> dimmed = new ArrayList<>();
        int n = 0;
        for (int p = 0; p < pages; p++) {
            // The page's own count, since the last page may hold fewer than 12.
            int pageSize = homePage(main, p).adapter.getItemCount();
            for (int i = 0; i < pageSize; i++, n++) {
                // Fetched again for every tile, because the previous tap may have left home and
                // the page fragment seen before may no longer be the resumed one.
                HomeMenuPageFragment page = homePage(main, p);
                Dialog before = ShadowDialog.getLatestDialog();
                View tile = tapTile(page, i);
                // The tile's id comes from the page's "menuList" argument, and n, counting across
                // pages, indexes the stored list.
                String id = page.getArguments().<HomeMenuModel>getParcelableArrayList("menuList").get(i).menuId;
                assertEquals("tile order follows the stored list", ids.get(n), id);
                // A visible no_support_img marks a dimmed tile; nothing opens, so no target is
                // recorded.
                if (tile.findViewById(R.id.no_support_img).getVisibility() == View.VISIBLE) {
                    dimmed.add(id);
                    continue;
                }
                // Records what opened within 5 s, then drains both start queues, dismisses any
                // dialog and returns home, so the next tile's check starts from an empty state.
                JobSupport.waitFor(() -> opened(main, before) != null, 5000);
                targets.put(id, opened(main, before));
                while (shadowOf(main).getNextStartedActivity() != null) { }
                while (shadowOf(main.getApplication()).getNextStartedActivity() != null) { }
                if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
                if (!(page(main) instanceof HomeFragment)) main.changeMainMenu(R.string.action_mainmenu_home);
                JobSupport.waitFor(() -> page(main) instanceof HomeFragment, 2000);
            }
        }
        // Every stored id was tapped once.
        assertEquals(ids.size(), n);
        // the voicemail tile asks to turn voicemail on first while the user's setting is off
        assertTrue(targets.get("vms"), java.util.Arrays.asList("dialog", "VMSListFragment").contains(targets.remove("vms")));
        // A LinkedHashMap keeps tap order, so this string also checks the order of the tiles that
        // opened something.
        assertEquals("{organization=OrganizationFragment2, account_info=SettingsDetailViewActivity, notice=NoticeFragment2, "
                + "call_setting=SettingsDetailViewActivity, dnd=SettingsDetailViewActivity, favorites=FavoriteFragment, "
                + "speed_dial=SpeedDialSettingActivity, call_forward=CallForwardSettingActivity, noti_setting=SettingsDetailViewActivity, "
                + "conference=ConferenceChatRoomFragment, crm=CRMMenuFragment, biz_message=BizMessageListActivity, callback=CallBackFragment, "
                + "fax=android.intent.action.VIEW, video_call=VideoCallHistoryFragment, "
                + "reject_call=BlockListActivity, help_tip=android.intent.action.VIEW, add_site_menu=dialog}", targets.toString());
        // dimmed by the company flags: Firebase chat (chat runs on Parse) and the board (BOARD_LIST off);
        // and the ring-back tone, which the user's line is not subscribed to
        assertEquals(java.util.Arrays.asList("chat", "board", "atalk_ring"), dimmed);
    }

    @Test
    public void menuPagesSwitchAndReturnHome() throws Exception {
        MainActivity main = JobSupport.loginToMain().get();
        assertTrue(page(main) instanceof HomeFragment);
        // The toolbar is hidden at home and shown on the other pages.
        assertEquals(View.GONE, main.findViewById(R.id.toolbar).getVisibility());

        main.changeMainMenu(R.string.action_mainmenu_contact);
        assertTrue(page(main) instanceof ContactFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());
        // Back from a menu page goes home instead of leaving the activity.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue("Back returns home", page(main) instanceof HomeFragment);

        main.changeMainMenu(R.string.action_mainmenu_option);
        assertTrue(page(main) instanceof SettingsFragment3);
        // Up arrives as the android.R.id.home item and also goes home.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue("Up returns home", page(main) instanceof HomeFragment);

        // Back at home asks once, then leaves the app (auto-login is on)
        main.getOnBackPressedDispatcher().onBackPressed();
        // The first Back at home only asks, so the activity keeps running; the second one finishes
        // it.
        assertTrue(!main.isFinishing());
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void quickMenuBarSwitchesPages() throws Exception {
        MainActivity main = JobSupport.loginToMain().get();
        // The quick-menu bar, one child per entry with its label in quick_menu_name.
        LinearLayout bar = main.findViewById(R.id.subMenu);
        assertTrue(bar.isShown());
        List<String> names = new ArrayList<>();
        View keypad = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            String name = ((TextView) bar.getChildAt(i).findViewById(R.id.quick_menu_name)).getText().toString();
            names.add(name);
            // The keypad entry is found by its label rather than its position.
            if (name.equals(main.getString(R.string.action_mainmenu_dial))) keypad = bar.getChildAt(i);
        }
        // Five entries, with home always first, which the last click relies on.
        assertEquals(5, names.size());
        assertEquals(main.getString(R.string.action_mainmenu_home), names.get(0));
        assertNotNull(names.toString(), keypad);
        keypad.performClick();
        assertTrue(page(main) instanceof DialFragment3);
        bar.getChildAt(0).performClick();
        assertTrue(page(main) instanceof HomeFragment);
    }

    @Test
    public void homeMenuEditingKeepsNewOrderAndPageSize() throws Exception {
        MainActivity main = JobSupport.loginToMain().get();
        // The order before editing, compared with the order saved afterwards.
        List<HomeMenuModel> before = DBManager.getInstance(main).getHomeMenuList();
        page(main).getView().findViewById(R.id.homeMenuEditBtn).performClick();
        // The edit button starts HomeMenuEditActivity; that intent is used to build the editor.
        Intent edit = JobSupport.waitForStarted(main, HomeMenuEditActivity.class, 2000);
        assertNotNull(edit);
        HomeMenuEditActivity editor = Robolectric.buildActivity(HomeMenuEditActivity.class, edit).setup().get();
        HomeMenuPageFragment grid = (HomeMenuPageFragment) editor.getSupportFragmentManager().findFragmentById(R.id.container);

        grid.adapter.onRowMoved(0, 2);   // what the drag helper reports when the first tile is dropped third
        ((android.widget.Spinner) editor.findViewById(R.id.home_menu_row_spinner)).setSelection(0);
        // A condition that never holds makes the call return only at its 200 ms timeout, leaving
        // time for the editor to save.
        JobSupport.waitFor(() -> false, 200);

        List<HomeMenuModel> after = DBManager.getInstance(main).getHomeMenuList();
        // Moving position 0 to 2 shifts the next two up: A, B, C becomes B, C, A.
        assertEquals(before.get(1).menuId, after.get(0).menuId);
        assertEquals(before.get(2).menuId, after.get(1).menuId);
        assertEquals(before.get(0).menuId, after.get(2).menuId);
        // The add_site_menu tile stays last whatever order is chosen.
        assertEquals("add_site_menu", after.get(after.size() - 1).menuId);
        assertEquals(4, kr.ne.pridania.Util.SharedPreferenceManager.getHomeMenuItemPageCnt(main));
        // The editor reports RESULT_OK, which tells the main screen to reload its tiles.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }
}
