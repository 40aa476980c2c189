/*
 * Shows the user's chat rooms in a delete mode where tapping a row toggles it in a selection map.
 * The map is shared with the list adapter so the adapter can mark selected rows. The custom action
 * bar shows the selected count, and shows the confirm icon only while the count is above zero.
 * Confirming builds a JSONArray of the selected room keys and hands it to the room manager's
 * execExitChatRoom, then returns RESULT_OK. The room-manager callbacks each reload the whole list
 * on the UI thread.
 */
package kr.ne.pridania.ParseChat.Chat;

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
import kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter.ChattingRoomListAdapter;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

import org.json.JSONArray;

public class ParseChattingRoomDeleteActivity extends BaseAppCompatActivity implements ParseChatRoomManager.RoomAddAndRemoveCallback, ParseChatRoomManager.RoomUpdatedCallback {

    private final static String TAG = "ParseChattingRoomDeleteActivity";

    private ActionBar mActionBar;
    private LinearLayout back_Delete_Room;
    private TextView back_Delete_RoomTxt;
    private ImageView confirm_Delete_Room;
    private ListView mainList;
    private ChattingRoomListAdapter adapter;

    /**
     * Maps each selected room key to its room type. The same instance is given to the adapter, and
     * only the keys are sent when rooms are exited.
     */
    private SimpleArrayMap<String, String> mCheckRoomList = new SimpleArrayMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chatting_room_delete);

        initActionbar();
        // Must run after initActionbar, because it writes to back_Delete_RoomTxt and
        // confirm_Delete_Room, which are assigned there.
        setActionBarBackTitle(0);

        mainList = (ListView)findViewById(R.id.chactting_room_list);
        adapter = new ChattingRoomListAdapter(this, ParseUserManager.getInstance().getParseChatRoomManager().getUIRoomList(false));
        adapter.changeDeleteMode(true);
        adapter.setDeleteCheckData(mCheckRoomList);
        mainList.setAdapter(adapter);
        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                RoomListInfo info = (RoomListInfo) mainList.getAdapter().getItem(position);

                LogHelper.e(TAG , "select room = " +info.getRoom_key());
                // Toggles the row: a second tap on the same room removes its key, so one room
                // never appears twice in the selection.
                if (mCheckRoomList.containsKey(info.getRoom_key())) {
                    mCheckRoomList.remove(info.getRoom_key());
                } else {
                    mCheckRoomList.put(info.getRoom_key(), info.getRoom_type());
                }

                // The adapter is handed the map again after every toggle.
                adapter.setDeleteCheckData(mCheckRoomList);

                // title 갱신
                setActionBarBackTitle(mCheckRoomList.size());
            }
        });
    }

    private void initActionbar() {

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        LayoutInflater mInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with a null parent because the view is attached by setCustomView on the next
        // step.
        View mCustomView = mInflater.inflate(R.layout.layout_delete_chat_room_action_bar, null);

        mActionBar.setCustomView(mCustomView);

        back_Delete_Room = (LinearLayout)mActionBar.getCustomView().findViewById(R.id.back_Delete_Room);
        back_Delete_Room.setOnClickListener(onActionBarClickListener);
        back_Delete_RoomTxt = (TextView)mActionBar.getCustomView().findViewById(R.id.back_Delete_RoomTxt);
        confirm_Delete_Room = (ImageView)mActionBar.getCustomView().findViewById(R.id.confirm_Delete_Room);
        confirm_Delete_Room.setOnClickListener(onActionBarClickListener);
        // Hidden at start because nothing is selected yet; setActionBarBackTitle shows it once the
        // count exceeds zero.
        confirm_Delete_Room.setVisibility(View.GONE);
    }

    View.OnClickListener onActionBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.back_Delete_Room) {
                finish();
            } else if (id == R.id.confirm_Delete_Room) {
                new AlertDialog.Builder(ParseChattingRoomDeleteActivity.this, R.style.AlertDialogeTheme)
                        .setTitle(R.string.common_confirm)
                        .setMessage(R.string.chat_room_exit2)
                        .setIcon(R.drawable.ic_alram_yellow_36)
                        .setCancelable(true)
                        .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The exit request is issued before RESULT_OK is set and the
                                // activity finishes, so the caller receives the result after the
                                // request has been handed to the manager.
                                exitChatRoom();
                                setResult(RESULT_OK);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            // Cancel does nothing extra; the dialog closes and the current
                            // selection is kept.
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
            }
        }
    };

    // 대화 삭제 처리
    private void exitChatRoom() {

        JSONArray arr = new JSONArray();
        // Keys are added in the map's own index order. The map can't be empty here, because
        // confirm is only visible when at least one room is selected.
        for(int i=0;i<mCheckRoomList.size();i++) {
            try {
                arr.put(mCheckRoomList.keyAt(i));
            }catch (Exception e) {
                LogHelper.e(TAG , "Error exitChatRoom " +e.getMessage());
            }
        }
        ParseUserManager.getInstance().getParseChatRoomManager().execExitChatRoom(arr);
    }

    /**
     * For a label L and count 3, the title is "L 3". lastIndexOf finds the space before the
     * number, even if L itself contains spaces. The span then colours " 3" opaque yellow.
     */
    public void setActionBarBackTitle(int count) {
        String title = getString(R.string.common_delete)+ " " + count;
        int start = title.lastIndexOf(" ");
        Spannable spannable = new SpannableString(title);
        spannable.setSpan(new ForegroundColorSpan(0xffffeb3b), start, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        back_Delete_RoomTxt.setText(spannable);

        if (count > 0) {
            confirm_Delete_Room.setVisibility(View.VISIBLE);
        } else {
            confirm_Delete_Room.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Registers this activity as the manager's add/remove and update listener when true, and
     * clears both listeners with null when false.
     */
    private void setParseChatRoomCallback(boolean isSet) {
        if (isSet) {
            ParseUserManager.getInstance().getParseChatRoomManager().setChatRoomAddAndRemoveCallback(this);
            ParseUserManager.getInstance().getParseChatRoomManager().setChatRoomUpdatedCallback(this);
        } else {
            ParseUserManager.getInstance().getParseChatRoomManager().setChatRoomAddAndRemoveCallback(null);
            ParseUserManager.getInstance().getParseChatRoomManager().setChatRoomUpdatedCallback(null);
        }
    }

    public void updateRoomList() {
        // Posts the reload to the UI thread, so the adapter is only changed on the main thread
        // whatever thread the callback arrives on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the same getUIRoomList(false) call as onCreate, so a refresh shows the same
                // kind of list the screen opened with. The selection map is not changed by the
                // refresh.
                ArrayList<RoomListInfo> mChatRoomList = ParseUserManager.getInstance().getParseChatRoomManager().getUIRoomList(false);
                adapter.setNewData(mChatRoomList);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }

    /**
     * All three callbacks ignore roomId and rebuild the entire list instead of updating a single
     * row.
     */
    @Override
    public void notifyRoomAdded(String roomId) {
        updateRoomList();
    }

    @Override
    public void notifyRoomDeleted(String roomId) {
        updateRoomList();
    }

    @Override
    public void notifyRoomUpdated(String roomId) {
        updateRoomList();
    }
}
