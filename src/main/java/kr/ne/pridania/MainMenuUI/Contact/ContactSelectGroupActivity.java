/*
 * Lets the user choose which contact groups a contact belongs to and returns the choice as a
 * comma-joined ID string. onCreate reads the preselected IDs and the contact type from the Intent,
 * then requestGroupList fetches the groups from the server and rebuilds the adapter. Check state
 * lives only in each ContactGroupData.isSelected flag, and the item-click handler keeps the
 * leading no-group row exclusive with the real groups. A dialog can create a new private group,
 * after which the list is reloaded with the current checks and the new group preselected.
 */
package kr.ne.pridania.MainMenuUI.Contact;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;
import java.util.HashMap;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncContactServerHttp;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class ContactSelectGroupActivity extends BaseAppCompatActivity {
    private static final String TAG = ContactSelectGroupActivity.class.getSimpleName();
    /**
     * Intent extra key used both ways: it carries the preselected IDs in and the checked IDs back
     * out on save.
     */
    public static final String GROUPIDS = "groupIDs";
    /**
     * Intent extra key for the contact type; only groups whose types equals it, ignoring case, can
     * be toggled.
     */
    public static final String CONTACT_TYPE = "types"; //PRI or PUB

    private TextView cancelGroup;
    private TextView saveGroup;

    private ListView groupListView;
    private Button addGroupBtn;
    private GroupListAdapter adapter;

    /**
     * Raw preselected ID string exactly as it came in the Intent.
     */
    private String groupsIDs = "";
    /**
     * IDs that requestGroupList marks as selected; stays null when the Intent has no GROUPIDS
     * extra, and both checkSelected and the no-group logic treat null as empty.
     */
    private ArrayList<String> splitGroupIDs;

    private AlertDialog addPopupDlg = null;
    private String dlgGroupName = "";
    private String contactType = "PRI";// PRI or PUB
    /**
     * When true, the PUB section is left out of the list entirely.
     */
    private boolean hidePubContct = false;
    /**
     * Rebuilt from the server's group names on every successful list load, so the duplicate check
     * only knows the latest fetched names.
     */
    private HashMap<String, String> groupNameMap;   // 신규 그룹을 추가할때 중복 체크용
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_select_group);
        // hidePubContct follows CommUtil.isNormalLoginUser and later decides whether the PUB
        // section is built.
        hidePubContct = CommUtil.isNormalLoginUser(this);

        // An empty or null extra gives an empty list, so the no-group row starts checked; a
        // missing extra leaves splitGroupIDs null with the same effect.
        if ( getIntent().hasExtra(GROUPIDS)) {
            groupsIDs = getIntent().getStringExtra(GROUPIDS);
            LogHelper.d(TAG, "groupsIDs = " + groupsIDs);
            if ( groupsIDs == null || groupsIDs.isEmpty()) {
                LogHelper.d(TAG, "NO Groups ID");
                splitGroupIDs = new ArrayList<>();
            }
            else
                splitGroupIDs = ContactUtil.getGroupIDs(groupsIDs);

        }
        // contactType must be set before setComponent and the adapter, since both compare against
        // it.
        contactType  = getIntent().getStringExtra(CONTACT_TYPE);
        setComponent();
        setEvent();

        requestGroupList();
    }

    private void setComponent()
    {
        cancelGroup = findViewById(R.id.cancelGroup);
        saveGroup = findViewById(R.id.saveGroup);

        groupListView = findViewById(R.id.groupListView);
        addGroupBtn = findViewById(R.id.addGroupBtn);

        // A PUB contact cannot get a new group from here, because requestCreateNewGroup always
        // creates PRI groups.
        if ( contactType.equalsIgnoreCase("PUB")) {
            addGroupBtn.setEnabled(false);
        }
    }

    private void setEvent()
    {
        cancelGroup.setOnClickListener(onClickListener);
        saveGroup.setOnClickListener(onClickListener);

        // Disabled rows (headers and groups of the other type, per isEnabled) do not reach this
        // listener, so position is always a toggleable row.
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ContactGroupData d = adapter.getItem(position);
                // Row 0 is always the no-group entry; clicking it while it is checked does
                // nothing, so it cannot be unchecked directly.
                if ( position == 0 && d.isSelected )
                    return;

                // Checking no-group clears every other check first, then changeSelection flips row
                // 0 from unchecked to checked.
                if ( position == 0  ) {
                    adapter.setAllCheckAndUncheck(false);
                    adapter.changeSelection(view, 0);
                }
                else {
                    adapter.changeSelection(view, position);
                    // After toggling a real group, setNoCheckItem re-derives the no-group row: for
                    // example, checking group 5 while no-group is checked gives two checked rows,
                    // so no-group is cleared.
                    setNoCheckItem();
                }
                getCheckedGroupIDString();
            }
        });

        addGroupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddGroupPopup();
            }
        });
    }

    /**
     * 그룹추가 시 이름을 입력하는 Popup
     */
    private void showAddGroupPopup()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogeTheme);

        builder.setTitle(R.string.contact_add_new_group);

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.layout_add_group_input, null, false);
        EditText input = layout.findViewById(R.id.input);
        TextView cancelBtn = layout.findViewById(R.id.cancelBtn);
        TextView addBtn = layout.findViewById(R.id.addBtn);
        // The add button stays disabled until the field has text, so an empty name is never sent.
        addBtn.setEnabled(false);

        cancelBtn.setOnClickListener(addGroupClick);
        addBtn.setOnClickListener(addGroupClick);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // dlgGroupName mirrors the field as typed; it is trimmed only when the request is
                // built.
                if (input.getText().toString().length() > 0) {
                    addBtn.setEnabled(true);
                    dlgGroupName = s.toString();
                } else {
                    addBtn.setEnabled(false);
                    dlgGroupName = "";
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        builder.setView(layout);
        addPopupDlg = builder.create();
        addPopupDlg.show();
    }

    /**
     * Handles both dialog buttons. For the add button, an exact match with an existing group name
     * shows a toast and keeps the dialog open.
     */
    View.OnClickListener addGroupClick = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.cancelBtn) {
                addPopupDlg.dismiss();
            } else if (id == R.id.addBtn) {
                LogHelper.d(TAG, "addGroupClick = " + dlgGroupName);
                // groupNameMap is null until a group list has arrived, and in that case the
                // duplicate check is skipped.
                if ( groupNameMap != null && groupNameMap.containsKey(dlgGroupName) ) {
                    Toast.makeText(ContactSelectGroupActivity.this, R.string.contact_same_group, Toast.LENGTH_SHORT).show();
                    return;
                }
                requestCreateNewGroup(dlgGroupName.trim() );
                addPopupDlg.dismiss();
            }
        }};

    /**
     * 사용자가 '+' 버튼을 이용하여 그룹을 생성하였을때 서버에 그룹 추가를 요청한다.
     * @param groupName : 생성한 그룹 이름
     */
    private void requestCreateNewGroup(String groupName)
    {
        // Sends a create-group request with fixed order number 100 and type PRI. On success it
        // rebuilds splitGroupIDs from the current checks, leaving out the no-group ID, then
        // appends the returned ID and reloads. The no-group entry is never first in that rebuilt
        // list, so it comes back unchecked.
        LogHelper.d(TAG, "requestGroupList");
        UserInfo ui = DBManager.getInstance(this).selectUserInfo();
        String company = SharedPreferenceManager.getMyCompany(this);

        SimpleArrayMap<String, String> param = new SimpleArrayMap<>();
        param.put("userid", ui.user_id);
        param.put("group_name", groupName);
        param.put("ordernum", "100");
        param.put("types", "PRI" );
        param.put("company", company );
        param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncContactServerHttp asyncTask = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_ADD_GROUP, param);
        asyncTask.setRequestAddGroupCallback(new AsyncContactServerHttp.AddContactGroupInterface() {
            @Override
            public void notifyAddGroup(boolean isOK, String groupID) {
                LogHelper.d(TAG, "notifyAddGroup = " + isOK);

                if ( isOK ) {
                    // The current check marks are taken over and the new ID is added to the
                    // selection before the reload, so the new group shows up already checked.
                    if ( adapter != null ) {
                        // Rebuilding from the adapter captures checks the user changed since load,
                        // not just the original Intent IDs.
                        splitGroupIDs = new ArrayList<>();
                        for ( ContactGroupData d : adapter.getCheckedList() ) {
                            if ( !d.group_id.equalsIgnoreCase(ContactUtil.getNoGroupID()) )
                                splitGroupIDs.add(d.group_id);
                        }
                    }
                    splitGroupIDs.add(groupID);
                    // Reloading replaces the adapter, so the new group row only appears after this
                    // second request completes.
                    requestGroupList();  // 다시 그룹 리스트를 가져온다.
                }
            }
        });
        asyncTask.execute();
    }

    /**
     * 그룹 ID값을 ArrayList에서 빼서 콤마로 연결된 String으로 변환하여 반환한다.
     * @return : 그룹 ID값들이 ","로 연결된 String
     */
    private String getCheckedGroupIDString()
    {
        // Joins the IDs of every checked row, each followed by a comma. For example, rows 3 and 7
        // checked give "3,7,", and nothing checked gives "". The no-group ID is included when that
        // row is checked.
        if ( adapter == null ) {
            LogHelper.e(TAG, "getCheckedGroupIDString adapter is null");
            return "";
        }
        String ret = "";
        ArrayList<ContactGroupData> groupIDs = adapter.getCheckedList();
        for ( ContactGroupData d : groupIDs) {
            ret = ret + d.group_id + ",";
        }
        LogHelper.d(TAG, "Checked IDs = " + ret);
        return ret;
    }

    /**
     * Makes the no-group row checked exactly when no row at all is checked. Because the count
     * includes row 0 itself, a checked no-group plus any other checked row turns no-group off.
     */
    private void setNoCheckItem()
    {
        if ( adapter  == null ) {
            LogHelper.e(TAG, "setNoCheckItem");
            return;
        }
        ArrayList<ContactGroupData> checkedList = adapter.getCheckedList();
        ContactGroupData d = adapter.getItem(0);

        if ( checkedList.size() == 0)
            d.isSelected = true;
        else
            d.isSelected = false;
        // setCheckItem finds row 0 again by group_id and refreshes the list so the change is
        // drawn.
        adapter.setCheckItem(d);
    }

    /**
     * Cancel finishes without setting a result, so the caller gets the default RESULT_CANCELED.
     * Save returns RESULT_OK with the joined checked IDs under GROUPIDS.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.cancelGroup) {
                finish();
            } else if (id == R.id.saveGroup) {
                Intent i = new Intent();
                i.putExtra(GROUPIDS, getCheckedGroupIDString());
                setResult(RESULT_OK, i);
                finish();
            }
        }
    };

    /**
     * 전달받은 그룹 ID 목록에 포함된 그룹이면 TRUE를, 아니면 FALSE를 반환한다.
     * @param data : 리스트에 존재하는 그룹 데이터
     * @return : 체크 여부
     */
    private boolean checkSelected(ContactGroupData data)
    {
        // IDs are compared ignoring case against each incoming group's ID.
        if (splitGroupIDs != null) {
            for (String id : splitGroupIDs) {
                if (id.equalsIgnoreCase(data.group_id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 친구들의 그룹 리스트를 가져온다.
     */
    private void requestGroupList() {

        // Fetches all groups for the user and company, then rebuilds the adapter in this order:
        // no-group row, PRI header, PRI groups, PUB header, PUB groups. Each header is added only
        // if its section has groups, and PUB is also skipped when hidePubContct is set. Groups
        // with any other types value are dropped.
        LogHelper.d(TAG, "requestGroupList");
        UserInfo ui = DBManager.getInstance(this).selectUserInfo();

        String company = SharedPreferenceManager.getMyCompany(this);
        SimpleArrayMap<String, String> param = new SimpleArrayMap<>();
        param.put("user_id", ui.user_id);
        param.put("company", company);
        param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncContactServerHttp asyncTask = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_GROUP_LIST, param);
        asyncTask.setRequestGroupListCallback(new AsyncContactServerHttp.GetGroupListInterface() {

            @Override
            public void notifyGroupList(ArrayList<ContactGroupData> arrayList) {
                ArrayList<ContactGroupData> allList = new ArrayList<>();
                ArrayList<ContactGroupData> priGroupList = new ArrayList<>();
                ArrayList<ContactGroupData> pubGroupList = new ArrayList<>();

                // On a null result only the no-group row is shown, and groupNameMap keeps its
                // previous value.
                if ( arrayList != null ) {
                    groupNameMap = new HashMap<>();
                    for (ContactGroupData data : arrayList) {
                        // Names are keys, so if two groups share a name, the later one's ID wins.
                        groupNameMap.put(data.group_name, data.group_id );
                        if (data.types.equalsIgnoreCase("PRI")) {
                            if ( checkSelected(data) ) {
                                data.isSelected = true;
                            }
                            priGroupList.add(data);
                            LogHelper.d(TAG, "priGroupList id = " + data.group_id);
                        } else if (data.types.equalsIgnoreCase("PUB")) {
                            if (checkSelected(data)) {
                                data.isSelected = true;
                            }
                            pubGroupList.add(data);
                            LogHelper.d(TAG, "pubGroupList id = " + data.group_id);
                        }
                    }
                }
                // 제일 먼저 No Group을 리스트에 넣는다.
                ContactGroupData noGroup = new ContactGroupData();
                // The no-group row has no types value set; isEnabled lets it be clicked through
                // the ID-0 check rather than a type match.
                noGroup.group_id = ContactUtil.getNoGroupID();
                noGroup.group_name = getString(R.string.contact_no_group);

                // Only the first preselected ID is checked against the no-group ID. For example, a
                // list whose first entry is the no-group ID checks this row, even if real groups
                // follow.
                if ( splitGroupIDs == null || splitGroupIDs.size()  == 0) {
                    noGroup.isSelected = true;
                }
                else {
                    if ( splitGroupIDs.get(0).equalsIgnoreCase(ContactUtil.getNoGroupID())) {
                        noGroup.isSelected = true;
                    }
                }
                allList.add(0, noGroup); // No Group을 최상위에 넣는다.(선택한 그룹중에 NoGroup이 있는지 확인하여 선택한다)

                if ( priGroupList.size() > 0) {
                    ContactGroupData priGroupName = new ContactGroupData();
                    // Header rows get negative IDs (-1 for PRI, -2 for PUB); isEnabled and
                    // getItemViewType rely on that sign to treat them as non-selectable titles.
                    priGroupName.group_id = String.valueOf(-1);
                    priGroupName.group_name = getString(R.string.contact_group_pri);
                    allList.add(priGroupName);

                    for (ContactGroupData d : priGroupList) {
                        allList.add(d);
                    }
                }

                if ( pubGroupList.size() > 0 && !hidePubContct) {
                    ContactGroupData pubGroupName = new ContactGroupData();
                    pubGroupName.group_id = String.valueOf(-2);
                    pubGroupName.group_name = getString(R.string.contact_group_pub);
                    allList.add(pubGroupName);

                    for (ContactGroupData d : pubGroupList) {
                        allList.add(d);
                    }
                }
                // A new adapter replaces the old one, so any unsaved checks live on only through
                // splitGroupIDs.
                adapter = new GroupListAdapter(allList);
                groupListView.setAdapter(adapter);
            }
        });
        asyncTask.execute();
    }

    /**
     * Backs the list with the shared ContactGroupData objects, reading and writing their
     * isSelected flags directly. Every group_id must parse as an int, because both isEnabled and
     * getItemViewType call Integer.parseInt on it.
     */
    class GroupListAdapter extends BaseAdapter {

        ArrayList<ContactGroupData> mGroupList;

        public GroupListAdapter(ArrayList<ContactGroupData> groupList)
        {
            mGroupList = groupList;
        }

        /**
         * Flips the row's flag and updates the clicked view's checkbox in place without
         * notifyDataSetChanged. The view's tag must be a ViewHolder with checkBox, which holds
         * only for group rows.
         */
        public void changeSelection(View v, int position){
            if ( mGroupList == null ) return;
            if ( mGroupList.get(position).isSelected )
                mGroupList.get(position).isSelected = false;
            else
                mGroupList.get(position).isSelected = true;

            ViewHolder holder = (ViewHolder) v.getTag();
            holder.checkBox.setSelected(mGroupList.get(position).isSelected);
        }

        /**
         * Returns a fresh list of the checked rows in display order; with no data it returns an
         * empty list, not null.
         */
        public ArrayList<ContactGroupData> getCheckedList()
        {
            ArrayList<ContactGroupData> ret = new ArrayList<>();
            if ( mGroupList == null) return ret;
            for (ContactGroupData data : mGroupList ) {
                if (data.isSelected )
                    ret.add(data);
            }
            return ret;
        }

        /**
         * Copies isSelected from item onto the first row with a case-insensitive matching group_id
         * and redraws; if nothing matches, nothing changes.
         */
        public void setCheckItem(ContactGroupData item)
        {
            if (mGroupList == null ) return;
            for ( ContactGroupData data : mGroupList) {
                if (data.group_id.equalsIgnoreCase(item.group_id) ) {
                    data.isSelected = item.isSelected;
                    notifyDataSetChanged();
                    break;
                }
            }
        }

        /**
         * Sets every row, headers included, to the same flag, then redraws once.
         */
        public void setAllCheckAndUncheck(boolean isAllCheck)
        {
            if (mGroupList == null ) return;
            for ( ContactGroupData data : mGroupList) {
                data.isSelected = isAllCheck;
            }
            notifyDataSetChanged();
        }

        /**
         * Decides which rows accept clicks: a negative ID (header) is disabled, ID 0 is always
         * enabled, and any other row is enabled only when its types matches contactType ignoring
         * case.
         */
        @Override
        public boolean isEnabled(int position) {
            ContactGroupData data = getItem(position);

            int id = Integer.parseInt(data.group_id);
            if ( id < 0)
                return false;

            if ( id == 0 )
                return true;

            if ( contactType.compareToIgnoreCase(data.types) == 0 )
                return true;

            return false;
        }

        @Override
        public int getCount() {
            return (mGroupList != null ) ? mGroupList.size() : 0;
        }

        @Override
        public ContactGroupData getItem(int position) {
            return (mGroupList != null ) ? mGroupList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Two view types keep header and group layouts from being recycled into each other.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Type 0 is a header with a negative ID; type 1 is every other row, including no-group.
         */
        @Override
        public int getItemViewType(int position)
        {
            ContactGroupData d = getItem(position);
            int id = Integer.parseInt(d.group_id);

            return ( id < 0 ) ? 0 : 1;
        }

        /**
         * Header rows show only the title. Group rows also show the checkbox, and their name is
         * grayed when isEnabled would reject them by the same ID-0 and type rules.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            int listItemType = getItemViewType(position);
            ContactGroupData d = getItem(position);

            if ( listItemType == 0 ) {
                if ( convertView == null ) {
                    convertView = getLayoutInflater().inflate(R.layout.layout_group_name_list_item_title, parent, false);
                    holder = new ViewHolder();
                    holder.groupName = convertView.findViewById(R.id.groupName);
                    convertView.setTag(holder);
                }
                else
                    holder = (ViewHolder) convertView.getTag();

                holder.groupName.setText( d.group_name );
            }
            else if ( listItemType == 1 ) {
                if ( convertView == null ) {
                    convertView = getLayoutInflater().inflate(R.layout.layout_group_name_list_item, parent, false);
                    holder = new ViewHolder();
                    holder.groupName = convertView.findViewById(R.id.groupName);
                    holder.checkBox = convertView.findViewById(R.id.checkBox);
                    convertView.setTag(holder);
                }
                else
                    holder = (ViewHolder) convertView.getTag();

                int group_id = Integer.parseInt(d.group_id);
                holder.groupName.setText( d.group_name );
                boolean grayColor = true;
                if ( group_id == 0 ) {
                    grayColor = false;
                }
                else if ( contactType.compareToIgnoreCase(d.types) == 0 ) {
                    grayColor = false;
                }
                if ( grayColor ) {
                    holder.groupName.setTextColor(0xFFD5D5D5);
                }
                // The checkbox is an ImageView, so its checked look comes from the selected state.
                holder.checkBox.setSelected(d.isSelected);
            }
            return convertView;
        }

        /**
         * Cached child views for a row; checkBox stays null for header rows.
         */
        class ViewHolder {
            TextView groupName;
            ImageView checkBox;  // for item
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }
}
