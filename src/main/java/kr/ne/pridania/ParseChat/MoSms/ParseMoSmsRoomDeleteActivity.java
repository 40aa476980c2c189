/*
 * Lets the user tick SMS rooms and leave them in one batch. The list adapter shares
 * mCheckRoomList, a map from room key to room type. Every tap on a row or on the action-bar
 * select-all box edits that map, passes it back to the adapter and refreshes the count and delete
 * button. Confirming sends the selected keys to ParseMoSmsRoomManager and shows a blocking
 * progress dialog. The activity then waits for the room-deleted callback registered in onCreate,
 * which closes it with RESULT_OK.
 */
package kr.ne.pridania.ParseChat.MoSms;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.MainMenuUI.Sms.SmsAdapter.SmsRoomListAdapter;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

import org.json.JSONArray;

public class ParseMoSmsRoomDeleteActivity extends BaseAppCompatActivity {
    private static final String TAG = "ParseMoSmsRoomDeleteActivity";
    private ListView mainList;
    private ActionBar mActionBar;
    /**
     * Selected rooms keyed by room key, so a room appears at most once. The values hold room
     * types, but only the keys are sent when deleting.
     */
    private SimpleArrayMap<String, String> mCheckRoomList = new SimpleArrayMap<>();
    private SmsRoomListAdapter adapter;
    private CheckBox mActionBarCheckBox;
    private Button mActionBarDeleteButton;
    private ProgressDialog progressDlg = null;
    /**
     * Obtained once in onCreate; if it is absent, the activity finishes before any listener is
     * set.
     */
    private ParseMoSmsRoomManager mParseMoSmsRoomManager = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_room_delete);
        setCustomActionBar();
        mainList = findViewById(R.id.chactting_room_list);
        mParseMoSmsRoomManager = ParseUserManager.getInstance().getParseMoSmsRoomManager();
        // Without the manager there is no room list and no way to delete, so the screen closes
        // with a toast. The return stops the rest of onCreate from running.
        if(mParseMoSmsRoomManager == null) {
            Toast.makeText(this, R.string.sms_cant_start, Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }
        adapter = new SmsRoomListAdapter(this, mParseMoSmsRoomManager.getUIRoomList());
        // Delete mode makes the adapter draw each row's check state from the shared map passed
        // next.
        adapter.changeDeleteMode(true);
        adapter.setDeleteCheckData(mCheckRoomList);
        mainList.setAdapter(adapter);

        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Toggles the tapped room, so a second tap removes its key. The map is then handed
                // back to the adapter so rows redraw their check state.
                RoomListInfo line = (RoomListInfo)mainList.getAdapter().getItem(position);
                LogHelper.e(TAG, "select room = " + line.getRoom_key());
                if (mCheckRoomList.containsKey(line.getRoom_key())) {
                    mCheckRoomList.remove(line.getRoom_key());
                }
                else {
                    mCheckRoomList.put(line.getRoom_key(), line.getRoom_type());
                }
                adapter.setDeleteCheckData(mCheckRoomList);
                // Passing the adapter's count lets updateDeleteCountText tick select-all once
                // every row is selected.
                updateDeleteCountText(adapter.getCount());
            }
        });
        // Registered before any deletion can start, so the completion listener is in place when
        // the manager reports back.
        setParseSmsRoomCallback(true);
    }
    private void setCustomActionBar(){
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        // The title is replaced by a custom view holding a select-all checkbox, which also shows
        // the selection count, and a delete button.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mCustomView = inflater.inflate(R.layout.action_bar_delete_count_layout,null);
        mActionBar.setCustomView(mCustomView);

        mActionBarCheckBox = mActionBar.getCustomView().findViewById(R.id.delete_count);
        mActionBarCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box has already toggled itself when onClick runs, so isChecked is the new
                // state. Checked selects every room the adapter holds; unchecked clears the
                // selection.
                boolean isChecked = mActionBarCheckBox.isChecked();
                LogHelper.d(TAG, "isChecked ===> " + isChecked);
                if (isChecked) {
                    ArrayList<RoomListInfo> roomList = adapter.getAllRoomList();
                    if (roomList != null) {
                        for (RoomListInfo line : roomList) {
                            mCheckRoomList.put(line.getRoom_key(), line.getRoom_type());
                        }
                    }
                }
                else {
                    mCheckRoomList.clear();
                }
                adapter.setDeleteCheckData(mCheckRoomList);
                updateDeleteCountText(adapter.getCount());
            }
        });

        mActionBarDeleteButton = mActionBar.getCustomView().findViewById(R.id.delete_button);
        // Hidden until something is selected; updateDeleteCountText shows and hides it.
        mActionBarDeleteButton.setVisibility(View.INVISIBLE);
        mActionBarDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.d(TAG, "Delete onClick...");
                new AlertDialog.Builder(ParseMoSmsRoomDeleteActivity.this, R.style.AlertDialogeTheme)
                        .setTitle(R.string.sms_room_exit_title)
                        .setMessage(R.string.sms_room_exit_msg)
                        .setIcon(R.drawable.ic_alram_yellow_36)
                        .setCancelable(true)
                        .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Nothing is removed locally here; the manager performs the exit
                                // and the callback registered in onCreate finishes the screen. The
                                // progress dialog cannot be cancelled, so the user waits for that
                                // callback.
                                exitChatRoom();
                                showProgress(getString(R.string.common_deleting));
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up leaves without calling setResult, so the caller gets the default cancelled
            // result; RESULT_OK is set only after a deletion completes.
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Collects the selected room keys into a JSONArray in map order and hands them to the manager
     * in one call.
     */
    private void exitChatRoom() {

        LogHelper.d(TAG, "exitChatRoom " + mCheckRoomList.size());
        JSONArray roomList = new JSONArray();

        for (int i = 0; i < mCheckRoomList.size(); i++) {
            try {
                roomList.put(mCheckRoomList.keyAt(i));
            }
            catch (Exception e) {
                LogHelper.e(TAG, "Error exitChatRoom " + e.getMessage());
            }
        }
        mParseMoSmsRoomManager.execExitSmsRoom(roomList);
    }
    /**
     * Syncs the action bar with the selection. The delete button shows only when at least one room
     * is selected, and select-all is ticked only when the selected count equals totalLetters.
     * Example: with 3 of 3 rooms selected the box is ticked; deselecting one unticks it and the
     * text shows 2 through the common_select_count format string.
     */
    public void updateDeleteCountText(int totalLetters){
        if( mCheckRoomList.size() > 0) {
            mActionBarDeleteButton.setVisibility(View.VISIBLE);
        }
        else {
            mActionBarDeleteButton.setVisibility(View.INVISIBLE);
        }

        if( mCheckRoomList.size() == totalLetters){
            mActionBarCheckBox.setChecked(true);
        }else{
            mActionBarCheckBox.setChecked(false);
        }

        String count = String.format(getString(R.string.common_select_count), mCheckRoomList.size());
        mActionBarCheckBox.setText(count);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }
    /**
     * Registers the delete-complete listener when add is true; otherwise it clears the listener by
     * passing null.
     */
    private void setParseSmsRoomCallback(boolean add) {
        if(null == mParseMoSmsRoomManager) {
            LogHelper.d(TAG, "setParseSmsRoomCallback parseSmsRoomManager is null");
            return;
        }
        if(add) {
            mParseMoSmsRoomManager.setMoSmsRoomAddAndRemoveCallback(new ParseMoSmsRoomManager.RoomAddAndRemoveCallback() {
                @Override
                public void notifyRoomDeleted(ArrayList<String> deleted) {
                    // The listener unregisters itself first, then dismisses the progress dialog,
                    // reports success and returns RESULT_OK before closing the screen.
                    setParseSmsRoomCallback(false);
                    hideProgress();
                    Toast.makeText(ParseMoSmsRoomDeleteActivity.this, R.string.common_delete_success, Toast.LENGTH_SHORT).show();
                    ParseMoSmsRoomDeleteActivity.this.setResult(RESULT_OK);
                    ParseMoSmsRoomDeleteActivity.this.finish();
                }

                // Added rooms are ignored on this screen.
                @Override
                public void notifyRoomAdded(String room) {
                }
            });
        }
        else {
            mParseMoSmsRoomManager.setMoSmsRoomAddAndRemoveCallback(null);
        }
    }
    private void showProgress(String message) {
        // A new dialog is built on each call and kept in progressDlg so hideProgress can dismiss
        // it.
        progressDlg = new ProgressDialog(this);
        progressDlg.setCancelable(false);
        progressDlg.setMessage(message);
        progressDlg.show();
    }

    private void hideProgress() {
        // Dismisses only a dialog that is showing; with none, the call does nothing.
        if(progressDlg != null && progressDlg.isShowing()) {
            progressDlg.dismiss();
            progressDlg = null;
        }
    }
}
