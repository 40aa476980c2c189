/*
 * Shows the user's Firebase chat rooms as a list, opens a room on tap, and offers per-room actions
 * from a long-press menu: leave, rename a group room, back up the message log as a downloaded text
 * file, and switch push notices on or off. The room list is held by the FirebaseChatManager
 * singleton, and this fragment is that manager's list listener while resumed, redrawing in
 * updateRoomList. When its arguments carry FileShareByChatActivity.SHARE_FILE_TYPE it runs in
 * share mode: picking or creating a room forwards the arguments to the chat screen and finishes
 * the host activity. Rename and backup are VolleyHttpRequest calls tagged with TAG so that onStop
 * can cancel them.
 */
package kr.ne.pridania.MainMenuUI.Chatting;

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
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.gun0912.tedpermission.PermissionListener;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChattingMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.FirebaseChatManager;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter.ChattingRoomListAdapter;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.Util.ChatRoomPushNotifySharedPreferences;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FileDownloadHelper;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONObject;

public class ChattingRoomFragment extends Fragment implements FirebaseChatManager.ChatRoomListManagerInterface
{
    private static final String TAG = ChattingRoomFragment.class.getSimpleName();
    private View         mView = null;
    private ListView mainList;
    ChattingRoomListAdapter adapter;
    private FirebaseChatManager firebaseChatManager;
    private TextView empty_room;
    private FloatingActionButton addChatBtn;
    /**
     * Current user's id read once from the local DB in onCreate; used to drop the user from the
     * member names in the context menu header and sent as from_user when renaming.
     */
    String myID;

    /**
     * Set in onCreateOptionsMenu and null until then, so showMenu does nothing while the options
     * menu does not exist yet.
     */
    private Menu mMenu;
    /**
     * True when the arguments hold the share key; it keeps the delete entry hidden and sends room
     * choices through the share-action calls of the manager.
     */
    private boolean fromShareAction = false;

    /**
     * Holds only the most recently created dialog; showProgress replaces the reference and
     * hideProgress dismisses that one.
     */
    private ProgressDialog progressDlg = null;

    public ChattingRoomFragment()
    {

    }

