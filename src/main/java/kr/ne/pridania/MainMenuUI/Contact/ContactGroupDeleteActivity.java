/*
 * Shows a checkable list of contact groups passed in by the launching intent and deletes the
 * checked ones on the server in a single request. onCreate reads the list, builds the custom
 * action bar, then the list view and its adapter. Row taps and the select-all checkbox both change
 * the isSelected flag on the group objects through GroupListAdapter, then call updateActionBar,
 * which refreshes mCheckedList, the delete button and the count text. The delete button joins the
 * checked group_id values into one comma-separated string for requestDeleteGroup, and a successful
 * response closes the screen with RESULT_OK.
 */
package kr.ne.pridania.MainMenuUI.Contact;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncContactServerHttp;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/*
 * Group 삭제 액티비티
 */
public class ContactGroupDeleteActivity extends BaseAppCompatActivity {

    private static final String TAG = ContactGroupDeleteActivity.class.getSimpleName();
    /**
     * Intent extra key under which the caller passes the ArrayList of ContactGroupData to show;
     * without it, or with an empty list, the activity closes at once.
     */
    public static final String DELET_GROUP_LIST = "deleteGroupList";

    private ListView groupListView;
    private GroupListAdapter adapter;
    private ArrayList<ContactGroupData> groupList;

