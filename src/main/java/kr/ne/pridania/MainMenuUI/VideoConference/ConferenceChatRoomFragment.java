/*
 * Shows the video conference chat rooms held by the shared FirebaseChatManager and lets the user
 * open a room, create one, open the delete screen, or leave a room from a long-press menu. The
 * fragment registers itself as the manager's room-list listener in onCreate and onResume and
 * clears it in onPause, so updateRoomList and notifyErrorMsg callbacks stop once it is paused. The
 * list adapter is built over the manager's UI room list. Each update or resume switches between
 * the list and the empty-room text, and showMenu shows or hides the delete menu item through the
 * saved mMenu.
 */
package kr.ne.pridania.MainMenuUI.VideoConference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.FirebaseChatManager;
import kr.ne.pridania.R;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class ConferenceChatRoomFragment extends Fragment implements FirebaseChatManager.ChatRoomListManagerInterface {
    private static final String TAG = ConferenceChatRoomFragment.class.getSimpleName();

    private View mView = null;
    private FirebaseChatManager firebaseChatManager;
    private TextView empty_room;
    private ListView mainList;
    ConferenceChatRoomListAdapter adapter;
    String myID;
    private FloatingActionButton addChatBtn;
    private Menu mMenu;

    /**
     * Both arguments are ignored and no arguments bundle is set, so the fragment reads all of its
     * state from the manager and the local DB.
     */
    public static ConferenceChatRoomFragment newInstance(String room_key, String title) {
        ConferenceChatRoomFragment fragment = new ConferenceChatRoomFragment();

        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogHelper.e(TAG, "onCreate");
        setHasOptionsMenu(true);

        myID = DBManager.getInstance(getContext()).selectUserInfo().user_id;

        firebaseChatManager = FirebaseChatManager.getInstance(getContext());
        // Registering here, before any view exists, is why updateRoomList null-checks every view
        // it touches.
        firebaseChatManager.video_setChatRoomListManagerInterface(this);
        firebaseChatManager.updateMyId();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // 채팅방이 하나도 없으면 채팅방 삭제 메뉴는 숨긴다
        if (firebaseChatManager.video_getUIRoomList().size() == 0) {
            MenuItem menuItem = menu.findItem(R.id.menu_delete);
            menuItem.setVisible(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_fragment_menu, menu);
        // Kept so showMenu can toggle the delete item later from onResume and updateRoomList;
        // until this runs, showMenu does nothing.
        mMenu = menu;

        // The shared chat menu resource also has a paint item, which this screen never offers.
        MenuItem menuItem = menu.findItem(R.id.menu_paint);
        menuItem.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_delete) {
            Intent intent = new Intent(getContext(), ConferenceChatRoomDeleteActivity.class);
            startActivity(intent);
        }
        // Every item is reported as handled, including ones other than delete.
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        LogHelper.e(TAG, "[onCreateView]");
        mView = inflater.inflate(R.layout.fragment_video_chatting, container, false);

        mainList = mView.findViewById(R.id.chactting_room_list);
        empty_room = mView.findViewById(R.id.empty_room);
        addChatBtn = mView.findViewById(R.id.addChatBtn);

        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Rows are read through the list's adapter, which holds the room list the manager
                // handed over, so positions match what is drawn.
                RoomListInfo room = (RoomListInfo) mainList.getAdapter().getItem(position);
                LogHelper.e(TAG, "select room = " + room.getRoom_key() + " , myUnread = " + room.getMyUnreadMsgCnt());

                firebaseChatManager.chechAndStartExistedConferenceChatActivity( room.getRoom_key());
            }
        });

        // The adapter starts with the manager's list reference; later updates replace it through
        // setNewData.
        adapter = new ConferenceChatRoomListAdapter(getContext(), firebaseChatManager.video_getUIRoomList());
        mainList.setAdapter(adapter);

        addChatBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), CreateConferenceRoomActivity.class);
                        startActivity(intent);
                    }
                }
        );

        // A long press on a row then goes through onCreateContextMenu, with the row position
        // carried in AdapterContextMenuInfo.
        registerForContextMenu(mainList);

        return mView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo adapterView = (AdapterView.AdapterContextMenuInfo)menuInfo;
        RoomListInfo room = (RoomListInfo) mainList.getAdapter().getItem(adapterView.position);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View custom_view = inflater.inflate(R.layout.layout_custom_context_menu_title, null);
        TextView titleText = custom_view.findViewById(R.id.chat_context_title);
        titleText.setText(room.getChatRoomTitle());

        menu.setHeaderView(custom_view);
        // The single entry is added with order 0 and uses the list view's id as its item id;
        // onContextItemSelected matches it by order, not by id.
        menu.add(0, v.getId(), 0, R.string.common_exit);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // The room is resolved before the dialog opens, so the confirm button acts on the row that
        // was long-pressed.
        RoomListInfo room = (RoomListInfo) mainList.getAdapter().getItem(adapterMenuInfo.position);

        if(item.getOrder() == 0) {
            new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                    .setTitle(R.string.common_confirm)
                    .setMessage(R.string.chat_room_exit2)
                    .setIcon(R.drawable.ic_alram_yellow_36)
                    .setCancelable(true)
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitChatRoom(room);
                        }
                    }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            }).show();
        }

        // Every context item is consumed here.
        return true;
    }

    private void exitChatRoom(RoomListInfo room) {
        firebaseChatManager.execLeaveVideoRoom(room.getRoom_key());
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.e(TAG, "onResume");

        // Needed again because onPause cleared the listener, so any updates while paused were
        // missed and the state below is rebuilt from the manager's current list.
        firebaseChatManager.video_setChatRoomListManagerInterface(this);
        boolean isEmpty = firebaseChatManager.video_getUIRoomList().size() == 0;
        if(isEmpty) {
            LogHelper.e(TAG,">>> onResume room empty");
            mainList.setVisibility(View.INVISIBLE);
            empty_room.setVisibility(View.VISIBLE);
            showMenu(false);
        } else {
            empty_room.setVisibility(View.INVISIBLE);
            mainList.setVisibility(View.VISIBLE);
            firebaseChatManager.video_reSortRoomList();   // roomlist 갯수가 1개 이상시에만 sort
            showMenu(true);
        }

        // Passes the literal "exit" to the notice service each time the room list comes back to
        // the foreground.
        MessageNoticeService.enterVideoRoom(getContext(), "exit");
    }

    @Override
    public void onPause() {
        super.onPause();

        // roomlist에 대한 listener를 삭제한다 .
        firebaseChatManager.video_setChatRoomListManagerInterface(null);
    }

    @Override
    public void updateRoomList(ArrayList<RoomListInfo> roomList) {
        LogHelper.e(TAG, " Fragment updateRoomList");

        // 채팅방 null 또는 size 0이면 temp를 표시하며 현재 표시되고 있는 채팅방이 있으면 제거한다
        if (roomList == null || roomList.size() == 0) {
            // Views can still be null here because the listener is set in onCreate, before
            // onCreateView inflates them.
            if (mainList != null) mainList.setVisibility(View.INVISIBLE);
            if (empty_room != null) empty_room.setVisibility(View.VISIBLE);
            showMenu(false);
        } else {
            if (empty_room != null) empty_room.setVisibility(View.INVISIBLE);
            if (mainList != null) mainList.setVisibility(View.VISIBLE);
            showMenu(true);
        }

        // A null list is handed over as is; the adapter then reports a count of 0.
        if(adapter != null) adapter.setNewData(roomList);

    }

    @Override
    public void notifyErrorMsg(String errMsg) {
        // Posted to the UI thread so the toast can be shown from whatever thread calls this; null
        // or empty messages show nothing.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (errMsg != null && !errMsg.isEmpty()) {
                    Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showMenu(boolean show) {

        if(mMenu == null) return;

        MenuItem menuItem = mMenu.findItem(R.id.menu_delete);
        // The delete item is missing if the menu was built from a resource without it, so this
        // returns without changing anything.
        if(menuItem == null) return;

        if(show) {
            if (!menuItem.isVisible()) menuItem.setVisible(true);
        } else {
            if (menuItem.isVisible()) menuItem.setVisible(false);
        }
    }
}
