/*
 * Lets the user pick SMS chat rooms and exit them in one batch. The room list comes from the
 * ParseSmsRoomManager held by ParseUserManager. Taps on rows and on the action bar checkbox add or
 * remove entries in mCheckRoomList, and updateDeleteCountText then syncs the delete button, the
 * select-all state and the count label. Confirming the delete dialog sends the selected room keys
 * to the manager and shows a progress dialog. The manager's room-deleted callback, registered in
 * onCreate, closes the progress, clears the callback and finishes with RESULT_OK.
 */
package kr.ne.pridania.ParseChat.Sms;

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

public class ParseSmsRoomDeleteActivity extends BaseAppCompatActivity {
    private final static String TAG = "ParseSmsRoomDeleteActivity";

    /**
     * Keyed by room key, so a room can be selected at most once; the value holds the room type,
     * though only the keys are sent on delete.
     */
    private SimpleArrayMap<String, String> mCheckRoomList = new SimpleArrayMap<String, String>();   // 선택된 채팅방 리스트

    private ListView        mainList;         //Sms 대화방 리스트
    private SmsRoomListAdapter adapter;

    private CheckBox mActionBarCheckBox;
    private Button   mActionBarDeleteButton;
    private ActionBar mActionBar;

    /**
     * Obtained from ParseUserManager; null means SMS rooms can't be used here and the activity
     * closes at once.
     */
    private ParseSmsRoomManager mParseSmsRoomManager = null;