    public static ChattingRoomFragment newInstance()
    {
        ChattingRoomFragment fragment = new ChattingRoomFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate");

        // Only the presence of the key matters here, not its value; the whole Bundle is later
        // handed unchanged to the share-action calls.
        Bundle bd = getArguments();
        if (bd != null
                && bd.containsKey(FileShareByChatActivity.SHARE_FILE_TYPE) == true)
        {
            LogHelper.d(TAG, "come from FileShareByChatActivity for file");
            fromShareAction = true;
        }

        setHasOptionsMenu(true);
        myID = DBManager.getInstance(getContext()).selectUserInfo().user_id;

        firebaseChatManager = FirebaseChatManager.getInstance(getContext());
        // The listener is set already in onCreate, so updateRoomList can be called before
        // onCreateView has inflated the views; this is why updateRoomList null-checks them.
        firebaseChatManager.setChatRoomListManagerInterface(this);
        firebaseChatManager.updateMyId();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // Runs each time the menu is about to show, so the delete entry follows the current room
        // count; with zero rooms, or in share mode, it is hidden.
        ArrayList<RoomListInfo> roomList = firebaseChatManager.getUIRoomList();
        if (roomList.size() == 0
                || fromShareAction == true)
        {
            MenuItem menuDelete = menu.findItem(R.id.menu_delete);
            menuDelete.setVisible(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.chat_fragment_menu, menu);
        mMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_delete)
        {
            Intent intent = new Intent(getContext(), ChattingRoomDeleteActivity.class);
            startActivity(intent);
        }
        // Returns true for every item, so this fragment consumes all option selections, not only
        // delete.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LogHelper.d(TAG, "[onCreateView]");
        mView = inflater.inflate(R.layout.fragment_chatting, container, false);

        mainList = (ListView) mView.findViewById(R.id.chactting_room_list);
        empty_room = (TextView) mView.findViewById(R.id.empty_room);
        addChatBtn = mView.findViewById(R.id.addChatBtn);

        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //casting list adaptor
                RoomListInfo info = (RoomListInfo) mainList.getAdapter().getItem(i);
                LogHelper.d(TAG, "select room = " + info.getRoom_key()
                        + " , myUnread = " + info.getMyUnreadMsgCnt());

                // In share mode the host activity is finished right after the room key and
                // arguments go to the manager, so the picker does not stay behind the chat screen.
                if (fromShareAction == true)
                {
                    firebaseChatManager.startExistedChatActivityForShareAction(info.getRoom_key(), getArguments());
                    getActivity().finish();
                }
                else
                {
                    firebaseChatManager.startExistedChatActivity(info.getRoom_key());
                }
            }
        });

        LogHelper.d(TAG, "onCreateView setAdapter");

        /* adapter 를 생성할때 list 를 넘겨준다. */
        adapter = new ChattingRoomListAdapter(getContext(), firebaseChatManager.getUIRoomList());
        mainList.setAdapter(adapter);

        addChatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ChatAddMemberActivity2.class);
                // The chosen members come back in the launcher field's callback, which decides
                // between a one-to-one and a group room.
                launcher.launch(intent);
            }
        });

        // Enables the long-press menu built in onCreateContextMenu for each row.
        registerForContextMenu(mainList);

        return mView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, view, menuInfo);

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        RoomListInfo temp = (RoomListInfo) mainList.getAdapter().getItem(info.position);

        //메뉴타이틀 변경하기
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View customView = inflater.inflate(R.layout.layout_custom_context_menu_title, null);

        TextView textView = (TextView)customView.findViewById(R.id.chat_context_title);
        // Header shows the other members' names, or a no-member text when the user is alone in the
        // room.
        textView.setText(temp.getMembersNameExceptMe(myID).isEmpty() ? getString(R.string.chat_no_chat_member) : temp.getMembersNameExceptMe(myID));

        menu.setHeaderView(customView);

        // Every item uses view.getId() as its id, so onContextItemSelected tells the actions apart
        // by the order argument: 0 exit, 1 rename, 2 backup, 3 notices off, 4 notices on.
        menu.add(0, view.getId(), 0, R.string.common_exit);

        // Rename is offered only when the room type is exactly "multiple".
        if (temp.getRoom_type().equals("multiple") == true)
        {
            menu.add(0, view.getId(), 1, R.string.chat_change_title);
        }

        // Backup is offered only when ESP is not supported.
        if (FunctionMenu.isSupportESP(getContext()) == false)
        {
            menu.add(0, view.getId(), 2, R.string.common_message_backup);
        }

        // Only one notice item is added: order 3 (turn off) when notices are on for this room key,
        // otherwise order 4 (turn on).
        if (ChatRoomPushNotifySharedPreferences. getPushNotify(getContext(), temp.getRoom_key()) == true)
        {
            menu.add(0, view.getId(), 3, R.string.chat_noti_off);
        }
        else
        {
            menu.add(0, view.getId(), 4, R.string.chat_noti_on);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // Looked up again from the adapter by the long-pressed position; final so the dialog and
        // permission callbacks can use it later.
        final RoomListInfo room = (RoomListInfo) mainList.getAdapter().getItem(info.position);

        switch(item.getOrder()) {
            case 0:
                // Leaving needs a confirmation; only the positive button calls exitChatRoom, while
                // cancel just closes the dialog.
                new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                        .setTitle(R.string.common_confirm)
                        .setMessage(R.string.chat_room_exit2)
                        .setIcon(R.drawable.ic_alram_yellow_36)
                        .setCancelable(true)
                        .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                exitChatRoom(room);
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {

                            }
                        })
                        .show();
                break;
            case 1:
                showChangeTitlePopup(room);
                break;
            case 2:
                // From Android 10 (API 29) the backup starts without asking for
                // WRITE_EXTERNAL_STORAGE; below that it asks through CommUtil.permissionCheck
                // first and backs up only once granted, only logging a denial.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    requestChatBackup(room);
                }
                else
                {
                    PermissionListener permissionlistener = new PermissionListener()
                    {
                        @Override
                        public void onPermissionGranted()
                        {
                            requestChatBackup(room);
                        }
                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions)
                        {
                            LogHelper.e(TAG, "onPermissionDenied - WRITE_EXTERNAL_STORAGE");
                        }
                    };
                    CommUtil.permissionCheck(getActivity(), permissionlistener, null, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                break;
            case 3:
                // Order 3 was added when notices were on, so it turns them off; order 4 turns them
                // on.
                changeChatPushNotiSetting(room, false);
                break;
            case 4:
                changeChatPushNotiSetting(room, true);
                break;
        }

        return true;
    }

    //-------------------------------------------------------------
    private void changeChatPushNotiSetting(RoomListInfo roomInfo, boolean pushNoti)
    {
        // Stores the choice per room key, then sets it on the in-memory RoomListInfo as well, so
        // the row redraws at once through notifyDataSetChanged.
        ChatRoomPushNotifySharedPreferences.changePushNotify(getContext(), roomInfo.getRoom_key(), pushNoti);
        roomInfo.setPushNotify(pushNoti);
        adapter.notifyDataSetChanged();
    }
    //-------------------------------------------------------------
    private void requestChatBackup(final RoomListInfo roomInfo)
    {
        // If building the JSON fails the method returns before the progress dialog appears, so
        // nothing is left showing.
        JSONObject param = new JSONObject();
        try
        {
            param.put("roomid", roomInfo.getRoom_key());
            param.put("db_type", "f");
            param.put("transaction_time", roomInfo.getCreatedRoomTime());
            param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        }
        catch(Exception e)
        {
            return;
        }

        // From here each outcome reaches hideProgress: the download callback, a non-success
        // result, a non-200 code, a parse error and notifyErrorResult each call it, and onStop
        // calls it too.
        showProgress(getString(R.string.common_message_backup_ing));

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_BACKUP_CHAT, param);

        request.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface()
        {
            @Override
            public void notifyResult(String response)
            {
                try
                {
                    JSONObject responseObject = new JSONObject(response);
                    int code = responseObject.getInt("code");
                    String result = responseObject.getString("result");
                    // Backup counts as done only when code is 200 and result is exactly "success";
                    // only then is the file fetched from the server.
                    if (code == 200)
                    {
                        if (result.equals("success"))
                        {
                            String urlServerFilePath = ServerAddress.UPLOAD_URL;
                            // The file is named after the room key, e.g. room key abc gives
                            // abc.txt, and the success toast shows that same name.
                            final String requestDownloadFileName  = roomInfo.getRoom_key() + ".txt";

                            FileDownloadHelper fileDownloadHelper = new FileDownloadHelper(getActivity(), urlServerFilePath, requestDownloadFileName);
                            // The helper's own progress is turned off because this fragment's
                            // dialog is already showing and is closed in the completion callback.
                            fileDownloadHelper.setShowProgress(false);
                            fileDownloadHelper.setDownloadCompleatedCallback(new FileDownloadHelper.DownloadCompleatedCallback()
                            {
                                @Override
                                public void downloadCompleated(boolean downloadOK)
                                {
                                    hideProgress();

                                    if (downloadOK == true)
                                    {
                                        String message = requestDownloadFileName + " " + getString(R.string.common_saved_in_download_folder);
                                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                    }
                                    else
                                    {
                                        LogHelper.d(TAG, "downloadCompleated fail");
                                        Toast.makeText(getContext(), R.string.common_cannot_backup, Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });

                            fileDownloadHelper.requestDownload();
                        }
                        else
                        {
                            LogHelper.d(TAG, "requestChatBackup 200 ok but no success result = "  + result);
                            Toast.makeText(getContext(), R.string.common_cannot_backup, Toast.LENGTH_SHORT).show();
                            hideProgress();
                        }
                    }
                    else
                    {
                        LogHelper.d(TAG, "requestChatBackup fail result = "  + result);
                        Toast.makeText(getContext(), R.string.common_cannot_backup, Toast.LENGTH_SHORT).show();
                        hideProgress();
                    }
                }
                catch (Exception mE)
                {
                    // A response that cannot be parsed just closes the dialog, with no toast.
                    hideProgress();
                }
            }

            @Override
            public void notifyErrorResult()
            {
                hideProgress();
            }
        });
    }
    //-------------------------------------------------------------
    private void showChangeTitlePopup(RoomListInfo roomInfo)
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.layout_edit_input, null);
        TextView titleTextView = (TextView) dialogLayout.findViewById(R.id.title);

        final EditText titleEditText = (EditText)dialogLayout.findViewById(R.id.editText);
        Button cancelBtn = (Button) dialogLayout.findViewById(R.id.cancelBtn);
        Button confirmBtn = (Button) dialogLayout.findViewById(R.id.confirmBtn);

        titleTextView.setText(R.string.chat_change_title);
        // A stored title of "unknown" is shown as an empty field so the user types a new one
        // instead of editing that word.
        titleEditText.setText(roomInfo.getChatRoomTitle().equals("unknown") ? "" : roomInfo.getChatRoomTitle());

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);

        builder.setCancelable(true);
        builder.setView(dialogLayout);

        final AlertDialog alert = builder.create();

        // Listeners go on the layout's own buttons after show(); they are plain views, so the
        // dialog closes only when the code calls dismiss.
        alert.show();

        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alert.dismiss();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String title = titleEditText.getText().toString().trim();

                // Input is trimmed first, so a title of only spaces counts as empty; the dialog
                // stays open after the toast.
                if ( title.length() == 0 )
                {
                    Toast.makeText(getContext(), R.string.chat_input_title, Toast.LENGTH_SHORT).show();
                    return;
                }

                JSONObject param = new JSONObject();
                try
                {
                    param.put("url", FirebaseAddressUtil.URI_FIREBASE_ROOMS);
                    param.put("roomid", roomInfo.getRoom_key());
                    param.put("room_type", roomInfo.getRoom_type());
                    param.put("from_user", myID);
                    param.put("title", title);
                    param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
                }
                catch(Exception e)
                {
                    return;
                }

                VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_UPDATE_CHAT_TITLE, param);

                request.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface()
                {
                    @Override
                    public void notifyResult(String response)
                    {
                        try
                        {
                            JSONObject jsonObject = new JSONObject(response);
                            // Only code 200 closes the dialog; any other code leaves it open with
                            // the failure toast so the user can try again, and a network error or
                            // bad response also leaves it open.
                            if (jsonObject.getInt("code") == 200)
                            {
                                Toast.makeText(getContext(), R.string.settings_push_change_mode_success, Toast.LENGTH_SHORT).show();
                                alert.dismiss();
                            }
                            else
                            {
                                Toast.makeText(getContext(), R.string.settings_push_change_mode_fail, Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch(Exception e)
                        {
                            LogHelper.e(TAG, "error REQUEST_UPDATE_PARSE_CHAT_TITLE " + e.getMessage());
                        }
                    }

                    @Override
                    public void notifyErrorResult()
                    {

                    }
                });
            }
        });
    }

    /*-------------------------------------
     * 방 남기기
     *  --------------------------------------*/
    private void exitChatRoom(RoomListInfo room)
    {
        try{
            // Any type other than "single" (case ignored) is left as a group room; exceptions are
            // logged and swallowed, so a failed exit shows the user nothing.
            if(room.getRoom_type().equalsIgnoreCase("single"))
                firebaseChatManager.exitSingleChatRoom(room.getRoom_key());
            else
                firebaseChatManager.exitMultipleChatRoom(room.getRoom_key());

        }catch(Exception mE)
        {
            LogHelper.e(TAG, "Error exitChatRoom " + mE.getMessage());
            return;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LogHelper.d(TAG, "onResume");
        // Set again here because onPause clears it; while paused the manager has no listener and
        // this fragment receives no list updates.
        firebaseChatManager.setChatRoomListManagerInterface(this);

        if(firebaseChatManager.getUIRoomList().size() == 0)
        {
            LogHelper.e(TAG, ">>> onResume room empty");
            // If the options menu is not created yet, showMenu does nothing and
            // onPrepareOptionsMenu sets the delete entry when the menu is shown.
            mainList.setVisibility(View.INVISIBLE);
            empty_room.setVisibility(View.VISIBLE);
            showMenu(false);
        }
        else
        {
            empty_room.setVisibility(View.INVISIBLE);
            mainList.setVisibility(View.VISIBLE);
            firebaseChatManager.reSortRoomList();   /* 채팅 화면에 들어왔을때 방목록을 정렬을 다시해줘서 보여준다. */
            showMenu(true);
        }

        MessageNoticeService.enterRoom(getContext(), "exit");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Cleared so the manager stops calling a fragment that is no longer in front.
        firebaseChatManager.setChatRoomListManagerInterface(null);
    }

    @Override
    public void notifyErrorMsg(String msg) {

    }

    @Override
    public void updateRoomList(ArrayList<RoomListInfo> roomlist) {

        // A null list is handled like an empty one for the views, and the same value is still
        // passed on to the adapter below.
        if(roomlist == null
                || roomlist.size() == 0)
        {
            // Views are null-checked because this callback can come before onCreateView has run.
            if(mainList != null)
            {
                mainList.setVisibility(View.INVISIBLE);
            }

            if(empty_room != null)
            {
                empty_room.setVisibility(View.VISIBLE);
            }

            showMenu(false);
        }
        else
        {
            if(empty_room != null)
            {
                empty_room.setVisibility(View.INVISIBLE);
            }

            if(mainList != null)
            {
                mainList.setVisibility(View.VISIBLE);
            }

            showMenu(true);
        }

        // The adapter exists only once onCreateView has run; before that an update only changes
        // menu state.
        if(adapter != null)
            adapter.setNewData(roomlist);
    }
    //------------------------------------------------------
    // 채팅방이 하나도 없을때는 화면 최상단에 있는 채팅방삭제 뷰를 안 보이게 해준다.
    private void showMenu(boolean show)
    {
        // These two guards cover calls that come before onCreateOptionsMenu or with a menu that
        // has no delete item.
        if(mMenu == null)
        {
            return;
        }
        MenuItem menuDelete = mMenu.findItem(R.id.menu_delete);
        if(menuDelete == null)
        {
            return;
        }

        // Share mode wins over show, so the delete entry stays hidden whatever the room count is.
        if (fromShareAction == true)
        {
            menuDelete.setVisible(false);
            return;
        }

        if(show == true)
        {
            if (menuDelete.isVisible() == false)
            {
                menuDelete.setVisible(true);
            }
        }
        else
        {
            if (menuDelete.isVisible())
            {
                menuDelete.setVisible(false);
            }
        }
    }

    /**
     * Registered as a field initializer, which runs when the fragment is constructed; the Activity
     * Result API requires registration before the fragment is created, so moving this into the
     * click handler would throw.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result)
                {
                    if (result.getResultCode() == Activity.RESULT_OK)
                    {
                        Intent inviteIntent = result.getData();
                        if (inviteIntent == null)
                        {
                            return;
                        }
                        String title = inviteIntent.getStringExtra("title");
                        ArrayList<String> newIdList = inviteIntent.getStringArrayListExtra("result_add_member");
                        // Exactly one chosen id opens a one-to-one room, e.g. [id1]; any other
                        // list size, e.g. [id1, id2], takes the group path.
                        if (newIdList.size() == 1)
                        {
                            LogHelper.d(TAG, "single chat " + newIdList.toString());
                            ChattingMemberInfo chattingMemberInfo = new ChattingMemberInfo(newIdList.get(0), 0L, "", "");
                            if (fromShareAction == true)
                            {
                                firebaseChatManager.goSingleChatRoomForShareAction(chattingMemberInfo, getArguments(), title);
                                // As with tapping an existing room, share mode finishes the picker
                                // after the arguments and title are handed over.
                                getActivity().finish();
                            }
                            else
                            {
                                firebaseChatManager.goSingleChatRoom(chattingMemberInfo, title);
                            }
                        }
                        else
                        {
                            LogHelper.d(TAG, "multi chat " + newIdList.toString());
                            if (fromShareAction == true)
                            {
                                firebaseChatManager.startCreateMultiChatActivityForShareAction(newIdList, getArguments(), title);
                                getActivity().finish();
                            }
                            else
                            {
                                firebaseChatManager.goMultipleChatRoom(newIdList, title);
                            }
                        }
                    }
                }
            });

    private void showProgress(String msg)
    {
        // A new dialog is made on each call; it cannot be cancelled, so the user cannot dismiss it
        // while a backup runs.
        progressDlg = new ProgressDialog(getActivity());
        progressDlg.setCancelable(false);
        progressDlg.setMessage(msg);
        progressDlg.show();
    }

    private void hideProgress()
    {
        // Does nothing when no dialog was made or it is already closed, so several callbacks and
        // onStop can each call it.
        if(progressDlg != null)
        {
            if(progressDlg.isShowing())
            {
                progressDlg.dismiss();
            }
        }
    }

    //----------------------------------------------------------
    @Override
    public void onStop()
    {
        super.onStop();
        // Asks the application to cancel pending requests tagged with TAG, the tag that both
        // rename and backup pass to request(), and then closes any progress dialog still showing.
        PridaniaRTCApplication.getInstance().cancelPendingRequests(TAG);
        hideProgress();
    }
}
