/*
 * Shows the chat room list in delete mode, lets the user tick rooms, and after a confirmation
 * dialog leaves each ticked room. Ticks live in mCheckRoomList, which maps room key to room type.
 * The adapter receives that same map, and the action-bar count and confirm button follow its size.
 * The activity registers itself with FirebaseChatManager for room-list updates while resumed and
 * pushes each new list into the adapter. A confirmed deletion returns RESULT_OK.
 */
package kr.ne.pridania.MainMenuUI.Chatting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.FirebaseChatManager;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter.ChattingRoomListAdapter;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class ChattingRoomDeleteActivity extends BaseAppCompatActivity implements FirebaseChatManager.ChatRoomListManagerInterface {
    private static final String TAG = ChattingRoomDeleteActivity.class.getSimpleName();
    private ListView mainList;
    ChattingRoomListAdapter adapter;

    private ImageView confirm_Delete_Room;
    private TextView back_Delete_RoomTxt;
    private LinearLayout back_Delete_Room;
    private ActionBar mActionBar;

    /**
     * Room key to room type for ticked rooms; exitChatRoom uses the type to choose which exit call
     * to make.
     */
    SimpleArrayMap<String, String> mCheckRoomList = new SimpleArrayMap<>();

    private FirebaseChatManager firebaseChatManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chatting_room_delete);

        firebaseChatManager = FirebaseChatManager.getInstance(this);
        // Registered here and again in onResume, then cleared in onPause, so updateRoomList
        // reaches this screen only while it is in the foreground.
        firebaseChatManager.setChatRoomListManagerInterface(this);

        initActionbar();
        setActionBarBackTitle(0);

        mainList = (ListView) findViewById(R.id.chactting_room_list);
        adapter = new ChattingRoomListAdapter(this, firebaseChatManager.getUIRoomList());
        adapter.changeDeleteMode(true);
        // The adapter gets this same map instance, and it is handed back again after each toggle.
        adapter.setDeleteCheckData(mCheckRoomList);
        mainList.setAdapter(adapter);
        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RoomListInfo info = (RoomListInfo) mainList.getAdapter().getItem(position);
                LogHelper.e(TAG, "select room = " + info.getRoom_key());
                // Tapping a room toggles it: a ticked key is removed, and an unticked one is added
                // with its type. The action bar then shows the new count; ticking two rooms, for
                // example, shows "Delete 2" and reveals the confirm button.
                if (mCheckRoomList.containsKey(info.getRoom_key())) {
                    mCheckRoomList.remove(info.getRoom_key());
                } else {
                    mCheckRoomList.put(info.getRoom_key(), info.getRoom_type());
                }
                adapter.setDeleteCheckData(mCheckRoomList);

                setActionBarBackTitle(mCheckRoomList.size());
            }
        });
    }

    private void initActionbar() {
        mActionBar = getSupportActionBar();

        /*Sets up the ActionBar to show a custom view instead of the title*/
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        /*Loads the custom ActionBar layout*/
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View actionbarView = inflater.inflate(R.layout.layout_delete_chat_room_action_bar, null);
        mActionBar.setCustomView(actionbarView);

        back_Delete_Room = ((LinearLayout) mActionBar.getCustomView().findViewById(R.id.back_Delete_Room));
        back_Delete_Room.setOnClickListener(onActionBarClickListener);

        back_Delete_RoomTxt = ((TextView) mActionBar.getCustomView().findViewById(R.id.back_Delete_RoomTxt));

        confirm_Delete_Room = ((ImageView) mActionBar.getCustomView().findViewById(R.id.confirm_Delete_Room));
        confirm_Delete_Room.setOnClickListener(onActionBarClickListener);
        // Hidden until at least one room is ticked.
        confirm_Delete_Room.setVisibility(View.GONE);
    }

    View.OnClickListener onActionBarClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.back_Delete_Room) {
                finish();
            } else if (id == R.id.confirm_Delete_Room) {
                AlertDialog.Builder alert = new AlertDialog.Builder(ChattingRoomDeleteActivity.this, R.style.AlertDialogeTheme);
                alert.setTitle(R.string.common_confirm)
                        .setMessage(R.string.chat_room_exit2)
                        .setIcon(R.drawable.ic_alram_yellow_36)
                        .setCancelable(true)
                        .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Exit calls are issued before finishing, and RESULT_OK is set
                                // whether or not each exit succeeded.
                                exitChatRoom();
                                setResult(RESULT_OK);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            }
        }
    };

    /**
     * Leaves each ticked room: type "single" (in any case) uses exitSingleChatRoom, and every
     * other type uses exitMultipleChatRoom. Each room has its own try block, so an exception for
     * one room, such as a null type, skips only that room and the loop goes on.
     */
    private void exitChatRoom() {
        for (int i = 0; i < mCheckRoomList.size(); i++) {
            try {
                String roomKey = mCheckRoomList.keyAt(i);

                String roomType = mCheckRoomList.valueAt(i);
                if (roomType.equalsIgnoreCase("single")) {
                    firebaseChatManager.exitSingleChatRoom(roomKey);
                } else {
                    firebaseChatManager.exitMultipleChatRoom(roomKey);
                }
            } catch (Exception e) {
            }
        }
    }

    public void setActionBarBackTitle(int cnt) {
        // The yellow span starts at the space before the count, so only the number and its leading
        // space are colored.
        String title = getString(R.string.common_delete) + " " + cnt;
        int colorTextIndex = title.lastIndexOf(" ");

        Spannable sb = new SpannableString(title);
        sb.setSpan(new ForegroundColorSpan(0xffffeb3b), colorTextIndex, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        back_Delete_RoomTxt.setText(sb);

        if (cnt > 0) {
            confirm_Delete_Room.setVisibility(View.VISIBLE);
        } else {
            confirm_Delete_Room.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        firebaseChatManager.setChatRoomListManagerInterface(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detached while paused, so updates arriving meanwhile are not applied; onResume
        // reattaches.
        firebaseChatManager.setChatRoomListManagerInterface(null);
    }

    @Override
    public void updateRoomList(ArrayList<RoomListInfo> arrayList) {
        // mCheckRoomList is not changed here, so ticks are kept by room key across list updates.
        adapter.setNewData(arrayList);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogHelper.d(TAG, "onDestroy");
    }

    @Override
    public void notifyErrorMsg(String msg) {

    }
}
