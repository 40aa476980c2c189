/*
 * Shows the signed-in user's contacts as a checkable list and applies one bulk action to the
 * checked ones, chosen by the intent's mode extra: add them to a group, remove them from it, add
 * their numbers to the local block list, or return the picked idx values to the caller. onCreate
 * reads the extras, builds the action bar and views, then loads the list asynchronously, either
 * from the full contact list or from an idx list in the intent. Checks flow from the list adapters
 * into mCheckedList through updateActionBar, and the action-bar button then acts on that snapshot.
 * Typing in the search box runs a Filter over allMemberList and swaps in a second list and adapter
 * whose checks are mirrored back to the main adapter.
 */
package kr.ne.pridania.MainMenuUI.Contact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.Component.CustomEditText;
import kr.ne.pridania.Component.SideSelector;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BlockListInfo;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncContactServerHttp;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class ContactGroupMultiActionActivity extends BaseAppCompatActivity {

    private static final String TAG = "ContactGroupMultiActionActivity";

    public static final String EXISTED_MEMBER_LIST = "existedMemberlist";
    public static final String INCLUDE_GROUP_LIST = "includeGroupList";
    public static final String EXCLUDE_GROUP_LIST = "excludeGroupList";

    public static final int ACTION_MODE_ADD = 0;
    public static final int ACTION_MODE_DELETE = 1;
    public static final int ACTION_MODE_MULTI_SELECT = 2;
    public static final int ACTION_MODE_NAME_CARD_BLOCKLIST_ADD = 3;

    public static final String ACTIVITY_ACTION_MODE = "activityMode";

    private ListView groupMemberList;
    private ListView groupMemberSearchList;
    private CustomEditText searchEditInput;

    private TextView emptyTxt;

    /**
     * idx values passed in EXISTED_MEMBER_LIST; stays null when the extra is missing or empty,
     * which checkExistedMember treats as "no match". Only read in multi-select mode to pre-check
     * rows.
     */
    private LinkedHashSet<String> existedMemberList;

    /**
     * idx values passed in EXCLUDE_GROUP_LIST, hidden from the list in add mode; null when the
     * extra is missing or empty.
     */
    private LinkedHashSet<String> excludeMemberList;
    private ContactListAdapter adapter;
    private ContactListAdapter searchAdapter;
    private ActionBar mActionBar;

    private CheckBox mActionBarCheckBox;

    private Button mActionBarAddButton;

    /**
     * Rows shown in the main list after the owner and mode filters; also the source that
     * performFiltering searches.
     */
    private ArrayList<ContactsInfo> allMemberList;

    private ContactGroupData mCurrentGroupInfo;

    private SideSelector sideSelector;
    private boolean mSearchAction = false;

    /**
     * Snapshot of the adapter's checked rows, refreshed only by updateActionBar; the action-bar
     * button acts on this, and it stays null until the first refresh.
     */
    private ArrayList<ContactsInfo> mCheckedList;

    /**
     * One of the ACTION_MODE_* values from the intent; -1 when the extra is absent, in which case
     * no list is ever loaded.
     */
    private int mCurrentActionMode = -1;

    private TextView mThumbLetter;
    private RelativeLayout mCenterLetterLayout;

    private final Animation fadeInThumbLetter = new AlphaAnimation(0.0f, 1.0f);
    private final Animation fadeOutThumbLetter = new AlphaAnimation(1.0f, 0.0f);

    /**
     * While a search is active, back ends the search and restores the full list instead of closing
     * the screen.
     */
    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (mSearchAction) {
                hideSearchLayout();
            }else {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate");

        // Registered against this activity's lifecycle, so the callback is removed automatically
        // when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        setContentView(R.layout.activity_contact_group_detail_view);

        // Without a group the screen has nothing to act on, so it closes at once; the same happens
        // when the parcelable cannot be read.
        if (getIntent().hasExtra("groupItemInfo")) {
            mCurrentGroupInfo = getIntent().getParcelableExtra("groupItemInfo");
            mCurrentActionMode = getIntent().getIntExtra(ACTIVITY_ACTION_MODE, -1);
            if (mCurrentGroupInfo == null) {
                finish();
                return;
            }

            LogHelper.d(TAG, "mCurrentActionMode = " + mCurrentActionMode);

            getIntentExcludeMember();
            getIntentExistedMember();

            // Order matters: the action bar must exist before the mode branch sets the button
            // text, and setComponent must run before setEvent, which attaches listeners to the
            // views it finds.
            initActionBar();
            setComponent();
            setAnimation();
            setEvent();

            if (mCurrentActionMode == ACTION_MODE_ADD) {
                //ONLY ADD MEMBER MODE
                getAllContactList();
            }else if (mCurrentActionMode == ACTION_MODE_DELETE) {
                //DELETE MODE
                ArrayList<String> includeMemberList = getIntent().getStringArrayListExtra(INCLUDE_GROUP_LIST);
                // Delete mode only lists the idx values passed in, so an empty or missing list
                // leaves nothing to delete and the screen closes.
                if (includeMemberList == null || includeMemberList.size() == 0) {
                    finish();
                    LogHelper.d(TAG, "NO delete list");
                    return;
                }

                // Same button as in add mode; only its label changes, and the click handler picks
                // the server call by mode.
                mActionBarAddButton.setText(R.string.common_delete);

                setContactListFromParams(includeMemberList);
            }else if (mCurrentActionMode == ACTION_MODE_MULTI_SELECT) {
                //MULTI-SELECT MODE
                getAllContactList();
            }else if (mCurrentActionMode == ACTION_MODE_NAME_CARD_BLOCKLIST_ADD) {
                //ADD NAME CARD MODE
                mActionBarAddButton.setText(R.string.common_add);
                ArrayList<String> includeMemberList = getIntent().getStringArrayListExtra(INCLUDE_GROUP_LIST);
                // Block-list mode likewise shows only the passed idx values and closes when there
                // are none.
                if (includeMemberList == null || includeMemberList.size() == 0) {
                    finish();
                    LogHelper.d(TAG, "NO add block list numbers");
                    return;
                }

                setContactListFromParams(includeMemberList);
            }
        }else {
            finish();
        }
    }

    private void getIntentExcludeMember() {
        ArrayList<String> excludeMemberFromIntent = getIntent().getStringArrayListExtra(EXCLUDE_GROUP_LIST);
        // Copies into a LinkedHashSet so membership tests are constant-time and duplicates
        // collapse.
        if (excludeMemberFromIntent != null && excludeMemberFromIntent.size() > 0) {
            excludeMemberList = new LinkedHashSet<>();

            for (String excludeMember : excludeMemberFromIntent) {
                excludeMemberList.add(excludeMember);
            }
        }
    }

    private void getIntentExistedMember() {
        ArrayList<String> existedMemberFromIntent = getIntent().getStringArrayListExtra(EXISTED_MEMBER_LIST);
        if (existedMemberFromIntent != null && existedMemberFromIntent.size() > 0) {
            existedMemberList = new LinkedHashSet<>();

            for (String existedMember : existedMemberFromIntent) {
                existedMemberList.add(existedMember);
            }
        }
    }

    private void setComponent() {
        View searchInput = findViewById(R.id.searchInputInclude);
        searchEditInput = searchInput.findViewById(R.id.searchEditInput);
        // Stays disabled until a contact list has loaded, so filtering never runs before
        // allMemberList is filled.
        searchEditInput.setEnabled(false);
        groupMemberList = findViewById(R.id.groupMemberList);

        groupMemberSearchList = findViewById(R.id.groupMemberSearchList);

        emptyTxt = findViewById(R.id.emptyTxt);
    }

    private void setAnimation() {
        // Both fades last one second, and setFillAfter keeps the final alpha so the letter stays
        // visible or hidden after the animation ends.
        fadeInThumbLetter.setDuration(1000);
        fadeInThumbLetter.setStartOffset(0);
        fadeInThumbLetter.setFillAfter(true);

        fadeOutThumbLetter.setDuration(1000);
        fadeOutThumbLetter.setStartOffset(0);
        fadeOutThumbLetter.setFillAfter(true);
    }

    private void setEvent() {
        // Each tap toggles the row in the adapter, then the action bar recomputes the count, the
        // check-all state and the button visibility.
        groupMemberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                adapter.changeSelection(view, pos);
                updateActionBar();
            }
        });

        searchEditInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Filtering already runs as the text changes, so the search key only dismisses the
                // keyboard, and only when there is non-blank text; every editor action is
                // consumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String sendText = v.getText().toString().trim();
                    if (sendText.length() > 0) {
                        hideSoftInputKeyboard();
                    }
                }
                return true;
            }
        });

        searchEditInput.setOnBackPressListener(new CustomEditText.OnBackPressListener() {
            @Override
            public boolean onBackPress() {
                hideSoftInputKeyboard();
                return true;
            }
        });

        searchEditInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text starts a new filter pass and marks search mode; clearing the
                // box leaves search mode.
                if (s.length() > 0) {
                    Filter filter = getFilter();
                    filter.filter(s.toString());
                    mSearchAction = true;
                }else {
                    hideSearchLayout();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

            @Override
            public void afterTextChanged(Editable arg0) {}
        });

        groupMemberSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The tapped search row is toggled in the search adapter and mirrored to the same
                // contact in the main adapter, because updateActionBar reads the selection only
                // from the main adapter.
                searchAdapter.changeSelection(view, pos);

                ContactsInfo searchMember = searchAdapter.getItem(pos);
                adapter.setCheckFromContactsInfo(searchMember);
                updateActionBar();
            }
        });

        // The side selector and letter overlay are looked up here rather than in setComponent, so
        // setEvent must run before any list load touches them.
        sideSelector = (SideSelector) findViewById(R.id.side_selector);
        mThumbLetter = findViewById(R.id.thumbLetter);
        mCenterLetterLayout = findViewById(R.id.centerLetterLayout);
        mCenterLetterLayout.setVisibility(View.INVISIBLE);
    }

    private void hideSearchLayout() {
        if (mSearchAction) {
            // The flag is cleared before setText(""), so the text watcher it triggers sees
            // mSearchAction false and the nested hideSearchLayout call does nothing.
            mSearchAction = false;
            searchAdapter = null;
            searchEditInput.setText("");

            showMemberList();
            showIndexList();
        }
    }

    private void showIndexList() {
        // No index bar is shown for a missing or empty list; otherwise it is rebound to the main
        // list, since search mode may have pointed it at the search list.
        if (adapter == null || adapter.getCount() <= 0) {
            sideSelector.setVisibility(View.GONE);
            return;
        }

        sideSelector.setListView(groupMemberList, updateLetterInterface);
        sideSelector.setVisibility(View.VISIBLE);
    }

    private void hideSoftInputKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();

        // Hides the keyboard for whichever view holds focus, then drops focus so the search field
        // stops taking input.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.clearFocus();
    }

    private void updateActionBar() {
        if (adapter == null) return;

        // Recomputes the checked snapshot used by the action button and the check-all box.
        mCheckedList = adapter.getSelectedAll();
        if (mCheckedList.size() > 0) {
            mActionBarAddButton.setVisibility(View.VISIBLE);
        }else {
            mActionBarAddButton.setVisibility(View.INVISIBLE);
        }

        // In multi-select mode the button stays visible even with nothing checked, so the caller
        // can be handed an empty selection.
        if (mCurrentActionMode == ACTION_MODE_MULTI_SELECT) {//always visible
            mActionBarAddButton.setVisibility(View.VISIBLE);
        }

        //set check all
        if (mCheckedList.size() == adapter.getCount()) {
            mActionBarCheckBox.setChecked(true);
        }else {
            mActionBarCheckBox.setChecked(false);
        }

        // The label shows the number of checked rows through the string resource's format.
        String buttonTxt = String.format(getString(R.string.common_select_count), mCheckedList.size());
        mActionBarCheckBox.setText(buttonTxt);
    }

    private void initActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the view is handed to the action bar as its custom
        // view.
        @SuppressLint("InflateParams") View view = layoutInflater.inflate(R.layout.action_bar_add_count_layout, null);
        mActionBar.setCustomView(view);

        mActionBarCheckBox = mActionBar.getCustomView().findViewById(R.id.add_count);
        mActionBarCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // By the time onClick runs the CheckBox has already toggled itself, so isChecked
                // is the new state that gets applied to every row.
                boolean isChecked = mActionBarCheckBox.isChecked();
                LogHelper.d(TAG, "isChecked ===> " + isChecked);
                adapter.setCheckAll(isChecked);
                updateActionBar();

                // The search list has its own adapter, so its rows are updated separately to match
                // the main list.
                if (searchAdapter != null) {
                    searchAdapter.setCheckAll(isChecked);
                }
            }
        });
        // Disabled until a list loads, so the check-all click never reaches a null adapter.
        mActionBarCheckBox.setEnabled(false);

        mActionBarAddButton = mActionBar.getCustomView().findViewById(R.id.add_button);
        mActionBarAddButton.setVisibility(View.INVISIBLE);
        mActionBarAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> addMemberList = new ArrayList<String>();

                // With nothing checked no request is sent; multi-select mode still returns its
                // (empty) result.
                if (mCheckedList == null || mCheckedList.size() == 0) {
                    if (mCurrentActionMode == ACTION_MODE_MULTI_SELECT) {//always visible
                        returnSelectedGroupMember();
                    }

                    return;
                }

                for (ContactsInfo addMember : mCheckedList) {
                    addMemberList.add(addMember.idx);
                }

                // ArrayList.toString yields for example "[12, 34]"; dropping the brackets and
                // removing every space gives "12,34", the comma-separated form sent as idx_list.
                String tempList = addMemberList.toString();
                String queryList = tempList.substring(1, tempList.length() - 1).replace(" ", "");
                LogHelper.d(TAG, "idx_list = " + queryList);

                if (mCurrentActionMode == ACTION_MODE_ADD) {//ADD
                    //add group
                    requestAddMemberInGroup(queryList);
                }else if (mCurrentActionMode == ACTION_MODE_DELETE) {//DELETE
                    //delete group
                    requestRemoveMemberInGroup(queryList);
                }else if (mCurrentActionMode == ACTION_MODE_MULTI_SELECT) {//ONLY SELECT MEMBER
                    returnSelectedGroupMember();
                }else if (mCurrentActionMode == ACTION_MODE_NAME_CARD_BLOCKLIST_ADD) {//ADD NAME CARD TO BLOCKLIST
                    requestAddNameCardBlockList();
                }
            }
        });
    }

    private void requestAddNameCardBlockList() {
        // Each checked contact contributes one number from ContactUtil.findRepresentNumber;
        // numbers already in the block list are skipped so no duplicate rows are inserted.
        for (ContactsInfo addBlockMember : mCheckedList) {
            String contactsBlockNumber = ContactUtil.findRepresentNumber(addBlockMember);

            BlockListInfo alreadyBlockUser = DBManager.getInstance(this).getBlockListByNumber(contactsBlockNumber);
            if (alreadyBlockUser == null) {
                BlockListInfo blockUser = new BlockListInfo();
                blockUser.phone_num = contactsBlockNumber;
                blockUser.reg_time = CommUtil.convertUTCtoLocalTime(CommUtil.currentTime());
                DBManager.getInstance(this).insertBlockListNumber(blockUser);
            }
        }

        // The toast and finish follow the loop unconditionally, and no result is set for the
        // caller.
        Toast.makeText(this, R.string.common_registered, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void returnSelectedGroupMember() {
        LogHelper.d(TAG, "returnSelectedGroupMember");

        // Fetches the full contact list again so the returned idx values follow its order and
        // include only contacts that still appear in it.
        ManageAllContactInfo.getInstance(this).getAllContactList(this, false, new ManageAllContactInfo.ContactListRequestInterface() {
            @Override
            public void notifyContactList(ArrayList<ContactsInfo> _allContactList) {
                //return selected group member idx list as result
                HashSet<String> selectedGroupMember = new HashSet<>();

                if (mCheckedList != null) {
                    for (ContactsInfo addMember : mCheckedList) {
                        selectedGroupMember.add(addMember.idx);
                    }
                }

                ArrayList<String> selectedMemberList = new ArrayList<>();
                for (ContactsInfo member : _allContactList) {
                    if (selectedGroupMember.contains(member.idx)) {
                        selectedMemberList.add(member.idx);
                    }
                }

                Intent data = new Intent();
                // The caller reads the idx list under the "selectedMemberList" key together with
                // RESULT_OK.
                data.putStringArrayListExtra("selectedMemberList", selectedMemberList);
                setResult(RESULT_OK, data);
                finish();
            }
        }, "ContactGroupMultiActionActivity returnSelectedGroupMember");
    }

    private void requestRemoveMemberInGroup(String addMemberList) {
        LogHelper.d(TAG, "requestRemoveMemberInGroup");

        // The request carries the user id, group id, comma-separated idx list and the current
        // access token.
        UserInfo userInfo = DBManager.getInstance(this).selectUserInfo();
        SimpleArrayMap<String, String> params = new SimpleArrayMap<>();
        params.put("userid", userInfo.user_id);
        params.put("group_id", mCurrentGroupInfo.group_id);
        params.put("idx_list", addMemberList);
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncContactServerHttp request_http = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_DELETE_MEMBERS_IN_GROUP, params);
        request_http.setRequestDeleteMemberInGroup(new AsyncContactServerHttp.DeleteMemberInGroupInterface() {
            @Override
            public void notifyDeleteMemberInGroup(boolean isSuccess) {
                // Only a successful response closes the screen with RESULT_OK; on failure a toast
                // is shown and the screen stays open with the same checks so the user can try
                // again.
                if (isSuccess) {
                    Toast.makeText(ContactGroupMultiActionActivity.this, R.string.contact_toast_delete_contact_success, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                }else {
                    Toast.makeText(ContactGroupMultiActionActivity.this, R.string.contact_toast_delete_contact_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        request_http.execute();
    }

    private void requestAddMemberInGroup(String addMemberList) {
        LogHelper.d(TAG, "requestAddMemberInGroup");

        // Built the same way as the remove request; only the request type and callback differ.
        UserInfo userInfo = DBManager.getInstance(this).selectUserInfo();
        SimpleArrayMap<String, String> params = new SimpleArrayMap<>();
        params.put("userid", userInfo.user_id);
        params.put("group_id", mCurrentGroupInfo.group_id);
        params.put("idx_list", addMemberList);
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncContactServerHttp request_http = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_ADD_MEMBERS_IN_GROUP, params);
        request_http.setRequestAddMemberInGroup(new AsyncContactServerHttp.AddMemberInGroupInterface() {
            @Override
            public void notifyAddMemberInGroup(boolean isSuccess) {
                // As with removal, success closes with RESULT_OK and failure keeps the screen open
                // for another attempt.
                if (isSuccess) {
                    Toast.makeText(ContactGroupMultiActionActivity.this, R.string.contact_toast_add_contact_success, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                }else {
                    Toast.makeText(ContactGroupMultiActionActivity.this, R.string.contact_toast_add_contact_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        request_http.execute();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow closes without calling setResult, so the caller receives the default
        // cancelled result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showNoMemberTxt() {
        emptyTxt.setVisibility(View.VISIBLE);
        groupMemberList.setVisibility(View.GONE);
        groupMemberSearchList.setVisibility(View.GONE);

        // The empty view also hides the index bar; showMemberList does not restore it, so callers
        // follow it with showIndexList.
        sideSelector.setVisibility(View.GONE);
    }

    private void showMemberList() {
        emptyTxt.setVisibility(View.GONE);
        groupMemberList.setVisibility(View.VISIBLE);
        groupMemberSearchList.setVisibility(View.GONE);
    }

    private void showSearchMemberList() {
        emptyTxt.setVisibility(View.GONE);
        groupMemberList.setVisibility(View.GONE);
        groupMemberSearchList.setVisibility(View.VISIBLE);
    }

    private void setContactListFromParams(ArrayList<String> includeMemberIdx) {
        // Copied into a HashSet so each contact is checked against the passed idx values in
        // constant time.
        HashSet<String> includeMemberIdxSet = new HashSet<>(includeMemberIdx.size());
        for (String idx : includeMemberIdx) {
            includeMemberIdxSet.add(idx);
        }

        final UserInfo userInfo = DBManager.getInstance(this).selectUserInfo();

        allMemberList = new ArrayList<>();

        ManageAllContactInfo.getInstance(this).getAllContactList(this, false, new ManageAllContactInfo.ContactListRequestInterface() {
            @Override
            public void notifyContactList(ArrayList<ContactsInfo> _allContactList) {
                for (ContactsInfo contactsInfo : _allContactList) {
                    // A contact is kept only if it belongs to the signed-in user and its idx was
                    // passed in; the list keeps the order of the full contact list, not the order
                    // of the intent extra.
                    if (userInfo.user_id.compareTo(contactsInfo.userid) == 0) {
                        if (includeMemberIdxSet.contains(contactsInfo.idx)) {
                            allMemberList.add(contactsInfo);
                        }
                    }
                }

                showMemberList();

                // Check-all and search are enabled only once an adapter exists for them to act on.
                mActionBarCheckBox.setEnabled(true);
                searchEditInput.setEnabled(true);

                adapter = new ContactListAdapter(ContactGroupMultiActionActivity.this, allMemberList);
                adapter.setMode(4);
                groupMemberList.setAdapter(adapter);

                showIndexList();
            }
        }, "ContactGroupMultiActionActivity setContactListFromParams");
    }

    private void getAllContactList() {
        LogHelper.d(TAG, "getAllContactList");

        final UserInfo userInfo = DBManager.getInstance(this).selectUserInfo();
        ManageAllContactInfo.getInstance(this).getAllContactList(this, false, new ManageAllContactInfo.ContactListRequestInterface() {
            @Override
            public void notifyContactList(ArrayList<ContactsInfo> _allContactList) {
                LogHelper.d(TAG, "getAllContactList notifyContactList Start");

                // A null list from ManageAllContactInfo is handled like an empty one: the empty
                // text shows and the controls stay disabled.
                if (_allContactList != null) {
                    showMemberList();

                    allMemberList = new ArrayList<>();

                    for (ContactsInfo contactsInfo : _allContactList) {
                        // Contacts owned by another user id are skipped before any mode rule
                        // applies.
                        if (userInfo.user_id.compareTo(contactsInfo.userid) != 0) {
                            continue;
                        }

                        if (mCurrentGroupInfo.types.equalsIgnoreCase("PUB")) {//그룹이 공용일때, 리스트에 개인(PRI) 회원이 있다면 추가하지 않는다
                            if (contactsInfo.types.equalsIgnoreCase("PRI")) {
                                continue;
                            }
                        }

                        if (mCurrentActionMode == ACTION_MODE_ADD) {//ONLY OPERATION MEMBER ADD MODE
                            if (checkExcludeMember(contactsInfo)) {//추가하기 제외 리스트에 포함된 사람은, 화면에 보여주지 않는다
                                continue;
                            }
                        }

                        if (mCurrentActionMode == ACTION_MODE_MULTI_SELECT) {//SHARE SELECT MODE
                            if (checkExistedMember(contactsInfo)) {//selected
                                // The flag is set on the shared ContactsInfo object before the
                                // adapter is built, so the row appears already checked.
                                contactsInfo.isSelected = true;
                            }
                        }

                        allMemberList.add(contactsInfo);
                    }

                    // When every contact was filtered out, the empty text is shown and the
                    // controls stay disabled, because no adapter is created.
                    if (allMemberList.size() == 0) {
                        showNoMemberTxt();
                        mActionBarCheckBox.setEnabled(false);
                        searchEditInput.setEnabled(false);

                        sideSelector.setVisibility(View.GONE);
                        LogHelper.d(TAG, "allMemberList == 0");
                        return;
                    }

                    mActionBarCheckBox.setEnabled(true);
                    searchEditInput.setEnabled(true);

                    adapter = new ContactListAdapter(ContactGroupMultiActionActivity.this, allMemberList);
                    adapter.setMode(4);
                    groupMemberList.setAdapter(adapter);

                    showIndexList();

                    // Only multi-select mode can start with rows already checked, so only it needs
                    // the count and button refreshed right after loading.
                    if (mCurrentActionMode == ACTION_MODE_MULTI_SELECT) {//CHECK multi select default
                        updateActionBar();
                    }
                }else {
                    showNoMemberTxt();
                    mActionBarCheckBox.setEnabled(false);
                    searchEditInput.setEnabled(false);

                    sideSelector.setVisibility(View.GONE);
                }

                LogHelper.d(TAG, "getAllContactList notifyContactList End");
            }
        }, "ContactGroupMultiActionActivity getAllContactList");
    }

    /**
     * Returns false when no exclude list was passed, so every contact is shown.
     */
    private boolean checkExcludeMember(ContactsInfo memberInfo) {
        if (excludeMemberList != null) {
            return excludeMemberList.contains(memberInfo.idx);
        }

        return false;
    }

    /**
     * Returns false when no existing-member list was passed, so nothing is pre-checked.
     */
    private boolean checkExistedMember(ContactsInfo memberInfo) {
        if (existedMemberList != null) {
            return existedMemberList.contains(memberInfo.idx);
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }

    SideSelector.UpdateLetterInterface updateLetterInterface = new SideSelector.UpdateLetterInterface() {
        @Override
        public void updateLetter(int index, MotionEvent event) {
            // An index outside CommUtil.letters is caught and the overlay falls back to showing
            // "F" instead of crashing the touch handler.
            try {
                mThumbLetter.setText(CommUtil.letters[index]);
            }catch (Exception e) {
                LogHelper.e(TAG, "Error updateLetterInterface " + e.getMessage());
                mThumbLetter.setText("F");
            }

            // A touch-down shows the overlay and fades it in; every other event, moves included,
            // restarts the fade-out.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mCenterLetterLayout.setVisibility(View.VISIBLE);
                mCenterLetterLayout.startAnimation(fadeInThumbLetter);

            }else {
                mCenterLetterLayout.startAnimation(fadeOutThumbLetter);
            }
        }
    };

    /**
     * Each call returns a new Filter; Android runs performFiltering off the main thread and
     * publishResults back on it.
     */
    public Filter getFilter() {
        return new Filter() {

            protected void publishResults(CharSequence arg0, FilterResults results) {
                final int size = results.count;

                // A count of -1 is the marker performFiltering sets for empty input, meaning
                // search mode should end.
                if (size == -1) {
                    hideSearchLayout();
                    return;
                }

                // Copies the selection state of checked rows onto matching filtered rows by idx
                // (ignoring case, first match wins) before the search adapter is built.
                if (mCheckedList != null) {
                    //set selected
                    for (ContactsInfo filterItem : (ArrayList<ContactsInfo>) results.values) {
                        for (ContactsInfo item : mCheckedList) {
                            if (filterItem.idx.equalsIgnoreCase(item.idx)) {
                                filterItem.isSelected = item.isSelected;
                                break;
                            }
                        }
                    }
                }

                // No matches shows the empty text; otherwise a fresh adapter is built for the
                // matches and the index bar is pointed at the search list.
                if (0 == size) {
                    showNoMemberTxt();
                }else {
                    searchAdapter = new ContactListAdapter(ContactGroupMultiActionActivity.this, (ArrayList<ContactsInfo>) results.values);
                    searchAdapter.setMode(4);
                    groupMemberSearchList.setAdapter(searchAdapter);

                    showSearchMemberList();

                    sideSelector.setListView(groupMemberSearchList, updateLetterInterface);
                    sideSelector.setVisibility(View.VISIBLE);
                }
            }

            protected FilterResults performFiltering(CharSequence s) {
                FilterResults results = new FilterResults();
                ArrayList<ContactsInfo> filterArrayList = new ArrayList<>();

                // A contact matches when either the name-or-number check or the company check
                // accepts it, and it is added at most once; the result keeps allMemberList's
                // order.
                if (s != null && s.length()!= 0) {
                    String filterTxt = String.valueOf(s);

                    int len = allMemberList.size();
                    for (int i = 0 ; i < len ; i++) {
                        ContactsInfo info = allMemberList.get(i);
                        if (ContactUtil.hasContainNameOrNumber(info, filterTxt)) {
                            filterArrayList.add(info);
                        }else if (ContactUtil.hasContainCompany(info, filterTxt)) {
                            filterArrayList.add(info);
                        }
                    }

                    results.count = filterArrayList.size();
                    results.values = filterArrayList;

                }else {//If the edit text is cleared
                    results.count = -1;
                }

                return results;
            }
        };
    }
}
