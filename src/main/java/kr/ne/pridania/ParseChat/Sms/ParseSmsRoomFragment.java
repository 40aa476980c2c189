/*
 * Shows the user's SMS conversations as a pinned ("top fixed") list above a main list, plus a
 * result list that a server-side content search fills and shows over them. Room data comes from
 * the ParseSmsRoomManager held by ParseUserManager. The fragment registers itself as that
 * manager's add/remove and update callback while resumed, and every callback goes through
 * updateRoomList, which refreshes the adapters on the UI thread and toggles the empty text and the
 * delete menu item. Long-pressing a row opens a context menu whose item order encodes both the
 * action and the list it came from. Starting a new conversation first checks the remaining SMS
 * count for prepaid users, and a back press closes an open search before anything else.
 */
package kr.ne.pridania.ParseChat.Sms;

import android.Manifest;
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

public class ParseSmsRoomFragment extends Fragment
        implements ParseSmsRoomManager.RoomAddAndRemoveCallback, ParseSmsRoomManager.RoomUpdatedCallback, MainActivity.BackPressedInterface {
    private static final String TAG = "ParseSmsRoomFragment";
    private View mView = null;
    private SmsRoomListAdapter adapter;
    /**
     * Adapter for the pinned rooms; created in createTopFixedRoomList and refreshed through
     * setNewData in updateTopFixedRoomList.
     */
    private SmsRoomListAdapter fixed_adapter;
    /**
     * Stays null until the first search response arrives, and is replaced by a new adapter on each
     * response; updateRoomList uses it only while the search list is visible.
     */
    private SmsRoomListAdapter search_adapter;
    private ListView mainList;
    private TextView empty_room;
    private FloatingActionButton addChatBtn;
    private ListView fixed_room_list;
    private TextView guide_fixed_chat_room_list;
    private TextView guide_chat_room_list;
    private ListView search_room_list;
    private TextView empty_search_room;
    private CustomEditText mCustomEditText;
    /**
     * May be null, because ParseUserManager can return none; most paths check for null before
     * using it.
     */
    private ParseSmsRoomManager parseSmsRoomManager;
    /**
     * Read once in onCreate. It is the user's own number, passed to getMembersIDToStringExceptMe
     * so that copy and add-contact act on the other party.
     */
    private String mySmsDn;

    private ProgressBar syncProgressbar;
    /**
     * Set when the user confirms a room deletion, so that notifyRoomDeleted knows to close the
     * progress dialog and show the success toast. It is cleared there.
     */
    private boolean isDeleteAction = false;

    /**
     * The progress dialog currently shown for a delete or backup, or null; hideProgress dismisses
     * it and resets it to null.
     */
    private ProgressDialog progressDlg = null;
    /**
     * Kept from onCreateOptionsMenu so that showDeleteOptionMenu can toggle the delete item later;
     * it is null until the menu has been created.
     */
    private Menu mMenu;

    public static ParseSmsRoomFragment newInstance() {
        return new ParseSmsRoomFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate");
    	// Without this flag the host does not call onCreateOptionsMenu, onPrepareOptionsMenu or
    	// onOptionsItemSelected for this fragment.
    	setHasOptionsMenu(true);
        mySmsDn = SharedPreferenceManager.getMySmsDN(getContext());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Only hides the item here; showDeleteOptionMenu shows it again once updateRoomList counts
        // at least one room.
        if (parseSmsRoomManager != null && parseSmsRoomManager.getRoomCount() == 0) {
            menu.findItem(R.id.menu_delete).setVisible(false);
        }
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.parse_sms_fragment_menu, menu);
		mMenu = menu;
		// With no room manager there is nothing to delete, so the item starts hidden.
		if (parseSmsRoomManager == null) {
            menu.findItem(R.id.menu_delete).setVisible(false);
        }
	}

   @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       // Returns true for every item, including ids it does not handle, so no selection reaches
       // other handlers.
       if (item.getItemId() == R.id.menu_delete) {
           startActivity(new Intent(getContext(), ParseSmsRoomDeleteActivity.class));
       } else if (item.getItemId() == R.id.menu_paint) {
           Intent intent = new Intent(getContext(), ChatThemeSettingActivity.class);
           startActivity(intent);
       }
        return true;
   }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "[onCreateView]");
        // The manager is fetched again each time the view is built, and callbacks are registered
        // before the views below exist.
        parseSmsRoomManager = ParseUserManager.getInstance().getParseSmsRoomManager();
        isDeleteAction = false;
        setParseSmsRoomCallback(true);

        mView = inflater.inflate(R.layout.fragment_sms_room_list, container, false);
        syncProgressbar = mView.findViewById(R.id.syncProgressbar);
        mainList = mView.findViewById(R.id.chactting_room_list);
        empty_room = mView.findViewById(R.id.empty_room);
        empty_room.setText(R.string.sms_no_messages);
        addChatBtn = mView.findViewById(R.id.addChatBtn);

        fixed_room_list = mView.findViewById(R.id.fixed_room_list);
        guide_fixed_chat_room_list = mView.findViewById(R.id.guide_fixed_chat_room_list);
        guide_chat_room_list = mView.findViewById(R.id.guide_chat_room_list);
        // Opens the tapped room by its room key; nothing happens if the manager is null.
        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RoomListInfo roomListInfo = (RoomListInfo) mainList.getAdapter().getItem(position);
                LogHelper.e(TAG, "select room = " + roomListInfo.getRoom_key() + " , myUnread = " + roomListInfo.getMyUnreadMsgCnt());
                if (parseSmsRoomManager != null) {
                    parseSmsRoomManager.startExistedSMSActivity(roomListInfo.getRoom_key()); // 존재하는 채팅방으로 입장
                }
            }
        });

        LogHelper.d(TAG, "onCreateView setAdapter");
        // Builds the pinned list and sets the visibility of both guide headers before the main
        // adapter is attached.
        createTopFixedRoomList();

        // Passes null to the adapter when there is no manager, so the main list starts empty.
        adapter = new SmsRoomListAdapter(getContext(), (parseSmsRoomManager != null) ? parseSmsRoomManager.getUIRoomList() : null);
        mainList.setAdapter(adapter);
        addChatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
           public void onClick(View view) {
                if (parseSmsRoomManager == null) {
                    LogHelper.d(TAG, "addChatBtn click - parseSmsRoomManager is null");
                    Toast.makeText(getContext(), R.string.sms_cant_start, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The current Parse user's sms_dn field must be non-empty before the count check
                // runs; otherwise only a toast is shown.
                String sms_dn = ParseUser.getCurrentUser().getString("sms_dn");
                if (sms_dn != null && !sms_dn.isEmpty()) {
                    requestCheckSmsCount();
                } else {
                    LogHelper.d(TAG, "addChatBtn click - sms_dn is null");
                    Toast.makeText(getContext(), R.string.chat_no_sms_dn, Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Registers all three lists for long-press menus, which onCreateContextMenu then builds.
        registerForContextMenu(mainList);

        search_room_list = mView.findViewById(R.id.search_room_list);
        // Hidden until requestSearchContent receives a response; its visibility is the flag that
        // several methods use to decide whether search mode is active.
        search_room_list.setVisibility(View.GONE);
        search_room_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RoomListInfo roomListInfo = (RoomListInfo) search_room_list.getAdapter().getItem(position);
                LogHelper.e(TAG, "select search room = " + roomListInfo.getRoom_key() + " , myUnread = " + roomListInfo.getMyUnreadMsgCnt());
                if (parseSmsRoomManager != null) {
                    parseSmsRoomManager.startExistedSMSActivity(roomListInfo.getRoom_key()); // 존재하는 채팅방으로 입장
                }
            }
        });
        registerForContextMenu(search_room_list);
        empty_search_room = mView.findViewById(R.id.empty_search_room);
        empty_search_room.setVisibility(View.GONE);

        View searchWrap = mView.findViewById(R.id.searchWrap);
        searchWrap.setVisibility(View.VISIBLE);
        View searchInputInclude = mView.findViewById(R.id.searchInputInclude);
        mCustomEditText = searchInputInclude.findViewById(R.id.searchEditInput);
        mCustomEditText.setHint(R.string.chat_search_hint);
        mCustomEditText.setText("");
        mCustomEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing does not start a search. Only clearing the box to blank (whitespace
                // counts as blank) leaves search mode; searches start from the IME search action.
                if (charSequence.toString().trim().length() == 0) {
                    clearSearchRoom();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        mCustomEditText.setOnBackPressListener(new CustomEditText.OnBackPressListener() {
            @Override
            public boolean onBackPress() {
                // Consumes back presses on the search box to close the keyboard, so the fragment's
                // customBackPressed is not reached while the keyboard is open.
                hideSoftInputKeyboard();
                return true;
            }
        });
        mCustomEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
               // A non-blank trimmed query starts a server search and a blank one clears the
               // results; other IME actions return false so default handling still runs.
               if(actionId == EditorInfo.IME_ACTION_SEARCH){
                   hideSoftInputKeyboard();
                   String sText = v.getText().toString().trim();
                   if (sText.length() > 0) {
                       requestSearchContent(sText);
                   } else {
                       clearSearchRoom();
                   }
                   return true;
               }
                return false;
            }
        });

        return mView;
    }

    private void createTopFixedRoomList() {
        // Null when there is no manager. The adapter is then built with null, and the list and
        // both guide headers are hidden.
        ArrayList<RoomListInfo> fixedRoomList = (parseSmsRoomManager != null) ? parseSmsRoomManager.getUITopFixedRoomList() : null;
        fixed_adapter = new SmsRoomListAdapter(getContext(), fixedRoomList);
        fixed_room_list.setAdapter(fixed_adapter);
        // The guide headers are shown only when pinned rooms exist, so section titles appear only
        // when there are two sections to separate.
        if (fixedRoomList == null || fixedRoomList.size() == 0) {
            fixed_room_list.setVisibility(View.GONE);
            guide_fixed_chat_room_list.setVisibility(View.GONE);
            guide_chat_room_list.setVisibility(View.GONE);
        } else {
            fixed_room_list.setVisibility(View.VISIBLE);
            guide_fixed_chat_room_list.setVisibility(View.VISIBLE);
            guide_chat_room_list.setVisibility(View.VISIBLE);
        }
        fixed_room_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RoomListInfo roomListInfo = (RoomListInfo) fixed_room_list.getAdapter().getItem(position);
                LogHelper.d(TAG, "select fixed_room_list = " + roomListInfo.getRoom_key() + " , myUnread = " + roomListInfo.getMyUnreadMsgCnt());
                // Opens the pinned room by its room key.
                parseSmsRoomManager.startExistedSMSActivity(roomListInfo.getRoom_key()); // 존재하는 채팅방으로 입장
            }
        });
        registerForContextMenu(fixed_room_list);
    }

    /**
     * Sends one search request for the first page of results: skip 0 and at most 100 rooms, scoped
     * to the stored user id and company. The response replaces the manager's search map and fills
     * a new search adapter.
     */
    private void requestSearchContent(String searchText) {
        DBManager dbManager = DBManager.getInstance(getContext());
        UserInfo userInfo = dbManager.selectUserInfo() ;

        // The bar is hidden again at the start of the result callback.
        syncProgressbar.setVisibility(View.VISIBLE);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            jsonObject.put("user_id", userInfo.user_id);
            jsonObject.put("searchType", "2");
            jsonObject.put("searchTxt", searchText);
            jsonObject.put("company", userInfo.company);
            jsonObject.put("pageSize", 100);
            jsonObject.put("skip", 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent without a tag, unlike the backup request, which is sent with TAG.
        VolleyHttpRequest request = new VolleyHttpRequest (HttpRequestServerAddress.REQUEST_SMS_CONTENT_SEARCH, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                syncProgressbar.setVisibility(View.GONE);
                // The progress bar is already hidden here, so an early return leaves nothing
                // spinning.
                if (parseSmsRoomManager == null) {
                    return;
                }
                // Earlier results are dropped first, so the list shows only this response.
                parseSmsRoomManager.clearSearchRoomMap();
                try {
                    JSONObject jArray = new JSONObject(result);
                    if (jArray.getInt("code") == 200) {
                        JSONArray search_list = jArray.getJSONArray("search_list");
                        for (int i = 0; i < search_list.length(); i++) {
                            JSONObject jsonObject = search_list.getJSONObject(i);
                            RoomListInfo roomListInfo = new RoomListInfo();
                            // Entries that parsingRoomInfo rejects are skipped. Accepted rooms are
                            // added to the search map and also stored in the saved room info map
                            // under their room key.
                            if (parseSmsRoomManager.parsingRoomInfo(jsonObject, roomListInfo)) {
                                parseSmsRoomManager.addSearchRoomMap(roomListInfo);
                                parseSmsRoomManager.addSearchRoom_in_savedRoomInfoMap(roomListInfo.getRoom_key(), roomListInfo);
                            }
                        }
                        // Uses the raw array length, not the number of parsed rooms. For example,
                        // 3 entries that all fail parsing keep the empty text hidden over an empty
                        // list.
                        if (search_list.length() > 0) {
                            empty_search_room.setVisibility(View.GONE);
                        } else {
                            empty_search_room.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A non-200 code or a parsing exception shows the empty text, but the
                        // search list below is still made visible.
                        empty_search_room.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    empty_search_room.setVisibility(View.VISIBLE);
                }
                // Runs for success and failure alike, and switches the screen into search mode
                // with whatever the manager's search map now holds.
                search_adapter = new SmsRoomListAdapter(getContext(), parseSmsRoomManager.getUISearchRoomList());
                search_room_list.setAdapter(search_adapter);
                search_room_list.setVisibility(View.VISIBLE);
            }
            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * Opens a new conversation screen, flagged as created and with room type "unknown".
     */
    private void goSmsActivity() {
        Intent intentSmsActivity = new Intent(getContext(), ParseSmsActivity.class);
        intentSmsActivity.putExtra("isRoomCreated", true);
        intentSmsActivity.putExtra("roomType", "unknown");
        startActivity(intentSmsActivity);
    }

    /**
     * Non-prepaid users go straight to the new conversation screen. Prepaid users first get their
     * SMS count from the server, and what happens next depends on the count returned.
     */
    private void requestCheckSmsCount() {
        LogHelper.d(TAG, "requestCheckSmsCount");
        if (!SmsUtil.isPrepaidUser(getContext())) {
            LogHelper.d(TAG, "no isPrepaidUser");
            goSmsActivity();
        } else {
            // Disabled while the count request is pending so repeated taps do not send several
            // requests. It is enabled again at the end of the callback for every count value.
            addChatBtn.setEnabled(false);
            SimpleArrayMap<String, String> args = new SimpleArrayMap<>();
            args.put("from_user", mySmsDn);
            args.put("type", "SMS");
            args.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            AsyncSettingsServerHttp asyncSettingsServerHttp = new AsyncSettingsServerHttp(101, args);
            asyncSettingsServerHttp.setRequestGetPrepaidSmsCount(new AsyncSettingsServerHttp.GetPrepaidSmsCount() {
                @Override
                public void notifySmsCount(int total) {
                    LogHelper.d(TAG, "notifySmsCount = " + total);
                    // Counts above zero open the screen, exactly zero shows the "nothing left to
                    // send" notice, and negative counts show the "cannot use" notice.
                    if (total > 0) {
                        goSmsActivity();
                    } else if (total == 0) {
                        new AlertDialog.Builder(getActivity(), R.style.AlertDialogeTheme)
                                .setTitle(R.string.common_confirm)//알림창 제목
                                .setMessage(R.string.sms_sendable_count_0)
                                .setIcon(R.drawable.ic_alram_yellow_36)//알림창 아이콘
                                .setCancelable(true)
                                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    } else {
                        new AlertDialog.Builder(getActivity(), R.style.AlertDialogeTheme)
                                .setTitle(R.string.common_confirm)//알림창 제목
                                .setMessage(getString(R.string.sms_cant_using_a_second))
                                .setIcon(R.drawable.ic_alram_yellow_36)//알림창 아이콘
                                .setCancelable(true)
                                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }

                    addChatBtn.setEnabled(true);
                }
            });

            asyncSettingsServerHttp.execute();
        }
    }

    /**
     * Chooses the long-pressed room and adds its menu items. Each item uses group 0, the pressed
     * list's view id as item id, and an action code as its order, which onContextItemSelected
     * reads back.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // 선택한 아이템을 찾아오는 방법
        RoomListInfo listItem = null;
        // While search results are visible, the row is taken from the search adapter whatever view
        // was pressed. Long-pressing a search row therefore gets the main-list codes, because its
        // view id is not fixed_room_list.
        if (search_room_list.getVisibility() == View.VISIBLE) {
            listItem = (RoomListInfo) search_room_list.getAdapter().getItem(info.position);
        } else {
            if (R.id.chactting_room_list == v.getId()) {
                listItem = (RoomListInfo) mainList.getAdapter().getItem(info.position);
            } else if (R.id.fixed_room_list == v.getId()) {
                listItem = (RoomListInfo) fixed_room_list.getAdapter().getItem(info.position);
            }
        }

        // No room was resolved, for example when the pressed view is none of the known lists, so
        // no items are added.
        if (listItem == null) return;

        // Unset Top Fixed
        if (R.id.fixed_room_list == v.getId()) {
            // Pinned rows get codes from 10 upward and other rows get codes below 10; this split
            // is how the selection handler knows which list to read.
            menu.add(0, v.getId(), CONTEXT_MENU_UNSET_FIX, R.string.chat_unset_top_fixed);
        } else {
            menu.add(0, v.getId(), CONTEXT_MENU_SET_FIX, R.string.chat_set_top_fixed);
        }

        // delete
        if (R.id.fixed_room_list == v.getId()) {
            menu.add(0, v.getId(), CONTEXT_MENU_FIXED_SMS_DELETE, R.string.common_delete);
        } else {
            menu.add(0, v.getId(), CONTEXT_MENU_SMS_DELETE, R.string.common_delete);
        }

        // Backup is offered only when FunctionMenu.isSupportESP returns false.
        if (!FunctionMenu.isSupportESP(getContext())) {
            if (R.id.fixed_room_list == v.getId()) {
                menu.add(0, v.getId(), CONTEXT_MENU_FIXED_SMS_BACKUP, R.string.common_message_backup);
            } else {
                menu.add(0, v.getId(), CONTEXT_MENU_SMS_BACKUP, R.string.common_message_backup);
            }
        }

        if (R.id.fixed_room_list == v.getId()) {
            menu.add(0, v.getId(), CONTEXT_MENU_FIXED_NUMBER_COPY, R.string.mo_copy_number);
        } else {
            menu.add(0, v.getId(), CONTEXT_MENU_NUMBER_COPY, R.string.mo_copy_number);
        }

        // One is subtracted for the user. For example, a member count of 2 gives 1, so the room is
        // one-to-one and add-contact may be offered.
        int memberCnt = listItem.getMemberCnt() -1;
        if (memberCnt <= 1) {
            // 1:1 상대방인 경우
            String senser = listItem.getMembersIDToStringExceptMe(mySmsDn);
            // Add-contact appears only when the other party's number has no name in the contact
            // map.
            String nameFromContacts = ManageAllContactInfo.getInstance(getContext()).getNameFromNumberToNameHashMap(senser);
            if (nameFromContacts == null) {
                if (R.id.fixed_room_list == v.getId()) {
                    menu.add(0, v.getId(), CONTEXT_MENU_FIXED_ADD_CONTACT, R.string.contact_add_new);
                } else {
                    menu.add(0, v.getId(), CONTEXT_MENU_ADD_CONTACT, R.string.contact_add_new);
                }
            }
        }
    }
    /**
     * Item order values for the main and search lists; each pinned-list code is the same action
     * plus 10.
     */
    private static final int CONTEXT_MENU_SET_FIX = 0;
    private static final int CONTEXT_MENU_SMS_DELETE = 1;
    private static final int CONTEXT_MENU_SMS_BACKUP = 2;
    private static final int CONTEXT_MENU_NUMBER_COPY = 3;
    private static final int CONTEXT_MENU_ADD_CONTACT = 4;

    private static final int CONTEXT_MENU_UNSET_FIX = 10;
    private static final int CONTEXT_MENU_FIXED_SMS_DELETE = 11;
    private static final int CONTEXT_MENU_FIXED_SMS_BACKUP = 12;
    private static final int CONTEXT_MENU_FIXED_NUMBER_COPY = 13;
    private static final int CONTEXT_MENU_FIXED_ADD_CONTACT = 14;
    /**
     * Reads the action code from the item's order. The row comes from the search list if it is
     * visible, otherwise from the pinned list when the code is 10 or more, otherwise from the main
     * list. For example, delete on a pinned row has order 11 and reads fixed_room_list.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // 선택된 항목을 알아내는 정보를 얻어옵니다.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        RoomListInfo listInfo = null;
        int id = item.getOrder();
        if (search_room_list.getVisibility() == View.VISIBLE) {
            listInfo = (RoomListInfo) search_room_list.getAdapter().getItem(info.position);
        } else {
            if (id >= CONTEXT_MENU_UNSET_FIX) {
                listInfo = (RoomListInfo) fixed_room_list.getAdapter().getItem(info.position);
            } else {
                listInfo = (RoomListInfo) mainList.getAdapter().getItem(info.position);
            }
        }

        // 선택된 아이템의 아이디값을 이용합니다.
        if (id == CONTEXT_MENU_SMS_DELETE || id == CONTEXT_MENU_FIXED_SMS_DELETE) {
            // 채팅방 나가기
            final RoomListInfo finalListInfo = listInfo;
            // Deletion asks the manager to exit the room. The progress dialog stays up until
            // notifyRoomDeleted sees isDeleteAction, or until onStop closes it.
            new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                    .setTitle(R.string.sms_room_exit_title)//알림창 제목
                    .setMessage(R.string.sms_room_exit_msg)
                    .setIcon(R.drawable.ic_alram_yellow_36)//알림창 아이콘
                    .setCancelable(true)
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){
                            exitSmsRoom(finalListInfo);
                            isDeleteAction = true;
                            showProgress(getString(R.string.common_deleting));
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){
                        }
                    })
                    .show();
        } else if (id == CONTEXT_MENU_SMS_BACKUP || id == CONTEXT_MENU_FIXED_SMS_BACKUP) {
            // Q 미만에서는 메세지 백업에 저장소 쓰기 권한 필요
            final RoomListInfo finalListInfo1 = listInfo;
            // From Android Q upward the backup runs at once. Below Q, WRITE_EXTERNAL_STORAGE must
            // be granted first, and a denial only logs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                requestSMSBackup(finalListInfo1);

            } else {
                PermissionListener permissionlistener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        requestSMSBackup(finalListInfo1);

                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        LogHelper.e(TAG, "onPermissionDenied - WRITE_EXTERNAL_STORAGE");
                     }
                };
                CommUtil.permissionCheck(getActivity(), permissionlistener, null,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        } else if (id == CONTEXT_MENU_SET_FIX) {
            // Top Fixed 선언
            setTopFixedRoom(listInfo);
        } else if (id == CONTEXT_MENU_UNSET_FIX) {
            // Top Fixed 해제
            unSetTopFixedRoom(listInfo);
        } else if (id == CONTEXT_MENU_NUMBER_COPY || id == CONTEXT_MENU_FIXED_NUMBER_COPY) {
            // Copies the member ids other than the user's own number to the clipboard.
            String senser = listInfo.getMembersIDToStringExceptMe(mySmsDn);
            CommUtil.copyTextToClipboard(getContext(), senser);
            Toast.makeText(getContext(), R.string.chat_copied, Toast.LENGTH_SHORT).show();
        } else if (id == CONTEXT_MENU_ADD_CONTACT || id == CONTEXT_MENU_FIXED_ADD_CONTACT) {
            // 1:1 인 경우
            String senser = listInfo.getMembersIDToStringExceptMe(mySmsDn);
            // 신규 연락서 입력 화면으로 이동;
            addNewContactInsert(senser);
        }
        return true;
    }

    /**
     * Maps the manager's result to a toast: -3 unknown room, -2 pin limit reached, -1 already
     * pinned, 1 done. Any other value keeps the generic error text, and the lists refresh only on
     * 1.
     */
    private void setTopFixedRoom(RoomListInfo listInfo) {
        int result = -99;
        String toastMsg = getString(R.string.common_error_happend);
        if (parseSmsRoomManager != null) {
            result = parseSmsRoomManager.setTopFixedRoom(listInfo.getRoom_key());
            switch (result) {
                case -3:
                    // A literal English message rather than a string resource.
                    toastMsg = "unknown Room info";
                    break;
                case -2:
                    toastMsg = getString(R.string.top_fixed_max_reg);
                    break;
                case -1:
                    toastMsg = getString(R.string.top_fixed_already_existed);
                    break;
                case 1:
                    toastMsg = getString(R.string.top_fixed_reg_complete);
                    break;
            }
            Toast.makeText(getContext(), toastMsg, Toast.LENGTH_SHORT).show();
            if (result == 1) {
                updateRoomList();
            }
        }
    }

    /**
     * Only -3 and 1 have their own messages; every other result shows the generic error. The lists
     * refresh only on success.
     */
    private void unSetTopFixedRoom(RoomListInfo listInfo) {
        int result = -99;
        String toastMsg = getString(R.string.common_error_happend);
        if (parseSmsRoomManager != null) {
            result = parseSmsRoomManager.unSetTopFixedRoom(listInfo.getRoom_key());
            switch (result) {
                case -3:
                    toastMsg = "unknown Room info";
                    break;
                case 1:
                    toastMsg = getString(R.string.top_fixed_unreg_complete);
                    break;
            }
            Toast.makeText(getContext(), toastMsg, Toast.LENGTH_SHORT).show();
            if (result == 1) {
                updateRoomList();
            }
        }
    }

    /**
     * Opens the manual contact screen in mode 0, prefilled with one mobile number that
     * CommUtil.removeExtraStringInPhoneNumber has reduced from the member string. The result
     * arrives in launcher.
     */
    public void addNewContactInsert(String senser) {
        String result = CommUtil.removeExtraStringInPhoneNumber(senser);
        // 신규 연락서 등록 화면 표시
        ContactsInfo contactsInfo = new ContactsInfo();
        ContactsNumInfo contactsNumInfo = new ContactsNumInfo();
        contactsNumInfo.nums = result;
        contactsNumInfo.num_type = ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType();
        contactsInfo.number_mobile.add(contactsNumInfo);
        Intent intentContactsInput = new Intent(getContext(), ContactInputManualActivity.class);
        intentContactsInput.putExtra("mode", 0);
        intentContactsInput.putExtra("ContactsInfo", contactsInfo);
        launcher.launch(intentContactsInput);
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called while the
     * fragment is being initialized, before it is created. On RESULT_OK it reloads all contacts,
     * with the flag set to true, and redraws the main list on the UI thread once the reload
     * reports back.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult activityResult) {
                if (activityResult.getResultCode() == Activity.RESULT_OK) {
                    ManageAllContactInfo.getInstance(getContext()).getAllContactList(getContext(), true, new ManageAllContactInfo.ContactListRequestInterface() {
                        @Override
                        public void notifyContactList(ArrayList<ContactsInfo> contactsList) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (adapter != null) {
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
     * Asks the server to back up one room, identified by its key and creation time. On success it
     * downloads "<room key>.txt" from the upload URL and reports the result in a toast. The
     * progress dialog opened here is closed on every completion path.
     */
    private void requestSMSBackup(final RoomListInfo restoreRoomInfo) {
        JSONObject parms = new JSONObject();
        try {
            parms.put("roomid", restoreRoomInfo.getRoom_key());
            parms.put("transaction_time", restoreRoomInfo.getCreatedRoomTime());
            parms.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
            // Returns before showing the dialog, so a JSON failure leaves no progress open.
            return ;
        }
        showProgress(getString(R.string.common_message_backup_ing));

        VolleyHttpRequest request = new VolleyHttpRequest (HttpRequestServerAddress.REQUEST_BACKUP_PARSE_SMS, parms);
        // Tagged with TAG so that onStop's cancelPendingRequests(TAG) applies to it.
        request.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject resultJsonObject = new JSONObject(result);
                    final int code = resultJsonObject.getInt("code");
                    String msg = resultJsonObject.getString("result");
                    // Only code 200 together with the result text "success" starts the download;
                    // both other branches show the cannot-backup toast.
                    if (code == 200) {
                        // 백업 성공
                        if (msg.equals("success")) {
                            // download txt file
                            String fileUri = ServerAddress.UPLOAD_URL;
                            final String requestDownloadFileName = restoreRoomInfo.getRoom_key() + ".txt";

                            FileDownloadHelper fileDownloadHelper = new FileDownloadHelper(getActivity(), fileUri, requestDownloadFileName);
                            // The helper's own progress is turned off because this fragment's
                            // dialog stays up until downloadCompleated hides it.
                            fileDownloadHelper.setShowProgress(false);
                            fileDownloadHelper.setDownloadCompleatedCallback(new FileDownloadHelper.DownloadCompleatedCallback() {
                                @Override
                                public void downloadCompleated(boolean complete) {
                                    hideProgress();
                                    if (complete) {
                                        String strBackupOK = requestDownloadFileName + " " + getString(R.string.common_saved_in_download_folder);
                                        Toast.makeText(getContext(), strBackupOK, Toast.LENGTH_SHORT).show();
                                    } else {
                                        LogHelper.d(TAG, "downloadCompleated fail");
                                        Toast.makeText(getContext(), R.string.common_cannot_backup, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            fileDownloadHelper.requestDownload();
                        } else {
                            LogHelper.d(TAG, "requestChatBackup 200 ok but no success result = " + msg);
                            Toast.makeText(getContext(), R.string.common_cannot_backup, Toast.LENGTH_SHORT).show();
                            hideProgress();
                        }

                    } else {
                        LogHelper.d(TAG, "requestChatBackup fail result = " + msg);
                        Toast.makeText(getContext(), R.string.common_cannot_backup, Toast.LENGTH_SHORT).show();
                        hideProgress();
                    }
                } catch (Exception e) {
                    // A malformed response only closes the dialog, with no toast.
                    hideProgress();
                }
            }

            @Override
            public void notifyErrorResult() {
                Toast.makeText(getContext(), R.string.common_cannot_backup, Toast.LENGTH_SHORT).show();
                hideProgress();
            }
        });
    }


    /**
     * Wraps the single room key in a JSON array, the form execExitSmsRoom accepts. Any exception
     * is logged rather than thrown, and the caller still shows the deleting dialog.
     */
    private void exitSmsRoom(RoomListInfo roomListInfo) {
        try {
            JSONArray roomArr = new JSONArray();
            roomArr.put(roomListInfo.getRoom_key());
            if (parseSmsRoomManager != null) {
                parseSmsRoomManager.execExitSmsRoom(roomArr);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "Error exitSmsRoom " + e.getMessage());
        }
    }

    /**
     * Registering with true and clearing with false are paired in onResume and onPause, so room
     * changes reach the fragment only while it is resumed. A null manager makes this a no-op.
     */
    private void setParseSmsRoomCallback(boolean set) {
        if (parseSmsRoomManager == null) {
            LogHelper.d(TAG, "setParseSmsRoomCallback parseSmsRoomManager is null");
            return;
        }

        if (set) {
            parseSmsRoomManager.setSmsRoomAddAndRemoveCallback(this);
            parseSmsRoomManager.setSmsRoomUpdatedCallback(this);
        } else {
            parseSmsRoomManager.setSmsRoomAddAndRemoveCallback(null);
            parseSmsRoomManager.setSmsRoomUpdatedCallback(null);
        }
	}

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.d(TAG, "onResume");
        // A failed Parse login only warns; registration and the refresh below still run.
        if (!ParseUserManager.getInstance().isParseLoginSuccess()) {
            Toast.makeText(getContext(), R.string.sms_cant_start, Toast.LENGTH_SHORT).show();
        }
        setParseSmsRoomCallback(true);
        // Changes made while paused were not delivered, so the lists are rebuilt on every resume.
        updateRoomList();

        MessageNoticeService.enterSmsRoom(getContext(), "exit");
    }

    @Override
    public void onPause() {
        super.onPause();
        setParseSmsRoomCallback(false);
    }

    /**
     * Does nothing before the options menu exists or when it lacks the delete item. Otherwise it
     * changes visibility only when it differs from the requested state.
     */
    private void showDeleteOptionMenu(boolean show) {
        if (mMenu == null) {
            return;
        }

        MenuItem itmeDelte = mMenu.findItem(R.id.menu_delete);
        if (itmeDelte ==  null) {
            return;
        }
        if (show) {
            if (!itmeDelte.isVisible()) {
                itmeDelte.setVisible(true);
            }
        } else {
            if (itmeDelte.isVisible()) {
                itmeDelte.setVisible(false);
            }
        }
    }

    /**
     * Posts to the UI thread so the manager's callbacks can call it. It refreshes search results
     * while they are visible, then the pinned and main lists, and uses their combined size for the
     * delete item and the empty text.
     */
    public void updateRoomList() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (search_room_list.getVisibility() == View.VISIBLE) {
                    // 검색 리스트 업데이트
                    ArrayList<RoomListInfo> searchList = parseSmsRoomManager.getUISearchRoomList();
                    if (searchList.size() == 0) {
                        empty_search_room.setVisibility(View.VISIBLE);
                    } else {
                        empty_search_room.setVisibility(View.GONE);
                    }
                    search_adapter.setNewData(searchList);
                }

                // For example, 2 pinned rooms and 0 normal rooms sum to 2, so delete stays visible
                // and the empty text stays hidden while the main list itself is gone.
                int topSize = updateTopFixedRoomList();
                int normalSize = updateChatRoomList();
                if (topSize + normalSize > 0) {
                    showDeleteOptionMenu(true);
                    showEmptyText(false);
                } else {
                    showDeleteOptionMenu(false);
                    showEmptyText(true);
                }
            }
        });
    }

    /**
     * Returns the number of pinned rooms shown, 0 when there is no manager or no pinned room. It
     * hides or shows the list and both guide headers to match.
     */
    private int updateTopFixedRoomList() {
        ArrayList<RoomListInfo> fixed_list = (parseSmsRoomManager != null) ? parseSmsRoomManager.getUITopFixedRoomList() : null;
        if (fixed_list == null || fixed_list.size() == 0) {
            if (fixed_room_list != null) {
                fixed_room_list.setVisibility(View.GONE);
            }
            guide_fixed_chat_room_list.setVisibility(View.GONE);
            guide_chat_room_list.setVisibility(View.GONE);
            return 0;
        } else {
            if (fixed_room_list != null) {
                fixed_room_list.setVisibility(View.VISIBLE);
            }
            if (fixed_adapter != null) {
                fixed_adapter.setNewData(fixed_list);
            }
            guide_fixed_chat_room_list.setVisibility(View.VISIBLE);
            guide_chat_room_list.setVisibility(View.VISIBLE);
            return fixed_list.size();
        }
    }

    /**
     * Returns the main room count, 0 with no manager. An empty result hides the list and leaves
     * the adapter's old data in place.
     */
    private int updateChatRoomList() {
        ArrayList<RoomListInfo> roomList = (parseSmsRoomManager != null) ? parseSmsRoomManager.getUIRoomList(true) : null;
        if (roomList == null || roomList.size() == 0) {
            if (mainList != null) {
                mainList.setVisibility(View.GONE);
            }
            return 0;
        } else {
            if (mainList != null) {
                mainList.setVisibility(View.VISIBLE);
            }
            if (adapter != null) {
                adapter.setNewData(roomList);
            }
            return roomList.size();
        }
    }

    /**
     * True shows the no-messages text and false hides it; nothing happens before the view exists.
     */
    private void showEmptyText(boolean intro) {
        if (empty_room != null) {
            if (intro) {
                empty_room.setVisibility(View.VISIBLE);
            } else {
                empty_room.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void notifyRoomAdded(String roomkey) {
        LogHelper.d(TAG, "notifyRoomAdded " + roomkey);
        updateRoomList();
    }

    @Override
    public void notifyRoomDeleted(String roomkey) {
        LogHelper.d(TAG, "notifyRoomDeleted " + roomkey);
        updateRoomList();
        // Only deletions confirmed in this fragment close the dialog and show the success toast;
        // deletions from elsewhere just refresh the lists.
        if (isDeleteAction) {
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
    public void notifyRoomUpdated(String roomkey) {
        LogHelper.d(TAG, "notifyRoomUpdated " + roomkey);
        updateRoomList();
    }

    private void showProgress(String msg) {
        // Not cancelable, so the user cannot dismiss it while a delete or backup is running; only
        // hideProgress closes it.
        progressDlg = new ProgressDialog(getActivity());
        progressDlg.setCancelable(false);
        progressDlg.setMessage(msg);
        progressDlg.show();
    }

    private void hideProgress() {
        // Reset to null after dismissing, so repeated calls from several completion paths are
        // harmless.
        if (progressDlg !=null && progressDlg.isShowing()){
            progressDlg.dismiss();
            progressDlg = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the pending requests tagged TAG and closes any open progress dialog when the
        // fragment stops.
        PridaniaRTCApplication.getInstance().cancelPendingRequests(TAG);
        hideProgress();
    }

    private void hideSoftInputKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes the keyboard for the focused view's window, then moves focus to the fragment's
        // root so the search box loses it.
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        getView().requestFocus();
    }

    @Override
    public boolean customBackPressed() {
        // While search results are showing, back closes them and empties the search box and
        // consumes the press. Otherwise it returns false so the activity handles back.
        if (search_room_list.getVisibility() == View.VISIBLE) {
            clearSearchRoom();
            mCustomEditText.setText("");
            return true;
        }
        return false;
    }

    /**
     * Hides the result list and its empty text and drops the manager's search map. The search
     * adapter and the text box are left as they are.
     */
    private void clearSearchRoom() {
        search_room_list.setVisibility(View.GONE);
        empty_search_room.setVisibility(View.GONE);
        if (parseSmsRoomManager != null) {
            parseSmsRoomManager.clearSearchRoomMap();
        }
    }
}
