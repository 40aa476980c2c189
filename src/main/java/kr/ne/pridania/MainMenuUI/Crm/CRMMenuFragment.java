/*
 * Shows a paged, filterable list of CRM counsel records and lets the user act on each row. On view
 * creation it loads process codes and then starts a search. Each search first asks the server for
 * a row count and, if that count is nonzero, fetches pages of up to fifty rows, adding more as the
 * list scrolls to its end. A sequence number bumped by every search lets replies from older
 * searches be dropped, and the filter a search used is saved so later pages match its count. Row
 * actions come back through changeCRMInfoInterface, and a successful save or a RESULT_OK from the
 * customer view starts a fresh search.
 */
package kr.ne.pridania.MainMenuUI.Crm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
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
import android.widget.ArrayAdapter;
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
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.ne.pridania.Component.CustomEditText;
import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMCounselInfo;
import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMCtiCodeInfo;
import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMUserInfo;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkCRMViewActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * View references and search and paging state live in these fields. The count and page callbacks
 * check isAdded and a captured sequence number before touching them.
 */
public class CRMMenuFragment extends Fragment {
    private final static String TAG = "CRMMenuFragment";

    private View mView;
    private UserInfo mUserInfo;
    private String company;
    private Spinner search_type_spinner, process_type_spinner;
    private ArrayAdapter<String> all_process_Adapter;
    private LinearLayout crm_process_value_layout;
    private RelativeLayout search_input_layout;
    private CustomEditText searchEditInput;
    /**
     * Total row count for the current search, taken from the count request. When a page comes back
     * empty it is lowered to mSlimit so that paging stops.
     */
    private int search_result_cnt = 0;
    /**
     * Offset of the next page, which equals the number of rows loaded so far in the current
     * search. search_start resets it to 0.
     */
    private int mSlimit = 0;
    /**
     * Page size, sent as eLimit with each list request. With 120 matching rows and full pages, the
     * requests start at offsets 0, 50 and 100.
     */
    private final int mELimit = 50;
    private ImageButton searchDeleteButton;
    /**
     * Set while a next-page request is outstanding, so repeated onScroll events at the list end do
     * not send duplicate requests.
     */
    private boolean isProcessingGetNextData = false;
    /**
     * False until the first page of the current search arrives. onScroll also fires with 0 + 0 ==
     * 0 on an empty list, so this flag keeps it from paging too early.
     */
    private boolean isGetFirstData = false;
    /**
     * Bumped by every search_start. Callbacks capture it and return if it has moved on, so a slow
     * reply from an older search cannot overwrite newer results.
     */
    private int mSearchSeq = 0;
    /**
     * Filter code and value captured when a search starts. Later pages reuse them instead of
     * rereading the inputs.
     */
    private String mSearchFilter = "";
    private String mSearchFilterVal = "";
    private TextView emptyCRMTxt;
    private ProgressBar syncProgressbar;
    private ListView crmList;
    /**
     * Display names for process_type_spinner, kept in the same order as crmCtiCodeInfos, so a
     * spinner position indexes that list directly.
     */
    private List<String> ctiCodeSpinnerValue = new ArrayList<String>();
    private ArrayList<CRMCtiCodeInfo> crmCtiCodeInfos = new ArrayList<>();
    private CRMListAdapter crmListAdapter;
    private ArrayList<CRMCounselInfo> crmCounselList = new ArrayList<>();
    private ArrayList<CounselManageMainCodeInfo> crmCounselManageCSELCodeList = new ArrayList<>();
    private ArrayList<CounselManageMainCodeInfo> crmCounselManageCCSTCodeList = new ArrayList<>();
    /**
     * Sub-codes of every CSEL main code, keyed by user_sub_code. If the same sub-code key appears
     * under two main codes, the entry from whichever reply arrived last is kept.
     */
    private Map<String, CounselManageSubCodeInfo> crmCounselManageCSELSubCodeMap = new HashMap<>();

