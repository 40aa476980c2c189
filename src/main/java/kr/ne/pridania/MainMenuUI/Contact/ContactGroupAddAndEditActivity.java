/*
 * Lets the user create a contact group or edit one by naming it and choosing members, and reports
 * the result back to the caller. Intent extras set the mode, supply the group being edited and
 * supply the existing groups used to refuse duplicate names. Saving runs a chain of asynchronous
 * server calls, each started from the previous call's callback: create the group, add members
 * under the returned id, and in edit mode delete the old group. successCreateGroup then shows a
 * toast, sets RESULT_OK and finishes. Members are kept in selectedList, which is filled from the
 * server in edit mode or from the member picker's result.
 */
package kr.ne.pridania.MainMenuUI.Contact;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;
import java.util.HashSet;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncContactServerHttp;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class ContactGroupAddAndEditActivity extends BaseAppCompatActivity
{
    private static final String TAG = ContactGroupAddAndEditActivity.class.getSimpleName();
    public static final int MODE_GROUP_ADD = 0;
    public static final int MODE_GROUP_EDIT = 1;
    /**
     * Intent extra keys: MODE carries MODE_GROUP_ADD or MODE_GROUP_EDIT and defaults to add when
     * it is absent; EDIT_GROUP carries the group being edited into this screen and the updated
     * group back out in the edit result.
     */
    public static final String MODE = "groupMode";
    public static final String EDIT_GROUP = "editGroup";

    /**
     * Key under which the member picker returns the chosen contacts' idx values as a string list.
     */
    public static final String SELECTED_MEMBER_LIST = "selectedMemberList";

    private int mStartMode = MODE_GROUP_ADD;
    /**
     * Set in onCreateOptionsMenu; until then displayMenu has no menu to act on and returns.
     */
    private Menu mMenu;
    private TextView addMemberCnt;
    private EditText inputGroupName;
    private RelativeLayout addMemberBtn;

    /**
     * Null until members arrive from the server in edit mode or from the picker; each of these
     * sources replaces the whole list.
     */
    private ArrayList<ContactsInfo> selectedList;//선택된 그룹멤버 리스트

    /**
     * Only set in edit mode; saving overwrites its name and then its id.
     */
    private ContactGroupData mEditGroup; //수정하려는 그룹정보

    /**
     * Existing groups from the groupItemInfo extra, used only for the duplicate-name check; it
     * stays null if the extra is absent, and the check is then skipped.
     */
    private ArrayList<ContactGroupData> groupList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_group_add);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mStartMode = getIntent().getIntExtra(MODE, MODE_GROUP_ADD);
        LogHelper.d(TAG, "onCreate mStartMode = " + mStartMode);

        if(mStartMode == MODE_GROUP_ADD)
        {
            setTitle(R.string.contact_add_group);
        }
        else if(mStartMode == MODE_GROUP_EDIT)
        {
            setTitle(R.string.contact_edit_group);
            mEditGroup = getIntent().getParcelableExtra(EDIT_GROUP);
        }

        if(getIntent().hasExtra("groupItemInfo"))
        {
            groupList = getIntent().getParcelableArrayListExtra("groupItemInfo");
        }

        // Views must be bound before listeners are attached and before setValue writes into them.
        setComponent();
        setEvent();
        setValue();
    }

    private void setValue()
    {
        if(mStartMode == MODE_GROUP_EDIT)
        {
            // This setText also fires the text watcher; the save item is shown as well once the
            // member list arrives.
            inputGroupName.setText(mEditGroup.group_name);
            try
            {
                // Moves the cursor to the end of the name; any exception thrown here is ignored.
                inputGroupName.setSelection(mEditGroup.group_name.length());
            }
            catch (Exception e)
            {}

            // Loads the group's current members so they carry over when the group is recreated on
            // save.
            requestGetGroupMembers();
        }

    }

    private void requestGetGroupMembers()
    {
        if(mEditGroup == null) return;

        LogHelper.d(TAG, "requestGetGroupMembers");
        UserInfo mUserInfo = DBManager.getInstance(this).selectUserInfo();
        String businessController = SharedPreferenceManager.getMyCompany(this);

        SimpleArrayMap<String, String> sendMap = new SimpleArrayMap<>();
        sendMap.put("userid", mUserInfo.user_id);
        sendMap.put("company", businessController);
        // An all-type search with an empty word, narrowed by group_id, asks for every member of
        // this group.
        sendMap.put("srch_type", "all");//전체검색
        sendMap.put("srch_word", "");
        sendMap.put("group_id", mEditGroup.group_id);
        sendMap.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncContactServerHttp asyncHttp = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_MEMBERS_IN_GROUP, sendMap);
        asyncHttp.setRequestGetMemberListInGroupCallback(new AsyncContactServerHttp.GetMemberListInGroupInterface()
        {
            @Override
            public void notifyMemberList(ArrayList<ContactsInfo> memberList)
            {
                LogHelper.d(TAG, "requestGetGroupMembers notifyMemberList");
                // The server list replaces any current selection, and save is offered even if the
                // name field was never edited.
                selectedList = memberList;
                setSelectedMemberCnt();
                displayMenu(true);
            }
        });
        asyncHttp.execute();
    }

    private void setComponent()
    {
        addMemberCnt = findViewById(R.id.addMemberCnt);
        inputGroupName = findViewById(R.id.inputGroupName);
        addMemberBtn = findViewById(R.id.addMemberBtn);
    }

    private void setEvent()
    {
        inputGroupName.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                // The check uses the raw, untrimmed text, so any character at all shows the save
                // item.
                if(charSequence.length() > 0)
                {
                    displayMenu(true);
                }
                else
                {
                    displayMenu(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
            }
        });

        addMemberBtn.setOnClickListener(onClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.group_add_view_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_save);
        // Save starts hidden; text changes and the member fetch reveal it through displayMenu.
        menuItem.setVisible(false);

        mMenu = menu;

        return true;
    }

    //저장 메뉴 표시 여부
    public void displayMenu(boolean set)
    {
        // Calls made before the menu exists do nothing and are not repeated later.
        if (mMenu == null) return;

        MenuItem item = mMenu.findItem(R.id.menu_save);
        if (item != null)
        {
            if (set)
            {
                item.setVisible(true);
            }
            else
            {
                item.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // Up navigation finishes without setting a result.
                finish();
                return true;
            }
            case R.id.menu_save:
            {
                addAndUpdateGroup();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    //그룹생성 및 수정이벤트
    private void addAndUpdateGroup()
    {
        // The trimmed name is used both for the duplicate check and for the request.
        String addedGroup = inputGroupName.getText().toString().trim();
        LogHelper.d(TAG, "addAndUpdateGroup = " + addedGroup);

        //중복 그룹명 확인
        if(groupList != null)
        {
            for(ContactGroupData savedGroup : groupList)
            {
                // In edit mode, if the new name matches the group's current name ignoring case,
                // the loop breaks before any comparison, so keeping or re-casing the name passes:
                // renaming "Team" to "team" is accepted, while renaming it to an existing "Family"
                // is refused.
                if(mStartMode == MODE_GROUP_EDIT)
                {
                    if(addedGroup.equalsIgnoreCase(mEditGroup.group_name))
                        break;
                }

                if(addedGroup.equalsIgnoreCase(savedGroup.group_name))
                {
                    Toast.makeText(ContactGroupAddAndEditActivity.this, R.string.contact_same_group, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        if(mStartMode == MODE_GROUP_ADD)
        {
            // Passing a null ordernum makes requestCreateNewGroup send its default order.
            requestCreateNewGroup(addedGroup, null);
        }
        else if(mStartMode == MODE_GROUP_EDIT)
        {
            // The new name is stored in mEditGroup first because updateGroup reads it from there.
            mEditGroup.group_name = addedGroup;
            updateGroup();
        }
    }

    //그룹수정
    private void updateGroup()
    {
        LogHelper.d(TAG, "updateGroup");

        // Editing is done as recreate then delete: a new group is made with the same ordernum and
        // types, members are added under the new id, and only then is the old group removed, so a
        // failed step leaves the old group and its members in place.
        requestCreateNewGroup(mEditGroup.group_name, mEditGroup.ordernum);
    }

    //createGroup-----------------------------

    private void successCreateGroup(String group_id)
    {
        // An edit removes the old group once its replacement holds the members.
        if(mStartMode == MODE_GROUP_EDIT && mEditGroup != null && !group_id.equals(mEditGroup.group_id))
        {
            // The new id is passed on so the delete callback can store it and call back into this
            // method.
            requestDeleteGroup(mEditGroup.group_id, group_id);
            return;
        }

        // Reached in add mode, or in edit mode once the ids match after the old group is deleted.
        int toast_msg = R.string.contact_toast_add_group_success;

        if(mStartMode == MODE_GROUP_EDIT)
        {
            toast_msg = R.string.common_saved;
        }

        Toast.makeText(ContactGroupAddAndEditActivity.this, toast_msg, Toast.LENGTH_SHORT).show();

        Intent data = new Intent();
        // The edited group, now carrying its new name and id, is returned under EDIT_GROUP; add
        // mode returns an intent with no extras.
        if(mStartMode == MODE_GROUP_EDIT && mEditGroup != null)
            data.putExtra(EDIT_GROUP, mEditGroup);

        setResult(RESULT_OK, data);
        finish();
    }

    //그룹명 생성 후 group id 받아와서 멤버 등록
    private void addMemberInGroup(String group_id)
    {
        LogHelper.d(TAG, "addMemberInGroup = " + group_id);
        // With no members, the member request is skipped and the flow goes straight to success.
        if(selectedList != null && selectedList.size() > 0)
        {
            ArrayList<String> idx_list = new ArrayList<>();
            for(ContactsInfo contactsInfo : selectedList)
            {
                idx_list.add(contactsInfo.idx);
            }
            // ArrayList.toString gives "[a, b, c]"; cutting off the brackets and removing the
            // spaces gives the comma list "a,b,c" that the server receives.
            String ss = idx_list.toString();
            String idx_list_send = ss.substring(1, ss.length() - 1).replace(" ", "");

            LogHelper.d(TAG, "idx_list = " + idx_list_send);

            requestAddMemberInGroup(group_id, idx_list_send);
        }
        else
        {
            successCreateGroup(group_id);
        }
    }


    //기존그룹삭제_업데이트  --------------------------------------
    private void requestDeleteGroup(String groupId, String newGroupId)
    {
        LogHelper.d(TAG, "requestDeleteGroup");

        UserInfo mUserInfo = DBManager.getInstance(this).selectUserInfo();
        SimpleArrayMap<String, String> sendMap = new SimpleArrayMap<>();
        sendMap.put("userid", mUserInfo.user_id);
        sendMap.put("group_id", groupId);
        sendMap.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncContactServerHttp asyncHttp = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_DELETE_GROUP, sendMap);
        asyncHttp.setRequestDeleteGroup(new AsyncContactServerHttp.DeleteGroupInterface()
        {
            @Override
            public void notifyDeleteGroup(boolean isSuccess)
            {
                if(isSuccess)
                {
                    // The recreated group's new id replaces the old one before it is returned to
                    // the caller.
                    mEditGroup.group_id = newGroupId;
                    // Because the ids are now equal, successCreateGroup skips its delete branch
                    // and finishes the activity.
                    successCreateGroup(newGroupId);
                }
                else
                {
                    // On a failed delete, the recreated group remains and the activity stays open.
                    Toast.makeText(ContactGroupAddAndEditActivity.this, R.string.common_delete_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        asyncHttp.execute();
    }

    //신규 그룹 생성 ---------------------------------------------------------
    private void requestCreateNewGroup(String group_name, String ordernum)
    {
        LogHelper.d(TAG, "requestCreateNewGroup");

        UserInfo mUserInfo = DBManager.getInstance(this).selectUserInfo();
        String businessController = SharedPreferenceManager.getMyCompany(this);

        // Add mode passes null and gets order "100"; edit mode passes the old group's ordernum so
        // the recreated group keeps it.
        String order;
        if (ordernum == null)
            order = "100";
        else
            order = ordernum;

        SimpleArrayMap<String, String> sendMap = new SimpleArrayMap<>();
        sendMap.put("userid", mUserInfo.user_id);
        sendMap.put("group_name", group_name);
        sendMap.put("ordernum", order);

        // An edit keeps the old group's types, while new groups are sent as "PRI".
        if (mStartMode == MODE_GROUP_EDIT && mEditGroup != null)
        {
            sendMap.put("types", mEditGroup.types);
        }
        else
        {
            sendMap.put("types", "PRI");
        }

        sendMap.put("company", businessController);
        sendMap.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncContactServerHttp asyncHttp = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_ADD_GROUP, sendMap);
        asyncHttp.setRequestAddGroupCallback(new AsyncContactServerHttp.AddContactGroupInterface()
        {
            @Override
            public void notifyAddGroup(boolean isSuccess, String group_id)
            {
                LogHelper.d(TAG, "notifyAddGroup = " + isSuccess);
                if(isSuccess)
                {
                    // Members are registered under the id the server has just assigned.
                    addMemberInGroup(group_id);
                }
                else
                {
                    Toast.makeText(ContactGroupAddAndEditActivity.this, R.string.contact_toast_add_group_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        asyncHttp.execute();
    }


    //멤버 등록하기 ---------------------------------------------------------
    private void requestAddMemberInGroup(String group_id, String idx_list)
    {
        LogHelper.d(TAG, "requestAddMemberInGroup");

        UserInfo mUserInfo = DBManager.getInstance(this).selectUserInfo();
        SimpleArrayMap<String, String> sendMap = new SimpleArrayMap<>();
        sendMap.put("userid", mUserInfo.user_id);
        sendMap.put("group_id", group_id);
        sendMap.put("idx_list", idx_list);
        sendMap.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());


        AsyncContactServerHttp asyncHttp = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_ADD_MEMBERS_IN_GROUP, sendMap);
        asyncHttp.setRequestAddMemberInGroup(new AsyncContactServerHttp.AddMemberInGroupInterface()
        {
            @Override
            public void notifyAddMemberInGroup(boolean isSuccess)
            {
                if(isSuccess)
                {
                    // group_id is the captured new id, so in edit mode this goes on to delete the
                    // old group.
                    ContactGroupAddAndEditActivity.this.successCreateGroup(group_id);
                }
                else
                {
                    // On failure the flow stops here and the activity stays open.
                    Toast.makeText(ContactGroupAddAndEditActivity.this, R.string.contact_toast_add_group_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });

        asyncHttp.execute();
    }

    //멤버추가액티비티 이동 관련.
    View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.addMemberBtn:
                {
                    goAddMemberActivity();
                    break;
                }
            }
        }
    };

    ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
    {
        @Override
        public void onActivityResult(ActivityResult result)
        {
            // Cancelled results, or results without data, leave the current selection untouched.
            if (result.getResultCode() == RESULT_OK)
            {
                Intent intent = result.getData();
                if (intent != null)
                {
                    // The selection is rebuilt from scratch: the returned ids go into a set, and
                    // each known contact whose idx is in that set is added, so ids with no
                    // matching contact are dropped.
                    selectedList = new ArrayList<>();
                    ArrayList<String> idx_list = intent.getStringArrayListExtra(SELECTED_MEMBER_LIST);
                    HashSet<String> checkIdxSet = new HashSet<>(idx_list.size());
                    for(String idx : idx_list)
                    {
                        checkIdxSet.add(idx);
                    }

                    ManageAllContactInfo.getInstance(ContactGroupAddAndEditActivity.this).getAllContactList(
                            ContactGroupAddAndEditActivity.this, false, new ManageAllContactInfo.ContactListRequestInterface()
                            {
                                @Override
                                public void notifyContactList(ArrayList<ContactsInfo> contactsInfos)
                                {
                                    for(ContactsInfo contactsInfo : contactsInfos)
                                    {
                                        if(checkIdxSet.contains(contactsInfo.idx))
                                        {
                                            selectedList.add(contactsInfo);
                                        }
                                    }
                                }
                            }, "ContactGroupAddAndEditActivity onActivityResult");

                    setSelectedMemberCnt();
                }
            }
        }
    });

    private void goAddMemberActivity()
    {
        LogHelper.d(TAG, "goAddMemberActivity");

        // The current member ids are sent so the picker receives the existing selection.
        ArrayList<String> idx_list = new ArrayList<>();
        if (selectedList != null)
        {
            for(ContactsInfo contactsInfo : selectedList)
            {
                idx_list.add(contactsInfo.idx);
            }
        }

        ContactGroupData contactGroupData = new ContactGroupData();
        Intent intent = new Intent(ContactGroupAddAndEditActivity.this, ContactGroupMultiActionActivity.class);
        intent.putExtra("groupItemInfo", contactGroupData);
        intent.putStringArrayListExtra("existedMemberlist", idx_list);
        intent.putExtra("activityMode", 2);

        launcher.launch(intent);
    }

    private void setSelectedMemberCnt()
    {
        int cnt = 0;
        if (selectedList != null) cnt = selectedList.size();
        // Shows the member count in parentheses, such as "(3)", and "(0)" when no list exists yet.
        addMemberCnt.setText(String.format("(%d)", cnt));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }
}
