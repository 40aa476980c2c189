/*
 * Reads the device's phone contacts, shows them in a searchable, letter-indexed list for
 * multi-selection, and uploads the selected contacts to a server. onCreate starts a background
 * task that reads the contacts provider in two passes: phone rows first, then the other data rows.
 * Each pass fills shared ContactsInfo objects kept in mContactList. Every tap or select-all
 * refreshes mCheckedList through updateCheckedInfo. The add button then runs a fixed chain: an
 * optional confirmation, server group creation, a group-list fetch into groupListMap, batching
 * into jsonHashList, and uploadHandler sending the batches one at a time until it finishes with
 * RESULT_OK. The progress dialog in asyncDialog covers that whole chain and is dismissed on each
 * path where the chain stops.
 */
package kr.ne.pridania.MainMenuUI.Contact;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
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
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.Component.CustomEditText;
import kr.ne.pridania.Component.SideSelector;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncContactServerHttp;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Filterable so the search box can call getFilter; the filter searches mContactList and
 * drives the switch between the full list and the search-result list.
 */
public class ContactInputSelectListActivity extends BaseAppCompatActivity implements Filterable {
    private static final String TAG = ContactInputSelectListActivity.class.getSimpleName();
    public static final String CONTACT_INPUT_FILE_NAME = "ContactInputSelectListActivity";
    /**
     * Request code checked in onActivityResult, where RESULT_OK reloads the contacts and any other
     * result closes the screen.
     */
    private static final int REQUEST_PERMISSION_CHECK = 2004;
    /**
     * Letters in either case, and the top-level domain must have at least two letters.
     */
    public static final Pattern PAT_MAIL = Pattern.compile(
            "^[\\._a-z0-9+\\-]+@[\\._a-z0-9\\-]+\\.[a-z]{2,}$", Pattern.CASE_INSENSITIVE);

    //ActionBarLayout
    private Button mActionBarAddButton;
    /**
     * The action-bar checkbox is both the select-all toggle and the label showing how many
     * contacts are checked.
     */
    private CheckBox mActionBarCheckBox;
    /**
     * Batch size for uploads, used by makeInsertContactJSONString through the modulus
     * MAX_UPLOAD_CNT-1 (499).
     */
    private final int MAX_UPLOAD_CNT = 500;

    //common
    private ActionBar mActionBar;

    private ListView mContactListView, mContactSearchList;
    private RelativeLayout mCenterLetterLayout, mSearchResultLayout;
    private TextView noResultTxt;
    private TextView mThumbLetter;
    private CustomEditText searchEditInput;
    private SideSelector sideSelector;

    /**
     * mContactList is rebuilt on the worker thread by getPrivacyContactList, then read by the
     * adapters and the filter. mCheckedList is replaced on each updateCheckedInfo call and stays
     * null until the first selection. The add button stays hidden until then, so the upload steps
     * see a non-null list.
     */
    private ArrayList<ContactsInfo> mContactList, mCheckedList;
    /**
     * The main adapter always wraps mContactList. The search adapter is non-null only while a
     * search result is shown, and the back handler and select-all use that as the sign of search
     * mode.
     */
    private ContactListAdapter mPrivacyListAdapter, mPrivacySearchListAdapter;

    /**
     * Progress dialog for the add/upload chain. showProgress creates it, and each end of that
     * chain dismisses it, on success and on failure.
     */
    private ProgressDialog asyncDialog = null;

    /**
     * Both fades are set up in setAnimation and played on the center letter by
     * updateLetterInterface.
     */
    private final Animation fadeInThumbLetter = new AlphaAnimation(0, 1);
    private final Animation fadeOutThumbLetter = new AlphaAnimation(1, 0);

    /**
     * Maps a group name to its server group id. notifyGroupList fills it, and the per-contact
     * "groups" field reads it.
     */
    private HashMap<String, String> groupListMap = new HashMap<String, String>();
    /**
     * Comes from the "inputType" extra or defaults to "PRI". It is sent as every contact's
     * "types", and the value "PUB" (in any case) adds a confirmation before upload.
     */
    private String mDefaultInputType = null;
    /**
     * Queue of prepared batch bodies. uploadHandler removes the head entry and sends it each time
     * it receives message 100.
     */
    private ArrayList<String> jsonHashList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate");

        // Back presses go to onBackPressedCallback, which leaves search mode before it closes the
        // screen.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
        setContentView(R.layout.activity_contact_input_select_list);

        mDefaultInputType = getIntent().hasExtra("inputType") ?
                getIntent().getStringExtra("inputType") : "PRI";

        // getAllContactList runs last because its onPostExecute uses mContactListView and
        // sideSelector, which setComponent assigns.
        layoutInflateActionBar();
        setComponent();
        setAnimation();

