/*
 * Screen for choosing a speed dial slot and assigning a phone number to it, with a list of current
 * entries that have delete buttons. A number can come from a typed-number search against local
 * contacts or from a contact picked in another activity. Both routes end in saveSpeedDialNumber,
 * which uses the slot selected in the spinner. Each successful save or delete fetches the full
 * list from the server again, moves the spinner to the first empty slot and rebinds the list to
 * the helper's cache. On open, the list and spinner reflect whatever the helper already holds,
 * since onCreate makes no fetch.
 */
package kr.ne.pridania.MainMenuUI.Dial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.CallUI.WebRtcVideo.ContactChoiceTempActivity;
import kr.ne.pridania.Component.CustomEditText;
import kr.ne.pridania.CustomDialog.SingleChoiceDialog;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.Contact.ContactsNumInfo;
import kr.ne.pridania.MainMenuUI.Sms.SmsAdapter.ContactSearchListAdapter;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;

import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;

public class SpeedDialSettingActivity extends BaseAppCompatActivity {
    private static final String TAG = SpeedDialSettingActivity.class.getSimpleName();

    private Spinner         spinner;
    private CustomEditText inputNumberEdit;

    /**
     * Container that is shown or hidden around the search result list.
     */
    private LinearLayout contactSearchListViewWrap;
    private ListView contactSearchListView;

    private SpeedDialListAdapter adapter;
    private ListView speed_dial_list;

    //연락처리스트로 이동
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    // Cancelled picks are ignored; otherwise only the first contact in the
                    // returned "selectedList" is used, even if several came back.
                    if (result.getResultCode() != Activity.RESULT_OK) return;

