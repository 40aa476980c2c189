/*
 * Shows one CRM contact's details, lists the contact's counsel notes from the server, and lets the
 * user add notes and edit their own. onCreateView reads the local user id from the database and
 * the contact and token from the fragment arguments, then fills the layout. onViewCreated starts
 * two independent requests: one for the counsel list and one for the counsel codes. The codes fill
 * crmCtiCodeInfos, which both gates the add menu and feeds the add dialog's spinner. After a
 * successful insert or update, the note container is emptied and the list is fetched again, and
 * every server callback returns early once the fragment is no longer added.
 */
package kr.ne.pridania.MainMenuUI.Settings.CRM;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Detail screen for a single CRMUserInfo; it needs a Bundle holding "crm_user_data" and "token"
 * before its view is created.
 */
public class CRMDetailViewFragment extends Fragment {
    private static final String TAG = CRMDetailViewFragment.class.getSimpleName();

    private View mView;
    /**
     * The local user's user_id; it is sent as the requester in list, code and insert requests, and
     * decides which note rows get an edit button.
     */
    private String myId;
    private LinearLayout group_share_layout;
    private RadioGroup radio_share_group;
    private LinearLayout userNumberLayout;
    private TextView userNumberTxt;
    private LinearLayout userNameLayout;
    private TextView userNameTxt;
    private LinearLayout userBirthdayLayout;
    private TextView userBirthdayTxt;
    private LinearLayout telLayout;
    private TextView telTxt;
    private LinearLayout cellPhoneLayout;
    private TextView cellPhoneTxt;
    private LinearLayout emailLayout;
    private TextView emailTxt;
    private LinearLayout writerLayout;
    private TextView writerTxt;
    private LinearLayout memoLayout;
    private TextView memoTxt;

    /**
     * Contact parcelled in under "crm_user_data"; setValue and every list request dereference it,
     * so it must not be null.
     */
    private CRMUserInfo mCrmUserInfo;
    /**
     * Token from the "token" argument, sent as "oauth_token" with every request here.
     */
    private String mAccessToken;

    /**
     * Receives one inflated row per counsel note; the list callback only appends, so callers clear
     * it before a reload.
     */
    private LinearLayout counselContainerLayout;

    /**
     * Counsel codes from the last code response, kept in server order; spinner positions in the
     * add dialog index straight into this list, and it stays empty until the code request
     * succeeds.
     */
    private ArrayList<CRMCtiCodeInfo> crmCtiCodeInfos = new ArrayList<>();

    /**
     * Sets no arguments itself; the caller must attach a Bundle with "crm_user_data" and "token",
     * because onCreateView calls getArguments() without a null check.
     */
    public static CRMDetailViewFragment getInstance(){
        CRMDetailViewFragment fragment = new CRMDetailViewFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");

        // Reads the user id from the local database each time the view is created, before any
        // request that uses it is sent.
        myId = DBManager.getInstance(getContext()).selectUserInfo().user_id;
        mCrmUserInfo = getArguments().getParcelable("crm_user_data");
        mAccessToken = getArguments().getString("token");

        mView = inflater.inflate(R.layout.crm_detail_fragment, container, false);

        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);

        // setComponent must run before setValue, because setValue writes into the view fields that
        // setComponent looks up.
        setComponent();

        setValue();

