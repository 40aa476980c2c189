/*
 * Shows and records counselling entries for one CRM customer inside a consult-talk room. onCreate
 * needs three things before it builds any views: a room key, a CRMUserInfo extra, and a room that
 * ConsultTalkRoomManager can resolve from that key. It then reads the signed-in user from the
 * local database and starts two independent loads. The CNS code list fills the code spinner, and
 * the customer's counsel history fills the RecyclerView. Saving reads the type spinner, the chosen
 * code and the typed description, sends them through the room manager, and on success clears the
 * text and reloads the history. ctiCodeList is shared between the code load and the save path, and
 * its order must match the code spinner's entries.
 */
package kr.ne.pridania.ParseChat.ConsultTalk;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMCounselInfo;
import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMUserInfo;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONObject;

// 상담 처리 
public class ConsultTalkCounselViewActivity extends BaseAppCompatActivity   {
    private static final String TAG = ConsultTalkCounselViewActivity.class.getSimpleName();

    /**
     * Shared manager from ParseUserManager, used here for room lookup, code loading and saving.
     * The history list does not go through it; it uses AsyncSettingsServerHttp directly.
     */
    private ConsultTalkRoomManager consultTalkRoomManager;

    /**
     * Only checked for presence in onCreate; the later steps read g_crmUserInfo and userInfo
     * instead.
     */
    private RoomListInfo g_roomInfo;
    /**
     * Customer record passed in the intent; its addr_member_no keys both the saved entry and the
     * history query.
     */
    private CRMUserInfo g_crmUserInfo;

    private TextView emptyTxt;
    RecyclerView counselRecyclerView;

    private Spinner counsel_types;
    private Spinner counsel_code;

    private EditText counsel_desc;

