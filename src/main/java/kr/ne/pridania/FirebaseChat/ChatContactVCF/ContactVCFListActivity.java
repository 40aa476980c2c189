/*
 * Lets the user pick phone contacts and writes the chosen ones into a vCard file whose path goes
 * back to the calling activity. On create, a background task reads the device contacts into
 * mContactList in two cursor passes: phone rows first, then other data rows merged in by contact
 * id. Contacts without a usable number are dropped, and the rest are bound to a ContactListAdapter
 * with a side letter index. Typing in the search box filters that same list by primary number into
 * a second adapter, shown in place of the full list; clearing the text or pressing back restores
 * the full list. Each selection change refreshes mCheckedList, the action bar count checkbox and
 * the complete button. Tapping complete runs a second task that writes every checked contact as a
 * vCard 3.0 entry, then finishes with RESULT_OK and the file path in the "vcf_file" extra.
 */
package kr.ne.pridania.FirebaseChat.ChatContactVCF;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.Component.CustomEditText;
import kr.ne.pridania.Component.SideSelector;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.Contact.ContactListAdapter;
import kr.ne.pridania.MainMenuUI.Contact.ContactUtil;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.Contact.ContactsNumInfo;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;

/**
 * Implements Filterable itself rather than through an adapter, so getFilter searches mContactList
 * directly; each call builds a new Filter object.
 */
public class ContactVCFListActivity extends BaseAppCompatActivity implements Filterable {

    private static final String TAG = ContactVCFListActivity.class.getSimpleName();

    /**
     * Assigned a new list by getPrivacyContactList on the loader's worker thread. It is then
     * handed to the main adapter in onPostExecute and read by the search filter, which expects it
     * to be loaded already.
     */
    private ArrayList<ContactsInfo> mContactList;
    private ListView mContactListView;

    private ListView mContactSearchList;
    private RelativeLayout mSearchResultLayout;

    private CheckBox mActionBarCheckBox;
    private TextView noResultTxt;

    /**
     * Snapshot of the main adapter's selection, refreshed by updateCheckedInfo after every tap or
     * select-all. The complete button and AsyncCreateVCFFile both read it.
     */
    private ArrayList<ContactsInfo> mCheckedList;
    private SideSelector sideSelector;
    private TextView mThumbLetter;
    private RelativeLayout mCenterLetterLayout;
    // Android default Actionbar
    private ActionBar mActionBar;
    // Android single Button
    private Button mActionBarAddButton;

    /**
     * Built once the contact load finishes. updateCheckedInfo takes the selection and the total
     * count from this adapter.
     */
    private ContactListAdapter mPrivacyListAdapter;
    /**
     * Non-null only while a search result is on screen: publishResults sets it and hideSearchView
     * clears it. The back callback and the select-all checkbox use that null check to tell whether
     * search mode is active.
     */
    private ContactListAdapter mPrivacySearchListAdapter;

    private CustomEditText searchEditInput;

    /**
     * Fade pair for the centre letter overlay, configured in setAnimation. setFillAfter keeps the
     * final alpha, so after the fade-out the layout stays transparent even though its visibility
     * remains VISIBLE.
     */
    private final Animation fadeInThumbLetter = new AlphaAnimation(0.0f, 1.0f);
    private final Animation fadeOutThumbLetter = new AlphaAnimation(1.0f, 0.0f);

