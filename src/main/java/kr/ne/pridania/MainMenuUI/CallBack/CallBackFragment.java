/*
 * Shows a paged, filterable list of callback requests fetched from the server and lets the agent
 * act on each entry. A search first asks the server for the total count, then loads pages of 50 as
 * the list scrolls to its end; a generation counter discards replies from searches that a newer
 * one has replaced. Row actions arrive through the adapter's callback interface and call the
 * server in chains: reserve, then dial, then mark as in progress, then refresh; or mark as done,
 * then update the status, then refresh. Opening a customer record first looks up matching CRM
 * users and picks a single record, shows a chooser, or falls back to the raw number. The fields,
 * list and filter snapshot live on the main thread and are shared by every request callback.
 */
package kr.ne.pridania.MainMenuUI.CallBack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kr.ne.pridania.Component.CustomEditText;
import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMUserInfo;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkCRMSelectDialogFragment;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkCRMViewActivity;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkRoomManager;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;
import kr.ne.pridania.db.DBManager;
import kr.ne.pridania.db.bean.UserNumberName;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view fields are bound in setComponent, so any method that touches them must run after
 * onViewCreated has called it.
 */
public class CallBackFragment extends Fragment {
    private static final String TAG = "CallBackFragment";
    private View mView;
    private Spinner search_type_spinner;
    /**
     * Total from the count request, used as the paging limit. A page with no rows lowers it to the
     * number already loaded, so paging stops.
     */
    private int search_result_cnt = 0;
    private LinearLayout callback_process_value_layout;
    private Spinner process_type_spinner;
    private RelativeLayout search_input_layout;
    private CustomEditText searchEditInput;
    private ImageButton searchDeleteButton;
    private TextView emptyCallbackTxt;
    private ProgressBar syncProgressbar;

    private ListView callbackList;
    private CallBackListAdapter callBackListAdapter;

    private String company;
    private String myId;
    private String myName;

    /**
     * Offset of the next page, equal to the number of rows loaded so far in the current search. It
     * is sent as sLimit and grows by each page's size.
     */
    private int mSlimit = 0;
    /**
     * Page size sent as eLimit with every list request.
     */
    private final int mELimit = 50;

    /**
     * Set while a next-page request is in flight, so that repeated onScroll calls at the bottom do
     * not send duplicate requests.
     */
    private boolean isProcessingGetNextData = false;
    /**
     * False until the first page of a search has arrived. This keeps the scroll listener from
     * paging ahead of the first page.
     */
    private boolean isGetFirstData = false;
    /**
     * Incremented by every search_start. Each request callback compares its captured value with
     * this field and drops the reply when they differ.
     */
    private int mSearchGeneration = 0;
    /**
     * Filter and value as of the last search_start. Paging reuses these rather than reading the
     * widgets again.
     */
    private String mSearchFilter = "";
    private String mSearchFilterVal = "";

    /**
     * The same list object is handed to the adapter. It is only cleared and appended in place and
     * then followed by notifyDataSetChanged, so the adapter and this field keep pointing at the
     * same rows.
     */
    private ArrayList<CallBackInfo> mCallBackList = new ArrayList<>(100);

    private ConsultTalkCRMSelectDialogFragment crmSelectDialogFragment;

    public CallBackFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The search action comes from R.menu.callback_menu, so the fragment must opt in to the
        // options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_call_back, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: views are bound before listeners are attached to them. The user id and
        // company are loaded before search_start puts them in the request. The adapter exists
        // before any reply calls notifyDataSetChanged on it.
        setComponent();
        setComponentEvent();
        initComponentValue();
        createCallbackListAdapter();