    private ProgressDialog progressDlg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sms_room_delete);

        // The action bar must be built before any row tap reaches updateDeleteCountText, which
        // uses the checkbox and button created there.
        setCustomActionBar();

        mainList = (ListView)findViewById(R.id.chactting_room_list);

        mParseSmsRoomManager = ParseUserManager.getInstance().getParseSmsRoomManager();
        // Without a manager there is no room list, so the user is told and the screen closes; the
        // room callback further down is then never registered.
        if(mParseSmsRoomManager==null){

            Toast.makeText(ParseSmsRoomDeleteActivity.this, R.string.sms_cant_start, Toast.LENGTH_SHORT).show();
            ParseSmsRoomDeleteActivity.this.finish();
            return;
        }


        adapter = new SmsRoomListAdapter(ParseSmsRoomDeleteActivity.this,
                mParseSmsRoomManager.getUIRoomList());
        // Delete mode plus the selection map lets the adapter draw each row's check state.
        adapter.changeDeleteMode(true);
        adapter.setDeleteCheckData(mCheckRoomList);
        mainList.setAdapter(adapter);
        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RoomListInfo roomInfo = (RoomListInfo) mainList.getAdapter().getItem(position);
                LogHelper.e(TAG, "select room = " + roomInfo.getRoom_key());

                // A tap toggles the row: a selected room is removed, an unselected one is added
                // with its type. Tapping room A twice leaves the selection as it started.
                if(mCheckRoomList.containsKey(roomInfo.getRoom_key())){

                    mCheckRoomList.remove(roomInfo.getRoom_key());

                }else{

                    mCheckRoomList.put(roomInfo.getRoom_key(), roomInfo.getRoom_type());
                }

                // Hands the updated selection back so the adapter redraws, then refreshes the
                // action bar against the adapter's total row count.
                adapter.setDeleteCheckData(mCheckRoomList);
                updateDeleteCountText(adapter.getCount());

            }
        });

        // Registers for room-deleted notifications so the screen can close once the batch exit
        // finishes.
        setParseSmsRoomCallback(true);

    }

    private void setCustomActionBar(){
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because it becomes the action bar's custom view rather than a
        // child of a layout.
        View v = inflator.inflate(R.layout.action_bar_delete_count_layout, null);

        mActionBar.setCustomView(v);

        mActionBarCheckBox = (CheckBox) mActionBar.getCustomView().findViewById(R.id.delete_count);

        mActionBarCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checkbox works as select-all. When checked, every room from the adapter is
                // put into the map, and existing keys are overwritten, so nothing is duplicated.
                // When unchecked, the whole selection is cleared.
                boolean isChecked = mActionBarCheckBox.isChecked();
                LogHelper.d(TAG, "isChecked ===> "+ isChecked);
                if(isChecked){
                    ArrayList<RoomListInfo> arrRoomInfo = adapter.getAllRoomList();
                    if(arrRoomInfo!=null && arrRoomInfo.size()>0){
                        for(RoomListInfo roomInfo : arrRoomInfo){
                            mCheckRoomList.put(roomInfo.getRoom_key(), roomInfo.getRoom_type());
                        }
                    }

                }else{
                    mCheckRoomList.clear();
                }

                adapter.setDeleteCheckData(mCheckRoomList);
                updateDeleteCountText(adapter.getCount());
            }
        }) ;

        mActionBarDeleteButton = (Button) mActionBar.getCustomView().findViewById(R.id.delete_button);

        // Hidden until at least one room is selected; updateDeleteCountText shows it.
        mActionBarDeleteButton.setVisibility(View.INVISIBLE);
        mActionBarDeleteButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.d(TAG, "Delete onClick...");
                new AlertDialog.Builder(ParseSmsRoomDeleteActivity.this, R.style.AlertDialogeTheme)
                        .setTitle(R.string.sms_room_exit_title)
                        .setMessage(R.string.sms_room_exit_msg)
                        .setIcon(R.drawable.ic_alram_yellow_36)
                        .setCancelable(true)
                        .setPositiveButton(R.string.common_confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Sends the exit request first, then covers the screen
                                        // with a non-cancelable progress dialog that stays until
                                        // notifyRoomDeleted hides it.
                                        exitChatRoom();
                                        showProgress(getString(R.string.common_deleting));
                                    }
                                })
                        .setNegativeButton(R.string.common_cancel,
                                new DialogInterface.OnClickListener() {
                                    // Cancel only closes the dialog; the selection is kept.
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){

            // The up button closes the screen without deleting anything and without setting a
            // result.
            case android.R.id.home :
                ParseSmsRoomDeleteActivity.this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies only the keys of the selected rooms, in the map's index order, into a JSON array and
     * passes it to the manager for exit.
     */
    private void exitChatRoom(){

        LogHelper.d(TAG, "exitChatRoom " + mCheckRoomList.size());
        JSONArray roomList = new JSONArray();
        for(int inx=0; inx < mCheckRoomList.size(); inx++){
            try {
                roomList.put(mCheckRoomList.keyAt(inx));
            }catch (Exception e){
                LogHelper.e(TAG, "Error exitChatRoom " + e.getMessage());
            }
        }

        mParseSmsRoomManager.execExitSmsRoom(roomList);
    }



    /**
     * nTotalCount is the adapter's row count. With 5 rooms and 5 selected, the checkbox is
     * checked; with 3 of 5 selected, it is unchecked. With 0 rooms and 0 selected the counts
     * match, so it shows checked.
     */
    public void updateDeleteCountText(int nTotalCount) {

        if( mCheckRoomList.size() > 0){
            mActionBarDeleteButton.setVisibility(View.VISIBLE);
        }else {
            mActionBarDeleteButton.setVisibility(View.INVISIBLE);
        }

        if(mCheckRoomList.size() == nTotalCount){
            mActionBarCheckBox.setChecked(true);
        }else{
            mActionBarCheckBox.setChecked(false);
        }

        // common_select_count is a format string that takes the selected count.
        String countString = String.format(getString(R.string.common_select_count), mCheckRoomList.size());
        mActionBarCheckBox.setText(countString);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        LogHelper.d(TAG, "onDestroy");
    }

    /**
     * Installs or removes the manager's single add/remove callback; false sets it to null so the
     * manager stops calling into this activity.
     */
    private void setParseSmsRoomCallback(boolean isSet){

        if(mParseSmsRoomManager == null){
            LogHelper.d(TAG, "setParseSmsRoomCallback parseSmsRoomManager is null");
            return;
        }

        if(isSet) {
            mParseSmsRoomManager.setSmsRoomAddAndRemoveCallback(new ParseSmsRoomManager.RoomAddAndRemoveCallback() {
                @Override
                public void notifyRoomAdded(String room_id) {

                }

                @Override
                public void notifyRoomDeleted(String room_id) {
                    // Unregisters first so later deletions can't call back into an activity that
                    // is finishing. RESULT_OK tells the caller the rooms were removed.
                    ParseSmsRoomDeleteActivity.this.setParseSmsRoomCallback(false);
                    hideProgress();
                    Toast.makeText(ParseSmsRoomDeleteActivity.this, R.string.common_delete_success, Toast.LENGTH_SHORT).show();
                    ParseSmsRoomDeleteActivity.this.setResult(RESULT_OK);
                    ParseSmsRoomDeleteActivity.this.finish();
                }
            });
        }else{
            mParseSmsRoomManager.setSmsRoomAddAndRemoveCallback(null);
        }
    }

    private void showProgress(String message){

        // A new dialog is made on each call, and the field keeps the latest one so hideProgress
        // can dismiss it.
        progressDlg = new ProgressDialog(this);
        progressDlg.setCancelable(false);
        progressDlg.setMessage(message);
        progressDlg.show();

    }

    private void hideProgress(){

        // Only dismisses a dialog that exists and is showing, so extra calls do nothing.
        if(progressDlg != null && progressDlg.isShowing()){
            progressDlg.dismiss();
            progressDlg = null;
        }
    }
}
