/*
 * Shows the user's MO SMS rooms in a list and lets the user search, open, delete, back up and add
 * contacts for them. Room data comes from the ParseMoSmsRoomManager held by ParseUserManager. The
 * fragment registers itself as that manager's add/remove and update callback while it is visible,
 * and each callback reloads both lists through updateRoomList. A search posts the query over HTTP
 * and fills the manager's search map, which a second list shows over the main one until the search
 * is cleared. New chats open only after a prepaid SMS count check.
 */
package kr.ne.pridania.ParseChat.MoSms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.gun0912.tedpermission.PermissionListener;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.Component.CustomEditText;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.MainMenuUI.Contact.ContactInputManualActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactUtil;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.Contact.ContactsNumInfo;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Sms.SmsAdapter.SmsRoomListAdapter;
import kr.ne.pridania.MainMenuUI.Sms.SmsUtil;
import kr.ne.pridania.ParseChat.Chat.ChatThemeSettingActivity;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FileDownloadHelper;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives room add, delete and update events from the manager, and lets MainActivity ask it first
 * about back presses so an open search can be closed.
 */
public class ParseMoSmsRoomFragment extends Fragment implements ParseMoSmsRoomManager.RoomAddAndRemoveCallback,
                                                                ParseMoSmsRoomManager.RoomUpdatedCallback,
                                                                MainActivity.BackPressedInterface{

    /**
     * Used as the log tag and as the request tag for the backup request, which onStop cancels by
     * this tag.
     */
    private static final String TAG = ParseMoSmsRoomFragment.class.getSimpleName();
    private View mView = null;

    /**
     * Fetched in onCreateView and may be null; most handlers check it first and do nothing, or
     * show a toast, when it is missing.
     */
    private ParseMoSmsRoomManager parseMoSmsRoomManager;

    //region View
    private ProgressBar syncProgressbar;
    /**
     * Main room list, backed by adapter over the manager's UI room list.
     */
    private ListView mainList;
    private TextView empty_room;
    private FloatingActionButton addChatBtn;
    private SmsRoomListAdapter adapter;
    /**
     * Search result list, kept GONE until a search returns and hidden again by clearSearchRoom;
     * while visible, context menu lookups use it instead of mainList.
     */
    private ListView search_room_list;
    /**
     * Replaced with a new adapter on every search response; updateRoomList only uses it while the
     * search list is visible.
     */
    private SmsRoomListAdapter search_adapter;
    private TextView empty_search_room;
    private CustomEditText mCustomEditText;
    /**
     * Kept from onCreateOptionsMenu so showMenu can toggle the delete item later; stays null until
     * the menu is created.
     */
    private Menu mMenu;
    //endregion

    private boolean isDeleteAction = false;
    /**
     * Own SMS number, read once in onCreate. It is sent as from_user in the prepaid count request
     * and is left out of room member names in the context menu title.
     */
    private String mySmsDn;

    /**
     * These values are used as the context menu item order, not the item id, because every item
     * gets the list view's id; onContextItemSelected switches on getOrder().
     */
    private static final int CONTEXT_MENU_SMS_DELETE = 0;
    private static final int CONTEXT_MENU_SMS_BACKUP = 1;
    private static final int CONTEXT_MENU_NUMBER_COPY = 2;
    private static final int CONTEXT_MENU_ADD_CONTACT = 3;

    /**
     * Holds at most one dialog; showProgress replaces the reference and hideProgress dismisses it
     * and sets it to null.
     */
    private ProgressDialog progressDlg = null;

    public static ParseMoSmsRoomFragment newInstance() {
        return new ParseMoSmsRoomFragment();
    }

    public ParseMoSmsRoomFragment(){
    }

    /**
     * setHasOptionsMenu is required for onCreateOptionsMenu and onPrepareOptionsMenu to be called
     * for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate");
        setHasOptionsMenu(true);

        mySmsDn = SharedPreferenceManager.getMySmsDN(getContext());
    }

    /**
     * Hides the delete item when the manager reports zero rooms. It never shows the item again;
     * showMenu does that when rooms appear.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if(parseMoSmsRoomManager != null && parseMoSmsRoomManager.getRoomCount() == 0){
            MenuItem delete_MenuItem = menu.findItem(R.id.menu_delete);
            delete_MenuItem.setVisible(false);
        }
    }

    /**
     * Stores the menu for showMenu and hides delete while no manager exists, because the delete
     * screen works on the manager's rooms.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.parse_mo_sms_fragment_menu, menu);

        mMenu = menu;

        if(parseMoSmsRoomManager == null){
            MenuItem delete_MenuItem = menu.findItem(R.id.menu_delete);
            delete_MenuItem.setVisible(false);
        }
    }

    /**
     * Delete opens a separate selection activity and paint opens theme settings; true is returned
     * for every item, including unknown ones.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_delete){
            Intent intent = new Intent(getContext(), ParseMoSmsRoomDeleteActivity.class);
            startActivity(intent);
        }

        else if(item.getItemId() == R.id.menu_paint){
            Intent intent = new Intent(getContext(), ChatThemeSettingActivity.class);
            startActivity(intent);
        }
        return true;
    }

    /**
     * Fetches the manager anew each time the view is built and registers callbacks before the
     * views exist. updateRoomList runs later, from onResume, so the views are in place by then.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "[onCreateView]");

        parseMoSmsRoomManager = ParseUserManager.getInstance().getParseMoSmsRoomManager();
        // Clears any pending delete flag so a toast from an earlier delete is not shown after the
        // view is rebuilt.
        isDeleteAction = false;
        setParseMoSmsRoomCallback(true);

        mView = inflater.inflate(R.layout.fragment_sms_room_list, container, false);

        syncProgressbar = mView.findViewById(R.id.syncProgressbar);
        mainList = mView.findViewById(R.id.chactting_room_list);
        empty_room = mView.findViewById(R.id.empty_room);
        empty_room.setText(R.string.sms_no_messages);

        addChatBtn = (FloatingActionButton) mView.findViewById(R.id.addChatBtn);

        // A tap opens the room's existing conversation by its room key. Nothing happens without a
        // manager.
        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RoomListInfo selectedRoom = (RoomListInfo) mainList.getAdapter().getItem(position);
                LogHelper.e(TAG, "select room = " + selectedRoom.getRoom_key() + " , myUnread = " + selectedRoom.getMyUnreadMsgCnt());

                if(parseMoSmsRoomManager != null){
                    parseMoSmsRoomManager.startExistedMoSMSActivity(selectedRoom.getRoom_key());
                }
            }
        });

        // With no manager the adapter starts with a null list; updateRoomList then shows the empty
        // label instead.
        adapter = new SmsRoomListAdapter(getContext(), (parseMoSmsRoomManager != null) ? parseMoSmsRoomManager.getUIRoomList() : null);

        mainList.setAdapter(adapter);

        // Three outcomes: no manager gives a toast; an empty or missing sms_dn on the current
        // Parse user gives another toast; otherwise the prepaid count check decides whether the
        // new-chat screen opens. Note that sms_dn here is read from ParseUser, not from mySmsDn.
        addChatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(parseMoSmsRoomManager == null){
                    LogHelper.d(TAG, "addChatBtn click - parseMoSmsRoomManager is null");
                    Toast.makeText(getContext(), R.string.sms_cant_start, Toast.LENGTH_SHORT).show();
                } else{
                    String strSmsDn = ParseUser.getCurrentUser().getString("sms_dn");
                    if(strSmsDn == null || strSmsDn.isEmpty()){
                        LogHelper.d(TAG, "addChatBtn click - sms_dn is null");
                        Toast.makeText(getContext(), R.string.chat_no_sms_dn, Toast.LENGTH_SHORT).show();
                    } else {
                        requestCheckSmsCount();
                    }
                }
            }
        });

        // Both lists get a context menu; onCreateContextMenu tells them apart by the search list's
        // visibility.
        registerForContextMenu(mainList);

        search_room_list = mView.findViewById(R.id.search_room_list);
        search_room_list.setVisibility(View.GONE);

        search_room_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RoomListInfo selectedRoom = (RoomListInfo) search_room_list.getAdapter().getItem(position);
                LogHelper.e(TAG, "select search room = " + selectedRoom.getRoom_key() + " , myUnread = " + selectedRoom.getMyUnreadMsgCnt());

                if(parseMoSmsRoomManager != null){
                    parseMoSmsRoomManager.startExistedMoSMSActivity(selectedRoom.getRoom_key());
                }
            }
        });
        registerForContextMenu(search_room_list);

        empty_search_room = mView.findViewById(R.id.empty_search_room);
        empty_search_room.setVisibility(View.GONE);

        View searchInputWrap = mView.findViewById(R.id.searchWrap);
        searchInputWrap.setVisibility(View.VISIBLE);
        mCustomEditText = mView.findViewById(R.id.searchInputInclude).findViewById(R.id.searchEditInput);
        mCustomEditText.setHint(R.string.chat_search_hint);
        mCustomEditText.setText("");
        // Clearing the field, or leaving only spaces (for example "  " trims to ""), closes search
        // results at once. Typing alone never starts a search; only the IME search action does.
        mCustomEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String filterString = s.toString().trim();
                if(filterString.length() == 0){
                    clearSearchRoom();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Back in the field only hides the keyboard and consumes the event, so the fragment's
        // search state stays as it is.
        mCustomEditText.setOnBackPressListener(new CustomEditText.OnBackPressListener() {
            @Override
            public boolean onBackPress() {
                hideSoftInputKeyboard();
                return true;
            }
        });
        // Handles only the IME search action: non-empty trimmed text starts a server search, empty
        // text closes results. Other actions return false and keep their default handling.
        mCustomEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    hideSoftInputKeyboard();
                    String filterString = v.getText().toString().trim();
                    if(filterString.length() > 0){
                        requestSearchContent(filterString);
                    } else{
                        clearSearchRoom();
                    }

                    return true;
                }

                return false;
            }
        });

        return mView;
    }


    /**
     * Posts the query to the MO content search endpoint with searchType "2", pageSize 100 and skip
     * 0, so at most the first page of 100 results is requested. The progress bar stays visible
     * until notifyResult runs.
     */
    private void requestSearchContent(final String search_txt){
        UserInfo myInfo = DBManager.getInstance(getContext()).selectUserInfo();

        syncProgressbar.setVisibility(View.VISIBLE);

        // A JSONException here is only printed, and the request is still sent with whatever fields
        // were added.
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            postParams.put("user_id", myInfo.user_id);
            postParams.put("searchType", "2");
            postParams.put("searchTxt", search_txt);
            postParams.put("company", myInfo.company);
            postParams.put("pageSize", 100);
            postParams.put("skip", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_MO_CONTENT_SEARCH, postParams);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                // The bar is hidden before the manager check, so it also disappears when the
                // manager has gone away.
                syncProgressbar.setVisibility(View.GONE);
                if(parseMoSmsRoomManager == null){
                    return;
                }

                // Old search rooms are cleared before parsing, so each response replaces the
                // previous results and does not add to them.
                parseMoSmsRoomManager.clearSearchRoomMap();
                try {
                    JSONObject jsonBody = new JSONObject(result);
                    int code = jsonBody.getInt("code");
                    if(code == 200){
                        JSONArray searchArray = jsonBody.getJSONArray("search_list");
                        for(int i = 0 ; i < searchArray.length(); i++){
                            JSONObject item = searchArray.getJSONObject(i);

                            RoomListInfo roomListInfo = new RoomListInfo();
                            // Only entries that parsingRoomInfo accepts are kept. They go into
                            // both the search map and the saved room info map under their room
                            // key.
                            if(parseMoSmsRoomManager.parsingRoomInfo(item, roomListInfo)){
                                parseMoSmsRoomManager.addSearchRoomMap(roomListInfo);
                                parseMoSmsRoomManager.addSearchRoom_in_savedRoomInfoMap(roomListInfo.getRoom_key(), roomListInfo);
                            }
                        }

                        // The empty label follows the raw array length, not the number of entries
                        // that parsed.
                        if(searchArray.length() > 0){
                            empty_search_room.setVisibility(View.GONE);
                        } else{
                            empty_search_room.setVisibility(View.VISIBLE);
                        }
                    } else{
                        empty_search_room.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    empty_search_room.setVisibility(View.VISIBLE);
                }


                // Runs for success, error codes and parse exceptions alike. The search list is
                // always shown afterwards, built from whatever the search map now holds.
                search_adapter = new SmsRoomListAdapter(getContext(), parseMoSmsRoomManager.getUISearchRoomList());
                search_room_list.setAdapter(search_adapter);
                search_room_list.setVisibility(View.VISIBLE);
            }

            @Override
            public void notifyErrorResult() {

            }
        });
    }

    /**
     * Opens a blank MO SMS screen flagged as a newly created room with room type "unknown".
     */
    private void goMoSmsActivity(){
        Intent intent = new Intent(getContext(), ParseMoSmsActivity.class);
        intent.putExtra("isRoomCreated", true);
        intent.putExtra("roomType", "unknown");
        startActivity(intent);
    }

    /**
     * Users who are not prepaid go straight to the new-chat screen. For prepaid users the server
     * returns the remaining SMS count: more than 0 opens the screen, 0 shows a no-count dialog,
     * and a negative value shows a try-later dialog. For example, a count of 3 opens the screen
     * and a count of -1 shows the second dialog.
     */
    private void requestCheckSmsCount(){
        String user_dn = mySmsDn;

        LogHelper.d(TAG, "requestCheckSmsCount");
        if(!SmsUtil.isPrepaidUser(getContext())){
            LogHelper.d(TAG, "no isPrepaidUser");
            goMoSmsActivity();
            return;
        }

        // Disabled while the count request is pending so repeated taps do not start more requests;
        // it is enabled again once the count arrives, whatever the count.
        addChatBtn.setEnabled(false);

        SimpleArrayMap<String, String> params = new SimpleArrayMap<>();
        params.put("from_user", user_dn);
        params.put("type", "SMS");
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        // Request id 101 and the map of params are passed to AsyncSettingsServerHttp, whose result
        // comes back through the GetPrepaidSmsCount callback set below.
        AsyncSettingsServerHttp asyncPrepaidSmsCount = new AsyncSettingsServerHttp(101, params);
        asyncPrepaidSmsCount.setRequestGetPrepaidSmsCount(new AsyncSettingsServerHttp.GetPrepaidSmsCount() {
            @Override
            public void notifySmsCount(int smsCnt) {
                LogHelper.d(TAG, "notifySmsCount = " + smsCnt);

                if(smsCnt > 0){
                    goMoSmsActivity();
                } else if(smsCnt == 0){
                    String message = getString(R.string.sms_sendable_count_0);
                    new AlertDialog.Builder(getActivity(), R.style.AlertDialogeTheme)
                            .setTitle(R.string.common_confirm).setMessage(message).setIcon(R.drawable.ic_alram_yellow_36).setCancelable(true)
                            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {}})
                            .show();
                } else{
                    String message = getString(R.string.sms_cant_using_a_second);
                    new AlertDialog.Builder(getActivity(), R.style.AlertDialogeTheme)
                            .setTitle(R.string.common_confirm).setMessage(message).setIcon(R.drawable.ic_alram_yellow_36).setCancelable(true)
                            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {}})
                            .show();
                }

                addChatBtn.setEnabled(true);
            }
        });
        asyncPrepaidSmsCount.execute();
    }

    /**
     * Picks the row from the search list while it is visible, otherwise from the main list, using
     * the adapter position from the menu info.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        RoomListInfo selectedRoom = (search_room_list.getVisibility() == View.VISIBLE) ? (RoomListInfo) search_room_list.getAdapter().getItem(info.position) :
                (RoomListInfo) mainList.getAdapter().getItem(info.position);

        LayoutInflater minflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customs_alert_title = minflater.inflate(R.layout.layout_custom_context_menu_title, null);
        TextView mTitle = customs_alert_title.findViewById(R.id.chat_context_title);
        // The header shows the room members' names without the own number, or a no-member text
        // when the result is empty.
        String membersName = selectedRoom.getMembersNameExceptMe(mySmsDn);
        if(membersName.isEmpty()){
            membersName = getString(R.string.chat_no_chat_member);
        }
        mTitle.setText(membersName);

        menu.setHeaderView(customs_alert_title);

        // itemId is the list's view id for every entry; the CONTEXT_MENU_ constant goes in the
        // order slot so the selection handler can tell the items apart.
        menu.add(Menu.NONE, v.getId(), CONTEXT_MENU_SMS_DELETE, R.string.common_delete);

        // Backup is offered only when ESP is unsupported and MO SMS backup is supported; the first
        // two branches only log.
        if(FunctionMenu.isSupportESP(getContext())){
            LogHelper.d(TAG, "ESP true.. so do not support MO SMS Backup");
        } else if(FunctionMenu.isSupportMOSMSBackup(getContext()) == false){
            LogHelper.d(TAG, "isSupportMOSMSBackup false.. so do not support MO SMS Backup");
        } else{
            menu.add(Menu.NONE, v.getId(), CONTEXT_MENU_SMS_BACKUP, R.string.common_message_backup);
        }

        menu.add(Menu.NONE, v.getId(), CONTEXT_MENU_NUMBER_COPY, R.string.mo_copy_number);

        // Add contact appears only when the room has a representative number and the customer
        // number holds exactly one entry, e.g. "01012345678" splits into 1 part and shows the
        // item, while "0101,0102" splits into 2 and does not.
        if(selectedRoom.getRepNumber().isEmpty() == false){
            // 번호가 하나일 때만 연락처 추가 메뉴를 보여준다
            String customer_number = selectedRoom.get_customer_number();
            if(customer_number != null && !customer_number.isEmpty()){
                String[] customer_ContactsInfo = customer_number.split(",");
                if(customer_ContactsInfo.length == 1){
                    menu.add(Menu.NONE, v.getId(), CONTEXT_MENU_ADD_CONTACT, R.string.contact_add_new);
                }
            }
        }

    }

    /**
     * Finds the room the same way as onCreateContextMenu and dispatches on the item order set
     * there. Always returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        RoomListInfo selectedRoom = (search_room_list.getVisibility() == View.VISIBLE) ?
                (RoomListInfo) search_room_list.getAdapter().getItem(info.position) :
                (RoomListInfo) mainList.getAdapter().getItem(info.position);


        switch (item.getOrder()){
            case CONTEXT_MENU_SMS_DELETE:
                RoomListInfo selectRoom = selectedRoom;
                new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                        .setTitle(R.string.sms_room_exit_title).setMessage(R.string.sms_room_exit_msg).setIcon(R.drawable.ic_alram_yellow_36).setCancelable(true)
                        .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // The exit request goes out first; then isDeleteAction is set and
                                // the progress shown. notifyRoomDeleted checks that flag to close
                                // the dialog and show the success toast.
                                exitMoSmsRoom(selectRoom);

                                isDeleteAction = true;
                                showProgress(getString(R.string.common_deleting));
                            }})
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}})
                        .show();
                break;

            case CONTEXT_MENU_SMS_BACKUP:
                // From Android Q on, the backup runs directly. Older versions first ask for
                // WRITE_EXTERNAL_STORAGE and back up only if it is granted; a denial is only
                // logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    requestSMSBackup(selectedRoom);
                } else{
                    RoomListInfo tempSelectedRoom = selectedRoom;
                    PermissionListener permissionlistener = new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            requestSMSBackup(tempSelectedRoom);
                        }

                        @Override
                        public void onPermissionDenied(List<String> list) {
                            LogHelper.e(TAG, "onPermissionDenied - " + android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                    };
                    CommUtil.permissionCheck(getActivity(), permissionlistener, null,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                break;

            case CONTEXT_MENU_NUMBER_COPY:

                // Copies the whole customer number string as stored, which may hold several
                // comma-separated numbers.
                CommUtil.copyTextToClipboard(getContext(), selectedRoom.get_customer_number());
                Toast.makeText(getContext(), R.string.chat_copied, Toast.LENGTH_SHORT).show();
                break;

            case CONTEXT_MENU_ADD_CONTACT:
                addNewContactInsert(selectedRoom.get_customer_number());
                break;
        }

        return true;
    }

    /**
     * Strips the extra characters from the number and puts it in a new contact as its single
     * mobile number. It then opens the manual contact input in mode 0 through launcher, so the
     * result comes back to the callback below.
     */
    public void addNewContactInsert(String strCustomerNumber) {
        strCustomerNumber = CommUtil.removeExtraStringInPhoneNumber(strCustomerNumber);

        ContactsInfo contactsInfo = new ContactsInfo();
        ContactsNumInfo contactsNumInfo = new ContactsNumInfo();
        contactsNumInfo.nums = strCustomerNumber;
        contactsNumInfo.num_type = ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType();
        contactsInfo.number_mobile.add(contactsNumInfo);

        Intent intent_new_number = new Intent(getContext(), ContactInputManualActivity.class);
        intent_new_number.putExtra("mode", 0);
        intent_new_number.putExtra("ContactsInfo", contactsInfo);
        launcher.launch(intent_new_number);
    }

    /**
     * Registered as a field initializer, so it exists before the fragment is created, which
     * registerForActivityResult requires. On RESULT_OK it reloads the full contact list and then
     * refreshes the room adapter on the UI thread, so row names can reflect the new contact.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        ManageAllContactInfo.getInstance(getContext()).getAllContactList(getContext(), true, new ManageAllContactInfo.ContactListRequestInterface() {
                            @Override
                            public void notifyContactList(ArrayList<ContactsInfo> contactInfoList) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(adapter != null){
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        }, "ParseSmsRoomFragment onActivityResult");
                    }
                }
            });

    /**
     * Asks the server to build a backup for the room, sending roomid, transaction_time and the
     * token. On code 200 with result "success" it downloads "<room_key>.txt" from UPLOAD_URL. Each
     * branch, including errors and exceptions, ends by hiding the progress dialog, the success
     * branch through the download callback.
     */
    private void requestSMSBackup(RoomListInfo selectedRoom){
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("roomid", selectedRoom.getRoom_key());
            postParams.put("transaction_time", selectedRoom.getCreatedRoomTime());
            postParams.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
            // If the params cannot be built, it returns before the progress dialog is shown, so
            // nothing needs closing.
            return;
        }

        showProgress(getString(R.string.common_message_backup_ing));

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_BACKUP_PARSE_SMS, postParams);
        // Tagged with TAG so onStop can cancel it if the fragment stops while it is pending.
        request.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    String backupResult = jsonObject.getString("result");
                    if(code == 200){
                        if(backupResult.equals("success") == true){
                            String urlPath = ServerAddress.UPLOAD_URL;
                            String filePath = selectedRoom.getRoom_key() + ".txt";
                            FileDownloadHelper downloadHelper = new FileDownloadHelper(getActivity(), urlPath, filePath);
                            // The helper's own progress is turned off because this fragment's
                            // dialog is already showing until downloadCompleated.
                            downloadHelper.setShowProgress(false);
                            downloadHelper.setDownloadCompleatedCallback(new FileDownloadHelper.DownloadCompleatedCallback() {
                                @Override
                                public void downloadCompleated(boolean isSuccess) {
                                    hideProgress();

                                    if(isSuccess){
                                        String message = filePath + " " + getString(R.string.common_saved_in_download_folder);
                                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                    } else{
                                        LogHelper.d(TAG, "downloadCompleated fail");
                                        Toast.makeText(getContext(), R.string.common_cannot_backup, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            downloadHelper.requestDownload();
                        } else{
                            LogHelper.d(TAG, "requestSMSBackup 200 ok but no success result = " + backupResult);
                            Toast.makeText(getContext(), R.string.common_cannot_backup, Toast.LENGTH_SHORT).show();
                            hideProgress();
                        }
                    } else{
                        LogHelper.d(TAG, "requestSMSBackup fail result = " + backupResult);
                        Toast.makeText(getContext(), R.string.common_cannot_backup, Toast.LENGTH_SHORT).show();
                        hideProgress();
                    }
                } catch (Exception e) {
                    hideProgress();
                }
            }

            // When the request fails, the progress dialog shown above is closed.
            @Override
            public void notifyErrorResult() {
                hideProgress();
            }
        });
    }

    /**
     * Wraps the single room key in a JSON array for execExitSmsRoom. Any exception is only logged,
     * and the delete dialog then stays open until onStop.
     */
    private void exitMoSmsRoom(RoomListInfo selectedRoom){
        try {
            JSONArray rooms = new JSONArray();
            rooms.put(selectedRoom.getRoom_key());

            if(parseMoSmsRoomManager != null){
                parseMoSmsRoomManager.execExitSmsRoom(rooms);

            }
        } catch (Exception error) {
            LogHelper.e(TAG, "Error exitMoSmsRoom " + error.getMessage());
        }
    }

    /**
     * true sets this fragment as both manager callbacks and false clears both; with no manager it
     * only logs.
     */
    private void setParseMoSmsRoomCallback(boolean isSetListener){
        if(parseMoSmsRoomManager == null){
            LogHelper.d(TAG, "setParseMoSmsRoomCallback parseMoSmsRoomManager is null");
            return;
        }

        if(isSetListener){
            parseMoSmsRoomManager.setMoSmsRoomAddAndRemoveCallback(this);
            parseMoSmsRoomManager.setMoSmsRoomUpdatedCallback(this);
        } else{
            parseMoSmsRoomManager.setMoSmsRoomAddAndRemoveCallback(null);
            parseMoSmsRoomManager.setMoSmsRoomUpdatedCallback(null);
        }
    }

    /**
     * A failed Parse login only produces a toast; callbacks are still registered and the list is
     * reloaded. The notice service is then sent "exit" for the MO SMS room.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogHelper.d(TAG, "onResume");

        if(ParseUserManager.getInstance().isParseLoginSuccess() == false){
            Toast.makeText(getContext(), R.string.sms_cant_start, Toast.LENGTH_SHORT).show();
        }

        setParseMoSmsRoomCallback(true);
        updateRoomList(); //방목록 생성목록이 변경됐는지 확인
        MessageNoticeService.enterMoSmsRoom(getContext(), "exit");
    }

    /**
     * Clears the callbacks so the manager does not drive this fragment's views while it is not in
     * the foreground; onResume sets them again.
     */
    @Override
    public void onPause() {
        super.onPause();

        setParseMoSmsRoomCallback(false);
    }

    /**
     * Does nothing until the options menu exists or when it has no delete item; otherwise it
     * changes visibility only when the state differs.
     */
    private void showMenu(boolean show){
        if(mMenu == null)
            return;

        MenuItem delete_MenuItem = mMenu.findItem(R.id.menu_delete);
        if(delete_MenuItem == null){
            return;
        }

        if(show){
            if(delete_MenuItem.isVisible() == false){
                delete_MenuItem.setVisible(true);
            }
        } else{
            if(delete_MenuItem.isVisible()){
                delete_MenuItem.setVisible(false);
            }
        }
    }


    /**
     * Posts to the UI thread because manager callbacks may arrive on other threads. It refreshes
     * the search list first, when shown, and then the main list: an empty or null room list hides
     * mainList, shows the empty label and hides the delete item, and a non-empty list does the
     * reverse and gives the adapter the new data.
     */
    public void updateRoomList(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(search_room_list.getVisibility() == View.VISIBLE){
                    ArrayList<RoomListInfo> temp_list = parseMoSmsRoomManager.getUISearchRoomList();
                    if(temp_list.size() == 0){
                        empty_search_room.setVisibility(View.VISIBLE);
                    } else{
                        empty_search_room.setVisibility(View.GONE);
                    }

                    // search_adapter is set when a search response arrives, which is also when the
                    // search list first becomes visible.
                    search_adapter.setNewData(temp_list);
                }

                ArrayList<RoomListInfo> list = (parseMoSmsRoomManager != null) ? parseMoSmsRoomManager.getUIRoomList() : null;
                if(list == null || list.size() == 0){
                    if (mainList != null) {
                        mainList.setVisibility(View.INVISIBLE);
                    }
                    if(empty_room != null){
                        empty_room.setVisibility(View.VISIBLE);
                    }
                    showMenu(false);
                } else {
                    if(empty_room != null){
                        empty_room.setVisibility(View.INVISIBLE);
                    }
                    if(mainList != null){
                        mainList.setVisibility(View.VISIBLE);
                    }
                    showMenu(true);
                    if(adapter != null){
                        adapter.setNewData(list);
                    }
                }


            }
        });
    }

    /**
     * Both this and notifyRoomUpdated only reload the lists; the room id is just logged.
     */
    @Override
    public void notifyRoomAdded(String room_id) {
        LogHelper.d(TAG, "notifyRoomAdded " + room_id);
        updateRoomList();
    }

    @Override
    public void notifyRoomDeleted(ArrayList<String> list) {
        LogHelper.d(TAG, "notifyRoomDeleted " + list.toString());
        updateRoomList();

        // Only a delete started from this fragment's context menu sets the flag, so deletes from
        // elsewhere reload the list without a toast. The flag is cleared at once, so one delete
        // toast is shown per user action.
        if(isDeleteAction){
            isDeleteAction = false;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    Toast.makeText(getContext(), R.string.common_delete_success, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void notifyRoomUpdated(String full_room_id) {
        LogHelper.d(TAG, "notifyRoomUpdated " + full_room_id);
        updateRoomList();
    }

    /**
     * Each call makes a new dialog that cannot be cancelled by the user; only hideProgress, or
     * onStop through it, closes it.
     */
    private void showProgress(String message){
        progressDlg = new ProgressDialog(getActivity());
        progressDlg.setCancelable(false);

        progressDlg.setMessage(message);
        progressDlg.show();
    }

    /**
     * Closes and forgets the dialog only if it is showing, so repeated calls do nothing.
     */
    private void hideProgress(){
        if(progressDlg != null && progressDlg.isShowing()){
            progressDlg.dismiss();
            progressDlg = null;
        }
    }

    /**
     * Cancels pending requests tagged with TAG, such as the backup request, and closes any open
     * dialog so it is not left over when the fragment returns.
     */
    @Override
    public void onStop() {
        super.onStop();
        PridaniaRTCApplication.getInstance().cancelPendingRequests(TAG);
        hideProgress();
    }

    // 키보드 내리기
    private void hideSoftInputKeyboard(){
        // Uses the window token of the currently focused view, then moves focus to the fragment's
        // root view so the search field loses it.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        getView().requestFocus();
    }

    /**
     * While search results are shown, back closes them and empties the field, and true consumes
     * the event; setText("") also fires the text watcher, which clears the search again. Otherwise
     * false leaves the back press to the activity.
     */
    @Override
    public boolean customBackPressed() {
        //검색창 다시 숨기기
        if(search_room_list.getVisibility() == View.VISIBLE){
            clearSearchRoom();
            mCustomEditText.setText("");
            return true;
        }
        return false;
    }

    /**
     * Hides the search list and its empty label and empties the manager's search map, so
     * updateRoomList refreshes only the main list afterwards.
     */
    private void clearSearchRoom(){
        search_room_list.setVisibility(View.GONE);
        empty_search_room.setVisibility(View.GONE);
        if(parseMoSmsRoomManager != null){
            parseMoSmsRoomManager.clearSearchRoomMap();
        }
    }
}