    /**
     * Registered in onCreate with this activity as lifecycle owner, so it intercepts every back
     * press while the activity is started.
     */
    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true  /* enabled by default */) {
        @Override
        public void handleOnBackPressed() {
            // Handle the back button event
            LogHelper.d(TAG, "handleOnBackPressed");

            // Back first closes an open search and returns to the full list; only when no search
            // is showing does it leave the activity.
            if (mPrivacySearchListAdapter != null) {
                hideSearchView();
            }
            else {
                finish();
            }
        }
    };

    /**
     * Attached only to the action bar add button. The id check lets other views share the listener
     * without starting the export.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogHelper.d(TAG, "onClick create vcf file");
            if (v.getId() == R.id.add_button) {
                // An empty or not yet computed selection does nothing. The button is normally
                // invisible in that state anyway, because updateCheckedInfo hides it.
                if (mCheckedList == null || mCheckedList.size() == 0) {
                    LogHelper.e(TAG, "onClickListener mCheckedList is null");
                    return;
                }
                else {
                    // A fresh task for each tap, since an AsyncTask can run only once. It exports
                    // whatever mCheckedList holds at that moment.
                    new AsyncCreateVCFFile().execute();
                }
            }
        }
    };


    /**
     * The order matters. The layout must be inflated before the action bar and the component
     * lookups, and the contact load goes last because its onPostExecute uses the list view and
     * side selector that setComponent looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate");

        super.getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        setContentView(R.layout.activity_contact_input_select_list);

        layoutInflateActionBar();
        setComponent();
        setAnimation();
        getAllContactList();
    }

    private void getAllContactList() {
        new AsyncGetContactList().execute();
    }

    /**
     * Returns true for every item, so no menu event reaches the default handling; only Up
     * (android.R.id.home) closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }

    /**
     * Handles taps on the full list. The position indexes the main adapter, which toggles that
     * row; the checked snapshot and the action bar are then recomputed.
     */
    AdapterView.OnItemClickListener listClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v,
                                int position, long arg3) {
            mPrivacyListAdapter.changeSelection(v, position);
            updateCheckedInfo();
        }
    };

    /**
     * Handles taps on the search result list. The filtered entries are the same ContactsInfo
     * objects held in mContactList, not copies, and updateCheckedInfo still reads its selection
     * from the main adapter.
     */
    AdapterView.OnItemClickListener searchListClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            mPrivacySearchListAdapter.changeSelection(v, position);
            updateCheckedInfo();
        }
    };

    /**
     * Looks up the list, search and letter-index views and wires their listeners. Both item click
     * listeners must already exist as fields, which they do because field initializers run before
     * onCreate.
     */
    private void setComponent() {
        mContactListView = findViewById(R.id.contactList);
        mContactListView.setOnItemClickListener(listClick);

        mSearchResultLayout = findViewById(R.id.searchResultLayout);
        mContactSearchList = findViewById(R.id.contactSearchList);
        mContactSearchList.setOnItemClickListener(searchListClick);
        noResultTxt = findViewById(R.id.noResultTxt);

        searchEditInput = findViewById(R.id.searchInputInclude).findViewById(R.id.searchEditInput);
        // Only the keyboard's search action is consumed: it drops focus and hides the keyboard,
        // and results already follow the text watcher. Every other action returns false so the
        // default handling still runs.
        searchEditInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    v.clearFocus(); // 포커스 해제
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditInput.getWindowToken(), 0); //키보드 숨김 (여기서 edittext가 unfocus 됨)
                    return true;
                }
                return false;
            }
        });

        // Each keystroke re-filters against the whole current text, not just the change. Empty
        // text yields a count of -1, which publishResults treats as closing the search.
        searchEditInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Number search
                getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The side selector is bound to a list later, by the loader task and by the search show
        // and hide paths, always together with updateLetterInterface.
        sideSelector = findViewById(R.id.side_selector);

        mThumbLetter = findViewById(R.id.thumbLetter);
        mCenterLetterLayout = findViewById(R.id.centerLetterLayout);
        // The centre letter bubble stays hidden until the first touch on the side selector makes
        // it visible.
        mCenterLetterLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Both fades run for 1000 ms with no delay. They are set up once here and reused on every side
     * selector touch.
     */
    private void setAnimation() {
        fadeInThumbLetter.setDuration(1000);
        fadeInThumbLetter.setStartOffset(0);
        fadeInThumbLetter.setFillAfter(true);

        fadeOutThumbLetter.setDuration(1000);
        fadeOutThumbLetter.setStartOffset(0);
        fadeOutThumbLetter.setFillAfter(true);
    }

    /**
     * The visibility guard turns repeated calls into no-ops. That matters because setText below
     * fires the text watcher, which filters an empty string and later calls this method again
     * through publishResults.
     */
    private void hideSearchView() {
        if (mSearchResultLayout.getVisibility() == View.VISIBLE) {
            mPrivacySearchListAdapter = null;
            // Clearing the text happens after the adapter is nulled, so that by the time the
            // empty-string filter result arrives the layout is GONE and the second call returns at
            // once.
            searchEditInput.setText("");
            mSearchResultLayout.setVisibility(View.GONE);

            // 전체 주소록 보여줌
            mContactListView.setVisibility(View.VISIBLE);
            // Rebinds the letter index to the full list, because a search with results had pointed
            // it at the search list.
            sideSelector.setListView(mContactListView, updateLetterInterface);
            sideSelector.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The search layout always replaces the full list. noDatas chooses between the result list and
     * the no-result text; INVISIBLE rather than GONE keeps the list's space in the layout.
     */
    private void showSearchView(boolean noDatas) {
        mSearchResultLayout.setVisibility(View.VISIBLE);
        // 전체 주소록 안보여줌
        mContactListView.setVisibility(View.GONE);

        if (noDatas) {
            mContactSearchList.setVisibility(View.INVISIBLE);
            noResultTxt.setVisibility(View.VISIBLE);
        }
        else {
            mContactSearchList.setVisibility(View.VISIBLE);
            noResultTxt.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Replaces the default title with a custom view that holds a checkbox, which doubles as the
     * select-all control and the selected-count label, and the complete button.
     */
    private void layoutInflateActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();

        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root because the action bar supplies its own layout params when
        // setCustomView attaches it.
        View customView = inflater.inflate(R.layout.action_bar_add_count_layout, null);
        mActionBar.setCustomView(customView);

        mActionBarCheckBox = (CheckBox) mActionBar.getCustomView().findViewById(R.id.add_count);
        // By the time this runs, the click has already toggled the checkbox, so isChecked is the
        // new state. It selects or clears every row in the main adapter, and in the search adapter
        // when one is showing, then recomputes the counts.
        mActionBarCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = mActionBarCheckBox.isChecked();
                LogHelper.d(TAG, "isChecked ===> " + isChecked);

                mPrivacyListAdapter.setCheckAll(isChecked);
                if (mPrivacySearchListAdapter != null) {
                    mPrivacySearchListAdapter.setCheckAll(isChecked);
                }
                updateCheckedInfo();
            }
        });

        mActionBarAddButton = (Button) mActionBar.getCustomView().findViewById(R.id.add_button);
        // The label is set here rather than in the layout, so the shared action bar layout can be
        // used with other texts.
        mActionBarAddButton.setText(R.string.common_complete);
        // 기본적으로 invisible 상태임. 체크가 되면 visible 로 바꿈
        mActionBarAddButton.setVisibility(View.INVISIBLE);
        mActionBarAddButton.setOnClickListener(onClickListener);

    }

    /**
     * android.widget.Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread. So the search loop must not touch views, while the result handler may.
     */
    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                // A count of -1 is the marker set by performFiltering for an empty query; 0 is a
                // real search with no matches.
                int count = filterResults.count;
                // 검색창 닫을 때 오검색 방지
                if (count == -1) {
                    hideSearchView();
                }
                else {
                    ArrayList<ContactsInfo> resultInfoList = (ArrayList<ContactsInfo>) filterResults.values;
                    // A new adapter is built for every result set, in the same mode as the main
                    // list, and replaces the previous one on the search list view.
                    mPrivacySearchListAdapter = new ContactListAdapter(ContactVCFListActivity.this, resultInfoList);
                    mPrivacySearchListAdapter.setMode(4);
                    mContactSearchList.setAdapter(mPrivacySearchListAdapter);

                    // With matches, the letter index is moved onto the search list; with none it
                    // is hidden, since there is nothing to jump through.
                    if (count > 0) {
                        showSearchView(false);
                        sideSelector.setListView(mContactSearchList, updateLetterInterface);
                        sideSelector.setVisibility(View.VISIBLE);
                    }
                    else {
                        showSearchView(true);
                        sideSelector.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Substring match on each contact's primary number, keeping mContactList's name
                // order. For example, query "345" keeps a contact whose primary_number is
                // "01012345678". The removal pass in getPrivacyContactList leaves every listed
                // contact with a non-empty primary number.
                FilterResults filterResults = new FilterResults();
                ArrayList<ContactsInfo> tempList = new ArrayList<ContactsInfo>();

                //constraint is the result from text you want to filter against.
                //mContactList is your data set you will filter from
                if (constraint != null && constraint.length() != 0) {
                    // Digits are matched as typed, with no normalization. A query containing
                    // spaces or dashes only matches numbers that kept those characters after
                    // CommUtil.removeExtraStringInPhoneNumber.
                    String searchNumber = String.valueOf(constraint);

                    for (int i = 0; i < mContactList.size(); i++) {
                        ContactsInfo info = mContactList.get(i);

                        if (info.primary_number.contains(searchNumber)) {
                            tempList.add(info);
                        }
                    }
                    // publishResults needs the filtered items and their count
                    filterResults.count = tempList.size();
                    filterResults.values = tempList;
                } else {
                    // Null or empty text leaves values unset and reports -1, so publishResults
                    // closes the search instead of showing an empty result.
                    filterResults.count = -1;
                }
                return filterResults;
            }
        };
        return filter;
    }

    /**
     * Called by the side selector with an index into CommUtil.letters and the touch event that
     * produced it.
     */
    SideSelector.UpdateLetterInterface updateLetterInterface = new SideSelector.UpdateLetterInterface() {
        @Override
        public void updateLetter(int location, MotionEvent event) {

            try {
                // An index outside CommUtil.letters throws; the catch logs it and shows "F" rather
                // than leaving the previous letter.
                mThumbLetter.setText(CommUtil.letters[location]);
            }
            catch (Exception e) {
                LogHelper.e(TAG, "Error updateLetterInterface " + e.getMessage());
                mThumbLetter.setText("F");
            }

            // Only ACTION_DOWN shows the bubble and fades it in. Every other action, including
            // each move during a drag, restarts the fade-out, so the bubble fades while the finger
            // slides.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mCenterLetterLayout.setVisibility(View.VISIBLE);
                mCenterLetterLayout.startAnimation(fadeInThumbLetter);
            }
            else {
                mCenterLetterLayout.startAnimation(fadeOutThumbLetter);
            }
        }
    };

    /**
     * Always reads the selection from the main adapter, even while the search list is the one
     * being tapped.
     */
    private void updateCheckedInfo() {
        mCheckedList = mPrivacyListAdapter.getSelectedAll();

        // The button is shown for one or more selections. The checkbox is checked only when the
        // selection equals the adapter's row count: 3 of 10 selected leaves it unchecked, 10 of 10
        // checks it, and an empty list gives 0 == 0, so it is checked too.
        if (mCheckedList.size() > 0) {
            mActionBarAddButton.setVisibility(View.VISIBLE);
        }
        else {
            mActionBarAddButton.setVisibility(View.INVISIBLE);
        }

        // 전체 체크이면 체크해줌
        if (mCheckedList.size() == mPrivacyListAdapter.getCount()) {
            mActionBarCheckBox.setChecked(true);
        }
        else {
            mActionBarCheckBox.setChecked(false);
        }

        // The count is passed to the string resource's format pattern; for 3 selected contacts the
        // pattern receives 3 and the result becomes the checkbox label.
        String selectCount = String.format(getString(R.string.common_select_count), mCheckedList.size());
        mActionBarCheckBox.setText(selectCount);
    }

    /**
     * Loads the address book off the UI thread behind a non-cancelable progress dialog, then binds
     * the result to the main list.
     */
    class AsyncGetContactList extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDlg(getString(R.string.contact_progress_dialog_getting_contact));
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return getPrivacyContactList();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            hideProgressDlg();

            // Any code other than 1 is appended to the failure toast, for example -4. The adapter
            // is still built, because mContactList was assigned at the start of the load and holds
            // whatever was gathered before the failure.
            if (result != 1) {
                String msg =  getString(R.string.contact_toast_gettting_contact_fail) + result;
                Toast.makeText(ContactVCFListActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            mPrivacyListAdapter = new ContactListAdapter(ContactVCFListActivity.this, mContactList);
            mPrivacyListAdapter.setMode(4);
            mContactListView.setAdapter(mPrivacyListAdapter);

            sideSelector.setListView(mContactListView, updateLetterInterface);
            sideSelector.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 송신 가능한 모든 주소록을 가져옴
     * return:
     *      1       성공 mContactList에 데이터 있음
     *     -4       주소록 읽기 실패
     *     -5       커서 닫기 실패
     */
    private int getPrivacyContactList() {
        // Runs on AsyncGetContactList's worker thread. It builds contacts from phone rows,
        // enriches them from the generic data rows, then drops those left without a sendable
        // number.
        Cursor phones = null;
        long sTime = System.currentTimeMillis();

        LogHelper.d(TAG, "getPrivacyContactList START");

        // The map indexes the same ContactsInfo objects by contact id, so the second cursor pass
        // can find the entry for each data row without searching the list.
        mContactList = new ArrayList<ContactsInfo>();
        HashMap<Integer, ContactsInfo> contactHashMap = new HashMap<Integer, ContactsInfo>();

        try {
            // A null projection returns every column; the column indexes below are therefore
            // looked up by name once, before the loop.
            phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    null,
                    null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + ", " + ContactsContract.CommonDataKinds.Phone.CONTACT_ID); // 이름순으로 정렬

            int contact_id_idx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            int type_idx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
            int display_name_idx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int phone_number_idx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            // IS_SUPER_PRIMARY is 1 on the number the user set as the contact's default, which
            // becomes primary_number.
            int primary_number_idx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY);
            // lookup_key for VCard
            int lookup_key_idx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY);

            // -1 never equals a real contact id, so the first row always starts a new entry.
            int old_id = -1;
            ContactsInfo oInfo = null;

            // Each new contact id starts a new ContactsInfo. The cursor is sorted by name, then
            // contact id, so all rows of one contact arrive next to each other.
            while (phones.moveToNext()) {
                int cidx = phones.getInt(contact_id_idx);
                int numtype = phones.getInt(type_idx);

                if (cidx != old_id) {
                    oInfo = new ContactsInfo();
                    mContactList.add(oInfo);
                    contactHashMap.put(cidx, oInfo);
                    old_id = cidx;

                    // Name, id and lookup key come from the first row of each contact only; later
                    // rows of the same contact just add numbers.
                    oInfo.record_id = "" + cidx;
                    oInfo.username = phones.getString(display_name_idx);
                    if (oInfo.username == null) {
                        oInfo.username = "";
                    }

                    // The lookup key is what getVcardInfo appends to CONTENT_VCARD_URI to fetch
                    // the platform's own vCard for this contact.
                    oInfo.lookup_key = phones.getString(lookup_key_idx);
                }

                // The raw number is trimmed, then passed through
                // CommUtil.removeExtraStringInPhoneNumber. This stored form is what search and
                // export use.
                String strNum = CommUtil.removeExtraStringInPhoneNumber(phones.getString(phone_number_idx).trim());

                boolean primary = (phones.getInt(primary_number_idx) == 1) ? true : false;

                // If more than one row is flagged, the last one read overwrites the earlier value.
                if (primary)
                {
                    oInfo.primary_number = strNum;
                }

                // Folds Android's phone types into five buckets. For example, TYPE_WORK_MOBILE
                // lands in the work list, TYPE_MAIN in the mobile list, and any type not listed
                // falls to the other list. The type is only recorded as primary_number_type for
                // the flagged row; for the rest, setPrimaryNumber chooses later.
                switch (numtype) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                        ContactsNumInfo contactsNum = new ContactsNumInfo();
                        contactsNum.nums = strNum;
                        contactsNum.num_type = ContactUtil.CONTACT_NUMBER_TYPES.HOME.getType();
                        oInfo.number_home.add(contactsNum);

                        if (primary)
                        {
                            oInfo.primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.HOME.getType();
                        }

                        break;

                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                    case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                        contactsNum = new ContactsNumInfo();
                        contactsNum.nums = strNum;
                        contactsNum.num_type = ContactUtil.CONTACT_NUMBER_TYPES.WORK.getType();
                        oInfo.number_work.add(contactsNum);

                        if (primary) {
                            oInfo.primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.WORK.getType();
                        }

                        break;

                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                        contactsNum = new ContactsNumInfo();
                        contactsNum.nums = strNum;
                        contactsNum.num_type = ContactUtil.CONTACT_NUMBER_TYPES.FAX.getType();
                        oInfo.number_fax.add(contactsNum);

                        if (primary) {
                            oInfo.primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.FAX.getType();
                        }

                        break;

                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                        contactsNum = new ContactsNumInfo();
                        contactsNum.nums = strNum;
                        contactsNum.num_type = ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType();
                        oInfo.number_mobile.add(contactsNum);

                        if (primary) {
                            oInfo.primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType();
                        }

                        break;

                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                    case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                    case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                    case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                    case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                    case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                    case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                    case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                    default:
                        contactsNum = new ContactsNumInfo();
                        contactsNum.nums = strNum;
                        contactsNum.num_type = ContactUtil.CONTACT_NUMBER_TYPES.OTHER.getType();
                        oInfo.number_other.add(contactsNum);

                        if (primary) {
                            oInfo.primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.OTHER.getType();
                        }

                        break;
                }
            }

            // phones 커서를 닫음
            phones.close();

            // Second pass over the generic data table, covering all mime types and sorted by
            // contact id so that rows of one contact are adjacent.
            phones = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    null,
                    null,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID);

            // Email, Note, Organization COMPANY, Website URL, Event START_DATE and the formatted
            // address all map to the shared DATA1 column, and the type column is DATA2. So the
            // same index means a different field depending on each row's mime type.
            contact_id_idx = phones.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            type_idx = phones.getColumnIndex(ContactsContract.Data.DATA2);
            int mimetype_idx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.MIMETYPE);
            int email_idx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
            int note_idx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE);
            int company_idx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY);
            int title_idx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE);
            int website_idx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL);
            int birthdate_idx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);
            int homeaddress_idx = phones.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
            int homeextra_idx = phones.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX);
            int address_idx = phones.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS); // data1
            int extra_idx = phones.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX);
            int previous_contact_id_idx = -1;

            while (phones.moveToNext()) {
                int cidx = phones.getInt(contact_id_idx);
                String mimeType;

                // The map lookup happens only when the id changes. oInfo then becomes null for
                // contacts that had no phone rows, and the check below skips all of their data.
                if (cidx != previous_contact_id_idx) {
                    previous_contact_id_idx = cidx;
                    oInfo = contactHashMap.get(phones.getInt(contact_id_idx));
                }

                if (oInfo == null) {
                    continue;
                }

                mimeType = phones.getString(mimetype_idx);

                // Only an address that matches PAT_MAIL is kept, and a later valid address
                // replaces an earlier one, so one email per contact survives.
                if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    // Email
                    String strEmail = phones.getString(email_idx);
                    if (isEmail(strEmail)) {
                        oInfo.email = strEmail;
                    }
                }
                else if (mimeType.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
                    // Comment
                    String strComment = phones.getString(note_idx);
                    // Notes and company names overwrite any earlier value for the same contact, so
                    // the last row read wins.
                    if (strComment != null) {
                        oInfo.comments = strComment;
                    }
                }
                else if (mimeType.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                    // Company
                    String strCompany = phones.getString(company_idx);
                    if (strCompany != null) {
                        oInfo.company_name = strCompany;
                    }
                    phones.getString(title_idx);
                }
                else if (mimeType.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
                    switch (phones.getType(type_idx)) {
                        case ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE:
                            phones.getString(website_idx);
                            break;
                    }
                }
                else if (mimeType.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
                    switch (phones.getType(type_idx)) {
                        case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:
                            phones.getString(birthdate_idx);
                            break;
                    }
                }
                else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                    // Whichever address row reaches one of these cases last sets addr, and
                    // writeVCF_address later exports it as a single home address.
                    switch (phones.getType(type_idx)) {

                        case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                            String strAddr = phones.getString(homeaddress_idx);
                            if (strAddr != null) {
                                oInfo.addr = strAddr;
                            }
                            phones.getString(homeextra_idx);
                            break;

                        case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                            strAddr = phones.getString(address_idx);
                            if (strAddr != null) {
                                oInfo.addr = strAddr;
                            }
                            phones.getString(extra_idx);
                            break;

                        case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
                            strAddr = phones.getString(address_idx);
                            if (strAddr != null) {
                                oInfo.addr = strAddr;
                            }
                            phones.getString(extra_idx);
                            break;
                    }
                }
                else if (mimeType.equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)) {

                }
                else if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {

                }
                else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {

                }
                else if (mimeType.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {

                }
            }

            // phones 커서를 닫음
            phones.close();

            // Walks backwards so that removing index i never shifts entries still to be visited.
            // Each contact without a flagged default first gets one from
            // ContactUtil.setPrimaryNumber; it is then removed if its number lists are all empty
            // or it still lacks a primary number or type.
            for (int i = mContactList.size() - 1; i >= 0; i--) {
                ContactsInfo arrayData = mContactList.get(i);

                // primary number is empty -> pick one from the number lists
                if (arrayData.primary_number.isEmpty()) {
                    ContactUtil.setPrimaryNumber(arrayData);
                }

                // primary number type is empty -> this case has no number for sending
                // primary number is empty	    -> this case has no number for sending
                if (ContactUtil.checkAllNumberEmpty(arrayData) || arrayData.primary_number.isEmpty() || arrayData.primary_number_type.isEmpty()) {
                    LogHelper.e(TAG, "no numbers so delete = " + arrayData.username);
                    mContactList.remove(i);
                }
            }

            // The elapsed milliseconds are logged together with the number of contacts that
            // survived the filtering.
            long eTime = System.currentTimeMillis();
            LogHelper.d(TAG, "getPrivacyContactList size = " + mContactList.size() + " , End eTime = " + (eTime - sTime));
        } catch (Exception e) {
            LogHelper.e(TAG, "Error getPrivacyContactList " + e.getMessage());
            return -4;
        } finally {
            // A return inside finally replaces the method's pending return, so a close failure
            // reports -5 even after success or after the -4 above.
            try {
                phones.close();
                phones = null;
            } catch (Exception e) {
                LogHelper.e(TAG, "Error getPrivacyContactList " + e.getMessage());
                return -5;
            }
        }

        return 1;
    }

    /**
     * One dialog at a time is tracked here. hideProgressDlg nulls it, which turns setProgressMsg
     * and setCancelProgressDlg into no-ops until the next show.
     */
    private ProgressDialog asyncDialog = null;

    /**
     * Only logs; the tasks and dialog are not stopped here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }

    /**
     * Always starts non-cancelable; setCancelProgressDlg can make it cancelable afterwards.
     */
    private void showProgressDlg(String msg) {
        asyncDialog = new ProgressDialog(this);
        asyncDialog.setCancelable(false);
        asyncDialog.setMessage(msg);
        asyncDialog.show();
    }

    private void setProgressMsg(String msg) {
        if (asyncDialog != null) {
            asyncDialog.setMessage(msg);
        }
    }

    private void hideProgressDlg() {
        if (asyncDialog != null) {
            asyncDialog.dismiss();
            asyncDialog = null;
        }
    }

    /**
     * Must follow showProgressDlg, because it changes the current dialog only. Once enabled, back
     * or an outside touch dismisses the dialog and calls the listener.
     */
    private void setCancelProgressDlg(DialogInterface.OnCancelListener listener) {
        if (asyncDialog != null) {
            asyncDialog.setCancelable(true);
            asyncDialog.setOnCancelListener(listener);
        }
    }

    /**
     * Writes the selected contacts to a vCard file behind a cancelable dialog. Results are 1 for
     * success and -100 for canceled; -2 if an exception escapes; otherwise the code from
     * createVCFFile2.
     */
    class AsyncCreateVCFFile extends AsyncTask<Void, Integer, Integer> {
        /**
         * Set on the UI thread by the dialog's cancel listener and read by the worker thread.
         */
        boolean canceled = false;
        String msg_chat_create_vcf;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            canceled = false;
            // Kept so onProgressUpdate can reuse the same base message when it appends counts.
            msg_chat_create_vcf = getString(R.string.chat_create_vcf);
            showProgressDlg(msg_chat_create_vcf);
            setCancelProgressDlg(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LogHelper.d(TAG, "AsyncCreateVCFFile DialogInterface onCancel");
                    canceled = true;
                }
            });
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // Cancel is checked once, after createVCFFile2 returns. A canceled run deletes the
                // finished file and reports -100 whatever the writer returned.
                int result = createVCFFile2(mCheckedList);
                if (canceled) {
                    LogHelper.d(TAG, "AsyncCreateVCFFile canceled.. so exit");
                    if (vcfFile != null && vcfFile.exists()) {
                        vcfFile.delete();
                    }
                    return -100;
                }
                return result;
            } catch (Exception e) {
                LogHelper.e(TAG, "error AsyncCreateVCFFile doInBackground " + e.getMessage());
            }
            return -2;
        }

        @Override
        protected void onPostExecute(Integer result) {
            LogHelper.d(TAG, "AsyncCreateVCFFile onPostExecute = " + result);
            hideProgressDlg();

            // On success the absolute path goes back in the "vcf_file" extra with RESULT_OK, and
            // the activity closes.
            if (result == 1) {
                Intent data = new Intent();
                data.putExtra("vcf_file", vcfFile.getAbsolutePath());
                setResult(RESULT_OK, data);
                finish();
            }
            else if (result == -100) {
                // Canceled and failed runs keep the screen open with the selection intact, so the
                // user can try again.
                Toast.makeText(ContactVCFListActivity.this, R.string.common_canceled, Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(ContactVCFListActivity.this, R.string.login_failed_unknown, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Turns a 1-based index into a message such as "base (3 / 10)", with the total taken from
         * mCheckedList's size.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            int procidx = values[0];
            String smsg = String.format("%s (%d / %d)", msg_chat_create_vcf, procidx, mCheckedList.size());

            setProgressMsg(smsg);
        }

        /**
         * Alternative writer that concatenates the platform's own vCard for each checked contact,
         * fetched by lookup key. It checks the cancel flag before each contact and publishes
         * 1-based progress.
         */
        private int createVCFFile() throws Exception {
            LogHelper.d(TAG, "createVCFFile Start");

            File dir = CommUtil.getAppRootPath(ContactVCFListActivity.this);

            File file = new File(dir, ChatUtils.createVCFFileName());
            if (file.exists()) {
                file.delete();
            }

            // true - append
            FileOutputStream fos = new FileOutputStream(file, false);

            for (int i = 0; i < mCheckedList.size(); i++) {
                // 취소처리
                if (canceled) {
                    LogHelper.d(TAG, "createVCFFile canceled.. so exit");
                    fos.close();
                    if (file.exists()) {
                        file.delete();
                    }
                    return -100;
                }

                publishProgress(i + 1);

                ContactsInfo info = mCheckedList.get(i);
                // A contact whose vCard cannot be read yields null and is left out, and the file
                // continues with the next one.
                byte[] vdata = getVcardInfo(info.lookup_key);
                if (vdata != null) {
                    fos.write(vdata);
                }
            }

            fos.close();
            LogHelper.d(TAG, "createVCFFile End");

            return 1;
        }

        /**
         * Opens CONTENT_VCARD_URI with the lookup key appended and reads its declared length into
         * one buffer with a single read call. Any exception is logged and returns null.
         */
        private byte[] getVcardInfo(String lookup_key) {
            Uri contact_uri;
            AssetFileDescriptor fd;
            FileInputStream fis;

            contact_uri = ContactsContract.Contacts.CONTENT_VCARD_URI;
            contact_uri = Uri.withAppendedPath(contact_uri, lookup_key);
            try {
                fd = getContentResolver().openAssetFileDescriptor(contact_uri, "r");
                fis = fd.createInputStream();
                byte[] buf = new byte[(int) fd.getDeclaredLength()];
                fis.read(buf);
                fis.close();
                fd.close();
                return buf;
            } catch (Exception e) {
                LogHelper.d(TAG, "error getVcardInfo " + e.getMessage());
            }

            return null;
        }
    } // AsyncCreateVCFFile

    /**
     * Set by createVCFFile2 before writing. The task reads it to delete the file on cancel and to
     * return its path on success.
     */
    File vcfFile;

    /**
     * 리스트에서 선택한 정보로 vcf 파일 생성
     *
     * @param arrContactList 연락처 선택한 리스트
     * @return -  1: success
     * 다른값:failure
     */
    private int createVCFFile2(ArrayList<ContactsInfo> arrContactList) {
        // Places the file in the app root directory, named by ChatUtils.createVCFFileName;
        // FileWriter truncates any existing file with that name.
        File dir = CommUtil.getAppRootPath(ContactVCFListActivity.this);

        vcfFile = new File(dir, ChatUtils.createVCFFileName());

        try {
            FileWriter fw = new FileWriter(vcfFile);

            // Each contact becomes one card with CRLF line endings and fields in a fixed order.
            // For example, a contact with a name and one mobile number produces BEGIN:VCARD,
            // VERSION:3.0, N:name, TEL;TYPE=CELL,VOICE:number, END:VCARD.
            for (ContactsInfo arrContactInfo : arrContactList) {
                fw.write("BEGIN:VCARD\r\n");
                fw.write("VERSION:3.0\r\n");

                // a failing field still closes the card
                try {
                    writeVCF_name(fw, arrContactInfo);
                    writeVCF_company(fw, arrContactInfo);
                    writeVCF_email(fw, arrContactInfo);
                    writeVCF_address(fw, arrContactInfo);
                    writeVCF_comment(fw, arrContactInfo);

                    writeVCF_number_mobile(fw, arrContactInfo);
                    writeVCF_number_work(fw, arrContactInfo);
                    writeVCF_number_home(fw, arrContactInfo);
                    writeVCF_number_fax(fw, arrContactInfo);
                    writeVCF_number_other(fw, arrContactInfo);
                } catch (Exception ee) {
                }

                fw.write("END:VCARD\r\n");
            }

            fw.close();

            return 1;
        } catch (Exception e) {
            LogHelper.e(TAG, "error createVCFFile " + e.getMessage());
        }

        // Any error from creating or writing the file lands here.
        return -100;
    }

    /**
     * The whole username goes into N unescaped, unlike address and note, which pass through
     * escapeVCF.
     */
    private void writeVCF_name(FileWriter fw, ContactsInfo contactsInfo) throws Exception {
        if (contactsInfo.username != null && !contactsInfo.username.isEmpty()) {
            fw.write("N:" + contactsInfo.username + "\r\n");
        }
    }

    private void writeVCF_company(FileWriter fw, ContactsInfo contactsInfo) throws Exception {
        if (contactsInfo.company_name != null && !contactsInfo.company_name.isEmpty()) {
            fw.write("ORG:" + contactsInfo.company_name + "\r\n");
        }
    }

    private void writeVCF_email(FileWriter fw, ContactsInfo contactsInfo) throws Exception {
        if (contactsInfo.email != null && !contactsInfo.email.isEmpty()) {
            // The address was already checked against PAT_MAIL while loading, so it is written
            // as-is and marked preferred.
            fw.write("EMAIL;TYPE=PREF,INTERNET:" + contactsInfo.email + "\r\n");
        }
    }

    private void writeVCF_address(FileWriter fw, ContactsInfo contactsInfo) throws Exception {
        if (contactsInfo.addr != null && !contactsInfo.addr.isEmpty()) {
            // The whole formatted address goes into a single ADR value after escaping, so its
            // commas and semicolons stay text instead of splitting into vCard components.
            fw.write("ADR;TYPE=HOME:" + escapeVCF(contactsInfo.addr) + "\r\n");
        }
    }

    private void writeVCF_comment(FileWriter fw, ContactsInfo contactsInfo) throws Exception {
        if (contactsInfo.comments != null && !contactsInfo.comments.isEmpty()) {
            fw.write("NOTE:" + escapeVCF(contactsInfo.comments) + "\r\n");
        }
    }

    /**
     * Backslash is replaced first, so the backslashes added afterwards are not doubled; CRLF is
     * replaced before lone LF and CR, so one line break becomes one \n, not two. For example, A;B
     * followed by CRLF and C becomes A\;B\nC.
     */
    private static String escapeVCF(String value) {
        return value.replace("\\", "\\\\")
                .replace("\r\n", "\\n")
                .replace("\n", "\\n")
                .replace("\r", "\\n")
                .replace(",", "\\,")
                .replace(";", "\\;");
    }

    /**
     * Every non-empty number in each bucket gets its own TEL line. Mobile, work, home, fax and
     * other map to CELL,VOICE, WORK,VOICE, HOME,VOICE, WORK,FAX and plain VOICE respectively.
     */
    private void writeVCF_number_mobile(FileWriter fw, ContactsInfo contactsInfo) throws Exception {

        for (ContactsNumInfo numInfo : contactsInfo.number_mobile) {
            if (!numInfo.nums.isEmpty()) {
                fw.write("TEL;TYPE=CELL,VOICE:" + numInfo.nums + "\r\n");
            }
        }
    }

    private void writeVCF_number_work(FileWriter fw, ContactsInfo contactsInfo) throws Exception {

        for (ContactsNumInfo numInfo : contactsInfo.number_work) {
            if (!numInfo.nums.isEmpty()) {
                fw.write("TEL;TYPE=WORK,VOICE:" + numInfo.nums + "\r\n");
            }
        }
    }

    private void writeVCF_number_home(FileWriter fw, ContactsInfo contactsInfo) throws Exception {

        for (ContactsNumInfo numInfo : contactsInfo.number_home) {
            if (!numInfo.nums.isEmpty()) {
                fw.write("TEL;TYPE=HOME,VOICE:" + numInfo.nums + "\r\n");
            }
        }
    }

    private void writeVCF_number_fax(FileWriter fw, ContactsInfo contactsInfo) throws Exception {

        for (ContactsNumInfo numInfo : contactsInfo.number_fax) {
            if (!numInfo.nums.isEmpty()) {
                fw.write("TEL;TYPE=WORK,FAX:" + numInfo.nums + "\r\n");
            }
        }
    }

    private void writeVCF_number_other(FileWriter fw, ContactsInfo contactsInfo) throws Exception {

        for (ContactsNumInfo numInfo : contactsInfo.number_other) {
            if (!numInfo.nums.isEmpty()) {
                fw.write("TEL;TYPE=VOICE:" + numInfo.nums + "\r\n");
            }
        }
    }

    public static final Pattern PAT_MAIL = Pattern.compile("^[\\._a-z0-9+\\-]+@[\\._a-z0-9\\-]+\\.[a-z]{2,}$", Pattern.CASE_INSENSITIVE);

    /**
     * A null address returns false without reaching the matcher; anything else must match PAT_MAIL
     * in full.
     */
    private boolean isEmail(String email) {
        if (email == null)
            return false;

        Matcher mat = PAT_MAIL.matcher(email);
        if (mat.matches()) {
            return true;
        }
        return false;
    }
}