    public CRMMenuFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked, and the search action would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_crm_menu, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MessageNoticeService.pushCRMAssignNotifyCancel(getContext());
        CommUtil.addUnreadCRMAssignCnt(getContext(), true);
        CommUtil.sendQuickMenuBadgeCntUpateBR(getContext(), "CRM Menu");
        // The order here matters. Views are looked up before listeners attach, mUserInfo and
        // company are loaded before any request reads them, and the list adapter exists before any
        // reply can call updateCallbackLisitAdapter.
        setComponent();
        setComponentEvent();
        initComponentValue();
        createCRMListAdapter();
        // The first search is not started here. requestGetCtiCode starts it once the process codes
        // are loaded, so a process filter can resolve to a code.
        requestGetCtiCode();
        // Sent without waiting for the code request. Its lists are read only when the counsel
        // detail dialog opens.
        requestCounselManageInfo();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.crm_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar search starts again from the first page with the current inputs, then closes
        // the keyboard.
        if (id == R.id.menu_search) {
            search_start();
            hideSoftInputKeyboard();
        }
        return true;
    }


    private void setComponent() {
        search_type_spinner = mView.findViewById(R.id.search_type_spinner);
        // Starts on the first search type. Its listener then decides whether the text box or the
        // process spinner is shown.
        search_type_spinner.setSelection(0);

        crm_process_value_layout = mView.findViewById(R.id.crm_process_value_layout);
        process_type_spinner = mView.findViewById(R.id.process_type_spinner);

        search_input_layout = mView.findViewById(R.id.search_input_layout);
        searchEditInput = mView.findViewById(R.id.searchEditInput);
        searchDeleteButton = mView.findViewById(R.id.searchDeleteButton);
        emptyCRMTxt = mView.findViewById(R.id.emptyCrmTxt);
        syncProgressbar = mView.findViewById(R.id.syncProgressbar);

        crmList = mView.findViewById(R.id.crmList);
    }

    private void setComponentEvent() {
        search_type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String search_type = (String) parent.getItemAtPosition(position);
                String pos_value = getSearchTypeValueInArrayString(position);
                LogHelper.d(TAG, "search_type = " + search_type + ", pos_value = " + pos_value);
                // Only type value 4 searches by process. It swaps the text input for
                // process_type_spinner, and getFilter reads that spinner instead of the text for
                // this type.
                if (pos_value.equals("4")) {
                    // 현재 진행상태
                    crm_process_value_layout.setVisibility(View.VISIBLE);
                    search_input_layout.setVisibility(View.GONE);
                    // The process choice goes back to the first code each time this search type is
                    // picked.
                    process_type_spinner.setSelection(0);
                } else {
                    crm_process_value_layout.setVisibility(View.GONE);
                    search_input_layout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        process_type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only logs the choice. A process choice takes effect only when a search is
                // started.
                String search_process_type = (String) parent.getItemAtPosition(position);
                LogHelper.d(TAG, "search_process_type = " + search_process_type);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        searchEditInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search key starts a search. Other editor actions do nothing,
                // but they are still reported as handled.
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
                // The clear button is visible only while the box holds text.
                if (s.length() > 0) {
                    searchDeleteButton.setVisibility(View.VISIBLE);
                } else {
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
                // Emptying the text fires onTextChanged, which hides this button. It does not
                // start a new search.
                searchEditInput.setText("");
            }
        });

        crmList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // True when the last row is on screen. For example, 3 rows visible from index 47
                // of a 50-row list gives 47 + 3 == 50.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    // Returns until the current search has shown its first page.
                    if (!isGetFirstData) {
                        return;
                    }
                    // 스크롤이 끝에 도달 -> 다음 데이터를 받아옴
                    get_next_crm_list();
                }
            }
        });
    }

    /**
     * Resets paging for a fresh search. The offset goes back to 0, paging is blocked until the
     * first page arrives, and a new sequence number makes replies to older requests be ignored.
     */
    private void search_start() {
        mSlimit = 0;
        isGetFirstData = false;
        mSearchSeq++;
        // Cleared here because a stale next-page reply returns at its sequence check before it can
        // clear this flag itself. Otherwise paging would stay blocked for the new search.
        isProcessingGetNextData = false;

        // 검색시작
        search_callback_start();
    }

    private void initComponentValue() {
        // Loaded before any request is sent, since every request reads mUserInfo.user_id.
        mUserInfo = DBManager.getInstance(getContext()).selectUserInfo();
        company = SharedPreferenceManager.getMyCompany(getContext());
        crmCtiCodeInfos.clear();

        // The process adapter is built later by createProcessSpinnerValue, once the codes have
        // arrived.
        all_process_Adapter = null;
    }

    /**
     * Fetches the PRC code list, which feeds both the process spinner and the code list given to
     * the list adapter, and then starts the first search.
     */
    private void requestGetCtiCode() {
        LogHelper.d(TAG, "requestGetCtiCode");

        String company = SharedPreferenceManager.getMyCompany(getContext());

        SimpleArrayMap<String, String> param = new SimpleArrayMap<String, String>();
        param.put("userid", mUserInfo.user_id);
        param.put("company", company);
        param.put("codes", "PRC");

        param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncSettingsServerHttp asyncSettingsServerHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_GET_CRM_CTI_CODE, param);

        asyncSettingsServerHttp.setCrmCtiCodeInterface(new AsyncSettingsServerHttp.CrmCtiCodeInterface() {
            @Override
            public void notifyResult(String result) {
                // Drops the reply if the fragment is no longer attached, since the handling below
                // touches views and getContext.
                if (!isAdded()) {
                    return;
                }

                try {
                    JSONArray datas = new JSONArray(result);
                    LogHelper.d(TAG, "requestGetCtiCode count " + datas.length());
                    // Cleared in place rather than replaced, because this same list object was
                    // handed to the list adapter when it was created.
                    crmCtiCodeInfos.clear();

                    for (int i = 0; i < datas.length(); i++) {
                        JSONObject jObject = new JSONObject(datas.getString(i));
                        // A row missing a field is logged and skipped while the rest still load,
                        // so spinner positions follow only the rows that parsed.
                        try {
                            CRMCtiCodeInfo info = new CRMCtiCodeInfo();

                            info.idx = jObject.getString("idx");
                            info.codes = jObject.getString("codes");
                            info.user_code = jObject.getString("user_code");
                            info.user_code_name = jObject.getString("user_code_name");
                            info.orders = jObject.getString("orders");
                            info.company = jObject.getString("company");
                            info.userid = jObject.getString("userid");
                            crmCtiCodeInfos.add(info);
                        } catch (Exception e) {
                            LogHelper.e(TAG, "error requestGetCtiCode (1) " + e.getMessage());
                        }
                    }
                    // The spinner is rebuilt before the search so getFilter can map a process
                    // position to a code. If the outer parse fails, neither call runs and no
                    // search starts.
                    createProcessSpinnerValue();
                    search_start();
                } catch (Exception ex) {
                    LogHelper.e(TAG, "error requestGetCtiCode " + ex.getMessage());
                }
            }
        });

        asyncSettingsServerHttp.execute();
    }

    /**
     * Returns the search type code when type is 0 and its value otherwise, reading the current
     * inputs on each call. For type 4 the value is the selected process's user_code. For any other
     * type it is the trimmed text, and empty text also blanks the code, so a blank text search
     * sends two empty strings.
     */
    private String getFilter(int type) {
        String filter;
        String filter_val;
        filter = getSearchTypeValueInArrayString(search_type_spinner.getSelectedItemPosition());
        if (filter.equals("4")) {
            filter_val = getSearchProcessTypeValue(process_type_spinner.getSelectedItemPosition());
        } else {
            filter_val = searchEditInput.getText().toString().trim();
            if (filter_val.isEmpty()) {
                filter = "";
            }
        }
        if (type == 0) {
            return filter;
        } else {
            return filter_val;
        }
    }

    private void search_callback_start() {
        // The filter is read here and stored in mSearchFilter and mSearchFilterVal, so later pages
        // reuse it.
        String filter = getFilter(0);
        String filter_val = getFilter(1);

        LogHelper.d(TAG, "search_callback_start filter : " + filter + ", filter_val : " + filter_val);
        // The sequence number is captured before the request, and the reply is dropped if another
        // search has started since.
        final int seq = mSearchSeq;
        mSearchFilter = filter;
        mSearchFilterVal = filter_val;

        syncProgressbar.setVisibility(View.VISIBLE);

        SimpleArrayMap<String, String> param = new SimpleArrayMap<String, String>();

        param.put("userid", mUserInfo.user_id);
        param.put("company", company);
        param.put("srch_type", filter);
        param.put("srch_word", filter_val);

        param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        syncProgressbar.setVisibility(View.VISIBLE);

        // The count request runs first, and the first page is requested only when the count is
        // nonzero.
        AsyncSettingsServerHttp asyncSettingsServerHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_GET_MY_CRM_COUNSEL_COUNT, param);
        asyncSettingsServerHttp.setAsyncSettingRequestResultInterface(new AsyncSettingsServerHttp.AsyncSettingRequestResultInterface() {
            @Override
            public void notifyResult(String result) {
                if (!isAdded() || seq != mSearchSeq) {
                    return;
                }

                syncProgressbar.setVisibility(View.GONE);

                try {
                    LogHelper.d(TAG, "search_callback_start : " + result);
                    JSONArray cntArray = new JSONArray(result);
                    // An empty array leaves search_result_cnt at its previous value. A parse error
                    // sets it to 0 and shows the empty message.
                    if (cntArray.length() > 0) {
                        JSONObject cntObj = new JSONObject(cntArray.getString(0));
                        search_result_cnt = cntObj.getInt("cnt");
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "err search_callback_start " + e.getMessage());
                    search_result_cnt = 0;
                }

                if (search_result_cnt == 0) {
                    emptyCRMTxt.setVisibility(View.VISIBLE);
                    crmList.setVisibility(View.GONE);
                } else {
                    emptyCRMTxt.setVisibility(View.GONE);
                    // mSlimit is 0 here because search_start reset it, so this fetches rows from
                    // offset 0.
                    request_get_first_crm_list(filter, filter_val, mSlimit);
                }
            }
        });

        asyncSettingsServerHttp.execute();
    }

    /**
     * Loads the first page of the current search and replaces the list contents. sLimit is the
     * offset and mELimit is the page size.
     */
    private void request_get_first_crm_list(String filter, String filter_val, int sLimit) {
        LogHelper.d(TAG, "request_get_first_crm_list");

        SimpleArrayMap<String, String> param = new SimpleArrayMap<String, String>();

        param.put("userid", mUserInfo.user_id);
        param.put("company", company);
        param.put("srch_type", filter);
        param.put("srch_word", filter_val);

        param.put("sLimit", String.valueOf(sLimit));
        param.put("eLimit", String.valueOf(mELimit));

        param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        syncProgressbar.setVisibility(View.VISIBLE);
        final int seq = mSearchSeq;

        AsyncSettingsServerHttp asyncSettingsServerHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_GET_MY_CRM_COUNSEL_LIST, param);
        asyncSettingsServerHttp.setCRMCounselListInterface(new AsyncSettingsServerHttp.CRMCounselListInterface() {
            @Override
            public void notifyCRMCounselList(ArrayList<CRMCounselInfo> crmCounselInfos) {
                if (!isAdded() || seq != mSearchSeq) {
                    return;
                }

                LogHelper.d(TAG, "notifyCRMCounselList " + crmCounselInfos.size());
                syncProgressbar.setVisibility(View.GONE);
                // The list is cleared only when the reply arrives, so the old rows stay visible
                // until then.
                crmCounselList.clear();

                isGetFirstData = true;
                // No rows despite a nonzero count. search_result_cnt is set to mSlimit, which is 0
                // here, so scrolling requests nothing further.
                if (crmCounselInfos.size() == 0) {
                    search_result_cnt = mSlimit;
                    emptyCRMTxt.setVisibility(View.VISIBLE);
                    crmList.setVisibility(View.GONE);
                } else {
                    crmList.setVisibility(View.VISIBLE);
                    // Advances the offset by the number of rows received, for example 0 + 50 = 50
                    // for the next page.
                    mSlimit = mSlimit + crmCounselInfos.size();

                    crmCounselList.addAll(crmCounselInfos);
                    updateCallbackLisitAdapter();
                }
            }
        });

        asyncSettingsServerHttp.execute();
    }

    /**
     * Called from onScroll. It sends a request only when none is in flight and rows remain: a
     * count of 120 with 100 loaded asks for offset 100, while 120 loaded asks for nothing.
     */
    private void get_next_crm_list() {
        if (isProcessingGetNextData) {
            return;
        }

        if (search_result_cnt > mSlimit) {
            // The filter used for the first page is reused here, so later pages match the count
            // even if the inputs change without a new search.
            request_get_next_crm_list(mSearchFilter, mSearchFilterVal, mSlimit);
        }
    }

    /**
     * Appends one more page using the saved filter. The in-flight flag set below is cleared only
     * by a reply that belongs to the same search.
     */
    private void request_get_next_crm_list(String filter, String filter_val, int sLimit) {
        // 다음 콜백리스트
        LogHelper.d(TAG, "request_get_next_crm_list filter : " + filter + ", filter_val : " + filter_val);

        SimpleArrayMap<String, String> param = new SimpleArrayMap<String, String>();

        param.put("userid", mUserInfo.user_id);
        param.put("company", company);
        param.put("srch_type", filter);
        param.put("srch_word", filter_val);

        param.put("sLimit", String.valueOf(sLimit));
        param.put("eLimit", String.valueOf(mELimit));

        param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        syncProgressbar.setVisibility(View.VISIBLE);

        isProcessingGetNextData = true;
        final int seq = mSearchSeq;

        AsyncSettingsServerHttp asyncSettingsServerHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_GET_MY_CRM_COUNSEL_LIST, param);
        asyncSettingsServerHttp.setCRMCounselListInterface(new AsyncSettingsServerHttp.CRMCounselListInterface() {
            @Override
            public void notifyCRMCounselList(ArrayList<CRMCounselInfo> crmCounselInfos) {
                if (!isAdded() || seq != mSearchSeq) {
                    return;
                }

                LogHelper.d(TAG, "notifyCRMCounselList " + crmCounselInfos.size());

                // Cleared on any reply for this search, so the next scroll to the end may page
                // again.
                isProcessingGetNextData = false;

                syncProgressbar.setVisibility(View.GONE);
                mSlimit = mSlimit + crmCounselInfos.size();
                // An empty page means the server returned no more rows. Setting the count to the
                // offset stops get_next_crm_list from asking again.
                if (crmCounselInfos.size() == 0) {
                    search_result_cnt = mSlimit;
                }

                // Adds the new rows after the rows already shown.
                crmCounselList.addAll(crmCounselList.size(), crmCounselInfos);
                updateCallbackLisitAdapter();
            }
        });

        asyncSettingsServerHttp.execute();
    }

    /**
     * The adapter receives the fragment's list objects. Every later update clears or appends to
     * those same lists and then calls notifyDataSetChanged, so the lists are never reassigned.
     */
    private void createCRMListAdapter() {
        crmListAdapter = new CRMListAdapter(getContext(), crmCounselList, crmCtiCodeInfos);
        crmListAdapter.setChangeCRMInfoInterface(changeCRMInfoInterface);
        crmList.setAdapter(crmListAdapter);

    }

    /**
     * Rebuilds the adapter's code spinner values before redrawing, because the code list may have
     * been reloaded since the last update.
     */
    private void updateCallbackLisitAdapter() {
        crmListAdapter.createCTICodeSpinnerValue();
        crmListAdapter.notifyDataSetChanged();
    }

    /**
     * Callbacks from list rows. Each one takes the row's CRMCounselInfo and runs a request or a
     * screen change for it.
     */
    CRMListAdapter.ChangeCRMInfoInterface changeCRMInfoInterface = new CRMListAdapter.ChangeCRMInfoInterface() {
        @Override
        public void requestChangeCRMInfo(CRMCounselInfo crmCounselInfo) {
            LogHelper.d(TAG, "requestChangeCRMInfo " + crmCounselInfo.idx + ", " + crmCounselInfo.proc_code + ", " + crmCounselInfo.proc_desc);
            // Saves with usePopUp set to true, so the user sees a saved or failed toast. On
            // success the list reloads.
            requesetUpdateMyCRMCounselInfo(crmCounselInfo, true);
        }

        @Override
        public void requestSendCallToCustomer(CRMCounselInfo crmCounselInfo) {
            String customer_number = crmCounselInfo.getAddr_tel();
            // Falls back to the mobile number only when the phone field is empty. If both are
            // empty, an empty number is passed to the call.
            if (customer_number.isEmpty()) {
                customer_number = crmCounselInfo.getAddr_mobile();
            }
            LogHelper.d(TAG, "requestSendCallToCustomer : " + crmCounselInfo.idx + ", customer_number :" + customer_number);
            sendCallToCustomer(customer_number, crmCounselInfo);
        }

        @Override
        public void requestGoWebRTCHomePage(CRMCounselInfo crmCounselInfo) {
            goWebRTCHomePage(crmCounselInfo);
        }

        @Override
        public void requestGoCounselManageView(CRMCounselInfo crmCounselInfo) {
            LogHelper.d(TAG, "requestGoCounselManageView");
            // Fetches the single counsel record by idx before showing details. The progress bar is
            // hidden in both outcomes below.
            syncProgressbar.setVisibility(View.VISIBLE);

            requestCRMCounselList(crmCounselInfo, new AsyncSettingsServerHttp.CRMCounselListInterface() {
                @Override
                public void notifyCRMCounselList(ArrayList<CRMCounselInfo> crmCounselInfos) {
                    if (!isAdded()) {
                        return;
                    }
                    if (crmCounselInfos.size() == 0) {
                        Toast.makeText(getContext(), "상담 관리 정보를 가져 올 수 없습니다.", Toast.LENGTH_SHORT).show();
                        syncProgressbar.setVisibility(View.GONE);
                    } else {
                        // Only the first returned record is shown.
                        CRMCounselInfo send_crm_counsel_info = crmCounselInfos.get(0);
                        CounselManageInfoViewDialogFragment myDialogFragment = new CounselManageInfoViewDialogFragment();
                        Bundle crmBundle = new Bundle();

                        crmBundle.putParcelable("CRMCounselInfo", send_crm_counsel_info);

                        crmBundle.putParcelableArrayList("crmCounselManageCSELCodeList", crmCounselManageCSELCodeList);
                        crmBundle.putParcelableArrayList("crmCounselManageCCSTCodeList", crmCounselManageCCSTCodeList);

                        // The map is flattened into the bundle. Each sub-code goes in under its
                        // own key, and the key array lists those keys so the dialog can rebuild
                        // the map.
                        String[] key_array = new String[crmCounselManageCSELSubCodeMap.size()];
                        int i = 0;
                        for (String key : crmCounselManageCSELSubCodeMap.keySet()) {
                            crmBundle.putParcelable(key, crmCounselManageCSELSubCodeMap.get(key));
                            key_array[i] = key;
                            i++;
                        }

                        crmBundle.putStringArray("crmCounselManageCSELSubCodeMap_keys", key_array);
                        myDialogFragment.setArguments(crmBundle);
                        myDialogFragment.show(getChildFragmentManager(), "CounselManageInfoViewDialogFragment");
                        syncProgressbar.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public void requestGoCRMUserInfoView(CRMCounselInfo crmCounselInfo) {
            // Fetches the customer by addr_member_no and opens ConsultTalkCRMViewActivity with the
            // first match. It uses launcher_CRM_USER_VIEW so the activity's result can refresh the
            // list.
            LogHelper.d(TAG, "requestGoCRMUserInfoView addr_member_no : " + crmCounselInfo.addr_member_no);

            SimpleArrayMap<String, String> param = new SimpleArrayMap<String, String>();

            param.put("userid", mUserInfo.user_id);
            param.put("company", company);

            param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            param.put("addr_member_no", crmCounselInfo.addr_member_no);

            AsyncSettingsServerHttp asyncSettingsServerHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_GET_CRM_USER_INFO, param);

            asyncSettingsServerHttp.setCRMUserInfoInterface(new AsyncSettingsServerHttp.GetCRMUserInfoInterface() {
                @Override
                public void notifyCRMUserInfo(ArrayList<CRMUserInfo> crmUserInfos) {
                    // Any exception while handling the reply or starting the activity is logged
                    // and otherwise ignored.
                    try {

                        if (crmUserInfos.size() > 0) {
                            CRMUserInfo crmUserInfo = crmUserInfos.get(0);
                            LogHelper.d(TAG, "goCRMViewActivity");
                            Intent intent = new Intent(getContext(), ConsultTalkCRMViewActivity.class);
                            intent.putExtra("crmUserInfo", crmUserInfo);
                            launcher_CRM_USER_VIEW.launch(intent);
                        } else {
                            Toast.makeText(getContext(), "고객 정보가 없습니다.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        LogHelper.e(TAG, "error requestGoCRMUserInfoView " + e.getMessage());
                    }
                }
            });

            asyncSettingsServerHttp.execute();
        }
    };

    /**
     * Registered as a field initializer, since AndroidX requires registerForActivityResult to be
     * called during fragment initialization. A RESULT_OK return starts a new search; any other
     * result changes nothing.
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
            });

    /**
     * Opens HTTPS_SERVER_ADDRESS as a view intent in a new task, restricted to the single browser
     * package set below. If no activity handles it, the exception is caught and a toast is shown.
     */
    private void goWebRTCHomePage(CRMCounselInfo crmCounselInfo) {
        Intent crmMobileRTCIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ServerAddress.HTTPS_SERVER_ADDRESS));
        crmMobileRTCIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        crmMobileRTCIntent.setPackage("com.android.chrome");

        try {
            getContext().startActivity(crmMobileRTCIntent);
        } catch (ActivityNotFoundException ex) {
            // Chrome browser presumably not installed
            Toast.makeText(getContext(), R.string.crm_no_chrome_browser, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The counsel record is updated, without toasts, only when the call starts, and a successful
     * update then restarts the search. When the call cannot start, only a toast is shown.
     */
    private void sendCallToCustomer(String customer_number, CRMCounselInfo crmCounselInfo) {
        if (VOIPService.startActionIDialCall(getContext(), customer_number, PridaniaRTC.RTCType.AUDIO)) {
            requesetUpdateMyCRMCounselInfo(crmCounselInfo, false);
        } else {
            Toast.makeText(getContext(), R.string.call_cant_send_call, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the row's current and previous process codes, its counsel fields and its member info.
     * usePopUp controls only the toasts; the list reload on code 200 happens either way.
     */
    private void requesetUpdateMyCRMCounselInfo(CRMCounselInfo crmCounselInfo, boolean usePopUp) {
        SimpleArrayMap<String, String> param = new SimpleArrayMap<String, String>();

        param.put("idx", crmCounselInfo.idx);
        param.put("pre_proc_code", crmCounselInfo.pre_proc_code);
        param.put("proc_code", crmCounselInfo.proc_code);
        param.put("proc_userid", mUserInfo.user_id);
        param.put("proc_desc", crmCounselInfo.proc_desc);

        param.put("counsel_gdn_name", crmCounselInfo.counsel_gdn_name);
        param.put("counsel_gdn_number", crmCounselInfo.counsel_gdn_number);
        param.put("counsel_userid", crmCounselInfo.counsel_userid);

        // 현재 고객명, 회원 번호 가져오
        param.put("addr_member_name", crmCounselInfo.addr_member_name);
        param.put("addr_member_no", crmCounselInfo.addr_member_no);
        // pushtype counsel_proc_change
        param.put("push_type", "counsel_proc_change");

        param.put("proc_upd_userid", mUserInfo.user_id);

        param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        syncProgressbar.setVisibility(View.VISIBLE);
        AsyncSettingsServerHttp asyncSettingsServerHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_UPDATE_MY_CRM_COUNSEL_INFO, param);
        asyncSettingsServerHttp.setAsyncSettingRequestResultInterface(new AsyncSettingsServerHttp.AsyncSettingRequestResultInterface() {
            @Override
            public void notifyResult(String result) {
                if (!isAdded()) {
                    return;
                }
                syncProgressbar.setVisibility(View.GONE);
                // Stays -1 when the reply is not JSON or lacks a code field, and that counts as a
                // failure below.
                int code = -1;
                try {
                    JSONObject jobj = new JSONObject(result);
                    code = jobj.getInt("code");
                } catch (Exception ex) {
                    LogHelper.e(TAG, "err requesetUpdateMyCRMCounselInfo " + ex.getMessage());
                }
                if (code == 200) {
                    if (usePopUp) {
                        Toast.makeText(getContext(), R.string.common_saved, Toast.LENGTH_SHORT).show();
                    }
                    // 다시 검색 시작
                    search_start();
                } else {
                    if (usePopUp) {
                        Toast.makeText(getContext(), R.string.common_save_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        asyncSettingsServerHttp.execute();

    }

    /**
     * Maps a search_type_spinner position to the value at the same index of the values array. An
     * index outside that array, including -1 for no selection, returns "err".
     */
    private String getSearchTypeValueInArrayString(int pos) {
        String ret;
        String[] posValues = getResources().getStringArray(R.array.spinner_crm_search_values);
        try {
            ret = posValues[pos];
        } catch (Exception ex) {
            ret = "err";
        }
        return ret;
    }

    /**
     * Maps a process spinner position to the user_code at the same index of crmCtiCodeInfos. An
     * out-of-range position, such as when no codes have loaded, is logged and returns an empty
     * string.
     */
    private String getSearchProcessTypeValue(int position) {
        String ret = "";

        try {
            CRMCtiCodeInfo info = crmCtiCodeInfos.get(position);
            ret = info.getUser_code();
        } catch (Exception ex) {
            LogHelper.e(TAG, "error " + ex.getMessage());
        }

        return ret;
    }

    /**
     * Rebuilds the spinner from crmCtiCodeInfos in the same order, so spinner positions match what
     * getSearchProcessTypeValue looks up.
     */
    private void createProcessSpinnerValue() {
        ctiCodeSpinnerValue.clear();
        for (CRMCtiCodeInfo ctiCodeInfo : crmCtiCodeInfos) {
            ctiCodeSpinnerValue.add(ctiCodeInfo.getUser_code_name());
        }

        all_process_Adapter = new ArrayAdapter<String>(getContext(), R.layout.crm_menu_spinner, ctiCodeSpinnerValue);
        process_type_spinner.setAdapter(all_process_Adapter);
    }

    /**
     * Hides the keyboard for the search box and moves focus to the root layout, so the box no
     * longer holds focus.
     */
    private void hideSoftInputKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditInput.getWindowToken(), 0);
        mView.findViewById(R.id.crm_root_layout).requestFocus();
    }

    /**
     * Loads two counsel-management code sets for the detail dialog: CSEL main codes, each followed
     * by its own sub-code request, and CCST main codes with no sub-codes. The lists are cleared
     * first and then filled as replies arrive, in any order.
     */
    private void requestCounselManageInfo() {
        crmCounselManageCSELCodeList.clear();
        crmCounselManageCSELSubCodeMap.clear();
        requestSelectCodeListFromDB("CSEL", new AsyncSettingsServerHttp.AsyncSettingRequestResultInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONArray jarray = new JSONArray(result);

                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject jobj = jarray.getJSONObject(i);
                        CounselManageMainCodeInfo counselManageMainCodeInfo = new CounselManageMainCodeInfo();
                        counselManageMainCodeInfo.setIdx(jobj.getString("idx"));
                        counselManageMainCodeInfo.setCodes(jobj.getString("codes"));
                        counselManageMainCodeInfo.setUser_code(jobj.getString("user_code"));
                        counselManageMainCodeInfo.setUser_code_name(jobj.getString("user_code_name"));
                        counselManageMainCodeInfo.setOrders(jobj.getInt("orders"));
                        counselManageMainCodeInfo.setCompany(jobj.getString("company"));
                        counselManageMainCodeInfo.setUserid(jobj.getString("userid"));
                        crmCounselManageCSELCodeList.add(counselManageMainCodeInfo);

                        // One sub-code request is sent per main code, and all replies merge into
                        // one map. The map is complete only after every one of those replies has
                        // returned.
                        requestSelectSubCodeListFromDB(counselManageMainCodeInfo.getUser_code(), new AsyncSettingsServerHttp.AsyncSettingRequestResultInterface() {
                            @Override
                            public void notifyResult(String result) {
                                try {
                                    JSONArray jarray = new JSONArray(result);

                                    for (int i = 0; i < jarray.length(); i++) {
                                        JSONObject jobj = jarray.getJSONObject(i);
                                        CounselManageSubCodeInfo counselManageSubCodeInfo = new CounselManageSubCodeInfo();
                                        counselManageSubCodeInfo.setCodes(jobj.getString("codes"));
                                        counselManageSubCodeInfo.setUser_code(jobj.getString("user_code"));
                                        counselManageSubCodeInfo.setUser_sub_code(jobj.getString("user_sub_code"));
                                        counselManageSubCodeInfo.setUser_sub_code_name(jobj.getString("user_sub_code_name"));
                                        counselManageSubCodeInfo.setOrders(jobj.getInt("orders"));
                                        counselManageSubCodeInfo.setCompany(jobj.getString("company"));
                                        counselManageSubCodeInfo.setUserid(jobj.getString("userid"));
                                        crmCounselManageCSELSubCodeMap.put(counselManageSubCodeInfo.getUser_sub_code(), counselManageSubCodeInfo);
                                    }
                                } catch (Exception e) {
                                    LogHelper.e(TAG, "error requestSelectSubCodeListFromDB CSEL " + e.getMessage());
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    LogHelper.e(TAG, "error requestSelectCodeListFromDB CSEL " + ex.getMessage());
                }
            }
        });


        // The CCST request is sent right after the CSEL request, without waiting for its reply.
        crmCounselManageCCSTCodeList.clear();
        requestSelectCodeListFromDB("CCST", new AsyncSettingsServerHttp.AsyncSettingRequestResultInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONArray jarray = new JSONArray(result);

                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject jobj = jarray.getJSONObject(i);
                        CounselManageMainCodeInfo counselManageMainCodeInfo = new CounselManageMainCodeInfo();
                        counselManageMainCodeInfo.setIdx(jobj.getString("idx"));
                        counselManageMainCodeInfo.setCodes(jobj.getString("codes"));
                        counselManageMainCodeInfo.setUser_code(jobj.getString("user_code"));
                        counselManageMainCodeInfo.setUser_code_name(jobj.getString("user_code_name"));
                        counselManageMainCodeInfo.setOrders(jobj.getInt("orders"));
                        counselManageMainCodeInfo.setCompany(jobj.getString("company"));
                        counselManageMainCodeInfo.setUserid(jobj.getString("userid"));
                        crmCounselManageCCSTCodeList.add(counselManageMainCodeInfo);
                    }
                } catch (Exception ex) {
                    LogHelper.e(TAG, "error requestSelectCodeListFromDB CCST " + ex.getMessage());
                }
            }
        });

    }

    /**
     * Sends one code-list request for the given codes group and passes the raw reply to the
     * callback, if one was given.
     */
    private void requestSelectCodeListFromDB(String codes, AsyncSettingsServerHttp.AsyncSettingRequestResultInterface asyncSettingRequestResultInterface) {
        SimpleArrayMap<String, String> param = new SimpleArrayMap<String, String>();

        param.put("userid", mUserInfo.user_id);
        param.put("company", company);
        param.put("codes", codes);

        param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncSettingsServerHttp asyncSettingsServerHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_GET_CRM_COUNSEL_MANAGE_CODE_LIST, param);

        asyncSettingsServerHttp.setAsyncSettingRequestResultInterface(new AsyncSettingsServerHttp.AsyncSettingRequestResultInterface() {
            @Override
            public void notifyResult(String result) {
                if (asyncSettingRequestResultInterface != null) {
                    asyncSettingRequestResultInterface.notifyResult(result);
                }
            }
        });

        asyncSettingsServerHttp.execute();
    }

    /**
     * Follows the same pattern as the code-list request, but fetches the sub-codes of one main
     * user_code.
     */
    private void requestSelectSubCodeListFromDB(String user_code, AsyncSettingsServerHttp.AsyncSettingRequestResultInterface asyncSettingRequestResultInterface) {
        SimpleArrayMap<String, String> param = new SimpleArrayMap<String, String>();

        param.put("userid", mUserInfo.user_id);
        param.put("company", company);
        param.put("user_code", user_code);

        param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncSettingsServerHttp asyncSettingsServerHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_GET_CRM_COUNSEL_MANAGE_SUB_CODE_LIST, param);
        asyncSettingsServerHttp.setAsyncSettingRequestResultInterface(new AsyncSettingsServerHttp.AsyncSettingRequestResultInterface() {
            @Override
            public void notifyResult(String result) {
                if (asyncSettingRequestResultInterface != null) {
                    asyncSettingRequestResultInterface.notifyResult(result);
                }
            }
        });
        asyncSettingsServerHttp.execute();

    }

    /**
     * Requests the counsel records for one idx and hands the callback straight to the request, so
     * the callback receives the parsed list.
     */
    private void requestCRMCounselList(CRMCounselInfo crmCounselInfo, AsyncSettingsServerHttp.CRMCounselListInterface asyncSettingRequestResultInterface) {
        LogHelper.d(TAG, "requestCRMCounselList " + crmCounselInfo.getIdx());
        SimpleArrayMap<String, String> param = new SimpleArrayMap<String, String>();

        param.put("userid", mUserInfo.user_id);
        param.put("company", company);
        param.put("idx", crmCounselInfo.getIdx());

        param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncSettingsServerHttp asyncSettingsServerHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_GET_COUNSEL_LIST, param);
        asyncSettingsServerHttp.setCRMCounselListInterface(asyncSettingRequestResultInterface);
        asyncSettingsServerHttp.execute();
    }

}
