/*
 * Lets the user reorder contact groups passed in by the launching intent and saves the new order
 * to the server one group at a time. onCreate keeps the starting order in mOriginList and hands
 * mGroupList to a RecyclerListFragment; changedOrder compares the two lists and shows the save
 * menu item only when they differ. Saving gives each group an ordernum from its position, then
 * updateGroupHandler and requestSaveGroupOrder take turns, sending the head of mGroupList and
 * removing it on success until the list is empty and the activity finishes with RESULT_OK.
 */
package kr.ne.pridania.MainMenuUI.Contact;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Iterator;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.MainMenuUI.Contact.DragAndDropList.RecyclerListFragment;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncContactServerHttp;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/*
 * Group 순서 정렬 액티비티
 */
public class ContactGroupReOrderActivity extends BaseAppCompatActivity {

    private static final String TAG = ContactGroupReOrderActivity.class.getSimpleName();

    private ArrayList<ContactGroupData> mGroupList;
    /**
     * References to the same group objects in their starting order, used by isSameOrder and to
     * count how many groups have already been saved; only the list is copied, not the items.
     */
    private ArrayList<ContactGroupData> mOriginList;
    private Menu mMenu;
    /**
     * True from a save tap until a request fails, so a second tap cannot start a parallel save
     * chain; it is not cleared on success because the activity finishes.
     */
    private boolean mSaving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_group_re_order);

        // grouplist 겟
        mGroupList = getIntent().getParcelableArrayListExtra("groupItemInfo");
        // With fewer than two groups there is no order to change, so the screen closes.
        if (mGroupList == null || mGroupList.size() <= 1) {
            finish();
            return;
        }

        // 원본 순서 백업
        mOriginList = new ArrayList<>(mGroupList.size());
        for (ContactGroupData item : mGroupList) {
            mOriginList.add(item);
        }

        // ActionBar 셋팅
        setTitle(R.string.menu_order_change);
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        createGroupListFragment();
    }

    private void createGroupListFragment() {

        RecyclerListFragment listFragment = new RecyclerListFragment();
        Bundle data = new Bundle();
        data.putParcelableArrayList("groupItemInfo", mGroupList);

        listFragment.setArguments(data);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.content, listFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.group_re_order_view_menu, menu);
        // The save item starts hidden and mMenu is kept so changedOrder can show it once the order
        // differs from the original.
        MenuItem save = menu.findItem(R.id.menu_add);
        save.setVisible(false);
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        Iterator iterator;
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            case R.id.menu_add:
                if (mSaving) return true;
                mSaving = true;
                // Order numbers are assigned from 10 upward in current list order, e.g. three
                // groups get 10, 11 and 12, continuing after groups that were already saved.
                int idx = 10 + mOriginList.size() - mGroupList.size();
                // After a failure mSaving is false again and tapping save renumbers only the
                // unsaved remainder: with 5 groups of which 2 were saved, idx starts at 10 + 5 - 3
                // = 13 and the other three get 13, 14 and 15.
                iterator = mGroupList.iterator();
                while (iterator.hasNext()) {
                    ContactGroupData next = (ContactGroupData) iterator.next();
                    next.ordernum = String.valueOf(idx);
                    idx++;
                }

                // The handler does not look at the message code; the message only starts the save
                // chain.
                updateGroupHandler.sendEmptyMessage(100);

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // 순서 변경 유무
    public boolean isSameOrder() {

        // Compares group ids position by position, ignoring case; the first mismatch means the
        // order has changed.
        for (int i = 0; i < mGroupList.size(); i++) {
            if (!mGroupList.get(i).group_id.equalsIgnoreCase(mOriginList.get(i).group_id))
                return false;
        }

        return true;
    }

    // 순서를 변경하면 Menu display
    public void changedOrder() {

        // Returns quietly when called before onCreateOptionsMenu has stored the menu.
        if (mMenu == null) return;

        MenuItem item = mMenu.findItem(R.id.menu_add);
        if (item != null) {
            if (isSameOrder())
                item.setVisible(false);
            else
            item.setVisible(true);
        }
    }

    private void requestSaveGroupOrder(final ContactGroupData item) {

        LogHelper.d(TAG, "requestSaveGroupOrder");

        // UserInfo
        DBManager dbManager = DBManager.getInstance(this);
        UserInfo userInfo = dbManager.selectUserInfo();

        // Server Http
        SimpleArrayMap<String, String> params = new SimpleArrayMap<>();
        // Each request carries the group's full record with its new ordernum, one group per call.
        params.put("user_id", userInfo.user_id);
        params.put("group_id", item.group_id);
        params.put("group_name", item.group_name);
        params.put("ordernum", item.ordernum);
        params.put("types", item.types);
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncContactServerHttp serverHttp = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_GROUP_UPDATE, params);
        serverHttp.setRequestUpdateGroup(new AsyncContactServerHttp.UpdateGroupInterface() {
            @Override
            public void notifyUpdateGroup(boolean result) {
                if (result) {
                    // Only success continues the chain; after a failure the remaining groups are
                    // never sent, the failure is shown and the screen stays open with the rest of
                    // mGroupList unsaved.
                    mGroupList.remove(item);
                    updateGroupHandler.sendEmptyMessage(100);
                } else {
                    mSaving = false;
                    LogHelper.d(TAG, "notifyUpdateGroup Fail.. = " + item.group_id + " , " + item.group_name);
                    Toast.makeText(ContactGroupReOrderActivity.this, R.string.settings_push_change_mode_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        serverHttp.execute();
    }

    /**
     * Created with the no-argument constructor while the activity is being built, so it is bound
     * to the main thread's looper and handleMessage, the toasts and finish run on the UI thread.
     */
    Handler updateGroupHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Each message saves the head of mGroupList; a successful response removes it and
            // posts the next message, so requests run strictly in sequence. When the list is empty
            // every group has been saved and the screen closes with RESULT_OK.
            if (mGroupList != null && mGroupList.size() > 0) {

                ContactGroupData first = mGroupList.get(0);
                requestSaveGroupOrder(first);

            } else {
                LogHelper.d(TAG, "updateGroupHandler End");
                Toast.makeText(ContactGroupReOrderActivity.this, R.string.settings_push_change_mode_success, Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }
}
