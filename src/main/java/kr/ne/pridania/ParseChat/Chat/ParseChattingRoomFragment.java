/*
 * Shows the user's chat rooms in two lists, pinned rooms on top and regular rooms below, both read
 * from the room manager held by the user-manager singleton, and lets the user open, create, pin,
 * unpin, leave, rename, back up and mute rooms. The fragment registers itself with the manager for
 * room add, delete and update events in onCreateView and onResume, and releases those callbacks in
 * onPause. Each event calls updateRoomList, which re-reads both lists on the UI thread and sets
 * the visibility of the lists, the guide headers, the delete menu item and the empty-room text.
 * When the fragment arguments contain "file_type", the fragment runs in share mode. In that mode,
 * picking or creating a room passes the arguments on to the manager and finishes the host
 * activity. Renaming and backup send JSON requests to the server, and a successful backup then
 * downloads a text file while a progress dialog is shown.
 */
package kr.ne.pridania.ParseChat.Chat;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.gun0912.tedpermission.PermissionListener;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChattingMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter.ChattingRoomListAdapter;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAddMemberActivity2;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.Util.ChatRoomPushNotifySharedPreferences;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FileDownloadHelper;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both room-manager callback interfaces so that setParseChatRoomCallback can pass this
 * fragment itself to the manager as the listener.
 */
public class ParseChattingRoomFragment extends Fragment implements ParseChatRoomManager.RoomAddAndRemoveCallback, ParseChatRoomManager.RoomUpdatedCallback {

    /**
     * Besides tagging log lines, the same value tags outgoing server requests, and onStop cancels
     * pending requests by it.
     */
    private static final String TAG = ParseChattingRoomFragment.class.getSimpleName();
    /**
     * Fetched in onCreateView and may be null. When it is null, the pinned list gets an empty
     * list, the main adapter gets null, and clicks only log or do nothing.
     */
    private ParseChatRoomManager parseChatRoomManager;
    private View mView = null;
    private ListView mainList;
    private ListView fixed_room_list;

    private TextView guide_fixed_chat_room_list;
    private TextView guide_chat_room_list;


    private FloatingActionButton addChatBtn;
    private TextView empty_room;
    private String myID;
    /**
     * Saved in onCreateOptionsMenu so that showDeleteOptionMenu can toggle the delete item later.
     * It stays null until the options menu has been created.
     */
    private Menu mMenu;

    /**
     * Set in onCreate when the arguments contain "file_type". It routes room selection through the
     * share-action manager calls, which receive getArguments(), and it keeps the delete menu item
     * hidden.
     */
    private boolean fromShareAction = false;

