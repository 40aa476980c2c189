/*
 * Lets the user tick rooms in a list and leave all ticked rooms at once. The list comes from the
 * FirebaseChatManager singleton. That manager also pushes fresh lists through updateRoomList while
 * this activity is registered as its listener, between onResume and onPause. Selections are kept
 * as room keys in mCheckRoomList, which is handed to the adapter in delete mode, and the
 * action-bar title shows their count. Confirming the dialog calls execLeaveVideoRoom for each key,
 * sets RESULT_OK and finishes.
 */
package kr.ne.pridania.MainMenuUI.VideoConference;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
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
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class ConferenceChatRoomDeleteActivity extends BaseAppCompatActivity implements FirebaseChatManager.ChatRoomListManagerInterface {
    private static final String TAG = ConferenceChatRoomDeleteActivity.class.getSimpleName();

    private FirebaseChatManager firebaseChatManager;
    private ConferenceChatRoomListAdapter adapter;

    private LinearLayout back_Delete_Room;
    private TextView back_Delete_RoomTxt;
    private ImageView confirm_Delete_Room;

    private ListView mainList;
    private ActionBar mActionBar;
    /**
     * Used as a set: each selected room key is stored as both key and value.
     */
    private SimpleArrayMap<String, String> mCheckRoomList = new SimpleArrayMap<String, String>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatting_room_delete);

        firebaseChatManager = FirebaseChatManager.getInstance(this);
        firebaseChatManager.video_setChatRoomListManagerInterface(this);

        initActionbar();
        // Starting the count at zero keeps the confirm icon hidden until a room is picked.
        setActionBarBackTitle(0);

        mainList = (ListView)findViewById(R.id.chactting_room_list);
        // The adapter starts from the manager's current list, and later lists arrive through
        // updateRoomList.
        adapter = new ConferenceChatRoomListAdapter(this, firebaseChatManager.video_getUIRoomList());
        adapter.changeDeleteMode(true);
        adapter.setDeleteCheckData(mCheckRoomList);

        mainList.setAdapter(adapter);
        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                RoomListInfo roomInfo = (RoomListInfo)mainList.getAdapter().getItem(i);
                LogHelper.e(TAG, "select room = "+roomInfo.getRoom_key());
                // Each tap toggles the room. Tapping A, then B, then A again leaves only B
                // selected, and the title count reads 1.
                if( mCheckRoomList.containsKey(roomInfo.getRoom_key())) {
                    mCheckRoomList.remove(roomInfo.getRoom_key());
                } else {
                    mCheckRoomList.put(roomInfo.getRoom_key(), roomInfo.getRoom_key());
                }
                // The map is passed to the adapter again after every change, and the title count
                // is refreshed right after.
                adapter.setDeleteCheckData(mCheckRoomList);
                setActionBarBackTitle(mCheckRoomList.size());
            }
        });
    }

    private void initActionbar() {
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because setCustomView attaches it to the action bar.
        final View actionbar = inflater.inflate(R.layout.layout_delete_chat_room_action_bar, null);
        mActionBar.setCustomView(actionbar);

        back_Delete_Room = (LinearLayout) mActionBar.getCustomView().findViewById(R.id.back_Delete_Room);
        back_Delete_Room.setOnClickListener(onActionBarClickListener);
        back_Delete_RoomTxt = (TextView) mActionBar.getCustomView().findViewById(R.id.back_Delete_RoomTxt);

        confirm_Delete_Room = (ImageView) mActionBar.getCustomView().findViewById(R.id.confirm_Delete_Room);
        confirm_Delete_Room.setOnClickListener(onActionBarClickListener);
        // Hidden at first; setActionBarBackTitle shows it once at least one room is selected.
        confirm_Delete_Room.setVisibility(View.GONE);
    }


    View.OnClickListener onActionBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch(view.getId()){
                case R.id.back_Delete_Room:
                    finish();
                    break;

                case R.id.confirm_Delete_Room:
                    // Rooms are left only from the positive button. Cancel closes the dialog and
                    // keeps the current selection.
                    new AlertDialog.Builder(ConferenceChatRoomDeleteActivity.this, R.style.AlertDialogeTheme)
                            .setTitle(R.string.common_confirm) //팝업창 타이틀
                            .setMessage(R.string.chat_room_exit2)
                            .setIcon(R.drawable.ic_alram_yellow_36)
                            .setCancelable(true)
                            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //'예' 버튼 클릭시 이벤트입니다.
                                    exitChatRoom();
                                    // 결과값을 전달한다.
                                    ConferenceChatRoomDeleteActivity.this.setResult(Activity.RESULT_OK);
                                    // 현재 화면을 종료한다.
                                    ConferenceChatRoomDeleteActivity.this.finish();

                                }
                            })
                            .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                // 취소 버튼 클릭시 설정
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();


                    break;
            }
        }
    };

    private void exitChatRoom() {
        // Walks every selected key by index and leaves each room. An empty map does nothing,
        // though the confirm icon is hidden in that case anyway.
        for( int index=0;index < mCheckRoomList.size(); index++) {
            String key = mCheckRoomList.keyAt(index);
            firebaseChatManager.execLeaveVideoRoom(key);
        }
    }

    public void setActionBarBackTitle(int cnt) {
        String titleStr = getString(R.string.common_delete)+" "+cnt;
        // The count contains no space, so lastIndexOf finds the space just before it. With a count
        // of 3, the colored span covers " 3" up to the end of the title.
        final int startIndex = titleStr.lastIndexOf(" ");
        final Spannable titleSpannable = new SpannableString(titleStr);
        titleSpannable.setSpan(new ForegroundColorSpan(0xFFffeb3b), startIndex, titleStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        back_Delete_RoomTxt.setText(titleSpannable);

        // The confirm icon appears only while at least one room is selected.
        if( cnt > 0 ) {
            confirm_Delete_Room.setVisibility(View.VISIBLE);
        } else {
            confirm_Delete_Room.setVisibility(View.GONE);
        }
    }


    /**
     * The activity registers as the list listener only while in the foreground. onPause passes
     * null, so list updates stop reaching a hidden screen.
     */
    @Override protected void onResume() { super.onResume(); firebaseChatManager.video_setChatRoomListManagerInterface(this); }
    @Override protected void onPause()  { super.onPause();  firebaseChatManager.video_setChatRoomListManagerInterface(null); }

    @Override
    public void updateRoomList(ArrayList<RoomListInfo> roomList) {
        // Selections in mCheckRoomList survive list updates because they are keyed by room key,
        // not by list position.
        adapter.setNewData(roomList);
    }

    @Override
    public void notifyErrorMsg(String errorMsg) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }
}