        return mView;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Adds the menu that holds menu_add, the entry that opens the add-note dialog.
        inflater.inflate(R.menu.crm_councel_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_add) {
            // With no codes loaded yet (request pending, failed, or every element skipped), the
            // tap is consumed and no dialog opens, so the spinner is never empty and the get at
            // save time cannot go out of range.
            if (crmCtiCodeInfos.size() == 0) {
                LogHelper.d(TAG, "crmCtiCodeInfos size is 0");
                return true;
            } else {
                showInputCounselPopup();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void showInputCounselPopup(){
        LayoutInflater li = (LayoutInflater)getContext()
                .getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
        View titleView = li.inflate(R.layout.layout_custom_context_menu_title, null);
        TextView titleText = (TextView) titleView.findViewById(R.id.chat_context_title);
        titleText.setText(R.string.crm_register_councel);

        View promptsView = li.inflate(R.layout.layout_insert_crm_councel, null);
        Spinner councelSpinner = (Spinner) promptsView.findViewById(R.id.councelSpinner);
        EditText councelInput = (EditText) promptsView.findViewById(R.id.councelInput);

        // Spinner labels are built in the same order as crmCtiCodeInfos, so selected position 2
        // maps to crmCtiCodeInfos.get(2) when saving.
        List<String> items = new ArrayList<>();
        for (CRMCtiCodeInfo crmCtiCodeInfo : crmCtiCodeInfos) {
            items.add(crmCtiCodeInfo.user_code_name);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        councelSpinner.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
        builder.setCustomTitle(titleView);
        builder.setView(promptsView);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.common_cancel, null);
        builder.setPositiveButton(R.string.common_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String counselDesc = councelInput.getText().toString();
                // Empty text sends nothing, but the keyboard is still hidden and the dialog
                // closed, so the user gets no message; for example, saving a blank field with code
                // "A" selected does nothing.
                if (counselDesc.length() > 0) {
                    CRMCtiCodeInfo ctiCodeInfo = crmCtiCodeInfos.get(councelSpinner.getSelectedItemPosition());
                    requestSetCounselInsert(ctiCodeInfo.user_code, counselDesc);
                }
                // Hides the keyboard opened by the EditText so it does not stay on screen after
                // the dialog is dismissed.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(councelInput.getWindowToken(), 0);
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    private void requestSetCounselInsert(String counselCode, String counselDesc){
        LogHelper.d(TAG, "requestSetCounselInsert counsel_code = " + counselCode);

        String company = SharedPreferenceManager.getMyCompany(getContext());

        SimpleArrayMap<String, String> param = new SimpleArrayMap<>();
        // The contact's member number ties the new note to this contact; most other fields are
        // sent blank, and types is fixed to "call".
        param.put("addr_member_no", mCrmUserInfo.addr_member_no);
        param.put("types", "call");
        param.put("pre_idx", "");
        param.put("counsel_code", counselCode);
        param.put("counsel_userid", myId);
        // Start time is the device's current time, formatted by CommUtil.getDateString2 at the
        // moment of saving.
        param.put("counsel_start_time", CommUtil.getDateString2(System.currentTimeMillis()));
        param.put("counsel_desc", counselDesc); //상담 내용
        param.put("proc_code", "");
        param.put("proc_userid", "");
        param.put("proc_desc", "");
        param.put("proc_time", "");
        param.put("company", company);
        param.put("return_time", "");
        param.put("oauth_token", mAccessToken);

        AsyncSettingsServerHttp requestCrmCounsel = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_INSERT_COUNCEL, param);
        requestCrmCounsel.setInsertCRMInterface(new AsyncSettingsServerHttp.InsertCRMInterface() {
            @Override
            public void notifyResult(boolean result) {
                // Skips all UI work if the fragment was removed while the request ran, since
                // getContext() and the views are then not usable.
                if (!isAdded()) {
                    return;
                }
                if (result) {
                    LogHelper.d(TAG, "requestSetCounselInsert success");
                    Toast.makeText(getContext(), R.string.common_saved, Toast.LENGTH_SHORT).show();
                    // Clearing first stops duplicates: with 3 rows shown and a reload returning 4,
                    // skipping this step would leave 7 rows.
                    counselContainerLayout.removeAllViews();
                    requestCRMCounselList(mCrmUserInfo);
                } else {
                    Toast.makeText(getContext(), R.string.common_save_failed, Toast.LENGTH_SHORT).show();
                    LogHelper.d(TAG, "requestSetCounselInsert failed");
                }
            }
        });
        requestCrmCounsel.execute();
    }

    private void setComponent(){
        group_share_layout = (LinearLayout)mView.findViewById(R.id.group_share_layout);
        radio_share_group = (RadioGroup)mView.findViewById(R.id.group_share);

        userNumberLayout = (LinearLayout)mView.findViewById(R.id.userNumberLayout);
        userNumberTxt = (TextView)mView.findViewById(R.id.userNumberTxt);

        userNameLayout = (LinearLayout)mView.findViewById(R.id.userNameLayout);
        userNameTxt = (TextView)mView.findViewById(R.id.userNameTxt);

        userBirthdayLayout = (LinearLayout)mView.findViewById(R.id.userBirthdayLayout);
        userBirthdayTxt = (TextView)mView.findViewById(R.id.userBirthdayTxt);

        telLayout = (LinearLayout)mView.findViewById(R.id.telLayout);
        telTxt = (TextView)mView.findViewById(R.id.telTxt);

        cellPhoneLayout = (LinearLayout)mView.findViewById(R.id.cellPhoneLayout);
        cellPhoneTxt = (TextView)mView.findViewById(R.id.cellPhoneTxt);

        emailLayout = (LinearLayout)mView.findViewById(R.id.emailLayout);
        emailTxt = (TextView)mView.findViewById(R.id.emailTxt);

        writerLayout = (LinearLayout)mView.findViewById(R.id.writerLayout);
        writerTxt = (TextView)mView.findViewById(R.id.writerTxt);

        memoLayout = (LinearLayout)mView.findViewById(R.id.memoLayout);
        memoTxt = (TextView)mView.findViewById(R.id.memoTxt);
        // Shows three lines of memo, with the rest scrollable inside the TextView through
        // ScrollingMovementMethod.
        memoTxt.setVerticalScrollBarEnabled(true);
        memoTxt.setLines(3);
        memoTxt.setMovementMethod(new ScrollingMovementMethod());

        counselContainerLayout = (LinearLayout)mView.findViewById(R.id.counselContainerLayout);
    }

    private void setValue(){
        // Each field below uses the same rule: null, empty or the literal text "null" hides the
        // whole row; any other value is shown.
        if(mCrmUserInfo.addr_gubun == null || mCrmUserInfo.addr_gubun.isEmpty() || mCrmUserInfo.addr_gubun.equals("null")){
            group_share_layout.setVisibility(View.GONE);
        }else{
            // Only the exact value "PUB" checks the public button; any other non-blank value, such
            // as "PRI" or "x", checks the private one.
            if(mCrmUserInfo.addr_gubun.equals("PUB")){
                radio_share_group.check(R.id.share_pub);
            }else{
                radio_share_group.check(R.id.share_pri);
            }
        }

        if(mCrmUserInfo.addr_member_no == null || mCrmUserInfo.addr_member_no.isEmpty() || mCrmUserInfo.addr_member_no.equals("null")){
            userNumberLayout.setVisibility(View.GONE);
        }else{
            userNumberTxt.setText(mCrmUserInfo.addr_member_no);
        }

        if(mCrmUserInfo.addr_member_name == null || mCrmUserInfo.addr_member_name.isEmpty() || mCrmUserInfo.addr_member_name.equals("null")){
            userNameLayout.setVisibility(View.GONE);
        }else{
            userNameTxt.setText(mCrmUserInfo.addr_member_name);
        }

        if(mCrmUserInfo.addr_birthday == null || mCrmUserInfo.addr_birthday.isEmpty() || mCrmUserInfo.addr_birthday.equals("null")){
            userBirthdayLayout.setVisibility(View.GONE);
        }else{
            userBirthdayTxt.setText(mCrmUserInfo.addr_birthday);
        }

        if(mCrmUserInfo.addr_tel == null || mCrmUserInfo.addr_tel.isEmpty() || mCrmUserInfo.addr_tel.equals("null")){
            telLayout.setVisibility(View.GONE);
        }else{
            // Both phone numbers go through CommUtil.changePhoneNumberFormat; the other fields are
            // shown exactly as received.
            telTxt.setText(CommUtil.changePhoneNumberFormat(mCrmUserInfo.addr_tel));
        }

        if(mCrmUserInfo.addr_mobile == null || mCrmUserInfo.addr_mobile.isEmpty() || mCrmUserInfo.addr_mobile.equals("null")){
            cellPhoneLayout.setVisibility(View.GONE);
        }else{
            cellPhoneTxt.setText(CommUtil.changePhoneNumberFormat(mCrmUserInfo.addr_mobile));
        }

        if(mCrmUserInfo.addr_email == null || mCrmUserInfo.addr_email.isEmpty() || mCrmUserInfo.addr_email.equals("null")){
            emailLayout.setVisibility(View.GONE);
        }else{
            emailTxt.setText(mCrmUserInfo.addr_email);
        }

        if(mCrmUserInfo.addr_username == null || mCrmUserInfo.addr_username.isEmpty() || mCrmUserInfo.addr_username.equals("null")){
            writerLayout.setVisibility(View.GONE);
        }else{
            writerTxt.setText(mCrmUserInfo.addr_username);
        }

        if(mCrmUserInfo.addr_memo == null || mCrmUserInfo.addr_memo.isEmpty() || mCrmUserInfo.addr_memo.equals("null")){
            memoLayout.setVisibility(View.GONE);
        }else{
            memoTxt.setText(mCrmUserInfo.addr_memo);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The two requests run independently and may finish in either order; until the code
        // response arrives, the add menu does nothing.
        requestCRMCounselList(mCrmUserInfo);

        requestGetCtiCode();
    }

    private void requestGetCtiCode(){
        LogHelper.d(TAG, "requestGetCtiCode");

        String company = SharedPreferenceManager.getMyCompany(getContext());

        SimpleArrayMap<String, String> param = new SimpleArrayMap<>();
        param.put("userid", myId);
        param.put("company", company);
        // Asks the server for the code group "CNS" for this user and company; the result becomes
        // the choices in the add dialog.
        param.put("codes", "CNS");
        param.put("oauth_token", mAccessToken);

        AsyncSettingsServerHttp requestGetCtiCode = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_GET_CRM_CTI_CODE, param);
        requestGetCtiCode.setCrmCtiCodeInterface(new AsyncSettingsServerHttp.CrmCtiCodeInterface() {
            @Override
            public void notifyResult(String result) {
                if (!isAdded()) {
                    return;
                }

                try {
                    // If the response is not a JSON array, the exception skips the clear below, so
                    // any previously loaded codes remain.
                    JSONArray jsonArray = new JSONArray(result);
                    LogHelper.d(TAG, "requestGetCtiCode " + jsonArray.length());
                    crmCtiCodeInfos.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // A non-object element throws to the outer catch and ends the loop,
                        // keeping the codes added so far; an object missing any of the seven keys
                        // is caught by the inner catch, and only that element is skipped.
                        JSONObject jsonObject = new JSONObject(jsonArray.getString(i));
                        try {
                            CRMCtiCodeInfo crmCtiCodeInfo = new CRMCtiCodeInfo();

                            crmCtiCodeInfo.idx = jsonObject.getString("idx");
                            crmCtiCodeInfo.codes = jsonObject.getString("codes");
                            crmCtiCodeInfo.user_code = jsonObject.getString("user_code");
                            crmCtiCodeInfo.user_code_name = jsonObject.getString("user_code_name");
                            crmCtiCodeInfo.orders = jsonObject.getString("orders");
                            crmCtiCodeInfo.company = jsonObject.getString("company");
                            crmCtiCodeInfo.userid = jsonObject.getString("userid");

                            crmCtiCodeInfos.add(crmCtiCodeInfo);
                        } catch (Exception e) {
                            LogHelper.e(TAG, "error requestGetCtiCode (1) " + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error requestGetCtiCode " + e.getMessage());
                }
            }
        });
        requestGetCtiCode.execute();
    }

    private void requestCRMCounselList(CRMUserInfo crmUserInfo){
        // Called with mCrmUserInfo both on first load and after every successful insert or update.
        LogHelper.d(TAG, "requestCRMCounselList " + crmUserInfo.toString());

        String company = SharedPreferenceManager.getMyCompany(getContext());

        SimpleArrayMap<String, String> param = new SimpleArrayMap<>();
        param.put("userid", myId);
        param.put("company", company);
        param.put("addr_member_no", crmUserInfo.addr_member_no);
        param.put("call_idx", "");
        // Requests rows from offset 0 with eLimit "10", the list count, so the screen shows at
        // most that page of notes.
        param.put("sLimit", "0");
        param.put("eLimit", "10"); // list count
        param.put("srch_type", "");
        param.put("srch_word", "");
        param.put("oauth_token", mAccessToken);

        AsyncSettingsServerHttp requestCRMCouunsel = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_GET_COUNSEL_LIST, param);
        requestCRMCouunsel.setCRMCounselListInterface(new AsyncSettingsServerHttp.CRMCounselListInterface() {
            @Override
            public void notifyCRMCounselList(ArrayList<CRMCounselInfo> crmCounselInfos) {

                if (!isAdded()) {
                    return;
                }

                LogHelper.d(TAG, "notifyCRMCounselList " + crmCounselInfos.size());
                // An empty result adds nothing; on reloads, the container has already been cleared
                // by the caller, so it stays empty.
                if (crmCounselInfos.size() > 0) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
                    for (CRMCounselInfo crmCounselInfo : crmCounselInfos) {
                        View childView = inflater.inflate(R.layout.crm_counsel_layout, null);

                        TextView title = childView.findViewById(R.id.counselTitle);
                        TextView counselTxt = childView.findViewById(R.id.counselTxt);
                        LinearLayout modifyBtn = childView.findViewById(R.id.modifyBtn);

                        // A start time of 0 leaves the title as set in the row layout. Otherwise
                        // the value is treated as seconds: 1700000000 becomes 1700000000000L ms,
                        // and the 1000L keeps the multiplication in long arithmetic.
                        if (crmCounselInfo.counsel_start_time != 0) {
                            String counselTime = CommUtil.getDateString2(crmCounselInfo.counsel_start_time * 1000L);
                            String strTitle = getString(R.string.crm_counsel_list) + " (" + counselTime + ")";
                            title.setText(strTitle);
                        }
                        counselTxt.setText(crmCounselInfo.counsel_desc);
                        // Only notes written by this user (counsel_userid equal to myId) get a
                        // visible edit button; the row's CRMCounselInfo is stored as the button's
                        // tag, and the click listener reads it back.
                        if (myId.equals(crmCounselInfo.counsel_userid)) {
                            modifyBtn.setVisibility(View.VISIBLE);
                            modifyBtn.setTag(crmCounselInfo);
                            modifyBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    CRMCounselInfo counselInfo = (CRMCounselInfo) view.getTag();
                                    showUpdateCounselPopup(counselInfo);
                                }
                            });
                        } else {
                            modifyBtn.setVisibility(View.GONE);
                        }
                        // Rows are appended in response order beneath any rows already in the
                        // container.
                        counselContainerLayout.addView(childView);
                    }
                }
            }
        });
        requestCRMCouunsel.execute();
    }