        // The first search uses the default spinner positions set in initComponentValue. It starts
        // before the notice and badge helpers below and does not wait for them.
        search_start();
        MessageNoticeService.pushCallBackNotifyCancel(getContext());
        CommUtil.addUnreadCallbackCnt(getContext(), true);
        CommUtil.sendQuickMenuBadgeCntUpateBR(getContext(), "CRM Menu");
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.callback_menu,menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getItemId() == R.id.menu_search) {
            // Keeps the spinners and text from the moment of the tap as the new filter.
            search_start();
            hideSoftInputKeyboard();
        }
        return true;
    }

    private void setComponent() {
        search_type_spinner = (Spinner) mView.findViewById(R.id.search_type_spinner);
        callback_process_value_layout = (LinearLayout) mView.findViewById(R.id.callback_process_value_layout);
        process_type_spinner = (Spinner) mView.findViewById(R.id.process_type_spinner);
        search_input_layout = (RelativeLayout) mView.findViewById(R.id.search_input_layout);
        searchEditInput = (CustomEditText) mView.findViewById(R.id.searchEditInput);
        searchDeleteButton = (ImageButton) mView.findViewById(R.id.searchDeleteButton);
        emptyCallbackTxt = (TextView) mView.findViewById(R.id.emptyCallbackTxt);
        syncProgressbar = (ProgressBar) mView.findViewById(R.id.syncProgressbar);
        callbackList = (ListView) mView.findViewById(R.id.callbackList);
    }

    private void setComponentEvent() {
        search_type_spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener(){
            // Changing the search type only swaps which input is visible. No search runs until the
            // menu action or the keyboard search key is used.
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                String search_type = (String) parent.getItemAtPosition(position);
                String pos_value = getSearchTypeValueInArrayString(position);
                LogHelper.d(TAG, "search_type = " + search_type + ", pos_value = " + pos_value);

                // The "status" type picks its value from the process spinner, so the text box is
                // hidden and the process spinner goes back to its first entry. Any other value,
                // including "err", shows the free-text box.
                if(pos_value.equals("status")) {
                    callback_process_value_layout.setVisibility(View.VISIBLE);
                    search_input_layout.setVisibility(View.GONE);
                    process_type_spinner.setSelection(0);
                } else {
                    callback_process_value_layout.setVisibility(View.GONE);
                    search_input_layout.setVisibility(View.VISIBLE);
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        process_type_spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                String search_process_type = (String) parent.getItemAtPosition(position);
                String pos_value = getSearchProcessTypeValueInArrayString(position);
                LogHelper.d(TAG, "search_process_type = " + search_process_type + ", pos_value = " + pos_value);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        searchEditInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search_start();
                    hideSoftInputKeyboard();
                }
                return true;
            }
        });

        searchEditInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while the box has text. Clearing through the
                // button triggers this watcher and hides the button again.
                if(s.length() > 0) {
                    searchDeleteButton.setVisibility(View.VISIBLE);
                }else {
                    searchDeleteButton.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditInput.setText("");
            }
        });

        callbackList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (isGetFirstData == false) {
                        return;
                    }
                    get_next_callback_list();
                }
            }
        });
    }

    private void initComponentValue() {
        // Resets paging state. The same fields are reset again in search_start, which runs right
        // after.
        isProcessingGetNextData = false;
        isGetFirstData = false;
        mSlimit = 0;
        search_result_cnt = 0;

        company = SharedPreferenceManager.getMyCompany(getContext());
        // myId and myName identify the agent in every server request and in the reservation
        // request.
        myId = DBManager.getInstance(getContext()).selectUserInfo().user_id;
        myName = ManageAllContactInfo.getInstance(getContext()).getUserNameByID(myId);

        search_type_spinner.setSelection(0);
        process_type_spinner.setSelection(0);
    }

    /**
     * Maps a spinner position to the matching entry of the values array, which runs parallel to
     * the labels. Any position outside the array returns "err" instead of throwing. This includes
     * -1 when nothing is selected.
     */
    private String getSearchTypeValueInArrayString(int search_type_position) {
        String[] strArray = getResources().getStringArray(R.array.spinner_callback_search_values);
        try{
            return strArray[search_type_position];
        } catch (Exception e) {
            return "err";
        }
    }

    private String getSearchProcessTypeValueInArrayString(int process_type_position) {
        String[] strArray = getResources().getStringArray(R.array.spinner_callback_process_value);
        try{
            return strArray[process_type_position];
        } catch (Exception e) {
            return "err";
        }
    }

    private void hideSoftInputKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditInput.getWindowToken(), 0);
    }

    /**
     * Builds the filter pair from the current widgets. A type of 0 returns the filter name, and
     * any other type returns its value. For example, with "status" selected and process position
     * 1, it returns "status" and entry 1 of the process values array. With a text type and a blank
     * box, both come back empty, which sends an unfiltered query.
     */
    private String getFilter(int type) {
        String filter = "";
        String filter_val = "";

        String pos_val = getSearchTypeValueInArrayString(search_type_spinner.getSelectedItemPosition());
        if(pos_val.equals("status")) {
            filter = pos_val;
            filter_val = getSearchProcessTypeValueInArrayString(process_type_spinner.getSelectedItemPosition());
        } else {
            filter = pos_val;
            // Trimming means a box holding only spaces counts as empty and clears the filter.
            filter_val = searchEditInput.getText().toString().trim();
            if(filter_val.isEmpty()) {
                filter = "";
            }
        }

        if(type == 0) {
            return filter;
        } else {
            return filter_val;
        }
    }

    private void search_start() {
        // Starting a new search resets the offset and both flags. Bumping the generation makes any
        // count or page reply still in flight from the previous search do nothing when it arrives.
        mSlimit = 0;
        isGetFirstData = false;
        isProcessingGetNextData = false;
        mSearchGeneration++;

        String filter = getFilter(0);
        String filter_val = getFilter(1);
        // The filter is captured here so that later pages use the same filter as the count, even
        // if the inputs change in between.
        mSearchFilter = filter;
        mSearchFilterVal = filter_val;

        search_callback_start(filter, filter_val);
    }

    private void search_callback_start(String filter, String filter_val) {
        LogHelper.d(TAG, "search_callback_start filter : " + filter + ", filter_val : " + filter_val);
        JSONObject jsoninfo = new JSONObject();
        // Errors while building the request body are ignored, and the request is sent with
        // whatever fields were set.
        try {
            jsoninfo.put("user_id", myId);
            jsoninfo.put("company", company);
            jsoninfo.put("filter", filter);
            jsoninfo.put("filter_val", filter_val);
            jsoninfo.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
        }

        syncProgressbar.setVisibility(View.VISIBLE);
        // Captures the generation for this request. The reply is applied only if no newer search
        // has started in the meantime.
        final int searchGeneration = mSearchGeneration;
        // callback count request
        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_GET_CALLBACK_COUNT, jsoninfo);
        volleyHttpRequest.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                // isAdded guards against touching views after the fragment has been detached. The
                // generation check drops replies from a search that has been replaced.
                if (!isAdded() || searchGeneration != mSearchGeneration) return;
                try {
                    JSONObject response = new JSONObject(result);
                    syncProgressbar.setVisibility(View.GONE);

                    try {
                        LogHelper.d(TAG, response.toString( 2 ));
                        // A missing "cnt" key counts as zero results. A value that cannot be read
                        // as an int leaves the count from the previous search in place.
                        search_result_cnt = response.has("cnt") ? response.getInt("cnt") : 0;
                    } catch (Exception e) {
                        LogHelper.e(TAG, "Exception REQUEST_GET_CALLBACK_COUNT" + e.getMessage());
                    }

                    // With no results, the first page is never requested and the empty message
                    // replaces the list. Otherwise the first page is loaded from offset mSlimit,
                    // which search_start set to 0.
                    if(search_result_cnt == 0) {
                        emptyCallbackTxt.setVisibility(View.VISIBLE);
                        callbackList.setVisibility(View.GONE);
                    } else {
                        emptyCallbackTxt.setVisibility(View.GONE);
                        request_get_first_callback_list(filter, filter_val, mSlimit);
                    }

                } catch (Exception e) {
                    LogHelper.e(TAG, "error search_callback_start " + e.getMessage());
                }
            }

            @Override
            public void notifyErrorResult() {}
        });
    }

    /**
     * Loads the first page of a search and replaces the list contents. Old rows stay on screen
     * until this reply arrives, because the list is cleared only in the callback.
     */
    private void request_get_first_callback_list(String filter, String filter_val, int sLimit) {
        LogHelper.d(TAG, "request_get_first_callback_list filter : " + filter + ", filter_val : " + filter_val);
        JSONObject jsoninfo = new JSONObject();
        try {
            jsoninfo.put("user_id", myId);
            jsoninfo.put("company", company);
            jsoninfo.put("filter", filter);
            jsoninfo.put("filter_val", filter_val);
            jsoninfo.put("sLimit", String.valueOf(sLimit));
            jsoninfo.put("eLimit", String.valueOf(mELimit));
            jsoninfo.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
        }

        syncProgressbar.setVisibility(View.VISIBLE);
        final int searchGeneration = mSearchGeneration;
        // callback list request
        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_GET_CALLBACK_LIST, jsoninfo);
        volleyHttpRequest.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                if (!isAdded() || searchGeneration != mSearchGeneration) return;
                try {
                    JSONArray response = new JSONArray(result);
                    syncProgressbar.setVisibility(View.GONE);
                    mCallBackList.clear();
                    // From here on, reaching the bottom of the list may request the next page.
                    isGetFirstData = true;
                    callbackList.setVisibility(View.VISIBLE);

                    ArrayList<CallBackInfo> itemList = parseing_callback_info(response);
                    // The offset moves forward by the number of rows actually returned, not by
                    // mELimit. For example, with cnt 120, pages of 50, 50 and 20 bring mSlimit to
                    // 120, and paging then stops.
                    mSlimit += itemList.size();
                    if(itemList.size() == 0) search_result_cnt = mSlimit;
                    mCallBackList.addAll(itemList);
                    updateCallbackLisitAdapter();

                } catch (Exception e) {
                    LogHelper.e(TAG, "error request_get_first_callback_list " + e.getMessage());
                    emptyCallbackTxt.setVisibility(View.VISIBLE);
                    callbackList.setVisibility(View.GONE);
                }
            }

            @Override
            public void notifyErrorResult() {}
        });
    }

    /**
     * Loads another page only when no page request is in flight and fewer rows are loaded than the
     * count reports.
     */
    private void get_next_callback_list() {
        if(isProcessingGetNextData) return;

        if(search_result_cnt > mSlimit) {
            // The filter of the current search is reused, so later pages match the count even if
            // the inputs change without a new search.
            request_get_next_callback_list(mSearchFilter, mSearchFilterVal, mSlimit);
        }
    }

    private void request_get_next_callback_list(String filter, String filter_val, int sLimit) {
        LogHelper.d(TAG, "request_get_next_callback_list filter : " + filter + ", filter_val : " + filter_val);
        JSONObject jsoninfo = new JSONObject();
        try {
            jsoninfo.put("user_id", myId);
            jsoninfo.put("company", company);
            jsoninfo.put("filter", filter);
            jsoninfo.put("filter_val", filter_val);
            jsoninfo.put("sLimit", String.valueOf(sLimit));
            jsoninfo.put("eLimit", String.valueOf(mELimit));
            jsoninfo.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
        }

        syncProgressbar.setVisibility(View.VISIBLE);
        // Set before sending. It is cleared only once the reply has been parsed as a JSON array.
        isProcessingGetNextData = true;
        final int searchGeneration = mSearchGeneration;
        // callback list request
        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_GET_CALLBACK_LIST, jsoninfo);
        volleyHttpRequest.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                if (!isAdded() || searchGeneration != mSearchGeneration) return;
                try {
                    JSONArray response = new JSONArray(result);
                    isProcessingGetNextData = false;
                    syncProgressbar.setVisibility(View.GONE);

                    ArrayList<CallBackInfo> itemList = parseing_callback_info(response);
                    mSlimit += itemList.size();
                    if(itemList.size() == 0) search_result_cnt = mSlimit;
                    // New rows are appended after the existing ones, so earlier pages stay in
                    // place.
                    mCallBackList.addAll(mCallBackList.size(), itemList) ;
                    updateCallbackLisitAdapter();

                } catch (Exception e) {
                    LogHelper.e(TAG, "error request_get_next_callback_list " + e.getMessage());
                    emptyCallbackTxt.setVisibility(View.VISIBLE);
                    callbackList.setVisibility(View.GONE);
                }
            }

            @Override
            public void notifyErrorResult() {}
        });
    }

    private void createCallbackListAdapter() {
        // Passes the shared mCallBackList and hooks up the row action callbacks defined below.
        callBackListAdapter = new CallBackListAdapter(getContext(), mCallBackList);
        callBackListAdapter.setChangeCallbackInfoInterface(changeCallbackInfoInterface);
        callbackList.setAdapter(callBackListAdapter);
    }

    private void updateCallbackLisitAdapter() {
        callBackListAdapter.notifyDataSetChanged();
    }

    /**
     * Receives the row actions from the adapter. Each handler starts a server request, or a CRM
     * lookup for the record view.
     */
    CallBackListAdapter.ChangeCallbackInfoInterface changeCallbackInfoInterface = new CallBackListAdapter.ChangeCallbackInfoInterface() {
        @Override
        public void requestChangeCallbackInfo(CallBackInfo item) {
            LogHelper.d(TAG, "requestChangeCallbackInfo callback_number : " + item.callback_number);
            // An item with status 2 is first sent to the mark-as-done request, whose reply then
            // calls requestChangeCallbackData. Any other status goes straight to the status
            // update.
            if(item.getStatus() == 2){
                requesetDidCallback(item);
            }else {
                requestChangeCallbackData(item);
            }
        }

        @Override
        public void requestSendCallToCustomer(CallBackInfo item) {
            LogHelper.d(TAG, "requestSendCallToCustomer callback_number : " + item.callback_number);
            requestSendCall(item);
        }

        @Override
        public void requestGoCRMUserInfoView(CallBackInfo item) {
            LogHelper.d(TAG, "requestGoCRMUserInfoView callback_number : " + item.callback_number);
            // The callback number is used as the search key for the CRM lookup.
            requestGetCRMUsers(item.callback_number);

        }
    };

    /**
     * Looks up CRM users for a number and keeps only the entries whose tel2, tel1, tel, mobile or
     * customer_key equals the key exactly. TextUtils.equals treats two nulls as equal and a single
     * null as unequal. More than one match opens a chooser, one match opens its record, and no
     * match opens the view with the bare number.
     */
    private void requestGetCRMUsers(final String searchKey) {
        syncProgressbar.setVisibility(View.VISIBLE);
        ConsultTalkRoomManager.requestGetCRMUser(getContext(), true, searchKey, new AsyncSettingsServerHttp.GetCRMUserInfoInterface() {
            @Override
            public void notifyCRMUserInfo(ArrayList<CRMUserInfo> crmUserList) {
                if (!isAdded()) return;
                LogHelper.d(TAG, "requestGetCRMUsers crmUserList cnt = " + crmUserList.size());
                syncProgressbar.setVisibility(View.GONE);

                ArrayList<CRMUserInfo> realCRMUserList = new ArrayList<>();
                for(int i = 0; i < crmUserList.size(); i++) {
                    CRMUserInfo item = crmUserList.get(i);
                    boolean isTel2 = false;
                    boolean isTel1 = false;
                    boolean isTel = false;
                    boolean isMobile = false;
                    boolean isCustomerKey = false;
                    if (TextUtils.equals(item.addr_tel2, searchKey)) isTel2 = true;
                    if (TextUtils.equals(item.addr_tel1, searchKey)) isTel1 = true;
                    if (TextUtils.equals(item.addr_tel, searchKey)) isTel = true;
                    if (TextUtils.equals(item.addr_mobile, searchKey))
                        isMobile = true;
                    if (TextUtils.equals(item.customer_key, searchKey))
                        isCustomerKey = true;
                    boolean isCheckedSearchNumber = false;
                    if (isTel2 || isTel1 || isTel || isMobile || isCustomerKey) {
                        isCheckedSearchNumber = true;
                    }
                    if(isCheckedSearchNumber){
                        String company_name = "";
                        if(!TextUtils.isEmpty(item.addr_member_company)){
                            company_name = item.addr_member_company;
                        }
                        // Caches the matched name and company under the search key in memory and
                        // in the database. When several entries match, each one overwrites the
                        // last, so the final match is the one cached.
                        ManageAllContactInfo.getInstance(getContext()).setNumberToCRMNameHashMap(searchKey, item.addr_member_name, company_name);
                        DBManager.getInstance(getContext()).insertOrUpdateUserName(searchKey, item.addr_member_name, company_name, "crm");
                        realCRMUserList.add(item);
                    }
                }
                LogHelper.d(TAG, "requestGetCRMUsers realCRMUserList cnt = " + realCRMUserList.size());
                if (realCRMUserList.size() > 1) {
                    showSelectCRMUserPopup(realCRMUserList, searchKey);
                } else if (realCRMUserList.size() == 1) {
                    goCRMViewActivity(realCRMUserList.get(0), null);
                } else {
                    goCRMViewActivity(null, searchKey);
                }
            }
        });
    }

    private void showSelectCRMUserPopup(final ArrayList<CRMUserInfo> crmUserList, final String searchKey) {
        LogHelper.d(TAG, "showSelectCRMUserPopup");
        crmSelectDialogFragment = new ConsultTalkCRMSelectDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("crmUserList", crmUserList);
        args.putString("searchKey", searchKey);
        crmSelectDialogFragment.setArguments(args);
        crmSelectDialogFragment.show(getChildFragmentManager(), "showSelectCRMUserPopup");
    }

    /**
     * Dismisses the chooser shown by showSelectCRMUserPopup, if one was created, and opens the
     * record of the chosen user.
     */
    public void onClick_crmMultiUserSelect(CRMUserInfo crmUserSelect) {
        LogHelper.d(TAG, "onClick_crmMultiUserSelect addr_member_no : " + crmUserSelect.addr_member_no);
        if (crmSelectDialogFragment != null) {
            crmSelectDialogFragment.dismiss();
        }
        goCRMViewActivity(crmUserSelect, null);
    }

    /**
     * When crmUserInfo is null, the view gets only defaultNum. When it is set, defaultNum is null,
     * and the extra is still put with that null value.
     */
    private void goCRMViewActivity(CRMUserInfo crmUserInfo, String defaultNum) {
        LogHelper.d(TAG, "goCRMViewActivity");
        Intent intent = new Intent(getContext(), ConsultTalkCRMViewActivity.class);
        if(crmUserInfo != null) {
            intent.putExtra("crmUserInfo", crmUserInfo);
        }
        intent.putExtra("defaultNum", defaultNum);
        launcher_CRM_USER_VIEW.launch(intent);
    }

    /**
     * Registered as a field initializer, so registration happens while the fragment is
     * constructed. AndroidX requires registration before the fragment is created. A RESULT_OK
     * return from the record view reruns the current search so the list shows any changes.
     */
    ActivityResultLauncher<Intent> launcher_CRM_USER_VIEW = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() != Activity.RESULT_OK) {
                        return;
                    }
                    LogHelper.d(TAG, "launcher_CRM_USER_VIEW RESULT_OK");
                    search_start();
                }
            }
    );

    /**
     * Marks the item as done on the server and then sends its status update. The status update
     * runs whatever code the reply carries, as long as the reply parses as JSON.
     */
    private void requesetDidCallback(final CallBackInfo item) {
        JSONObject jsoninfo = new JSONObject();
        try {
            jsoninfo.put("company", company);
            jsoninfo.put("agentID", myId);
            jsoninfo.put("index_id", item.getIndex_id());
            jsoninfo.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
        }

        syncProgressbar.setVisibility(View.VISIBLE);
        // mark callback as done
        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SET_DID_CALLBACK, jsoninfo);
        volleyHttpRequest.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                if (!isAdded()) return;
                try {
                    JSONObject response =  new JSONObject(result);
                    LogHelper.d(TAG, response.toString( 2 ));

                    int ret = response.has("code") ? response.getInt("code") : 0;

                    requestChangeCallbackData(item);

                } catch (Exception e) {
                    LogHelper.e(TAG, "error requesetDidCallback " + e.getMessage());
                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * Status 4 and status 2 only show a toast and place no call. Status 0 must first be reserved
     * for this agent, and the call is placed only if the reservation succeeds. Any other status
     * dials the stored callback number directly.
     */
    private void requestSendCall(final CallBackInfo item) {
        int status = item.getStatus();

        if(status == 4) {
            Toast.makeText(getContext(), R.string.callback_giveup_item, Toast.LENGTH_SHORT).show();
        } else if (status == 2) {
            Toast.makeText(getContext(), R.string.callback_compleated_item, Toast.LENGTH_SHORT).show();
        } else {
            if(status == 0) {
                requestReserveCallBack(item);
            } else {
                String callbacknum = item.getCallback_number();
                sendCallToCustomer(callbacknum, item);
            }
        }
    }

    /**
     * The call start reports success as a boolean. Only a successful start goes on to mark the
     * item as in progress on the server.
     */
    private void sendCallToCustomer(final String callbacknum, final CallBackInfo item) {
        boolean successOK =  VOIPService.startActionIDialCall(getContext(), callbacknum, PridaniaRTC.RTCType.AUDIO);
        if(successOK == false) {
            Toast.makeText(getContext(), R.string.call_cant_send_call, Toast.LENGTH_SHORT).show();
        } else {
            requestProcessingCallBack(item);
        }
    }

    /**
     * Marks the item as in progress for this agent. Any reply that reaches this callback, whatever
     * its content, restarts the search so the list shows the new state.
     */
    private void requestProcessingCallBack(final CallBackInfo item) {
        JSONObject jsoninfo = new JSONObject();
        try {
            jsoninfo.put("company", company);
            jsoninfo.put("agentID", myId);
            jsoninfo.put("index_id", item.getIndex_id());
            jsoninfo.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
        }

        // mark callback as in progress
        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_PROCESSING_CALLBACK, jsoninfo);
        volleyHttpRequest.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                if (!isAdded()) return;
                try {
                    search_start();

                } catch (Exception e) {
                    LogHelper.e(TAG, "error requestProcessingCallBack " + e.getMessage());
                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * Asks the server to assign the item to this agent by id and name. On code 200, it dials the
     * number returned in "callbacknum", not the number stored in the list item.
     */
    private void requestReserveCallBack(final CallBackInfo item) {
        JSONObject jsoninfo = new JSONObject();
        try {
            jsoninfo.put("company", company);
            jsoninfo.put("agentID", myId);
            jsoninfo.put("agentName", myName);
            jsoninfo.put("index_id", item.getIndex_id());
            jsoninfo.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
        }
        syncProgressbar.setVisibility(View.VISIBLE);

        // assign callback to this agent
        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_RESERVE_CALLBACK, jsoninfo);
        volleyHttpRequest.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                if (!isAdded()) return;
                try {
                    JSONObject response =  new JSONObject(result);
                    int ret = response.has("code") ? response.getInt("code") : 0;
                    // A reply without "callbacknum" throws here and is only logged, so no toast is
                    // shown and no call is placed.
                    String callbacknum = response.getString("callbacknum");

                    if (ret == 200) {
                        Toast.makeText(getContext(), R.string.callback_assigned, Toast.LENGTH_SHORT).show();
                        sendCallToCustomer(callbacknum, item);
                    } else {
                        Toast.makeText(getContext(), R.string.callback_assign_fail, Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    LogHelper.e(TAG, "error requestReserveCallBack " + e.getMessage());
                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });

    }

    /**
     * Sends the item's current status and status_reason. A reply code of 200 shows a success toast
     * and refreshes the list, and any other code shows the failure toast.
     */
    private void requestChangeCallbackData(final CallBackInfo item) {
        JSONObject jsoninfo = new JSONObject();
        try {
            jsoninfo.put("company", company);
            jsoninfo.put("agentID", myId);
            jsoninfo.put("index_id", item.getIndex_id());
            jsoninfo.put("status", item.getStatus());
            jsoninfo.put("status_reason", item.getStatus_reason());
            jsoninfo.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
        }

        syncProgressbar.setVisibility(View.VISIBLE);
        // change callback status
        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SET_CALLBACK, jsoninfo);
        volleyHttpRequest.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                if (!isAdded()) return;
                try {
                    JSONObject response = new JSONObject(result);
                    int ret = response.has("code") ? response.getInt("code") : 0;

                    if (ret == 200) {
                        Toast.makeText(getContext(), R.string.settings_call_forward_registered, Toast.LENGTH_SHORT).show();
                        search_start();
                    } else {
                        Toast.makeText(getContext(), R.string.settings_failed, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error requestChangeCallbackData " + e.getMessage());
                }
            }

            @Override
            public void notifyErrorResult() {}
        });

    }

    /**
     * Turns one page of JSON rows into CallBackInfo items. getString and getInt throw when a key
     * is missing, and the exception makes the whole page return null rather than a partial list.
     * JSON nulls come back from getString as the text "null", so that text is skipped and the
     * setter is not called.
     */
    private ArrayList<CallBackInfo> parseing_callback_info(JSONArray response) {
        try {
            ArrayList<CallBackInfo> parseList = new ArrayList<>(response.length());
            for (int i = 0; i < response.length(); i++) {
                CallBackInfo item = new CallBackInfo();
                JSONObject json = response.getJSONObject(i);

                String tmp = json.getString("agent_id");
                if(tmp != null && !"null".equals(tmp))
                    item.setAgent_id(tmp);

                tmp = json.getString("agent_name");
                if(tmp != null && !"null".equals(tmp))
                    item.setAgent_name(tmp);

                tmp = json.getString("callback_duration");
                if(tmp != null && !"null".equals(tmp))
                    item.setCallback_duration(tmp);

                tmp = json.getString("callback_end_time");
                if(tmp != null && !"null".equals(tmp))
                    item.setCallback_end_time(tmp);

                tmp = json.getString("callback_number");
                if(tmp != null && !"null".equals(tmp))
                    item.setCallback_number(tmp);

                String callback_number = item.getCallback_number();
                // A name already cached for this number wins over the server's customer name and
                // also supplies the company. Otherwise the server's name is cached in memory and
                // in the database with an empty company, so later rows with the same number take
                // the cached branch.
                UserNumberName dbUserNumberNameInfo = ManageAllContactInfo.getInstance(getContext()).getNumberToCRMNameHashMap(callback_number);
                if(dbUserNumberNameInfo == null) {
                    tmp = json.getString("callback_customer_name");
                    if(tmp != null && !"null".equals(tmp)) {
                        item.setCallback_customer_name(tmp);
                        ManageAllContactInfo.getInstance(getContext()).setNumberToCRMNameHashMap(callback_number, tmp, "");
                        DBManager.getInstance(getContext()).insertOrUpdateUserName(callback_number, tmp, "", "crm");
                    }
                } else {
                    item.setCallback_customer_name(dbUserNumberNameInfo.name);
                    item.company_name = dbUserNumberNameInfo.company_name;
                }

                tmp = json.getString("callback_time");
                if(tmp != null && !"null".equals(tmp))
                    item.setCallback_time(tmp);

                tmp = json.getString("create_date");
                if(tmp != null && !"null".equals(tmp))
                    item.setCreate_date(tmp);

                tmp = json.getString("hunt_name");
                if(tmp != null && !"null".equals(tmp))
                    item.setHunt_name(tmp);

                tmp = json.getString("hunt_number");
                if(tmp != null && !"null".equals(tmp))
                    item.setHunt_number(tmp);

                tmp = json.getString("index_id");
                if(tmp != null && !"null".equals(tmp))
                    item.setIndex_id(tmp);

                // Unlike the string fields, status is read as an int with no null check. A null or
                // non-numeric value throws and fails the whole page.
                item.setStatus(json.getInt("status"));

                tmp = json.getString("status_reason");
                if(tmp != null && !"null".equals(tmp))
                    item.setStatus_reason(tmp);

                parseList.add(item);
            }

            // Requests CRM names for this page once parsing is done. The list returned below does
            // not wait for that request.
            getCRMUserNameByCallList(parseList);

            return parseList;
        } catch (Exception e) {
            LogHelper.e(TAG, "Exception parseing_callback_info " + e.getMessage());
            return null;
        }
    }


    /**
     * Collects the distinct non-empty callback numbers of a page and sends them as one
     * comma-joined request. The HashSet drops duplicates and does not keep row order. An empty
     * page sends nothing.
     */
    private void getCRMUserNameByCallList(ArrayList<CallBackInfo> parseList) {
        if(parseList.size() == 0) return;
        Set<String> searchPhoneNumSetList = new HashSet<>(parseList.size());;
        for(CallBackInfo item : parseList) {
            if(!TextUtils.isEmpty(item.callback_number)) {
                searchPhoneNumSetList.add(item.callback_number);
            }
        }
        String searchNums = CommUtil.joinStr(",", searchPhoneNumSetList);
        ConsultTalkRoomManager.requestGetCRMUserNameForMobile(getContext(), searchNums);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the pending requests sent with this fragment's TAG when the fragment stops.
        // Every VolleyHttpRequest in this class is sent with that TAG.
        PridaniaRTCApplication.getInstance().cancelPendingRequests(TAG);
    }
}
