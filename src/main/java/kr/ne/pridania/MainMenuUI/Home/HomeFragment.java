/*
 * Builds the home screen from a header fragment chosen by member type and a ViewPager2 of
 * menu-tile pages. onViewCreated adds the header once under a tag, attaches a fresh page adapter
 * and calls refreshHomeMenu. refreshHomeMenu reads the menu rows from DBManager, fills their
 * display data and cuts them into pageList, which the adapter reads directly. Adding, editing or
 * deleting a custom site and an OK from the edit screen all end in refreshHomeMenu. The update
 * methods pass service changes to whichever header type is attached, and do nothing when there is
 * none.
 */
package kr.ne.pridania.MainMenuUI.Home;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.R;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * The home page: a header for the member type (HomeMenuTopPersonal for normal members, HomeMenuTopBiz
 * for CRM/CTI members, HomeMenuTop otherwise) above pages of menu tiles read from the stored home
 * menu list. MainActivity forwards its service state changes here.
 */
public class HomeFragment extends Fragment {
    private static final String TAG = HomeFragment.class.getSimpleName();
    /**
     * The header is found again under this tag, both by the check in onViewCreated and by
     * getTopFragment.
     */
    private static final String TAG_HOME_TOP = "home_top";
    /**
     * A menu id with this prefix marks a user-added site; the rest of the id is the creation time
     * in milliseconds (see addCustomSite).
     */
    private static final String CUSTOM_SITE_PREFIX = "custome-site-";

    private ViewPager2 homeMenuPager;
    private TextView homePageIndicator;
    /**
     * totalMenuList holds every shown menu in stored order and is also sent to the edit screen.
     * pageList holds the same menus cut into pages. Both are rebuilt together in refreshHomeMenu.
     */
    private final ArrayList<HomeMenuModel> totalMenuList = new ArrayList<>();
    private final ArrayList<ArrayList<HomeMenuModel>> pageList = new ArrayList<>();
    /**
     * Null from onDestroyView until the next onViewCreated; refreshHomeMenu checks it and does
     * nothing meanwhile.
     */
    private HomePageAdapter pageAdapter;