    private void showUpdateCounselPopup(CRMCounselInfo counselInfo){
        LayoutInflater li = (LayoutInflater)getContext()
                .getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
        View titleView = li.inflate(R.layout.layout_custom_context_menu_title, null);
        TextView titleText = (TextView) titleView.findViewById(R.id.chat_context_title);
        titleText.setText(R.string.crm_modify_councel);

        View promptsView = li.inflate(R.layout.layout_update_crm_councel, null);
        EditText councelInput = (EditText) promptsView.findViewById(R.id.councelInput);
        // Pre-fills the editor with the note's current text, so saving without changes resends the
        // same description.
        councelInput.setText(counselInfo.counsel_desc);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
        builder.setCustomTitle(titleView);
        builder.setView(promptsView);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.common_cancel, null);
        builder.setPositiveButton(R.string.common_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(councelInput.getWindowToken(), 0);
                String desc = councelInput.getText().toString();
                // Unlike the add dialog, a blank text here shows a prompt toast; either way the
                // dialog is dismissed, and nothing is sent for blank input.
                if (desc.isEmpty()) {
                    Toast.makeText(getContext(), R.string.crm_input_content, Toast.LENGTH_SHORT).show();
                } else {
                    // The note is identified only by its idx; the text is the edited content.
                    requestUpdateCounsel(counselInfo.idx, desc);
                }
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    private void requestUpdateCounsel(String idx, String desc){
        LogHelper.d(TAG, "requestUpdateCounsel idx = " + idx + " ,desc = " + desc);

        SimpleArrayMap<String, String> param = new SimpleArrayMap<>();
        // Update sends just the note idx, the new text and the token, with no user or company
        // fields.
        param.put("idx", idx);
        param.put("counsel_desc", desc);
        param.put("oauth_token", mAccessToken);

        AsyncSettingsServerHttp requestCrmCounsel = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_UPDATE_COUNSEL, param);
        requestCrmCounsel.setInsertCRMInterface(new AsyncSettingsServerHttp.InsertCRMInterface() {
            @Override
            public void notifyResult(boolean result) {
                if (!isAdded()) {
                    return;
                }
                if (result) {
                    Toast.makeText(getContext(), R.string.common_saved, Toast.LENGTH_SHORT).show();
                    // Same reload as after an insert: clear the rows, then fetch the list again so
                    // the edited text appears.
                    counselContainerLayout.removeAllViews();
                    requestCRMCounselList(mCrmUserInfo);
                } else {
                    Toast.makeText(getContext(), R.string.common_save_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        requestCrmCounsel.execute();
    }
}
