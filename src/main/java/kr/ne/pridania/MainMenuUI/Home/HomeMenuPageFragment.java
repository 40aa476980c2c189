/*
 * Shows one page of home menu entries in a four-column grid, built from the arguments that
 * newInstance packs. In normal mode a click opens a built-in menu, opens a custom site's URL, or
 * asks a parent HomeFragment to add a site. In edit mode clicks do nothing, and an ItemTouchHelper
 * lets the user drag entries; each move saves the whole order. While attached, it listens for a
 * local badge-update broadcast and refreshes any counts that changed.
 */
package kr.ne.pridania.MainMenuUI.Home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class HomeMenuPageFragment extends Fragment {

    private static final String TAG = HomeMenuPageFragment.class.getSimpleName();
    /**
     * The same list object is handed to the adapter, so drag swaps and badge updates both act on
     * it.
     */
    ArrayList<HomeMenuModel> menuList;
    public HomeMenuAdapter adapter;
    boolean isEditMode = false;

    private ItemTouchHelper touchHelper = null;

    /**
     * The bundle keys here must match the ones onCreateView reads back.
     */
    public static HomeMenuPageFragment newInstance(boolean isEditMode, ArrayList<HomeMenuModel> itemList) {

        HomeMenuPageFragment fragment = new HomeMenuPageFragment();
        Bundle b = new Bundle();
        b.putBoolean("isEditMode", isEditMode);
        b.putParcelableArrayList("menuList", itemList);
        fragment.setArguments(b);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        LogHelper.d(TAG, "onCreateView");

        // Assumes the fragment was made through newInstance; otherwise getArguments() has no
        // bundle.
        isEditMode = getArguments().getBoolean("isEditMode", false);

        menuList = getArguments().getParcelableArrayList("menuList");
        View v = inflater.inflate(R.layout.layout_home_page_fragment, container, false);

        adapter = new HomeMenuAdapter(getActivity(), menuList, new HomeMenuAdapter.HomeMenuItemActionInterface() {
            @Override
            public void onClickHomeMenu(HomeMenuModel menu) {
                LogHelper.d(TAG, "onClickHomeMenu = " + menu.menuId + ", isSupportMenu = " + menu.isSupportMenu);
                // In edit mode a tap is ignored, so dragging cannot also launch a menu.
                if(isEditMode) return;

                // Unsupported entries open a description screen instead of the menu itself.
                if(!menu.isSupportMenu) {
                    HomeMenuHelper.goUnSupportHomeMenuDesc(HomeMenuPageFragment.this.getContext(), menu.menuId);
                    return;
                }

                if (TextUtils.equals(menu.menuId, "add_site_menu")) {
                    // Acts only when nested inside HomeFragment; under any other parent the tap
                    // does nothing.
                    if (HomeMenuPageFragment.this.getParentFragment() instanceof HomeFragment) {
                        ((HomeFragment) HomeMenuPageFragment.this.getParentFragment()).goAddCustomSiteActivity();
                    }
                } else {
                    // Entries whose id starts with "custome-site-" open siteUrl with ACTION_VIEW.
                    // Any exception, such as no app able to handle the URL, is logged and the tap
                    // has no effect.
                    if (menu.menuId.startsWith("custome-site-")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(menu.siteUrl));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            HomeMenuPageFragment.this.startActivity(intent);
                        } catch (Exception e) {
                            LogHelper.e(TAG, "error custom-site menu : " + e.getMessage());
                        }
                    } else {
                        HomeMenuHelper.goTargetHomeMenu(getActivity(), menu.menuId);
                    }
                }
            }

            @Override
            public void onLongClickHomeMenu(HomeMenuModel menu) {
                LogHelper.d(TAG, "onLongClickHomeMenu = " + menu.menuId + ", isSupportMenu = " + menu.isSupportMenu);

                if(isEditMode) return;

                // Long press does something only for custom-site entries, and only under a
                // HomeFragment parent.
                if (menu.menuId.startsWith("custome-site-")) {
                    if (HomeMenuPageFragment.this.getParentFragment() instanceof HomeFragment) {
                        ((HomeFragment) HomeMenuPageFragment.this.getParentFragment()).selectCustomSiteOptionMenu(menu);
                    }
                }
            }

            @Override
            public void onNotifyItemMoved() {
                LogHelper.d(TAG, "onNotifyItemMoved menuList");
                // Marks the hosting activity's result as changed so its caller knows the order was
                // edited.
                HomeMenuPageFragment.this.getActivity().setResult(Activity.RESULT_OK);

                // Copies the entries and appends a bare add-site entry carrying only its id. This
                // restores the entry the edit activity removed, always in last place.
                List<HomeMenuModel> list = new ArrayList<HomeMenuModel>();
                for(HomeMenuModel menu : menuList) {
                    list.add(menu);
                }

                HomeMenuModel addSiteMenu = new HomeMenuModel();
                addSiteMenu.menuId = "add_site_menu";
                list.add(addSiteMenu);

                // Saves the full ordered list, including the add-site entry, on every single move.
                HomeMenuHelper.insertInitHomeMenuList(HomeMenuPageFragment.this.getContext(), list);
            }
        });

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        // Four columns per row, whatever the page size stored by the edit screen.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 4);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);

        // Drag support is attached only in edit mode; ItemMoveCallback forwards moves to the
        // adapter's onRowMoved.
        if(isEditMode) {
            ItemMoveCallback callback = new ItemMoveCallback(adapter);
            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(recyclerView);
        }

        return v;
    }

    /**
     * Redraws the grid after a caller has changed the entries in menuList.
     */
    public void setData() {
        adapter.setItem();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogHelper.d(TAG, "onDestroyView");
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registered when attached and removed in onDetach, so badge updates arrive only while the
        // fragment belongs to an activity.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(badgeUpateEventBroadcastReceiver, new IntentFilter("kr.ne.pridania.action.ACTION_BADGE_CNT_UPDATE"));

    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(badgeUpateEventBroadcastReceiver);
    }

    private BroadcastReceiver badgeUpateEventBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast can arrive after the fragment has left its activity, so it is dropped
            // then.
            if(getActivity() == null) return;

            // Posted to the UI thread because updateBadgeCnt ends in an adapter redraw.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateBadgeCnt();
                }
            });
        }
    };

    /**
     * Reads each entry's current count by menuId, stores any that differ, and redraws only if at
     * least one changed. For example, if a menu holds 0 and the helper now returns 3, it is set to
     * 3 and the grid refreshes; if all match, nothing is redrawn.
     */
    private void updateBadgeCnt() {
        boolean update = false;
        for(HomeMenuModel menu : menuList) {
            int cnt = HomeMenuHelper.getHomeMenuBadgeCnt(getActivity(), menu.menuId);
            if(menu.badgeCnt != cnt) {
                update = true;
                menu.badgeCnt = cnt;
            }
        }

        if(update) {
            adapter.notifyDataSetChanged();
        }
    }
}