                    Intent data = result.getData();
                    ArrayList<ContactsInfo> selectedList = data.getParcelableArrayListExtra("selectedList");
                    if (selectedList.size() > 0) {

                        ContactsInfo item = selectedList.get(0);
                        resultSelectContactInfoForSpeedDial(item);
                    }
                }
            });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_dial_setting);

        setTitle(R.string.speed_dial);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);

        // 단축다이얼(1~99) 스피너 생성
        List<String> items = new ArrayList<>();
        // Spinner items are the text "1" to "99", so position p holds slot p+1, and the selected
        // item can be sent as dial_idx unchanged.
        for (int i = 1; i <= 99; i++) items.add(i+"");

        spinner = findViewById(R.id.idx_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // 입력번호 헤더
        inputNumberEdit = findViewById(R.id.inputNumberEdit);

        // 연락처: 전화번호 검색결과
        contactSearchListViewWrap = findViewById(R.id.contactSearchListViewWrap);
        contactSearchListView = findViewById(R.id.contactSearchListView);
        contactSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is read back from the list view because findPhoneNumberInfo installs
                // a new one on each search.
                final ContactSearchListAdapter    adapter = (ContactSearchListAdapter) contactSearchListView.getAdapter();
                McidInfo item = adapter.getItem(position);
                if (null != item) {
                    // Picking a result saves its primary number to the selected slot at once, then
                    // closes the result list and the keyboard.
                    String number = item.primary_number;
                    saveSpeedDialNumber(number);
                    contactSearchListViewWrap.setVisibility(View.GONE);
                    hideKeyboard();

                    // Clearing the field fires onTextChanged with empty text, which also hides the
                    // result list.
                    inputNumberEdit.setText("");
                }
            }
        });

        // 전화번호 검색
        inputNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Searches on every change; an empty field just hides the results instead of
                // searching.
                if (s.length() > 0) {
                    findPhoneNumberInfo(s.toString());
                }
                else {
                    contactSearchListViewWrap.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 비어있는 단축번호 검색(스피너에 설정)
        selectUnUsedIdx();

        this.adapter = new SpeedDialListAdapter(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the dial_idx that SpeedDialListAdapter stored on the button under the
                // delBtn id key.
                String selectIdx = (String)view.getTag(R.id.delBtn);
                LogHelper.d(TAG, "delete speed dial selectIdx[" + selectIdx + "]");
                deleteSpeedDialNumber(selectIdx);
            }
        });
        speed_dial_list = findViewById(R.id.speed_dial_list);
        speed_dial_list.setAdapter(this.adapter);

        // 등록된 단축다이얼 리스트 표시
        updateSpeedDialList();

        ((ImageView) findViewById(R.id.addContactBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(SpeedDialSettingActivity.this, ContactChoiceTempActivity.class);
                intent.putExtra("contactMode", 2);
                // The picked contact comes back through the launcher callback declared above.
                launcher.launch(intent);
            }
        });
    }

    /**
     * 단축다이얼 리스트 보여주기
     */
    private void updateSpeedDialList() {
        // Hands the helper's live list to the adapter; because each fetch clears and refills that
        // same list, setData here mostly triggers a redraw.
        List<SpeedDialHelper.SpeedDialItem> list = SpeedDialHelper.getInstance().getSpeedDialList();
        adapter.setData(list);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * 비어있는 첫번째 단축번호 검색(스피너에 설정)
     */
    private void selectUnUsedIdx() {
        // Maps the slot to a spinner position. Example: first free slot 5 goes to position 4,
        // which shows "5"; -1 (all 99 used) falls back to position 0, so a save would target slot
        // 1, which is already taken.
        int   selectIdx = SpeedDialHelper.getInstance().getFirstEmptyIndex();
        if (selectIdx == -1) {  //모든 단축번호가 등록되었음
            spinner.setSelection(0);
        } else {
            spinner.setSelection(selectIdx-1);
        }
    }

    /**
     * 입력번호 검색
     */
    private void findPhoneNumberInfo(String displayNumber) {
        // Results come from ManageAllContactInfo.getMcidList2 for the typed text; a null or empty
        // result hides the panel.
        ArrayList<McidInfo> mcidList = ManageAllContactInfo.getInstance(this).getMcidList2(this, displayNumber);
        if (null == mcidList || mcidList.size() == 0) {
            // 화면에 검색결과 보이지 않음
            contactSearchListViewWrap.setVisibility(View.GONE);
        } else {
            // The field is checked again so that results are never shown for a field that has
            // already been emptied.
            if (inputNumberEdit.length() == 0) {//입력번호가 삭제된 경우
                contactSearchListViewWrap.setVisibility(View.GONE);
            } else {
                // 화면에 검색결과 보여주기
                ContactSearchListAdapter adapter = new ContactSearchListAdapter(this, mcidList, displayNumber);
                contactSearchListView.setAdapter(adapter);
                contactSearchListViewWrap.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 소프트키패드 숨기기
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputNumberEdit.getWindowToken(), 0);
    }


    /**
     * 선택된 연락처의 전화번호를 단축다이얼로 등록(파라미터)
     *
     */
    private void saveSpeedDialNumber(String number) {
        // The slot is whatever the spinner shows at the moment of saving, not its value when the
        // search or pick began.
        String selectIdx = (String)spinner.getSelectedItem();
        LogHelper.d(TAG, "saveSpeedDialNumber idx[" + selectIdx + "], number[" + number + "]");

        SpeedDialHelper.getInstance().requestSaveSpeedDialNumber(this, selectIdx, number)
            .done(new DoneCallback<String>() {
                @Override
                public void onDone(String result) {
                    // 단축다이얼(등록/갱신) 성공
                    Toast.makeText(SpeedDialSettingActivity.this, R.string.speed_dial_set_dial, Toast.LENGTH_SHORT).show();
                    // The refresh re-fetches from the server because the save request does not
                    // update the helper's cache.
                    refreshSpeedDialUI();
                }
            })
            .fail(new FailCallback<String>() {
                @Override
                public void onFail(String result) {
                    // Shows the helper's reject text directly, e.g. "network error" or "check
                    // result code".
                    Toast.makeText(SpeedDialSettingActivity.this, result, Toast.LENGTH_SHORT).show();
                }
            });
    }
    /**
     * Called with the dial_idx from a row's delete button; on success it runs the same refresh as
     * a save, which also moves the spinner to the freed slot if that slot is now the lowest empty
     * one.
     */
    private void deleteSpeedDialNumber(String selectIdx) {
        SpeedDialHelper.getInstance().requestDeleteSpeedDialNumber(this, selectIdx)
            .done(new DoneCallback<String>() {
                @Override
                public void onDone(String result) {
                    //서버에 단축다이얼 삭제 요청 성공하면,
                    // 단축다이얼(삭제) 성공
                    Toast.makeText(SpeedDialSettingActivity.this, R.string.common_delete_success, Toast.LENGTH_SHORT).show();
                    refreshSpeedDialUI();
                }
        })
        .fail(new FailCallback<String>() {
                @Override
                public void onFail(String result) {
                    Toast.makeText(SpeedDialSettingActivity.this, result, Toast.LENGTH_SHORT).show();
                }
            });

    }
    private void refreshSpeedDialUI() {
        //단축다이얼 정보 새로 요청하고, 갱신된 정보로 스피너(idx), 리스트뷰 UI 처리
        SpeedDialHelper.getInstance().requestGetSpeedDialList(this).done(new DoneCallback<String>() {
            @Override
            public void onDone(String result) {
                selectUnUsedIdx();
                updateSpeedDialList();
            }
        });

    }


    /**
     * 연락처에서 선택된 전화번호를 단축다이얼 등록
     */
    private void resultSelectContactInfoForSpeedDial(ContactsInfo contactsInfo) {
        ArrayList<String> menuList = new ArrayList<>();    //팝업메뉴: 대표번호, 전화번호...
        ArrayList<String> etcMsgList = new ArrayList<>(); //메뉴의 추가 프리픽스 정보messge

        // Numbers are collected in the order mobile, work, home, fax, other; menuList and
        // etcMsgList grow together, so index i of each describes the same number.
        for (ContactsNumInfo cInfo : contactsInfo.number_mobile) {
            menuList.add(cInfo.nums);
            etcMsgList.add(getString(R.string.contact_represent_mobile_number));
        }
        for (ContactsNumInfo cInfo : contactsInfo.number_work) {
            menuList.add(cInfo.nums);
            etcMsgList.add(getString(R.string.contact_represent_work_number));
        }
        for (ContactsNumInfo cInfo : contactsInfo.number_home) {
            menuList.add(cInfo.nums);
            etcMsgList.add(getString(R.string.contact_represent_home_number));
        }
        for (ContactsNumInfo cInfo : contactsInfo.number_fax) {
            menuList.add(cInfo.nums);
            etcMsgList.add(getString(R.string.contact_fax_number));
        }
        for (ContactsNumInfo cInfo : contactsInfo.number_other) {
            menuList.add(cInfo.nums);
            etcMsgList.add(getString(R.string.contact_represent_etc_number));
        }

        // A contact with exactly one number is saved straight away; otherwise a single-choice
        // dialog titled with the contact's name opens with index 0 preselected.
        if (menuList.size() == 1) {

            LogHelper.d(TAG, "resultSelectContactInfoForSpeedDial 1 speed dial number[" + menuList.get(0) + "]");
            saveSpeedDialNumber(menuList.get(0));
            return;
        }

        SingleChoiceDialog  dlg = new SingleChoiceDialog(SpeedDialSettingActivity.this, contactsInfo.username, menuList, 0, null, etcMsgList);
        dlg.setResultCallback(new SingleChoiceDialog.SelectSingleChoiceInterface() {
            @Override
            public void notifySelectedMenu(int selectedIndex) {
                LogHelper.d(TAG, "resultSelectContactInfoForSpeedDial 2 speed dial number[" + menuList.get(selectedIndex) + "]");
                // selectedIndex indexes menuList directly, so it relies on the dialog listing its
                // entries in menuList order.
                saveSpeedDialNumber(menuList.get(selectedIndex));
            }
        });
        dlg.showDlg();

    }

}