        getAllContactList();
    }

    /**
     * Each call starts a new task. It is called from onCreate and again after a successful
     * permission result.
     */
    private void getAllContactList(){
        AsyncGetContactList asyncGetContactList = new AsyncGetContactList();
        asyncGetContactList.execute();
    }
    /**
     * Reads contacts off the UI thread behind a non-cancelable dialog. This dialog is the task's
     * own field and is separate from the activity's asyncDialog.
     */
    class AsyncGetContactList extends AsyncTask<Void, Void, Integer> {
        private ProgressDialog asyncDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            asyncDialog = new ProgressDialog(ContactInputSelectListActivity.this);

            asyncDialog.setCancelable(false);
            asyncDialog.setMessage(getString(R.string.contact_progress_dialog_getting_contact));
            asyncDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... numbers) {
            // Runs on the background thread. The result is 1 on success, or -4 or -5 when reading
            // or closing the cursor throws.
            int result = getPrivacyContactList();
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            asyncDialog.dismiss();

            // Any result other than 1 is appended to the failure toast, and the list is still
            // built from whatever mContactList holds.
            if(result != 1){
                Toast.makeText(ContactInputSelectListActivity.this, getString(R.string.contact_toast_gettting_contact_fail) + result, Toast.LENGTH_SHORT).show();
            }

            // The adapter is created on the UI thread only after the read has finished, so the
            // list never sees mContactList while it is being filled.
            mPrivacyListAdapter = new ContactListAdapter(ContactInputSelectListActivity.this, mContactList);
            mPrivacyListAdapter.setMode(4);
            mContactListView.setAdapter(mPrivacyListAdapter);
            // The side selector is bound to the full list here. publishResults and hideSearchView
            // rebind it when the visible list changes.
            sideSelector.setListView(mContactListView, updateLetterInterface);
            sideSelector.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this request code is handled. Any other request is ignored apart from the super
        // call.
        if(requestCode == REQUEST_PERMISSION_CHECK){
            if(resultCode == RESULT_OK){
                LogHelper.d(TAG, "onActivityResult REQUEST_PERMISSION_CHECK");
                getAllContactList();
            }else{
                LogHelper.d(TAG, "onActivityResult REQUEST_PERMISSION_CHECK fail.. finish");
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item acts (by closing the screen), but true is returned for every item.
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    private void setComponent(){
        mContactListView = (ListView) findViewById(R.id.contactList);
        // Taps in the full list toggle selection through listClick.
        mContactListView.setOnItemClickListener(listClick);

        mSearchResultLayout = (RelativeLayout) findViewById(R.id.searchResultLayout);
        mContactSearchList = (ListView) findViewById(R.id.contactSearchList);
        mContactSearchList.setOnItemClickListener(searchListClick);
        noResultTxt = (TextView) findViewById(R.id.noResultTxt);

        searchEditInput = (CustomEditText) findViewById(R.id.searchInputInclude).findViewById(R.id.searchEditInput);
        // The keyboard's search action clears focus and hides the soft keyboard, and returning
        // true consumes it. Every other action returns false and gets default handling.
        searchEditInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    v.clearFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditInput.getWindowToken(), 0);

                    return true;
                }

                return false;
            }
        });
        searchEditInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change reruns the filter. Filter runs performFiltering on a worker
                // thread and publishResults on the UI thread, so the list switch happens after
                // this call returns.
                getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        sideSelector = (SideSelector)findViewById(R.id.side_selector);
        mThumbLetter = (TextView) findViewById(R.id.thumbLetter);
        mCenterLetterLayout = (RelativeLayout) findViewById(R.id.centerLetterLayout);
        // The center letter stays hidden until the first touch on the side selector.
        mCenterLetterLayout.setVisibility(View.INVISIBLE);
    };

    private void setAnimation(){
        // Each fade takes 1000 ms. setFillAfter keeps the final alpha, so after a fade-out the
        // layout stays VISIBLE but fully transparent.
        fadeInThumbLetter.setDuration(1000);
        fadeInThumbLetter.setStartOffset(0);
        fadeInThumbLetter.setFillAfter(true);

        fadeOutThumbLetter.setDuration(1000);
        fadeOutThumbLetter.setStartOffset(0);
        fadeOutThumbLetter.setFillAfter(true);
    };

    private void hideSearchView(){
        // This does nothing unless search results are showing. Clearing the text starts another
        // filter pass whose -1 result calls hideSearchView again. By then the layout is already
        // GONE, because filter results are published later, so the second call does nothing.
        if(mSearchResultLayout.getVisibility() == View.VISIBLE) {
            // Clearing the search adapter ends search mode for the back handler and for
            // select-all.
            mPrivacySearchListAdapter = null;
            searchEditInput.setText("");

            mSearchResultLayout.setVisibility(View.GONE);
            mContactListView.setVisibility(View.VISIBLE);

            sideSelector.setListView(mContactListView, updateLetterInterface);
            sideSelector.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With isNoResult true, the "no result" text replaces the search list. In both cases the full
     * list is hidden.
     */
    private void showSearchView(boolean isNoResult){
        mSearchResultLayout.setVisibility(View.VISIBLE);

        mContactListView.setVisibility(View.GONE);
        if(isNoResult){
            mContactSearchList.setVisibility(View.INVISIBLE);
            noResultTxt.setVisibility(View.VISIBLE);

        }else {
            mContactSearchList.setVisibility(View.VISIBLE);
            noResultTxt.setVisibility(View.INVISIBLE);
        }
    }

    private void layoutInflateActionBar(){
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the support action bar so that getSupportActionBar below returns it.
        setSupportActionBar(myToolbar);

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        // The custom view with the count checkbox and add button takes the place of the title.
        mActionBar.setDisplayShowCustomEnabled(true);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.action_bar_add_count_layout,null);
        mActionBar.setCustomView(view);

        mActionBarCheckBox = (CheckBox) mActionBar.getCustomView().findViewById(R.id.add_count);
        // Applies the checkbox's new state to the full list and, if a search is showing, to the
        // search list as well, then recounts.
        mActionBarCheckBox.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                boolean isChecked = mActionBarCheckBox.isChecked();
                LogHelper.d(TAG, "isChecked ===> " + isChecked);
                // This relies on mPrivacyListAdapter, which is assigned only after the contact
                // load task finishes.
                mPrivacyListAdapter.setCheckAll(isChecked);
                if(mPrivacySearchListAdapter != null){
                    mPrivacySearchListAdapter.setCheckAll(isChecked);
                }

                updateCheckedInfo();
            }
        });

        mActionBarAddButton = (Button) mActionBar.getCustomView().findViewById(R.id.add_button);
        // The add button stays invisible until updateCheckedInfo finds at least one checked
        // contact.
        mActionBarAddButton.setVisibility(View.INVISIBLE);
        mActionBarAddButton.setOnClickListener(onClickListener);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LogHelper.d(TAG, "add onClick...");
            if(view.getId() == R.id.add_button){
                // Only "PUB" uploads need a confirmation dialog. Its cancel button does nothing,
                // so the upload never starts. Every other type starts straight away.
                if(mDefaultInputType.equalsIgnoreCase("PUB")) {
                    AlertDialog.Builder confirmDlg = new AlertDialog.Builder(ContactInputSelectListActivity.this, R.style.AlertDialogeTheme);
                    confirmDlg.setTitle(R.string.common_confirm)
                            .setMessage(R.string.contact_confirm_save_contact_in_union)
                            .setIcon(R.drawable.ic_alram_yellow_36)
                            .setCancelable(true)
                            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The progress dialog is shown before checkCreateGroup so that
                                    // it covers the whole group-and-upload chain.
                                    showProgress();
                                    checkCreateGroup();
                                }
                            })
                            .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }else{
                    showProgress();
                    checkCreateGroup();
                }
            }
        }
    };

    @Override
    public Filter getFilter() {
        // A new Filter is returned on every call, so each keystroke filters with its own instance.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults result = new FilterResults();
                ArrayList<ContactsInfo> filterList = new ArrayList<ContactsInfo>();

                // A null or empty query gives count -1, which publishResults reads as "leave
                // search mode".
                if((charSequence != null) &&
                   (charSequence.length() != 0)){
                    String filterStr = String.valueOf(charSequence);

                    for(int i=0; i<mContactList.size(); i++){
                        ContactsInfo info = mContactList.get(i);

                        // Name or number is tested first, then company. The else-if adds each
                        // contact at most once, even when both match.
                        if(ContactUtil.hasContainNameOrNumber(info, filterStr)){
                            filterList.add(info);
                        }else if(ContactUtil.hasContainCompany(info, filterStr)){
                            filterList.add(info);
                        }
                    }
                    result.count = filterList.size();
                    result.values = filterList;
                }else{
                    // The -1 keeps a cleared search apart from a real query with no matches, which
                    // gives count 0.
                    result.count = -1;
                }
                return result;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                if(filterResults.count == -1){
                    hideSearchView();
                }else{
                    ArrayList<ContactsInfo> cList = (ArrayList<ContactsInfo>) filterResults.values;

                    // A fresh search adapter is built for every result set and shares the
                    // ContactsInfo objects of mContactList.
                    mPrivacySearchListAdapter = new ContactListAdapter(ContactInputSelectListActivity.this, cList);
                    mPrivacySearchListAdapter.setMode(4);
                    mContactSearchList.setAdapter(mPrivacySearchListAdapter);

                    // With matches, the search list is shown and the side selector indexes it.
                    // With none, the "no result" text appears and the selector is hidden.
                    if(filterResults.count > 0){
                        showSearchView(false);

                        sideSelector.setListView(mContactSearchList, updateLetterInterface);
                        sideSelector.setVisibility(View.VISIBLE);
                    }else{
                        showSearchView(true);

                        sideSelector.setVisibility(View.GONE);
                    }
                }
            }
        };
    }
    /**
     * Holds the distinct group names of the checked contacts. Each key is stored as its own value.
     */
    private HashMap<String, String> checkCreateGroup = new HashMap<>();
    private void checkCreateGroup(){
        // Cleared so that names from an earlier add attempt do not carry over.
        checkCreateGroup.clear();

        for(ContactsInfo c : mCheckedList){
            if(c.groupNameList != null) {
                for(String g : c.groupNameList) {
                    try {
                        // Keys remove duplicates. If three checked contacts are all in "Friends",
                        // only one "Friends" entry is sent.
                        checkCreateGroup.put(g, g);
                    } catch (Exception e) {
                        LogHelper.e(TAG, "error checkCreateGroup.put " + e.getMessage());
                    }
                }
            }
        }

        // When no checked contact has any group entry, group creation and the group-list fetch are
        // skipped and the upload starts at once.
        if(checkCreateGroup.size() == 0){
            requestNewInsertContact();
        } else {
            UserInfo info = DBManager.getInstance(this).selectUserInfo();
            String companyName = SharedPreferenceManager.getMyCompany(this);
            try{
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userid", info.user_id);
                jsonObject.put("company", companyName);
                jsonObject.put("oauth_token",FirebaseTokenManager.getInstance().getACCESS_TOKEN());
                JSONArray contactsJsonObject = new JSONArray();
                for(String g : checkCreateGroup.values()){
                    LogHelper.d(TAG, "checkCreateGroup = " + g);
                    try {
                        // Null, empty and "null" names are skipped. A null name comes from a
                        // membership row whose group id getGroupList did not return.
                        if ((g == null) || g.isEmpty() || g.equalsIgnoreCase("null")) {
                            LogHelper.e(TAG, "checkCreateGroup abnormal group name");
                            continue;
                        }
                        JSONObject nums = new JSONObject();
                        nums.put("group_name", g);
                        // Group requests always carry types "PRI" and ordernum "100", whatever
                        // mDefaultInputType is.
                        nums.put("types", "PRI");
                        nums.put("ordernum", "100");

                        contactsJsonObject.put(nums);
                    } catch (Exception e) {
                        LogHelper.e(TAG, "error contactsJsonObject.put " + e.getMessage());
                    }
                }
                jsonObject.put("contacts", contactsJsonObject);

                AsyncContactServerHttp asyncContactServerHttp = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_ADD_GROUP2, jsonObject);
                // The callback goes on to fetch the group list whether isSuccess is true or false.
                asyncContactServerHttp.setRequestAddGroupCallback(new AsyncContactServerHttp.AddContactGroupInterface() {
                    @Override
                    public void notifyAddGroup(boolean isSuccess, String result) {
                        LogHelper.d(TAG, "notifyAddGroup success = " + isSuccess);
                        requestGroupListAndInsertContact();
                    }
                });
                asyncContactServerHttp.execute();
            } catch (Exception e) {
                LogHelper.e(TAG, "error checkCreateGroup " + e.getMessage());

                // If building the request throws, the progress dialog is closed and a toast is
                // shown, and the chain stops here.
                if(asyncDialog != null) {
                    asyncDialog.dismiss();
                }
                Toast.makeText(this, "Error in Create Group List", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the server's groups so that group names can be turned into the ids that each
     * contact's "groups" field needs.
     */
    private void requestGroupListAndInsertContact(){
        LogHelper.d(TAG, "requestGroupListAndInsertContact");
        UserInfo info = DBManager.getInstance(ContactInputSelectListActivity.this).selectUserInfo();
        String companyName = SharedPreferenceManager.getMyCompany(ContactInputSelectListActivity.this);

        SimpleArrayMap<String, String> valueMap = new SimpleArrayMap<String, String>();
        valueMap.put("user_id", info.user_id);
        valueMap.put("company", companyName);
        valueMap.put("oauth_token",FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncContactServerHttp asyncContactServerHttp = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_GROUP_LIST, valueMap);
        asyncContactServerHttp.setRequestGroupListCallback(new AsyncContactServerHttp.GetGroupListInterface() {
            @Override
            public void notifyGroupList(ArrayList<ContactGroupData> list) {
                // The map is rebuilt from scratch on every response. If two groups share a name,
                // the id listed later wins.
                groupListMap.clear();
                LogHelper.d(TAG, "notifyGroupList " + list.size());
                for(ContactGroupData data : list){
                    groupListMap.put(data.group_name, data.group_id);
                }

                // The upload starts only after groupListMap has been filled from this response.
                requestNewInsertContact();
            }
        });
        asyncContactServerHttp.execute();
    }

    /**
     * Splits mCheckedList into JSON batches, queues them in jsonHashList and starts uploadHandler.
     * If every batch fails to build, it only closes the progress dialog.
     */
    private void makeInsertContactJSONString(){
        LogHelper.d(TAG, "makeInsertContactJSONString size = " + mCheckedList.size());

        ArrayList<ContactsInfo> postList = new ArrayList<ContactsInfo>();

        jsonHashList.clear();
        int stringCount = 0;
        for(int i=0; i<mCheckedList.size(); i++){
            // A batch closes at each nonzero multiple of 499. For 1200 checked contacts, batches
            // close at indices 499 and 998, holding 500 and 499 contacts, and the last 201 go in
            // the remainder batch below.
            if(i != 0 && (i%(MAX_UPLOAD_CNT-1))==0){
                postList.add(mCheckedList.get(i));
                String jsonString = makeInsertContactJSONString(postList);
                // A batch whose JSON could not be built is dropped. stringCount keeps the saved
                // batches in order.
                if(jsonString != null)
                    jsonHashList.add(stringCount++, jsonString);

                postList.clear();
            }else{
                postList.add(mCheckedList.get(i));
            }
        }

        // Sends the contacts left after the last full batch.
        if(postList.size() > 0){
            String jsonString = makeInsertContactJSONString(postList);
            if(jsonString != null)
                jsonHashList.add(stringCount, jsonString);

            postList.clear();
        }

        // Message 100 starts the upload chain in uploadHandler. With nothing queued, the dialog
        // closes and the screen stays open, with no toast.
        if(jsonHashList.size() > 0) {
            LogHelper.d(TAG, "makeInsertContactJSONString jsonHashList = " + jsonHashList.size());
            uploadHandler.sendEmptyMessage(100);
        } else {
            if(asyncDialog != null) {
                asyncDialog.dismiss();
            }
        }
    }
    /**
     * Builds one request body for a batch. It returns null only when a top-level put throws. A
     * failure inside one contact drops just that contact.
     */
    private String makeInsertContactJSONString(ArrayList<ContactsInfo> postList){
        UserInfo info = DBManager.getInstance(ContactInputSelectListActivity.this).selectUserInfo();
        String companyName = SharedPreferenceManager.getMyCompany(ContactInputSelectListActivity.this);
        JSONObject jsonObject = new JSONObject();
        JSONArray contactsJsonObject = new JSONArray();

        try {
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            jsonObject.put("userid", info.user_id);

            for (ContactsInfo c : postList) {
                try {
                    JSONObject nums = new JSONObject();
                    nums.put("username", c.username);
                    nums.put("company_name", c.company_name);
                    nums.put("main_num", c.primary_number);
                    nums.put("num_type", c.primary_number_type);
                    nums.put("email", c.email);
                    nums.put("addr", c.addr);
                    nums.put("comments", c.comments);
                    nums.put("types", mDefaultInputType);
                    nums.put("userid", info.user_id);
                    nums.put("company", companyName);
                    nums.put("record_id", c.record_id);

                    // "groups" is a comma-joined list of server ids for the contact's group names.
                    // Names missing from groupListMap are left out.
                    if((c.groupNameList != null) &&(c.groupNameList.size() > 0)) {
                        ArrayList<String> list = new ArrayList<>();
                        for (String g : c.groupNameList) {
                            if (groupListMap.containsKey(g)) {
                                list.add(groupListMap.get(g));
                            }
                        }

                        // For ids 12 and 7, toString gives "[12, 7]". Removing spaces gives
                        // "[12,7]", and the substring gives "12,7". An empty list gives "[]" and
                        // then "".
                        String index = list.toString().replaceAll(" ", "");
                        index = index.substring(1, index.length() - 1);

                        LogHelper.d(TAG, "groups idx = " + index);
                        nums.put("groups", index);
                    }else{
                        nums.put("groups", "");
                    }
                    nums.put("avatar_url", "");

                    // Each of the five number categories adds one entry per number, tagged with
                    // that category's type.
                    JSONArray numberJsonObject = new JSONArray();

                    // main_num is "Y" only for the first number that equals primary_number in the
                    // category named by primary_number_type. So each contact gets at most one "Y".
                    if(c.number_mobile.size() > 0){
                        Iterator<ContactsNumInfo> iterator = c.number_mobile.iterator();

                        boolean isPrimary = false;
                        while(iterator.hasNext()) {
                            String str = iterator.next().nums;

                            JSONObject numsMobile = new JSONObject();
                            numsMobile.put("num", str);
                            numsMobile.put("num_type", ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType());
                            // If the mobile list holds the same number twice and that number is
                            // the primary mobile, isPrimary gives "Y" to the first copy and "N" to
                            // the second.
                            if(c.primary_number_type.equals(ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType()) &&
                               c.primary_number.equals(str) && ! isPrimary) {
                                isPrimary = true;
                                numsMobile.put("main_num", "Y");
                            } else {
                                numsMobile.put("main_num", "N");
                            }
                            numberJsonObject.put(numsMobile);
                        }
                    }

                    if(c.number_work.size() > 0){
                        Iterator<ContactsNumInfo> iterator = c.number_work.iterator();

                        boolean isPrimary = false;
                        while(iterator.hasNext()) {
                            String str = iterator.next().nums;

                            JSONObject numsWork = new JSONObject();
                            numsWork.put("num", str);
                            numsWork.put("num_type", ContactUtil.CONTACT_NUMBER_TYPES.WORK.getType());
                            if(c.primary_number_type.equals(ContactUtil.CONTACT_NUMBER_TYPES.WORK.getType()) &&
                                c.primary_number.equals(str) && ! isPrimary){
                                isPrimary = true;
                                numsWork.put("main_num", "Y");
                            }else{
                                numsWork.put("main_num", "N");
                            }
                            numberJsonObject.put(numsWork);
                        }
                    }

                    if(c.number_home.size() > 0){
                        Iterator<ContactsNumInfo> iterator = c.number_home.iterator();

                        boolean isPrimary = false;
                        while(iterator.hasNext()) {
                            String str = iterator.next().nums;

                            JSONObject numsHome = new JSONObject();
                            numsHome.put("num", str);
                            numsHome.put("num_type", ContactUtil.CONTACT_NUMBER_TYPES.HOME.getType());
                            if (c.primary_number_type.equals(ContactUtil.CONTACT_NUMBER_TYPES.HOME.getType()) &&
                                    c.primary_number.equals(str) && ! isPrimary) {
                                isPrimary = true;
                                numsHome.put("main_num", "Y");
                            }else{
                                numsHome.put("main_num", "N");
                            }
                            numberJsonObject.put(numsHome);
                        }
                    }

                    if(c.number_fax.size() > 0){
                        Iterator<ContactsNumInfo> iterator = c.number_fax.iterator();

                        boolean isPrimary = false;
                        while(iterator.hasNext()) {
                            String str = iterator.next().nums;

                            JSONObject numsFax = new JSONObject();
                            numsFax.put("num", str);
                            numsFax.put("num_type", ContactUtil.CONTACT_NUMBER_TYPES.FAX.getType());
                            if (c.primary_number_type.equals(ContactUtil.CONTACT_NUMBER_TYPES.FAX.getType()) &&
                                    c.primary_number.equals(str) && ! isPrimary) {
                                isPrimary = true;
                                numsFax.put("main_num", "Y");
                            }else{
                                numsFax.put("main_num", "N");
                            }
                            numberJsonObject.put(numsFax);
                        }
                    }

                    if(c.number_other.size() > 0){
                        Iterator<ContactsNumInfo> iterator = c.number_other.iterator();

                        boolean isPrimary = false;
                        while(iterator.hasNext()) {
                            String str = iterator.next().nums;

                            JSONObject numsOther = new JSONObject();
                            numsOther.put("num", str);
                            numsOther.put("num_type", ContactUtil.CONTACT_NUMBER_TYPES.OTHER.getType());
                            if (c.primary_number_type.equals(ContactUtil.CONTACT_NUMBER_TYPES.OTHER.getType()) &&
                                    c.primary_number.equals(str) && ! isPrimary) {
                                isPrimary = true;
                                numsOther.put("main_num", "Y");
                            }else{
                                numsOther.put("main_num", "N");
                            }
                            numberJsonObject.put(numsOther);
                        }
                    }

                    nums.put("nums", numberJsonObject);

                    contactsJsonObject.put(nums);
                } catch (Exception e) {
                    LogHelper.e(TAG, "error requestNewInsertContact(1) " + e.getMessage());
                }
            }

            jsonObject.put("contacts", contactsJsonObject);
            return jsonObject.toString();
        } catch (Exception e) {
            LogHelper.e(TAG, "error requestNewInsertContact(2) " + e.getMessage());
        }
        return null;
    }

    /**
     * Handler() binds to the looper of the thread that creates it. That is the thread running
     * field initializers during activity construction, so messages are handled there.
     */
    Handler uploadHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Message 100 sends the next queued batch or, once the queue is empty, reports success
            // and closes the screen with RESULT_OK.
            if(msg.what == 100) {
                if (jsonHashList.size() == 0) {
                    if(asyncDialog != null) {
                        asyncDialog.dismiss();
                    }

                    LogHelper.d(TAG, "requestNewInsertContact success");
                    Toast.makeText(ContactInputSelectListActivity.this, R.string.contact_toast_add_contact_success, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // The head is removed before sending, so each batch is sent once. The next one
                    // goes only after a 200 response.
                    String jsonString = jsonHashList.get(0);
                    jsonHashList.remove(0);

                    AsyncContactServerHttp asyncContactServerHttp = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_INSEART_AT_ALL_NEW, jsonString);
                    asyncContactServerHttp.setRequestInsertContactAtAll(new AsyncContactServerHttp.InsertContactAtAllRequestInterface() {
                        @Override
                        public void notifyInsertContact(int responseCode) {
                            // A 200 response chains the next batch. A 402 response shows the
                            // storage-failure toast, and any other code shows the generic failure
                            // toast. In both failure cases the batches still queued are not sent.
                            if(responseCode == 200){
                                uploadHandler.sendEmptyMessage(100);
                            }else{
                                LogHelper.d(TAG, "requestNewInsertContact fail");
                                if(responseCode == 402) {
                                    uploadHandler.sendEmptyMessage(402);
                                }else{
                                    uploadHandler.sendEmptyMessage(400);
                                }
                            }
                        }
                    });
                    asyncContactServerHttp.execute();
                }
            }else if(msg.what == 402){
                if(asyncDialog != null) {
                    asyncDialog.dismiss();
                }

                Toast.makeText(ContactInputSelectListActivity.this, R.string.contact_storage_fail, Toast.LENGTH_SHORT).show();
            }else if(msg.what == 400){
                if(asyncDialog != null) {
                    asyncDialog.dismiss();
                }

                Toast.makeText(ContactInputSelectListActivity.this, R.string.contact_toast_add_contact_fail, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Both paths out of checkCreateGroup meet here, whether groups were created or not.
     */
    private void requestNewInsertContact(){
        LogHelper.d(TAG, "requestNewInsertContact");
        makeInsertContactJSONString();
    }

    /**
     * Creates a new non-cancelable dialog each time and stores it in asyncDialog, where the later
     * steps of the chain dismiss it.
     */
    private void showProgress(){
        asyncDialog = new ProgressDialog(this);
        asyncDialog.setCancelable(false);
        asyncDialog.setMessage(getString(R.string.contact_progress_dialog_adding_contact));
        asyncDialog.show();
    }

    /**
     * Toggles the tapped row in the full list, then refreshes the count and the buttons.
     */
    AdapterView.OnItemClickListener listClick = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            mPrivacyListAdapter.changeSelection(v, position);
            updateCheckedInfo();
        }
    };

    /**
     * Toggles the tapped row through the search adapter. updateCheckedInfo still counts checked
     * contacts from the full-list adapter.
     */
    AdapterView.OnItemClickListener searchListClick = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            mPrivacySearchListAdapter.changeSelection(v, position);
            updateCheckedInfo();
        }
    };

    private void updateCheckedInfo(){
        // The checked set is always read from the full-list adapter, never from the search
        // adapter.
        mCheckedList = mPrivacyListAdapter.getSelectedAll();
        if(mCheckedList.size() > 0){
            mActionBarAddButton.setVisibility(View.VISIBLE);
        }else{
            mActionBarAddButton.setVisibility(View.INVISIBLE);
        }
        // The select-all box is ticked when every row is checked. With an empty list, 0 equals 0,
        // so it shows as ticked.
        if(mCheckedList.size() == mPrivacyListAdapter.getCount()){
            mActionBarCheckBox.setChecked(true);
        }else{
            mActionBarCheckBox.setChecked(false);
        }

        // The label comes from the common_select_count format with the checked count.
        String txt =  String.format(getString(R.string.common_select_count), mCheckedList.size());
        mActionBarCheckBox.setText(txt);
    }

    /**
     * Called by the side selector while the user drags along it, with the index of the touched
     * letter.
     */
    SideSelector.UpdateLetterInterface updateLetterInterface = new SideSelector.UpdateLetterInterface() {
        @Override
        public void updateLetter(int letterIndex, MotionEvent event) {
            try{
                mThumbLetter.setText(CommUtil.letters[letterIndex]);
            }catch(Exception e){
                LogHelper.e(TAG, "Error updateLetterInterface " + e.getMessage());
                // An index outside CommUtil.letters throws, and the catch shows a fixed letter
                // instead.
                mThumbLetter.setText("F");
            }
            // ACTION_DOWN shows the letter and fades it in. Every other action, including moves,
            // starts the fade-out.
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                mCenterLetterLayout.setVisibility(View.VISIBLE);
                mCenterLetterLayout.startAnimation(fadeInThumbLetter);
            }else{
                mCenterLetterLayout.startAnimation(fadeOutThumbLetter);
            }
        }
    };

    /**
     * Maps device contact-group ids to display titles. The known default titles are replaced by
     * localized strings.
     */
    private Map<Long, String> getGroupList() {
        Map<Long, String> groupMap = new HashMap<Long, String>();

        Cursor groupCursor = getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI,
                new String[] {ContactsContract.Groups._ID, ContactsContract.Groups.TITLE}, null, null, null);

        int _id_column = groupCursor.getColumnIndex(ContactsContract.Groups._ID);
        int title_column = groupCursor.getColumnIndex(ContactsContract.Groups.TITLE);

        while (groupCursor.moveToNext()) {
            try {
                String groupTitle = groupCursor.getString(title_column).trim();
                // The match ignores case and uses the trimmed title. Any other title is kept
                // trimmed as it is.
                if(groupTitle.equalsIgnoreCase("Family")){
                    groupTitle = getString(R.string.contact_group_family);
                }else if(groupTitle.equalsIgnoreCase("Coworkers")){
                    groupTitle = getString(R.string.contact_group_coworkers);
                }else if(groupTitle.equalsIgnoreCase("Friends")){
                    groupTitle = getString(R.string.contact_group_friends);
                }else if(groupTitle.equalsIgnoreCase("My Contacts")){
                    groupTitle = getString(R.string.contact_group_mycontacts);
                }
                groupMap.put(groupCursor.getLong(_id_column), groupTitle);
            } catch (Exception e) {
                LogHelper.e(TAG, "error getGroupList " + e.getMessage());
            }
        }
        groupCursor.close();
        return groupMap;
    }

    /**
     * Builds mContactList from the contacts provider and returns 1, or -4 or -5 on failure.
     * Contacts without a phone number never appear, because entries are created only from phone
     * rows.
     */
    private int getPrivacyContactList() {
        long stime = System.currentTimeMillis();
        LogHelper.d(TAG, "getPrivacyContactList START");

        // A new list is made on every call, so a reload never adds to an old result.
        mContactList = new ArrayList<ContactsInfo>();
        // Links contact ids to their entries so that the second pass can attach the non-phone
        // data.
        HashMap<Integer, ContactsInfo> cList = new HashMap<Integer, ContactsInfo>();

        Map<Long, String> groupList = getGroupList();

        long currentContactId = -1;
        ContactsInfo contactHubData = null;
        // Phone rows come sorted by display name, then contact id. A new ContactsInfo is started
        // whenever the contact id differs from the previous row, so all number rows of one contact
        // are adjacent.
        Cursor cursor = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                null, null, ContactsContract.Contacts.DISPLAY_NAME + ", " + ContactsContract.Data.CONTACT_ID);

        try{
            int contactIdCol = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            int numberTypeCol = cursor.getColumnIndex(ContactsContract.Data.DATA2);
            int displayNameCol = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
            int numberCol = cursor.getColumnIndex(ContactsContract.Data.DATA1);
            int isSuperPrimaryCol = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY);

            int contactId = -1, numberType = -1;
            String contactName = null, contactNumber = null;
            boolean isMainNumber = false;

            while (cursor.moveToNext()) {
                contactId = cursor.getInt(contactIdCol);
                numberType = cursor.getInt(numberTypeCol);

                // Works only because rows of one contact are adjacent. A different id always
                // starts a new entry, even for a contact seen before.
                if(contactId != currentContactId){
                    currentContactId = contactId;
                    contactHubData = new ContactsInfo();
                    mContactList.add(contactHubData);

                    cList.put(contactId, contactHubData);

                    contactHubData.record_id = "" + contactId;
                    contactName = cursor.getString(displayNameCol);
                    // A null display name becomes an empty string.
                    contactHubData.username = (contactName == null) ? "" : contactName ;
                }

                // Each number is trimmed, then cleaned by CommUtil before it is stored.
                contactNumber = cursor.getString(numberCol).trim();
                contactNumber = CommUtil.removeExtraStringInPhoneNumber(contactNumber);

                // IS_SUPER_PRIMARY equal to 1 marks this row's number as the contact's primary and
                // sets the primary type in the switch below.
                int isMain = cursor.getInt(isSuperPrimaryCol);
                if(isMain == 1)
                    isMainNumber = true;

                if(isMainNumber){
                    contactHubData.primary_number = contactNumber;
                }

                // Mobile and main map to MOBILE. Work, company-main, work-mobile and work-pager
                // map to WORK. The three fax types map to FAX, home maps to HOME, and everything
                // else falls to OTHER.
                switch (numberType) {
                    case Phone.TYPE_MOBILE:
                    case Phone.TYPE_MAIN:
                        ContactsNumInfo mobileData = new ContactsNumInfo();
                        mobileData.nums = contactNumber;
                        mobileData.num_type = ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType();
                        contactHubData.number_mobile.add(mobileData);

                        if(isMainNumber){
                            contactHubData.primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType();
                        }

                        break;

                    case Phone.TYPE_WORK:
                    case Phone.TYPE_COMPANY_MAIN:
                    case Phone.TYPE_WORK_MOBILE:
                    case Phone.TYPE_WORK_PAGER:
                        ContactsNumInfo workData = new ContactsNumInfo();
                        workData.nums = contactNumber;
                        workData.num_type = ContactUtil.CONTACT_NUMBER_TYPES.WORK.getType();
                        contactHubData.number_work.add(workData);

                        if(isMainNumber){
                            contactHubData.primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.WORK.getType();
                        }

                        break;

                    case Phone.TYPE_FAX_HOME:
                    case Phone.TYPE_FAX_WORK:
                    case Phone.TYPE_OTHER_FAX:
                        ContactsNumInfo faxData = new ContactsNumInfo();
                        faxData.nums = contactNumber;
                        faxData.num_type = ContactUtil.CONTACT_NUMBER_TYPES.FAX.getType();
                        contactHubData.number_fax.add(faxData);

                        if(isMainNumber){
                            contactHubData.primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.FAX.getType();
                        }

                        break;

                    case Phone.TYPE_HOME:
                        ContactsNumInfo homeData = new ContactsNumInfo();
                        homeData.nums = contactNumber;
                        homeData.num_type = ContactUtil.CONTACT_NUMBER_TYPES.HOME.getType();
                        contactHubData.number_home.add(homeData);

                        if(isMainNumber){
                            contactHubData.primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.HOME.getType();
                        }

                        break;
                    case Phone.TYPE_OTHER:
                    case Phone.TYPE_CALLBACK:
                    default:
                        ContactsNumInfo otherData = new ContactsNumInfo();
                        otherData.nums = contactNumber;
                        otherData.num_type = ContactUtil.CONTACT_NUMBER_TYPES.OTHER.getType();
                        contactHubData.number_other.add(otherData);

                        if(isMainNumber){
                            contactHubData.primary_number_type =  ContactUtil.CONTACT_NUMBER_TYPES.OTHER.getType();
                        }
                        break;
                }

                // Reset after each row so that the primary flag never carries over to the next
                // number.
                isMainNumber = false;
            }
            cursor.close();

            String column;
            // Second pass over every data row, sorted by contact id, to add e-mail, note, company,
            // address and group membership.
            cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, null, null, ContactsContract.Data.CONTACT_ID);
            column = ContactsContract.Data.CONTACT_ID;
            int contactIdIdx = cursor.getColumnIndex(column);

            column = ContactsContract.Data.DATA2;
            int dataTypeIdx = cursor.getColumnIndex(column);

            column = ContactsContract.Data.MIMETYPE;
            int mimeTypeIdx = cursor.getColumnIndex(column);

            column = Email.DATA;
            int emailIdx = cursor.getColumnIndex(column);
            // These three indexes come from the same column name as emailIdx, so all four hold the
            // same index.
            int noteIdx = cursor.getColumnIndex(column);
            int websiteIdx = cursor.getColumnIndex(column);
            int eventIdx = cursor.getColumnIndex(column);

            column = ContactsContract.CommonDataKinds.Organization.DATA1;
            int companyNameIdx = cursor.getColumnIndex(column);

            column = ContactsContract.CommonDataKinds.Organization.DATA4;
            int jobTitleIdx = cursor.getColumnIndex(column);

            column = ContactsContract.CommonDataKinds.StructuredPostal.DATA1;
            int poboxIdx = cursor.getColumnIndex(column);

            column = ContactsContract.CommonDataKinds.StructuredPostal.DATA5;
            int poboxTwoIdx = cursor.getColumnIndex(column);

            column = ContactsContract.CommonDataKinds.StructuredPostal.DATA1;
            int streetIdx = cursor.getColumnIndex(column);

            column = ContactsContract.CommonDataKinds.StructuredPostal.DATA5;
            int streetTwoIdx = cursor.getColumnIndex(column);

            column = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID;
            int groupIdx = cursor.getColumnIndex(column);

            String type = null, address = null;
            int contactPreviousId = -1, currentDataType = -1;

            while (cursor.moveToNext()) {
                currentContactId = cursor.getInt(contactIdIdx);
                // The entry is looked up only when the contact id changes, since rows are sorted
                // by contact id.
                if(currentContactId != contactPreviousId) {
                    contactPreviousId = (int) currentContactId;
                    contactHubData = cList.get(cursor.getInt(contactIdIdx));
                }

                // A null entry means the contact had no phone rows, so its data rows are skipped.
                if(contactHubData == null)
                    continue;

                type = cursor.getString(mimeTypeIdx);

                // Each row is dispatched by its MIME type. Phone, name and photo rows are matched
                // and left unused.
                if(type.equals(Email.CONTENT_ITEM_TYPE)) {
                    address = cursor.getString(emailIdx);
                    // Only addresses matching PAT_MAIL are kept. The pattern ignores letter
                    // case. A later valid e-mail row replaces an earlier one.
                    if(isEmail(address)){
                        contactHubData.email = address;
                    }
                } else if(type.equals(Note.CONTENT_ITEM_TYPE)) {
                    address = cursor.getString(noteIdx);
                    if(address != null){
                        // A later note row replaces an earlier one for the same contact.
                        contactHubData.comments = address;
                    }
                } else if (type.equals(Organization.CONTENT_ITEM_TYPE)) {
                    address = cursor.getString(companyNameIdx);
                    if(address != null){
                        // A later organization row with a company name replaces an earlier one.
                        contactHubData.company_name = address;
                    }

                    address = cursor.getString(jobTitleIdx);

                } else if (type.equals(CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
                    currentDataType = cursor.getType(dataTypeIdx);
                    if (currentDataType == Cursor.FIELD_TYPE_INTEGER) {
                        address = cursor.getString(websiteIdx);
                    }
                } else if (type.equals(CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
                    currentDataType = cursor.getType(dataTypeIdx);
                    if (currentDataType == Cursor.FIELD_TYPE_STRING) {
                        address = cursor.getString(eventIdx);
                    }
                } else if (type.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
                    currentDataType = cursor.getType(dataTypeIdx);

                    // The branch depends on the storage type of DATA2. Integer, float and string
                    // values each copy DATA1 into addr when it is non-null.
                    switch (currentDataType) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            address = cursor.getString(poboxIdx);
                            if(address != null){
                                contactHubData.addr = address;
                            }
                            address = cursor.getString(poboxTwoIdx);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                        case Cursor.FIELD_TYPE_STRING:
                            address = cursor.getString(streetIdx);
                            if(address != null){
                                contactHubData.addr = address;
                            }
                            address = cursor.getString(streetTwoIdx);
                            break;
                        default:
                            break;
                    }

                } else if (type.equals(GroupMembership.CONTENT_ITEM_TYPE)) {
                    // The group id is turned into a title through getGroupList. An unknown id
                    // yields null, which is still added, and checkCreateGroup skips it later.
                    String getFromMap = groupList.get(cursor.getLong(groupIdx));
                    if(contactHubData.groupNameList == null) {
                        contactHubData.groupNameList = new ArrayList<String>();
                    }
                    contactHubData.groupNameList.add(getFromMap);

                } else if (type.equals(Phone.CONTENT_ITEM_TYPE)) {
                } else if (type.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                } else if (type.equals(Photo.CONTENT_ITEM_TYPE)) {
                }
            }

            cursor.close();

            // drop contacts that end up without a usable primary number
            for(int i=mContactList.size()-1; i>=0; i--){
                // Iterating backwards lets remove(i) run without shifting entries that have not
                // been visited yet.
                ContactsInfo c = mContactList.get(i);

                // When no number was flagged super-primary, ContactUtil picks one.
                if(c.primary_number.isEmpty()){
                    ContactUtil.setPrimaryNumber(c);
                }
                // A contact is dropped when it has no numbers at all, or when it still lacks a
                // primary number or primary type.
                if(ContactUtil.checkAllNumberEmpty(c)){
                    LogHelper.e(TAG, "no numbers so delete = " + c.username);
                    mContactList.remove(i);
                }else if (c.primary_number.isEmpty() || c.primary_number_type.isEmpty()) {
                    LogHelper.e(TAG, "no numbers so delete = " + c.username);
                    mContactList.remove(i);
                }
            }

        }catch(Exception e){
            LogHelper.e(TAG, "Error getPrivacyContactList " + e.getMessage());
            // Any exception during either pass ends the read with -4. mContactList keeps whatever
            // was added before the failure.
            return -4;
        }finally{
            try{
                // Closes the cursor again. If that throws, the return in finally replaces any
                // earlier result with -5.
                cursor.close();
            }catch(Exception e){
                LogHelper.e(TAG, "Error getPrivacyContactList " + e.getMessage());
                return -5;
            }
        }
        long etime = System.currentTimeMillis();

        LogHelper.d(TAG, "getPrivacyContactList size = " + mContactList.size() + " , End eTime = "+(etime - stime));

        // Reached only when both passes and the clean-up finished without an exception.
        return 1;
    }
    private boolean isEmail(String email) {
        // Null is never an e-mail. Any other value must match PAT_MAIL in full.
        return email == null ? false : PAT_MAIL.matcher(email).matches();
    }

    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // While search results exist, back leaves search mode instead of closing.
            // hideSearchView clears the adapter only if the result layout is visible.
            if (mPrivacySearchListAdapter != null) {
                hideSearchView();
            } else {
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Only logs. The tasks and upload chain started here are not cancelled.
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }
}
