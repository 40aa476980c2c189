/*
 * Shows the memo history for a consult-talk room's customer and lets the user save a new memo.
 * onCreate needs a room key that the room manager can resolve. It reads optional CRM and contact
 * records from the intent, prefills the input with the room's stored memo, and starts loading the
 * history. The customer number and key sent with both the load and the save come from the room
 * first. If the room has none, they come from the CRM record for member type "2", or from the
 * contact record otherwise. A successful save reloads the history.
 */
package kr.ne.pridania.ParseChat.ConsultTalk;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMUserInfo;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.R;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class ConsultTalkMemoHistoryActivity extends BaseAppCompatActivity   {
    private static final String TAG = ConsultTalkMemoHistoryActivity.class.getSimpleName();

    private ConsultTalkRoomManager consultTalkRoomManager;

    private RoomListInfo g_roomInfo;
    /**
     * Contact record from the intent, used for number and key only when the user's member_type is
     * not "2"; may be null.
     */
    private ContactsInfo g_customerContactInfo;
    private CRMUserInfo  g_crmUserInfo;         // CRM 연동한 경우 고객 정보 수신이 가능.

    private EditText  inputMemo;
    private ProgressBar loadingProgressbar;
    private TextView  emptyMemoTxt;
    private RecyclerView memoRecyclerView;

    ConsultTalkMemoListAdapter adapter;
    private UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consult_talk_memo_history);

        consultTalkRoomManager = ParseUserManager.getInstance().getConsultTalkRoomManager();

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setTitle(R.string.contact_memo);
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        String roomKey = getIntent().getStringExtra("roomKey");
        g_crmUserInfo = getIntent().getParcelableExtra("crmUserInfo");
        // Only roomKey is required; either record may be absent and is null-checked where it is
        // used.
        g_customerContactInfo = getIntent().getParcelableExtra("customerContactInfo");
        if ( roomKey == null ) {
            LogHelper.d(TAG, "no roomKey, so call finish");
            finish();
            return;
        }

         // A key the manager cannot resolve closes the screen; the return stops onCreate after
         // finish().
         g_roomInfo = consultTalkRoomManager.getConsultRoomInfo(roomKey);
        if ( g_roomInfo == null ) {
            LogHelper.d(TAG, "no g_roomInfo, so call finish");
            finish();
            return;
        }

        DBManager db = DBManager.getInstance(this);
        userInfo = db.selectUserInfo();

        emptyMemoTxt = (TextView)     findViewById(R.id.emptyMemoTxt);
        loadingProgressbar = (ProgressBar) findViewById(R.id.loadingProgressbar);

        inputMemo = (EditText)    findViewById(R.id.inputMemo);
        // Prefills the editor with the memo already stored on the room, so saving without edits
        // sends that text back unchanged.
        if ( !TextUtils.isEmpty(g_roomInfo.memo) ) {
            inputMemo.setText(g_roomInfo.memo);
        }

        findViewById( R.id.saveBtn ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClick_saveMemo();
            }
        });

        adapter = new ConsultTalkMemoListAdapter(this, new ArrayList<ConsultTalkMemoInfo>());
        memoRecyclerView = findViewById(R.id.memoRecyclerView);
        memoRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        memoRecyclerView.setAdapter(adapter);
        memoRecyclerView.addItemDecoration( new DividerItemDecoration(this, DividerItemDecoration.VERTICAL) );

        getMemoHistory();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resolves the customer number and key, shows the progress bar, and asks the manager for memos
     * with scope "all" for that customer.
     */
    private void getMemoHistory() {
        String customer_number = getCustomerNumber();
        String customer_key    = getCustomerKey();

        LogHelper.d(TAG, "getMemoHistory customer_number[" + customer_number + "], customer_key[" + customer_key + "]");

        loadingProgressbar.setVisibility(View.VISIBLE);

        // 1:1 채팅과 다르게 모든 메모를 가져오는 코드.
        consultTalkRoomManager.requestGetMemoHistory("all", customer_number, customer_key, new ConsultTalkRoomManager.ConsultTalkMemoListCallback() {
            @Override
            public void notifyResult(String errorMessage, List<ConsultTalkMemoInfo> consultTalkMemoInfos) {
                LogHelper.d(TAG, "requestGetMemoHistory cnt = " + consultTalkMemoInfos.size());
                // Hides the progress bar and switches between the empty text and the list. setData
                // runs on every result, so an empty result also clears old rows.
                loadingProgressbar.setVisibility(View.GONE);

                if (consultTalkMemoInfos.size() == 0) {
                    emptyMemoTxt.setVisibility(View.VISIBLE);
                    memoRecyclerView.setVisibility(View.GONE);
                } else {
                    emptyMemoTxt.setVisibility(View.GONE);
                    memoRecyclerView.setVisibility(View.VISIBLE);
                }

                adapter.setData(consultTalkMemoInfos);
            }
        });
    }

    // 입력된 전화번호가 있다면 사용해야 된다.
    public String getCustomerNumber() {
        // 1. g_roomInfo에 있으면 맨 1번쨰로 사용하자 ..
        String customer_number = g_roomInfo.customer_number;

        // 2. 없으면 g_crmUserInfo 정보를 사용하고, 없으면 g_customerContactInfo 참조 하자
        if ( TextUtils.isEmpty(customer_number) ) {
            // Member type "2" takes the first non-empty of addr_mobile, addr_tel, addr_tel1 and
            // addr_tel2; for example, empty mobile and tel with tel1 set gives tel1. Other users
            // take the contact's primary_number. With no usable source, the room's empty value is
            // returned.
            if ( userInfo.member_type.equals("2") )  {
                if ( g_crmUserInfo != null ) {
                    if (!TextUtils.isEmpty(g_crmUserInfo.addr_mobile))
                        customer_number = g_crmUserInfo.addr_mobile;
                    else if (!TextUtils.isEmpty(g_crmUserInfo.addr_tel))
                        customer_number = g_crmUserInfo.addr_tel;
                    else if (!TextUtils.isEmpty(g_crmUserInfo.addr_tel1))
                        customer_number = g_crmUserInfo.addr_tel1;
                    else if (!TextUtils.isEmpty(g_crmUserInfo.addr_tel2))
                        customer_number = g_crmUserInfo.addr_tel2;
                }
            } else {
                if ( g_customerContactInfo != null ) {
                    customer_number = g_customerContactInfo.primary_number;
                }
            }
        }

        return customer_number;
    }

    /**
     * Same order as getCustomerNumber: the room's key first. Then, for member type "2", the CRM
     * key when it is non-empty; otherwise the contact's key, which is taken even if it is empty.
     */
    public String getCustomerKey() {
        String customer_key = g_roomInfo.customer_key;
        if ( TextUtils.isEmpty(customer_key) ) {
            if ( userInfo.member_type.equals("2") )  {
                if ( g_crmUserInfo != null ) {
                    if (!TextUtils.isEmpty(g_crmUserInfo.customer_key))
                        customer_key = g_crmUserInfo.customer_key;
                }
            } else {
                if ( g_customerContactInfo != null ) {
                    customer_key = g_customerContactInfo.customer_key;
                }
            }
        }

        return customer_key;
    }

    /**
     * Sends the trimmed input with the room key and the resolved customer number and key; the text
     * is sent whether or not it is blank.
     */
    private void onClick_saveMemo() {
        LogHelper.d(TAG, "onClick_saveMemo");

        String memo = inputMemo.getText().toString().trim();

        String customer_number = getCustomerNumber();
        String customer_key    = getCustomerKey();

        // The keyboard is closed before the request starts.
        hideKeyboard(inputMemo);

        consultTalkRoomManager.requestSaveConsultTalkMemo(g_roomInfo.room_key, customer_number, customer_key, memo, new ConsultTalkRoomManager.CommonResultNotifyCallback() {
            @Override
            public void notifyResult(boolean success, String resultMessage, int memoIDX) {
                // On success the list is reloaded so the new memo appears; on failure the returned
                // message is shown as a toast.
                if ( success ) {
                    Toast.makeText(ConsultTalkMemoHistoryActivity.this, R.string.common_saved, Toast.LENGTH_SHORT).show();

                    getMemoHistory(); // 최신의 메모 리스트 갱신
                } else {
                    Toast.makeText(ConsultTalkMemoHistoryActivity.this, resultMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Closes the soft keyboard for the field's window and clears the field's focus.
     */
    private void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager)getSystemService (Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.clearFocus();
    }
}