    public static ParseChattingRoomFragment newInstance() {
        return new ParseChattingRoomFragment();
    }

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment is created. It receives the result of the member picker started by
     * addChatBtn.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent aIntent = result.getData();
                        // Placeholder title. When the result intent exists it is replaced by the
                        // "title" extra, which can be null if that extra is absent.
                        String title = "unknown";
                        if (aIntent != null) {
                            title = aIntent.getStringExtra("title");

                            // The number of picked ids decides the room kind: exactly one id opens
                            // a single chat, and any other count opens a group chat. For example,
                            // ["a"] goes to goSingleChatRoom and ["a","b"] goes to
                            // goMultipleChatRoom.
                            ArrayList<String> result_add_member = aIntent.getStringArrayListExtra("result_add_member");
                            if (parseChatRoomManager != null) {
                                // 개인 or 그룹 채팅 여부 판단
                                if (result_add_member.size() == 1) {
                                    // 개인 채팅
                                    LogHelper.d(TAG, "single chat " + result_add_member.toString());
                                    // Only the member id is known here, so the remaining
                                    // constructor arguments are 0 and empty strings.
                                    ChattingMemberInfo info = new ChattingMemberInfo(result_add_member.get(0), 0, "", "");
                                    if (fromShareAction) {
                                        // In share mode the fragment arguments carrying the shared
                                        // file go to the manager, and the host activity is
                                        // finished right after the hand-off.
                                        parseChatRoomManager.goSingleChatRoomForShareAction(info, getArguments(), title);
                                        getActivity().finish();
                                    } else {
                                        parseChatRoomManager.goSingleChatRoom(info, title);
                                    }
                                } else {
                                    // 그룹 채팅
                                    LogHelper.d(TAG, "multi chat " + result_add_member.toString());
                                    if (fromShareAction) {
                                        parseChatRoomManager.startCreateMultiChatActivityForShareAction(result_add_member, getArguments(), title);
                                        getActivity().finish();
                                    } else {
                                        parseChatRoomManager.goMultipleChatRoom(result_add_member, title);
                                    }
                                }
                            }
                        }
                    }
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate");

        Bundle data = getArguments();

        // The presence of the "file_type" key alone switches on share mode. Its value is not read
        // here.
        if (data != null && data.containsKey("file_type")) {
            LogHelper.d(TAG, "come from FileShareByChatActivity for file");
            fromShareAction = true;
        }
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu would not be invoked for
        // this fragment.
        setHasOptionsMenu(true);
        // The local user id is read once from the local database. It is sent as "from_user" when a
        // room title is changed.
        myID = DBManager.getInstance(getContext()).selectUserInfo().user_id;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Only hides the delete item, either when the manager reports zero rooms or in share mode.
        // Making it visible again is left to showDeleteOptionMenu.
        if ((parseChatRoomManager != null && parseChatRoomManager.getRoomCount() == 0) || fromShareAction) {
            menu.findItem(R.id.menu_delete).setVisible(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.chat_fragment_menu, menu);
        // Keeps the menu so that later list refreshes can show or hide the delete item without a
        // menu rebuild.
        mMenu = menu;
        // 채팅방 관리자가 없으면 삭제 버튼 숨김
        if (parseChatRoomManager == null) {
            menu.findItem(R.id.menu_delete).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_delete) {
            startActivity(new Intent(getContext(), ParseChattingRoomDeleteActivity.class));
        }
        else if(item.getItemId() == R.id.menu_paint){
            startActivity(new Intent(getContext(), ChatThemeSettingActivity.class));
        }
        // Consumes every selection, including items that match neither branch.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogHelper.d(TAG, "[onCreateView]");
        // Fetched each time the view is created, so a recreated view binds to whatever manager the
        // singleton holds at that moment.
        parseChatRoomManager = ParseUserManager.getInstance().getParseChatRoomManager();

        // Registers right away so that room events arriving before onResume still refresh the
        // lists. onResume registers again after onPause has cleared the callbacks.
        setParseChatRoomCallback(true);

        mView = inflater.inflate(R.layout.fragment_chatting, container, false);
        mainList = mView.findViewById(R.id.chactting_room_list);
        empty_room = mView.findViewById(R.id.empty_room);
        addChatBtn = mView.findViewById(R.id.addChatBtn);

        fixed_room_list = mView.findViewById(R.id.fixed_room_list);

        guide_fixed_chat_room_list = mView.findViewById(R.id.guide_fixed_chat_room_list);
        guide_chat_room_list = mView.findViewById(R.id.guide_chat_room_list);

        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The item is taken from the parent's adapter, which is main_adapter here, and the
                // row position is used to look up the room key.
                RoomListInfo info = (RoomListInfo) ((ListView) parent).getAdapter().getItem(position);
                LogHelper.d(TAG, "select room = " + info.getRoom_key() + " , myUnread = " + info.getMyUnreadMsgCnt());

                if (parseChatRoomManager != null) {
                    if (fromShareAction) {
                        // Share mode opens the existing room with the shared-file arguments and
                        // then closes the host activity.
                        parseChatRoomManager.startExistedChatActivityForShareAction(info.getRoom_key(), getArguments());
                        getActivity().finish();
                    } else {
                        parseChatRoomManager.startExistedChatActivity(info.getRoom_key());
                    }
                }
            }
        });

        LogHelper.d(TAG, "onCreateView setAdapter");

        // Builds the pinned list and sets fixed_adapter before the main adapter exists. It also
        // decides whether the guide headers are visible.
        createTopFixedRoomList();

        // getUIRoomList(true) is called the same way in updateChatRoomList, so the first fill and
        // later refreshes use the same room selection.
        ChattingRoomListAdapter adapter = new ChattingRoomListAdapter(getContext(), parseChatRoomManager != null ? parseChatRoomManager.getUIRoomList(true) : null);

        // Kept in a field so that updateChatRoomList can call setNewData and
        // changeChatPushNotiSetting can call notifyDataSetChanged on it.
        main_adapter = adapter;
        mainList.setAdapter(adapter);
        addChatBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (parseChatRoomManager == null) {
                    LogHelper.d(TAG, "addChatBtn click - parseChatRoomManager is null");
                } else {
                    Intent intent = new Intent(getContext(), ChatAddMemberActivity2.class);
                    // The "include_me" extra is passed to the picker, and the size check in the
                    // launcher callback works on whatever list the picker returns.
                    intent.putExtra("include_me", true);
                    launcher.launch(intent);
                }
            }
        });

        // Registration makes a long press build the menu in onCreateContextMenu and pass an
        // AdapterContextMenuInfo holding the row position.
        registerForContextMenu(mainList);

        return mView;
    }


    /**
     * Creates the adapter for pinned rooms and shows the pinned list and both guide headers only
     * when at least one pinned room exists. With no manager it uses an empty list, so everything
     * stays hidden.
     */
    private void createTopFixedRoomList() {
        ArrayList<RoomListInfo> list = parseChatRoomManager != null ? parseChatRoomManager.getUITopFixedRoomList() : new ArrayList<>();
        ChattingRoomListAdapter adapter = new ChattingRoomListAdapter(getContext(), list);
        fixed_adapter = adapter;
        fixed_room_list.setAdapter(adapter);
        if (list.size() == 0) {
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
                // Same selection flow as the main list, but the row comes from the pinned list's
                // adapter.
                RoomListInfo info = (RoomListInfo) ((ListView) parent).getAdapter().getItem(position);
                LogHelper.d(TAG, "select fixed_room_list = " + info.getRoom_key() + " , myUnread = " + info.getMyUnreadMsgCnt());

                if (parseChatRoomManager != null) {
                    if (fromShareAction) {
                        parseChatRoomManager.startExistedChatActivityForShareAction(info.getRoom_key(), getArguments());
                        getActivity().finish();
                    } else {
                        parseChatRoomManager.startExistedChatActivity(info.getRoom_key());
                    }
                }
            }
        });

        // Long presses on pinned rows reach onCreateContextMenu with this list's view id, which
        // selects the 20-range menu orders.
        registerForContextMenu(fixed_room_list);
    }


    /**
     * The order value of each item encodes both the list and the action. Orders 10 to 15 are used
     * for main-list rows and 20 to 25 for pinned rows, and onContextItemSelected decodes only that
     * number.
     */
    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The row position from the menu info picks the room whose type and push setting decide
        // which items are added.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        if (R.id.chactting_room_list == v.getId()) {
            // 상단고정
            RoomListInfo item = (RoomListInfo) mainList.getAdapter().getItem(info.position);
            // The item id is just the list's view id. The action is told apart by the order
            // argument.
            menu.add(0, v.getId(), 10, R.string.chat_set_top_fixed);
            menu.add(0, v.getId(), 11, R.string.common_exit);

            // Renaming is offered only for rooms whose type is "multiple".
            if (item.getRoom_type().equals("multiple")) {
                menu.add(0, v.getId(), 12, R.string.chat_change_title);
            }

            // The backup item is added only when isSupportESP returns false for this context.
            if (!FunctionMenu.isSupportESP(getContext()))
                menu.add(0, v.getId(), 13, R.string.common_message_backup);

            // Only one of the two notification items is added: when push is currently on, order 14
            // offers turning it off, and otherwise order 15 offers turning it on.
            if (ChatRoomPushNotifySharedPreferences.getPushNotify(getContext(), item.getRoom_key())) {
                // on -> 현재 메뉴는 끄기
                menu.add(0, v.getId(), 14, R.string.chat_noti_off);
            } else {
                // off -> 현재 메뉴는 켜기
                menu.add(0, v.getId(), 15, R.string.chat_noti_on);
            }
        } else if (R.id.fixed_room_list == v.getId()) {
            RoomListInfo item = (RoomListInfo) fixed_room_list.getAdapter().getItem(info.position);
            // Pinned rows get "unset" at order 20 instead of "set" at order 10. The other items
            // mirror the main list shifted by ten.
            menu.add(0, v.getId(), 20, R.string.chat_unset_top_fixed);
            menu.add(0, v.getId(), 21, R.string.common_exit);

            if (item.getRoom_type().equals("multiple")) {
                menu.add(0, v.getId(), 22, R.string.chat_change_title);
            }

            if (!FunctionMenu.isSupportESP(getContext()))
                menu.add(0, v.getId(), 23, R.string.common_message_backup);

            if (ChatRoomPushNotifySharedPreferences.getPushNotify(getContext(), item.getRoom_key())) {
                // on -> 현재 메뉴는 끄기
                menu.add(0, v.getId(), 24, R.string.chat_noti_off);
            } else {
                // off -> 현재 메뉴는 켜기
                menu.add(0, v.getId(), 25, R.string.chat_noti_on);
            }
        } else {
            LogHelper.e(TAG, "Unknown VIEW ID");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        RoomListInfo info;
        // Order 10 to 19 reads the row from mainList and 20 to 29 from fixed_room_list, using the
        // position saved with the menu. Any other order is left to other handlers by returning
        // false.
        int order = item.getOrder();
        LogHelper.d(TAG, "onContextItemSelected order = " + order);
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (order >= 10 && order <= 19) {
            info = (RoomListInfo) mainList.getAdapter().getItem(menuInfo.position);
        } else if (order >= 20 && order <= 29) {
            info = (RoomListInfo) fixed_room_list.getAdapter().getItem(menuInfo.position);
        } else {
            LogHelper.e(TAG, "onContextItemSelected - unknown order");
            return false;
        }

        // Two switches run in turn, but an order from one range matches no case of the other
        // switch, so only one action runs. For example, order 23 reads a pinned row and reaches
        // confirmBackUp in the second switch.
        switch (order) {
            case 10: {
                setTopFixedRoom(info);
            }
            break;
            case 11: {
                confirmExitRoom(info);
            }
            break;
            case 12: {
                showChangeTitlePopup(info);
            }
            break;
            case 13: {
                confirmBackUp(info);
            }
            break;
            case 14: {
                // The last argument false makes the main adapter redraw the row.
                changeChatPushNotiSetting(info, false, false);
            }
            break;
            case 15: {
                changeChatPushNotiSetting(info, true, false);
            }
            break;
        }

        switch (order) {
            case 20: {
                unSetTopFixedRoom(info);
            }
            break;
            case 21: {
                confirmExitRoom(info);
            }
            break;
            case 22: {
                showChangeTitlePopup(info);
            }
            break;
            case 23: {
                confirmBackUp(info);
            }
            break;
            case 24: {
                // The last argument true makes the pinned-list adapter redraw the row.
                changeChatPushNotiSetting(info, false, true);
            }
            break;
            case 25: {
                changeChatPushNotiSetting(info, true, true);
            }
            break;
        }
        return true;
    }

    /**
     * Converts the manager's status code into a toast: -3 means invalid room info, -2 means the
     * pin limit is reached, -1 means already pinned and 1 means success. Any other code keeps the
     * generic error text. Only success refreshes both lists.
     */
    private void setTopFixedRoom(RoomListInfo info) {
        String message;
        if (parseChatRoomManager != null) {
            int topFixedState = parseChatRoomManager.setTopFixedRoom(info.getRoom_key());
            // Default message for status codes not handled by the switch.
            message = getString(R.string.common_error_happend);
            switch (topFixedState) {
                case -3:    // 방정보가 유효하지 않을 때
                    message = "unknown Room info";
                    break;
                case -2:    // 등록 가능한 최대 개수에 도달한 경우
                    message = getString(R.string.top_fixed_max_reg);
                    break;
                case -1:    // 이미 등록된 상태
                    message = getString(R.string.top_fixed_already_existed);
                    break;
                case 1:    // 성공적으로 등록한 경우
                    message = getString(R.string.top_fixed_reg_complete);
                    break;
            }

            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            if (topFixedState == 1) {
                updateRoomList();
            }
        }
    }

    /**
     * Handles only -3 and 1 explicitly, so any other code shows the generic error. Both lists are
     * refreshed only when the code is 1.
     */
    private void unSetTopFixedRoom(RoomListInfo info) {
        String message;
        if (parseChatRoomManager != null) {
            int state = parseChatRoomManager.unSetTopFixedRoom(info.getRoom_key());
            message = getString(R.string.common_error_happend);
            switch (state) {
                case -3:    // 방정보가 유효하지 않을 때
                    message = "unknown Room info";
                    break;
                case 1:
                    message = getString(R.string.top_fixed_unreg_complete);
                    break;
            }
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            if (state == 1) {
                updateRoomList();
            }
        }
    }

    /**
     * On API level 29 and above the backup starts directly. Below that it first requests
     * WRITE_EXTERNAL_STORAGE, and a denial is only logged, so no backup or message follows.
     */
    private void confirmBackUp(final RoomListInfo info) {
        if (Build.VERSION.SDK_INT >= 29) {
            requestChatBackup(info);
        } else {
            CommUtil.permissionCheck(getActivity(), new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    requestChatBackup(info);
                }

                @Override
                public void onPermissionDenied(List<String> deniedPermissions) {
                    LogHelper.e(TAG, "onPermissionDenied - WRITE_EXTERNAL_STORAGE");
                }
            }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * The room is left only after the positive button is pressed. The negative button and
     * cancelling simply close the dialog.
     */
    private void confirmExitRoom(final RoomListInfo info) {
        AlertDialog.Builder msgBld = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
        msgBld.setTitle(R.string.common_confirm)
                .setMessage(R.string.chat_room_exit2)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                exitChatRoom(info);
                            }
                        })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Saves the per-room push flag in shared preferences and also sets it on the in-memory row
     * object, so that notifying the adapter that owns the row redraws it without re-reading the
     * lists.
     */
    private void changeChatPushNotiSetting(RoomListInfo info, boolean noti_on, boolean fixedList) {
        ChatRoomPushNotifySharedPreferences.changePushNotify(getContext(), info.getRoom_key(), noti_on);
        info.setPushNotify(noti_on);
        if (fixedList) {
            fixed_adapter.notifyDataSetChanged();
        } else {
            main_adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the room key, creation time and access token to the backup endpoint. When the reply
     * has code 200 and result "success", it downloads the room key plus ".txt" from the upload
     * address, so room "abc" becomes "abc.txt". The progress dialog is closed on every end path.
     */
    private void requestChatBackup(RoomListInfo info) {
        JSONObject object = new JSONObject();
        try {
            object.put("roomid", info.getRoom_key());
            object.put("db_type", "p");
            object.put("transaction_time", info.getCreatedRoomTime());
            object.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
            // Returns before showProgress, so a failure to build the JSON leaves no dialog open.
            return;
        }

        showProgress(getString(R.string.common_message_backup_ing));

        // 채팅 백업 요청
        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_BACKUP_PARSE_CHAT, object);
        request.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyErrorResult() {
                // A request error only closes the dialog and shows no message.
                hideProgress();
            }

            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject rootObject = new JSONObject(response);
                    int code = rootObject.getInt("code");
                    String result = rootObject.getString("result");

                    if (code == 200) {
                        if (result.equals("success")) {
                            String url = ServerAddress.UPLOAD_URL;
                            String fileName = info.getRoom_key() + ".txt";
                            FileDownloadHelper downloadHelper = new FileDownloadHelper(getActivity(), url, fileName);
                            // The helper's own progress display is turned off because this
                            // fragment's dialog stays up until downloadCompleated runs.
                            downloadHelper.setShowProgress(false);
                            downloadHelper.setDownloadCompleatedCallback(new FileDownloadHelper.DownloadCompleatedCallback() {
                                @Override
                                public void downloadCompleated(boolean success) {
                                    // The dialog shown before the request is closed here, only
                                    // after the file step has finished.
                                    hideProgress();
                                    if (success) {
                                        // 지정된 위치에 저장됨
                                        String msg = fileName + " " + getString(R.string.common_saved_in_download_folder);
                                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                                    } else {
                                        // 백업 실패
                                        LogHelper.d(TAG, "downloadCompleated fail");
                                        Toast.makeText(getContext(), R.string.common_cannot_backup, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            downloadHelper.requestDownload();
                        } else {
                            LogHelper.d(TAG, "requestChatBackup 200 ok but no success result = " + result);
                            // 백업 실패
                            Toast.makeText(getContext(), R.string.common_cannot_backup, Toast.LENGTH_SHORT).show();
                            // 프로그래스 해지
                            hideProgress();
                        }
                    } else {
                        // 백업 실패
                        LogHelper.d(TAG, "requestChatBackup fail result = " + result);
                        Toast.makeText(getContext(), R.string.common_cannot_backup, Toast.LENGTH_SHORT).show();
                        hideProgress();
                    }
                } catch (Exception e) {
                    // A reply that is not valid JSON, or lacks "code" or "result", ends here with
                    // the dialog closed and no toast.
                    hideProgress();
                }
            }
        });
    }

    /**
     * Shows a custom input dialog pre-filled with the current title. A title equal to "unknown" is
     * shown as an empty field. The dialog is dismissed only after the server answers with code
     * 200, so failures leave it open for another try.
     */
    private void showChangeTitlePopup(final RoomListInfo info) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View chatTitlePopupView = inflater.inflate(R.layout.layout_edit_input, null);

        final TextView title = chatTitlePopupView.findViewById(R.id.title);
        final EditText editText = chatTitlePopupView.findViewById(R.id.editText);
        final Button cancelBtn = chatTitlePopupView.findViewById(R.id.cancelBtn);
        final Button confirmBtn = chatTitlePopupView.findViewById(R.id.confirmBtn);

        title.setText(R.string.chat_change_title);
        editText.setText(info.getChatRoomTitle().equals("unknown") ? "" : info.getChatRoomTitle());
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
        builder.setCancelable(true);
        builder.setView(chatTitlePopupView);

        final AlertDialog alert = builder.create();
        // The buttons are wired after show(). The dialog object is captured by final so that the
        // request callback can dismiss it later.
        alert.show();

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newTitle = editText.getText().toString().trim();
                // A blank or whitespace-only title is rejected with a toast, and the dialog stays
                // open.
                if (newTitle.length() == 0) {
                    Toast.makeText(getContext(), R.string.chat_input_title, Toast.LENGTH_SHORT).show();
                    return;
                }

                JSONObject object = new JSONObject();
                try {
                    object.put("room_id", info.getRoom_key());
                    object.put("room_type", info.getRoom_type());
                    object.put("from_user", myID);
                    object.put("title", newTitle);
                    object.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
                } catch (Exception e) {
                    // If building the JSON fails, the click does nothing and the dialog remains
                    // open.
                    return;
                }

                // 채팅방 제목 변경 요청
                VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_UPDATE_PARSE_CHAT_TITLE, object);

                request.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
                    // A request error leaves the dialog open and shows nothing.
                    @Override
                    public void notifyErrorResult() {

                    }

                    @Override
                    public void notifyResult(String response) {
                        try {
                            JSONObject rootObject = new JSONObject(response);
                            // Only the numeric code is checked for the title request. The "result"
                            // field is not read here.
                            int code = rootObject.getInt("code");

                            if (code == 200) {
                                // 성공
                                Toast.makeText(getContext(), R.string.settings_push_change_mode_success, Toast.LENGTH_SHORT).show();
                                alert.dismiss();
                            } else {
                                Toast.makeText(getContext(), R.string.settings_push_change_mode_fail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            LogHelper.e(TAG, "error REQUEST_UPDATE_PARSE_CHAT_TITLE " + e.getMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * The single room key is wrapped in a JSONArray because execExitChatRoom takes an array of
     * keys. Any exception, including one from a null manager, is logged and swallowed.
     */
    private void exitChatRoom(RoomListInfo info) {
        try {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(info.getRoom_key());
            parseChatRoomManager.execExitChatRoom(jsonArray);
        } catch (Exception e) {
            LogHelper.e(TAG, "Error exitChatRoom " + e.getMessage());
        }
    }

    /**
     * Registers this fragment as both room listeners, or clears both with null. It does nothing
     * when there is no manager.
     */
    private void setParseChatRoomCallback(boolean enable) {
        if (parseChatRoomManager == null) {
            LogHelper.d(TAG, "setParseChatRoomCallback parseChatRoomManager is null");
            return;
        }

        if (enable) {
            // register
            parseChatRoomManager.setChatRoomAddAndRemoveCallback(this);
            parseChatRoomManager.setChatRoomUpdatedCallback(this);
        } else {
            // release
            parseChatRoomManager.setChatRoomAddAndRemoveCallback(null);
            parseChatRoomManager.setChatRoomUpdatedCallback(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.d(TAG, "onResume");

        // A failed login is only reported with a toast. The refresh below still runs.
        if (!ParseUserManager.getInstance().isParseLoginSuccess()) {
            Toast.makeText(getContext(), R.string.chat_parse_login_fail, Toast.LENGTH_SHORT).show();
        }

        // Re-registers the callbacks cleared in onPause. The following updateRoomList picks up
        // changes made while the fragment was not resumed.
        setParseChatRoomCallback(true);

        updateRoomList();

        MessageNoticeService.enterRoom(getContext(), "exit");

        // The chat-manager interface is cleared while the room list is in front.
        if (parseChatRoomManager != null)
            parseChatRoomManager.setChatManagerInterface(null);
    }

    /**
     * Clearing the callbacks here means room events are not delivered to this fragment while it is
     * paused, which is why onResume refreshes the lists.
     */
    @Override
    public void onPause() {
        super.onPause();
        setParseChatRoomCallback(false);
    }

    /**
     * Does nothing before the menu exists or when the menu has no delete item. Share mode always
     * hides the item, whatever the value of show.
     */
    private void showDeleteOptionMenu(boolean show) {
        if (mMenu == null)
            return;

        MenuItem item = mMenu.findItem(R.id.menu_delete);
        if (item == null)
            return;

        if (fromShareAction) {
            item.setVisible(false);
            return;
        }

        if (show) {
            if (!item.isVisible()) {
                item.setVisible(true);
            }
        } else {
            if (item.isVisible()) {
                item.setVisible(false);
            }
        }
    }

    /**
     * Posts the refresh to the UI thread so that manager callbacks can call it from any thread. It
     * needs an attached fragment because getActivity() is used. For example, 2 pinned and 0
     * regular rooms give a total of 2, which shows delete and hides the empty text.
     */
    public void updateRoomList() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // 탑고정 채팅방 개수와 일반 채팅방 개수를 모두 카운트해서 0보다 크면 삭제 메뉴를 보여주기..

                int topFixedRoomCount = updateTopFixedRoomList();
                int chatRoomCount = updateChatRoomList();

                if ((topFixedRoomCount + chatRoomCount) > 0) {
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
     * Both adapters are null until onCreateView has run, so the update methods check them before
     * calling setNewData.
     */
    private ChattingRoomListAdapter fixed_adapter;
    private ChattingRoomListAdapter main_adapter;
    /**
     * Holds a single progress dialog. Each showProgress call replaces the reference.
     */
    private ProgressDialog progressDlg = null;

    /**
     * Returns the number of pinned rooms. With no rooms it hides the list and both guide headers
     * and leaves the adapter data unchanged. The guide header views are dereferenced without a
     * check, so they must already be inflated.
     */
    private int updateTopFixedRoomList() {
        ArrayList<RoomListInfo> list = null;
        if (parseChatRoomManager != null) {
            list = parseChatRoomManager.getUITopFixedRoomList();
        }
        int roomCount = 0;

        if (list == null || list.size() == 0) {
            if (fixed_room_list != null) {
                fixed_room_list.setVisibility(View.GONE);
            }
            guide_fixed_chat_room_list.setVisibility(View.GONE);
            guide_chat_room_list.setVisibility(View.GONE);
        } else {
            roomCount = list.size();
            if (fixed_room_list != null) {
                fixed_room_list.setVisibility(View.VISIBLE);
            }
            // Replaces the pinned adapter's data with the freshly read list.
            if (fixed_adapter != null)
                fixed_adapter.setNewData(list);
            guide_fixed_chat_room_list.setVisibility(View.VISIBLE);
            guide_chat_room_list.setVisibility(View.VISIBLE);
        }

        return roomCount;
    }

    /**
     * Returns the number of regular rooms. When the list is empty only mainList is hidden, and the
     * guide headers are left to updateTopFixedRoomList.
     */
    private int updateChatRoomList() {
        ArrayList<RoomListInfo> list = null;
        if (parseChatRoomManager != null) {
            list = parseChatRoomManager.getUIRoomList(true);
        }

        int roomCount = 0;
        if (list == null || list.size() == 0) {
            if (mainList != null) {
                mainList.setVisibility(View.GONE);
            }

        } else {
            roomCount = list.size();
            if (mainList != null) {
                mainList.setVisibility(View.VISIBLE);
            }
            if (main_adapter != null) {
                // Replaces the main adapter's data with the freshly read list.
                main_adapter.setNewData(list);
            }
        }

        return roomCount;
    }

    /**
     * Does nothing before the view has been created, because empty_room is still null then.
     */
    private void showEmptyText(boolean show) {
        if (empty_room != null) {
            if (show) {
                empty_room.setVisibility(View.VISIBLE);
            } else {
                empty_room.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Add, delete and update events all trigger the same full refresh of both lists. The room key
     * is only logged.
     */
    @Override
    public void notifyRoomAdded(String roomKey) {
        LogHelper.d(TAG, "notifyRoomAdded " + roomKey);
        updateRoomList();
    }

    @Override
    public void notifyRoomDeleted(String roomKey) {
        LogHelper.d(TAG, "notifyRoomDeleted " + roomKey);
        updateRoomList();
    }

    @Override
    public void notifyRoomUpdated(String roomKey) {
        LogHelper.d(TAG, "notifyRoomUpdated " + roomKey);
        updateRoomList();
    }

    /**
     * Not cancelable, so the dialog stays until hideProgress runs.
     */
    private void showProgress(String msg) {
        progressDlg = new ProgressDialog(getActivity());
        progressDlg.setCancelable(false);
        progressDlg.setMessage(msg);
        progressDlg.show();
    }

    /**
     * Calling this when no dialog exists or it is already closed does nothing.
     */
    private void hideProgress() {
        if (progressDlg != null && progressDlg.isShowing()) {
            progressDlg.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels pending requests queued under TAG, and the hideProgress call below closes any
        // backup dialog still open.
        PridaniaRTCApplication.getInstance().cancelPendingRequests(TAG);
        hideProgress();
    }
}