    public HomeFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        homeMenuPager = (ViewPager2) view.findViewById(R.id.homeMenuPager);
        homePageIndicator = (TextView) view.findViewById(R.id.homePageIndicator);
        homeMenuPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                showPageIndicator(position);
            }
        });

        view.findViewById(R.id.homeMenuEditBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), HomeMenuEditActivity.class);
                // The filled list, with labels and badges, goes to the edit screen as parcelables.
                intent.putParcelableArrayListExtra("menuList", totalMenuList);
                launcher_home_menu_edit.launch(intent);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header is added once; a kept child fragment gets its view back by itself.
        if (getChildFragmentManager().findFragmentByTag(TAG_HOME_TOP) == null) {
            // commitNow adds the header at once, so getTopFragment can find it as soon as
            // onViewCreated returns.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.homeTopContainer, createTopFragment(), TAG_HOME_TOP)
                    .commitNow();
        }

        // Using the view's lifecycle ties the adapter to the view, which is destroyed in
        // onDestroyView, rather than to the fragment.
        pageAdapter = new HomePageAdapter(getChildFragmentManager(), getViewLifecycleOwner().getLifecycle());
        homeMenuPager.setAdapter(pageAdapter);
        refreshHomeMenu();
    }

    @Override
    public void onDestroyView() {
        // Dropping the adapter removes the page fragments along with the view (MainActivity
        // detaches this page when another menu is shown).
        homeMenuPager.setAdapter(null);
        pageAdapter = null;
        super.onDestroyView();
    }

    private Fragment createTopFragment() {
        // With no stored user or member type, the empty string matches no type and HomeMenuTop is
        // used.
        UserInfo userInfo = DBManager.getInstance(getContext()).selectUserInfo();
        String memberType = (userInfo != null && userInfo.member_type != null) ? userInfo.member_type : "";
        if (CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_NORMAL.getType().equals(memberType)) {
            return new HomeMenuTopPersonal();
        } else if (CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CRM.getType().equals(memberType)
                || CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CTI.getType().equals(memberType)) {
            return new HomeMenuTopBiz();
        }
        return new HomeMenuTop();
    }

    private Fragment getTopFragment() {
        // A detached fragment gives null, so the update methods do nothing.
        if (!isAdded()) return null;
        return getChildFragmentManager().findFragmentByTag(TAG_HOME_TOP);
    }

    /**
     * Registered as a field, since the Activity Result API needs registration before the fragment
     * is created. Only RESULT_OK reloads; a cancel keeps the current pages.
     */
    ActivityResultLauncher<Intent> launcher_home_menu_edit = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        refreshHomeMenu();
                    }
                }
            });

    /**
     * Re-reads the stored menu list, fills in the label, icon, support flag and badge of each
     * entry and splits it into pages of the stored page size.
     */
    public void refreshHomeMenu() {
        if (!isAdded() || pageAdapter == null) return;

        totalMenuList.clear();
        List<HomeMenuModel> dbList = DBManager.getInstance(getContext()).getHomeMenuList();
        // Entries that fillMenuItem rejects are hidden but are not deleted from the database.
        for (HomeMenuModel menu : dbList) {
            if (fillMenuItem(menu)) {
                totalMenuList.add(menu);
            }
        }

        int pageCnt = SharedPreferenceManager.getHomeMenuItemPageCnt(getContext());
        // A stored size of zero or less falls back to 12; a step of 0 in the loop below would
        // never end.
        if (pageCnt <= 0) pageCnt = 12;

        pageList.clear();
        for (int i = 0; i < totalMenuList.size(); i += pageCnt) {
            // With 25 menus and 12 per page, the loop yields three pages: 0–12, 12–24 and 24–25.
            // Each subList is copied because it is only a view of totalMenuList, which the next
            // refresh clears.
            pageList.add(new ArrayList<>(totalMenuList.subList(i, Math.min(i + pageCnt, totalMenuList.size()))));
        }
        LogHelper.d(TAG, "refreshHomeMenu menu = " + totalMenuList.size() + ", pages = " + pageList.size());

        // A new generation of item ids makes the pager replace every page fragment with the new
        // tiles.
        pageAdapter.rebuild();
        showPageIndicator(homeMenuPager.getCurrentItem());
    }

    /** Returns false for an id no home menu set knows, which is then left out. */
    private boolean fillMenuItem(HomeMenuModel menu) {
        // A row with no id is dropped.
        if (menu.menuId == null) return false;

        if (menu.menuId.startsWith(CUSTOM_SITE_PREFIX)) {
            // A custom site shows the user's site name with a shared icon; it has no name
            // resource.
            menu.menuName = menu.siteName;
            menu.iconResId = R.drawable.ic_custom_site;
        } else {
            int[] res = findMenuResource(menu.menuId);
            if (res == null) {
                LogHelper.e(TAG, "unknown home menu " + menu.menuId);
                return false;
            }
            menu.menuNameResId = res[0];
            // The label is resolved now, in the language currently in effect.
            menu.menuName = getString(res[0]);
            menu.iconResId = res[1];
        }
        // The support flag and the badge count are looked up again for each id on every refresh.
        menu.isSupportMenu = HomeMenuHelper.isSupportHomeMenu(getActivity(), menu.menuId);
        menu.badgeCnt = HomeMenuHelper.getHomeMenuBadgeCnt(getActivity(), menu.menuId);
        return true;
    }

    /** Label and icon of a menu id from the three member-type sets initHomeMenu uses. */
    private static int[] findMenuResource(String menuId) {
        // The sets are searched in the order ORG, NORMAL, CTI, and the first match wins. The
        // result is a pair: the name resource, then the icon resource.
        for (HomeMenuHelper.HOME_MENU_ENUM_ATALK_ORG m : HomeMenuHelper.HOME_MENU_ENUM_ATALK_ORG.values()) {
            if (m.name().equals(menuId)) return new int[]{m.getMenuNameResId(), m.getMenuIconResId()};
        }
        for (HomeMenuHelper.HOME_MENU_ENUM_ATALK_NORMAL m : HomeMenuHelper.HOME_MENU_ENUM_ATALK_NORMAL.values()) {
            if (m.name().equals(menuId)) return new int[]{m.getMenuNameResId(), m.getMenuIconResId()};
        }
        for (HomeMenuHelper.HOME_MENU_ENUM_ATALK_CTI m : HomeMenuHelper.HOME_MENU_ENUM_ATALK_CTI.values()) {
            if (m.name().equals(menuId)) return new int[]{m.getMenuNameResId(), m.getMenuIconResId()};
        }
        return null;
    }

    private void showPageIndicator(int position) {
        if (homePageIndicator == null) return;
        // With zero or one page the indicator is hidden. Position 0 of 3 pages shows "1 / 3".
        if (pageList.size() > 1) {
            homePageIndicator.setText((position + 1) + " / " + pageList.size());
            homePageIndicator.setVisibility(View.VISIBLE);
        } else {
            homePageIndicator.setVisibility(View.GONE);
        }
    }

    /** Asks for a name and an address and adds the site before the add-site tile. */
    public void goAddCustomSiteActivity() {
        showCustomSiteDialog(null);
    }

    /** Long press on a custom site: edit or delete it. */
    public void selectCustomSiteOptionMenu(final HomeMenuModel menu) {
        // The item order matters: the click handler reads index 0 as modify and any other index as
        // delete.
        String[] items = {getString(R.string.common_modify), getString(R.string.common_delete)};
        new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                .setTitle(menu.siteName)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            showCustomSiteDialog(menu);
                        } else {
                            // The site is deleted by id, and the pages are rebuilt.
                            DBManager.getInstance(getContext()).deleteOneHomeMenu(menu.menuId);
                            refreshHomeMenu();
                        }
                    }
                })
                .show();
    }

    /** With editMenu null a new site is added, otherwise that site is changed. */
    private void showCustomSiteDialog(final HomeMenuModel editMenu) {
        // The root is null because the view gets its parent from the dialog.
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.layout_add_custom_site, null);
        final EditText siteNameEdit = (EditText) dialogView.findViewById(R.id.siteNameEdit);
        final EditText siteUrlEdit = (EditText) dialogView.findViewById(R.id.siteUrlEdit);
        if (editMenu != null) {
            siteNameEdit.setText(editMenu.siteName);
            siteUrlEdit.setText(editMenu.siteUrl);
        }

        final AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                .setTitle(R.string.action_mainmenu_add_menu)
                .setView(dialogView)
                .setPositiveButton(R.string.common_confirm, null)
                .setNegativeButton(R.string.common_cancel, null)
                .create();
        dialog.show();
        // Set after show so an empty field keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = siteNameEdit.getText().toString().trim();
                String url = siteUrlEdit.getText().toString().trim();
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(url)) {
                    Toast.makeText(getContext(), R.string.home_custom_site_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!url.contains("://")) url = "http://" + url;

                if (editMenu != null) {
                    editMenu.siteName = name;
                    editMenu.siteUrl = url;
                    // The existing row is updated, keeping its id and so its place among the
                    // tiles.
                    DBManager.getInstance(getContext()).updateHomeMenu(editMenu);
                } else {
                    addCustomSite(name, url);
                }
                dialog.dismiss();
                // The pages are rebuilt after both adding and editing.
                refreshHomeMenu();
            }
        });
    }

    private void addCustomSite(String name, String url) {
        HomeMenuModel site = new HomeMenuModel();
        // The id is unique only down to the millisecond.
        site.menuId = CUSTOM_SITE_PREFIX + System.currentTimeMillis();
        site.siteName = name;
        site.siteUrl = url;

        List<HomeMenuModel> list = DBManager.getInstance(getContext()).getHomeMenuList();
        // Without an add-site tile, the new site goes at the end.
        int addIndex = list.size();
        for (int i = 0; i < list.size(); i++) {
            // If "add_site_menu" is at index 5, the new site takes index 5 and the tile moves to
            // 6.
            if ("add_site_menu".equals(list.get(i).menuId)) {
                addIndex = i;
                break;
            }
        }
        list.add(addIndex, site);
        // The whole reordered list, not only the new row, is handed on for storing.
        HomeMenuHelper.insertInitHomeMenuList(getContext(), list);
    }

    public void updateAtalkBssInfo() {
        Fragment top = getTopFragment();
        // Only the personal header takes this update; any other header ignores it.
        if (top instanceof HomeMenuTopPersonal) ((HomeMenuTopPersonal) top).updateAtalkBssInfo();
    }

    public void updateUserInfo() {
        Fragment top = getTopFragment();
        // Dispatched by header type; the update methods below follow the same pattern.
        if (top instanceof HomeMenuTop) ((HomeMenuTop) top).updateUserInfo();
        else if (top instanceof HomeMenuTopBiz) ((HomeMenuTopBiz) top).updateUserInfo();
        else if (top instanceof HomeMenuTopPersonal) ((HomeMenuTopPersonal) top).updateUserInfo();
    }

    public void updateDNDService() {
        Fragment top = getTopFragment();
        if (top instanceof HomeMenuTop) ((HomeMenuTop) top).updateDNDService();
        else if (top instanceof HomeMenuTopBiz) ((HomeMenuTopBiz) top).updateDNDService();
        else if (top instanceof HomeMenuTopPersonal) ((HomeMenuTopPersonal) top).updateDNDService();
    }

    public void updateCallForwardService() {
        Fragment top = getTopFragment();
        if (top instanceof HomeMenuTop) ((HomeMenuTop) top).updateCallForwardService();
        else if (top instanceof HomeMenuTopBiz) ((HomeMenuTopBiz) top).updateCallForwardService();
        else if (top instanceof HomeMenuTopPersonal) ((HomeMenuTopPersonal) top).updateCallForwardService();
    }

    public void updateVMSForwardService() {
        Fragment top = getTopFragment();
        if (top instanceof HomeMenuTop) ((HomeMenuTop) top).updateVMSForwardService();
        else if (top instanceof HomeMenuTopBiz) ((HomeMenuTopBiz) top).updateVMSForwardService();
        else if (top instanceof HomeMenuTopPersonal) ((HomeMenuTopPersonal) top).updateVMSForwardService();
    }

    public void updateCallRecordService() {
        Fragment top = getTopFragment();
        if (top instanceof HomeMenuTop) ((HomeMenuTop) top).updateCallRecordService();
        else if (top instanceof HomeMenuTopBiz) ((HomeMenuTopBiz) top).updateCallRecordService();
        else if (top instanceof HomeMenuTopPersonal) ((HomeMenuTopPersonal) top).updateCallRecordService();
    }

    /**
     * One HomeMenuPageFragment per page. Item ids change with every rebuild of the page list, so
     * notifyDataSetChanged recreates the pages with the new tiles.
     */
    private class HomePageAdapter extends FragmentStateAdapter {
        /**
         * Raised on every rebuild so that item ids from earlier page lists stop matching.
         */
        private long generation = 0;

        HomePageAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Each page takes its slice of pageList when it is created; later refreshes reach it
            // only through a rebuild.
            return HomeMenuPageFragment.newInstance(false, pageList.get(position));
        }

        @Override
        public int getItemCount() {
            return pageList.size();
        }

        @Override
        public long getItemId(int position) {
            // id = generation × 1000 + position, so generation 3, page 2 gives 3002. Ids stay
            // unique only while there are fewer than 1000 pages.
            return generation * 1000 + position;
        }

        @Override
        public boolean containsItem(long itemId) {
            // After a rebuild to generation 3, the old id 2005 fails the generation test, so the
            // pager drops that page's fragment.
            return itemId / 1000 == generation && itemId % 1000 < pageList.size();
        }

        void rebuild() {
            // The generation is bumped before notifying, so the pager already sees the new ids
            // when it asks for them.
            generation++;
            notifyDataSetChanged();
        }
    }
}