    private ActionBar mActionBar;
    private CheckBox mActionBarCheckBox;
    private Button mActionBarAddButton;
    /**
     * Snapshot of the selected groups, rebuilt by every updateActionBar call; it stays null until
     * the first selection change, which the delete button never sees because it is invisible until
     * then.
     */
    private ArrayList<ContactGroupData> mCheckedList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_group_delete);

        if (getIntent().hasExtra(DELET_GROUP_LIST)) {
            groupList = getIntent().getParcelableArrayListExtra(DELET_GROUP_LIST);
            // With nothing to delete the screen ends here, and the return keeps the view setup
            // below from running on a finishing activity.
            if (groupList == null || groupList.size() == 0) {
                LogHelper.e(TAG, "DELET_GROUP_LIST is null");
                finish();
                return;
            }

            // The action bar listeners refer to adapter before it exists, which works because they
            // only run on user taps after onCreate returns; setComponent must run before
            // setDeleteList, which attaches the adapter to groupListView.
            initActionBar();

            setComponent();
            setDeleteList();

        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow closes without setting a result, so the caller receives
            // RESULT_CANCELED.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setComponent() {
        groupListView = findViewById(R.id.groupListView);
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tapped row view is passed so only its checkbox image is refreshed, without
                // redrawing the whole list.
                adapter.changeSelection(view, position);
                updateActionBar();
            }
        });
    }

    private void setDeleteList() {
        adapter = new GroupListAdapter(groupList);
        groupListView.setAdapter(adapter);
    }

    private void initActionBar() {

        // ActionBar 설정 부분
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        // xml로 인플레이션 시킨다.
        View actionBarView = ((LayoutInflater) getSystemService(
                LAYOUT_INFLATER_SERVICE)).inflate(R.layout.action_bar_delete_count_layout, null);

        // Actionbar에 셋팅해준다.
        mActionBar.setCustomView(actionBarView);

        // Actionbar에 있는 checkbox
        mActionBarCheckBox = mActionBar.getCustomView().findViewById(R.id.delete_count);
        mActionBarCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A CheckBox has already toggled itself when onClick runs, so this is the new
                // state; it selects or clears every group, and updateActionBar then sets the box
                // again from the real count.
                boolean isChecked = mActionBarCheckBox.isChecked();
                LogHelper.d(TAG, "isChecked ===> " + isChecked);
                adapter.setCheckAll(isChecked);
                updateActionBar();
            }
        });

        mActionBarAddButton = mActionBar.getCustomView().findViewById(R.id.delete_button);
        // Hidden until at least one group is checked, so by the time it can be pressed
        // updateActionBar has already filled mCheckedList.
        mActionBarAddButton.setVisibility(View.INVISIBLE);
        mActionBarAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ArrayList<String> list = new ArrayList<>();
                for (ContactGroupData data : mCheckedList) {
                    list.add(data.group_id);
                }

                // ArrayList.toString gives "[a, b, c]"; cutting the brackets and removing all
                // spaces turns it into "a,b,c", the form sent as group_id.
                String temp = list.toString();
                String groupIds = temp.substring(1, temp.length() - 1).replace(" ", "");
                LogHelper.d(TAG, "Delete group_id = " + groupIds);

                requestDeleteGroup(groupIds);
            }
        });
    }

    private void requestDeleteGroup(String groupIds) {

        LogHelper.d(TAG, "requestDeleteGroup");

        // DBManager
        DBManager dbManager = DBManager.getInstance(this);
        UserInfo userInfo = dbManager.selectUserInfo();

        // Server Http
        SimpleArrayMap<String, String> params = new SimpleArrayMap<>();
        params.put("userid", userInfo.user_id);
        // Every checked id goes in this one parameter, so the whole selection is deleted by a
        // single request.
        params.put("group_id", groupIds);
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncContactServerHttp serverHttp = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_DELETE_GROUP, params);
        serverHttp.setRequestDeleteGroup(new AsyncContactServerHttp.DeleteGroupInterface() {
            @Override
            public void notifyDeleteGroup(boolean result) {

                // On failure only a toast is shown and the screen stays open with the selection
                // intact, so the user can press delete again.
                if (result) {
                    Toast.makeText(ContactGroupDeleteActivity.this, R.string.contact_toast_delete_group_success, Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(ContactGroupDeleteActivity.this, R.string.common_delete_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        serverHttp.execute();
    }

    // checkd 에 따라 버튼 text change
    private void updateActionBar() {

        // Returns early when no adapter exists yet, since the selection is read from it.
        if (adapter == null) return;

        mCheckedList = adapter.getCheckedList();

        if (mCheckedList.size() > 0)
            mActionBarAddButton.setVisibility(View.VISIBLE);
        else
            mActionBarAddButton.setVisibility(View.INVISIBLE);

        // The list is never empty here, so the header box is checked only when every row is
        // selected, e.g. 3 of 3; 2 of 3 leaves it unchecked.
        if (mCheckedList.size() == adapter.getCount())
            mActionBarCheckBox.setChecked(true);
        else
            mActionBarCheckBox.setChecked(false);

        // common_select_count is used as a format string taking the number of checked groups, and
        // the result becomes the checkbox label.
        String str = String.format(getString(R.string.common_select_count), mCheckedList.size());
        mActionBarCheckBox.setText(str);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }

    /**
     * Adapter over the list the activity received; selection lives in each item's isSelected field
     * rather than in the adapter, so getView can restore it on recycled rows.
     */
    class GroupListAdapter extends BaseAdapter {

        ArrayList<ContactGroupData> mGroupList;

        public GroupListAdapter(ArrayList<ContactGroupData> list) {
            mGroupList = list;
        }

        public void changeSelection(View selectedView, int position) {

            if (mGroupList == null) return;

            boolean selection = mGroupList.get(position).isSelected;
            if (selection)
                mGroupList.get(position).isSelected = false;
            else
                mGroupList.get(position).isSelected = true;

            // The tag is the ViewHolder stored in getView; only this row's image is updated, its
            // selected state mirroring the item's flag.
            ViewHolder holder = (ViewHolder) selectedView.getTag();
            holder.checkBox.setSelected(mGroupList.get(position).isSelected);
        }

        public ArrayList<ContactGroupData> getCheckedList() {

            // Builds a new list on every call, in display order; it is empty, never null, when
            // nothing is selected.
            ArrayList<ContactGroupData> checkedList = new ArrayList<>();
            if (mGroupList != null) {
                for (ContactGroupData grpdata : mGroupList) {
                    if (grpdata.isSelected)
                        checkedList.add(grpdata);
                }
            }

            return checkedList;
        }

        public void setCheckAll(boolean checkAll) {

            if (mGroupList == null) return;

            for (ContactGroupData grpdata : mGroupList) {
                if (checkAll)
                    grpdata.isSelected = true;
                else
                    grpdata.isSelected = false;
            }

            // Redraws every visible row so all images match the new flags, unlike changeSelection,
            // which touches one row.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (mGroupList != null) ? mGroupList.size() : 0;
        }

        @Override
        public ContactGroupData getItem(int position) {
            return (mGroupList != null) ? mGroupList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; nothing here reads it.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Rows are inflated only when there is no view to recycle; the ViewHolder tag saves
            // repeated findViewById calls on reuse.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_delete_group_list_item, parent, false);

                holder = new ViewHolder();
                holder.checkBox = convertView.findViewById(R.id.checkBox);
                holder.groupName = convertView.findViewById(R.id.groupName);
                holder.groupCnt = convertView.findViewById(R.id.groupCnt);

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            ContactGroupData contactGroup = getItem(position);

            holder.groupName.setText(contactGroup.group_name);
            // memberCnt is formatted with %s, so a count of 5 shows as "(5)".
            holder.groupCnt.setText(String.format("(%s)", contactGroup.memberCnt));
            // Set on every bind because a recycled convertView may still show another group's
            // selection.
            holder.checkBox.setSelected(contactGroup.isSelected);

            return convertView;
        }


        class ViewHolder {
            ImageView checkBox;
            TextView groupName;
            TextView groupCnt;
        }
    }
}