    ConsultTalkCounselAdapter adapter;
    /**
     * Code entries kept in the same order as the code spinner's titles, so a spinner position is
     * also an index into this list; empty until getCTICode returns.
     */
    List<CtiCodeInfo> ctiCodeList = new ArrayList<>();
    /**
     * Signed-in user read from the local database; supplies user_id and company for every request.
     */
    private UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consult_talk_counsel_view);

        consultTalkRoomManager = ParseUserManager.getInstance().getConsultTalkRoomManager();

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setTitle(R.string.counsel_info);
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        String roomKey = getIntent().getStringExtra("roomKey");
        g_crmUserInfo = getIntent().getParcelableExtra("crmUserInfo");
        // Each missing prerequisite ends the screen. The return is needed because finish() does
        // not stop the rest of onCreate from running.
        if ( roomKey == null ) {
            LogHelper.d(TAG, "no roomKey, so call finish");
            finish();
            return;
        }
        if ( g_crmUserInfo == null ) {
            LogHelper.d(TAG, "no g_crmUserInfo, so call finish");
            finish();
            return;
        }

        // The room must already be known to the manager; a key it cannot resolve also closes the
        // screen.
        g_roomInfo = consultTalkRoomManager.getConsultRoomInfo(roomKey);
        if ( g_roomInfo == null ) {
            LogHelper.d(TAG, "no g_roomInfo, so call finish");
            finish();
            return;
        }

        DBManager db = DBManager.getInstance(this);
        userInfo = db.selectUserInfo();

        counsel_types = (Spinner) findViewById(R.id.counsel_types);
        // Starts the type spinner on its second entry. The save step reads the same position from
        // spinner_cti_counsel_type_values, so the spinner's entries and that array must keep the
        // same order.
        counsel_types.setSelection(1);
        counsel_code = (Spinner) findViewById(R.id.counsel_code);

        counsel_desc = (EditText) findViewById(R.id.counsel_desc);

        findViewById( R.id.saveBtn ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the keyboard and drops focus from the description before the save is
                // validated and sent.
                hideChatInputWindow(counsel_desc);

                onClick_saveCounselBtn();
            }
        });

        emptyTxt = findViewById(R.id.emptyTxt);

        // Starts with an empty list; rows arrive when getCounselList calls setData.
        adapter = new ConsultTalkCounselAdapter(this, new ArrayList<CRMCounselInfo>());
        counselRecyclerView = findViewById(R.id.counselRecyclerView);
        counselRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        counselRecyclerView.setAdapter(adapter);
        counselRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // Both loads start here and finish independently. Until the codes arrive, the save step
        // finds no matching code and does nothing.
        getCTICode();
        getCounselList();
    }

    /**
     * The Up arrow hides the keyboard and closes the screen; any other item is passed to the base
     * class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                hideChatInputWindow(counsel_desc);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses the field's window token to close the soft keyboard, then clears focus from the field.
     */
    private void hideChatInputWindow(EditText editText) {
        InputMethodManager imm = (InputMethodManager)getSystemService (Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.clearFocus();
    }

    /**
     * Builds the save request from the spinners and the description. It checks the code, then the
     * customer number, then the text, and stops (silently or with a toast) at the first one
     * missing. Example: type spinner at position 1 sends spinner_cti_counsel_type_values[1] as
     * types, and code spinner at position 2 sends ctiCodeList.get(2).user_code.
     */
    private void onClick_saveCounselBtn() {
        LogHelper.d(TAG, "onClick_saveCounselBtn");

        // g_crmUserInfo is non-null here because onCreate finishes the screen without it.
        String addr_member_no   = g_crmUserInfo.addr_member_no;
        String addr_member_name = g_crmUserInfo.addr_member_name;
        // The guidance, select, custom and category fields are not collected on this screen; they
        // go out as empty strings so the request still carries every key.
        String counsel_gdn_number = "";
        String counsel_gdn_name = "";

        String[] counsel_type_values = getResources().getStringArray(R.array.spinner_cti_counsel_type_values);
        String types = counsel_type_values[counsel_types.getSelectedItemPosition()];
        String pre_idx = "";
        String counsel_select1 = "";
        String counsel_select2  = "";
        String counsel_select3  = "";
        String counsel_select4  = "";
        String counsel_select5  = "";
        String counsel_select6  = "";
        String counsel_select7  = "";
        String counsel_select8  = "";
        String counsel_select9  = "";
        String counsel_custom1 = "";
        String counsel_custom2 = "";
        String counsel_custom3 = "";
        String counsel_custom4 = "";
        String counsel_custom5 = "";
        String counsel_custom6 = "";
        String counsel_category1 = "";
        String counsel_category2 = "";

        // Reads the code list by the spinner's position. If the save button is pressed before
        // getCTICode has filled ctiCodeList, the position does not match a list entry and the
        // save is skipped.
        int codePosition = counsel_code.getSelectedItemPosition();
        if ( codePosition < 0 || codePosition >= ctiCodeList.size() ) {
            return;
        }
        CtiCodeInfo codeInfo = ctiCodeList.get(codePosition);
        // This local, and counsel_desc below, hide the spinner and EditText fields of the same
        // names, so the EditText has to be reached through this.
        String counsel_code = codeInfo.user_code;
        // The same signed-in user is sent as both the counselling user and the processing user.
        String counsel_userid = userInfo.user_id;
        // The start time is the moment of saving, formatted by the same CommUtil helper the list
        // rows use.
        String counsel_start_time = CommUtil.getDateString2( System.currentTimeMillis() );
        String proc_userid = userInfo.user_id;
        String counsel_desc = this.counsel_desc.getText().toString().trim();

        // Checked after the code lookup, so when no codes are loaded this message never appears.
        if ( addr_member_no.isEmpty() ) {
            Toast.makeText(this, "NO CUSTOMER INFO NUMBER", Toast.LENGTH_SHORT).show();
            return;
        }
        // The description was trimmed above, so whitespace-only text also counts as empty.
        if ( TextUtils.isEmpty(counsel_desc) ) {
            Toast.makeText(this, R.string.common_insert_contents, Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("addr_member_no", addr_member_no);
            jsonObject.put("addr_member_name", addr_member_name);
            jsonObject.put("counsel_gdn_number", counsel_gdn_number);
            jsonObject.put("counsel_gdn_name", counsel_gdn_name);
            jsonObject.put("types", types);
            jsonObject.put("pre_idx", pre_idx);
            jsonObject.put("counsel_select1", counsel_select1);
            jsonObject.put("counsel_select2", counsel_select2);
            jsonObject.put("counsel_select3", counsel_select3);
            jsonObject.put("counsel_select4", counsel_select4);
            jsonObject.put("counsel_select5", counsel_select5);
            jsonObject.put("counsel_select6", counsel_select6);
            jsonObject.put("counsel_select7", counsel_select7);
            jsonObject.put("counsel_select8", counsel_select8);
            jsonObject.put("counsel_select9", counsel_select9);
            jsonObject.put("counsel_custom1", counsel_custom1);
            jsonObject.put("counsel_custom2", counsel_custom2);
            jsonObject.put("counsel_custom3", counsel_custom3);
            jsonObject.put("counsel_custom4", counsel_custom4);
            jsonObject.put("counsel_custom5", counsel_custom5);
            jsonObject.put("counsel_custom6", counsel_custom6);
            jsonObject.put("counsel_category1", counsel_category1);
            jsonObject.put("counsel_category2", counsel_category2);
            jsonObject.put("counsel_code", counsel_code);
            jsonObject.put("counsel_userid", counsel_userid);
            jsonObject.put("counsel_start_time", counsel_start_time);
            jsonObject.put("proc_userid", proc_userid);
            // A fixed push_type and a blank return_time go with every save.
            jsonObject.put("push_type", "manage_counsel_proc");
            jsonObject.put("counsel_desc", counsel_desc);
            jsonObject.put("company", userInfo.company);
            jsonObject.put("return_time","");
            // The token is read from FirebaseTokenManager at the time the request is built.
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {}

        // On success the description box is cleared and the history is fetched again so the new
        // entry shows. On failure the returned message is shown as a toast.
        consultTalkRoomManager.requestSaveConsultTalkCounsel(jsonObject, new ConsultTalkRoomManager.CommonResultNotifyCallback() {
            @Override
            public void notifyResult(boolean success, String resultMessage, int saved_idx) {
                if ( success ) {
                    Toast.makeText(ConsultTalkCounselViewActivity.this, R.string.common_saved, Toast.LENGTH_SHORT).show();
                    // Qualified with the activity because the local counsel_desc string hides the
                    // EditText field.
                    ConsultTalkCounselViewActivity.this.counsel_desc.setText("");
                    getCounselList(); // 최신의 상담 내역 리스트 갱신
                } else {
                    Toast.makeText(ConsultTalkCounselViewActivity.this, resultMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Requests the codes of group CNS. An empty result shows a non-cancelable dialog whose only
     * button closes the screen, because a save cannot proceed without a code.
     */
    private void getCTICode() {
        consultTalkRoomManager.getCTICode("CNS", new ConsultTalkRoomManager.CTICodeResultCallback() {
            @Override
            public void notifyResult(List<CtiCodeInfo> ctiCodeInfoList) {
                if ( ctiCodeInfoList.size() == 0 ) {
                    new AlertDialog.Builder(ConsultTalkCounselViewActivity.this, R.style.AlertDialogeTheme)
                            .setTitle(R.string.common_confirm)
                            .setMessage(R.string.no_counsel_code)
                            .setIcon(R.drawable.ic_alram_yellow_36)
                            .setCancelable(false)
                            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ConsultTalkCounselViewActivity.this.finish();
                                }
                            })
                            .show();
                    return ;
                }

                // Clearing first makes the list equal to the latest response, with no entries left
                // over from an earlier load.
                ctiCodeList.clear();
                ctiCodeList.addAll(ctiCodeInfoList);

                // Titles are added in list order, so spinner position i shows the user_code_name
                // of ctiCodeList entry i.
                List<String> listTitle = new ArrayList<>();
                for( CtiCodeInfo codeInfo : ctiCodeInfoList ) {
                    listTitle.add(codeInfo.user_code_name);
                }

                ArrayAdapter<String> titleAdapter = new ArrayAdapter<String>(ConsultTalkCounselViewActivity.this, R.layout.crm_menu_spinner, listTitle);
                counsel_code.setAdapter(titleAdapter);
            }
        });
    }

    /**
     * Fetches the customer's counsel history, filtered only by user, company and customer number;
     * every search field is sent blank.
     */
    private void getCounselList() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", userInfo.user_id);
            jsonObject.put("company", userInfo.company);
            jsonObject.put("addr_member_no", g_crmUserInfo.addr_member_no);
            jsonObject.put("call_idx", "");
            // JSONObject.put replaces an existing key, so the request carries sLimit as "100".
            jsonObject.put("sLimit", "0");
            jsonObject.put("sLimit","100");
            jsonObject.put("srch_select1", "");
            jsonObject.put("srch_select2", "");
            jsonObject.put("srch_select3", "");
            jsonObject.put("srch_select4", "");
            jsonObject.put("srch_select5", "");
            jsonObject.put("srch_select6", "");
            jsonObject.put("srch_select7", "");
            jsonObject.put("srch_select8", "");
            jsonObject.put("srch_select9", "");
            jsonObject.put("counsel_category1", "");
            jsonObject.put("counsel_category2", "");
            jsonObject.put("srch_type", "");
            jsonObject.put("srch_proc_code", "");
            jsonObject.put("srch_time_type", "");
            jsonObject.put("srch_period", "");
            jsonObject.put("srch_startTime", "");
            jsonObject.put("srch_endTime", "");
            jsonObject.put("srch_counsel_type", "");
            jsonObject.put("srch_word", "");
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {}

        // The listener is set before execute() so the result has a receiver.
        AsyncSettingsServerHttp http = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_GET_COUNSEL_LIST, jsonObject);
        http.setCRMCounselListInterface(new AsyncSettingsServerHttp.CRMCounselListInterface() {
            @Override
            public void notifyCRMCounselList(ArrayList<CRMCounselInfo> crmCounselList) {
                LogHelper.d(TAG, "notifyCRMCounselList cnt = " + crmCounselList.size());

                // On an empty result only the visibility changes; the adapter keeps whatever rows
                // it held before, hidden behind the empty text.
                if (crmCounselList.size() == 0) {
                    emptyTxt.setVisibility(View.VISIBLE);
                    counselRecyclerView.setVisibility(View.GONE);
                } else {
                    emptyTxt.setVisibility(View.GONE);
                    counselRecyclerView.setVisibility(View.VISIBLE);

                    // Hands the returned list to the adapter, which keeps that reference and
                    // redraws every row.
                    adapter.setData(crmCounselList);
                }
            }
        });
        http.execute();
    }

    // RecyclerView 구성을 위해서 ..
    public class ConsultTalkCounselAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final Context context;
        ArrayList<CRMCounselInfo> crmCounselList;

        public ConsultTalkCounselAdapter(Context context, ArrayList<CRMCounselInfo> crmCounselList) {
            this.context = context;
            this.crmCounselList = crmCounselList;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.counsult_talk_counsel_item, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // onCreateViewHolder only creates this adapter's ViewHolder, so the check passes for
            // every row it binds.
            if (holder instanceof ViewHolder) {
                CRMCounselInfo crmCounselInfo = crmCounselList.get(position);
                ((ViewHolder) holder).bind(crmCounselInfo);
            }
        }

        @Override
        public int getItemCount() {
            return crmCounselList.size();
        }

        /**
         * Stores the caller's list by reference without copying it, then rebinds all rows with
         * notifyDataSetChanged.
         */
        public void setData(ArrayList<CRMCounselInfo> crmCounselList) {
            this.crmCounselList = crmCounselList;

            this.notifyDataSetChanged();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView counselTypeIcn;
            TextView counsel_name;
            TextView proc_name;
            TextView counsel_start_time;
            TextView counsel_desc;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);

                counselTypeIcn       = (ImageView) itemView.findViewById(R.id.counselTypeIcn);
                counsel_name       = (TextView) itemView.findViewById(R.id.counsel_name);
                proc_name          = (TextView) itemView.findViewById(R.id.proc_name);
                counsel_start_time = (TextView) itemView.findViewById(R.id.counsel_start_time);
                counsel_desc       = (TextView) itemView.findViewById(R.id.counsel_desc);
            }

            public void bind(CRMCounselInfo crmCounselInfo) {
                updateCounselTypeIcn(crmCounselInfo);
                counsel_name.setText(crmCounselInfo.counsel_name);
                proc_name.setText(crmCounselInfo.proc_name);
                // counsel_start_time is multiplied by 1000 before formatting, treating it as
                // seconds: a value of 90 becomes 90,000 ms.
                String strTime = CommUtil.getDateString2(crmCounselInfo.counsel_start_time * 1000L);
                counsel_start_time.setText(strTime);
                counsel_desc.setText(crmCounselInfo.counsel_desc);
            }

            /**
             * Picks the row icon from types: "call" and "meeting" get their own icons, and any
             * other value keeps the sms icon. The icon is set as the view's background, not its
             * image source.
             */
            private void updateCounselTypeIcn(CRMCounselInfo crmCounselInfo) {
                int resID = R.drawable.sms;  // 기본 .. sms
                switch(crmCounselInfo.types) {
                    case "call":    resID = R.drawable.ic_baseline_call_end_24;  break;
                    case "meeting": resID = R.drawable.ic_baseline_calendar_month_24;  break;
                }
                counselTypeIcn.setBackgroundResource(resID);
            }
        }
    }
}
