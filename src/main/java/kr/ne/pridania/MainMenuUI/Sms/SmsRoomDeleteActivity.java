/*
 * Lets the user tick SMS rooms and leave all the ticked rooms at once. A room-list adapter in
 * delete mode shows the chat manager's room list. Row clicks and the action-bar "select all"
 * checkbox both edit one shared map of room key to room type, hand it back to the adapter, and
 * refresh the action bar through updateDeleteCountText. The delete button shows only while at
 * least one room is ticked. After the user confirms, exitChatRoom leaves each ticked room and the
 * activity finishes with RESULT_OK.
 */
package kr.ne.pridania.MainMenuUI.Sms;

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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.FirebaseChatManager;
import kr.ne.pridania.MainMenuUI.Sms.SmsAdapter.SmsRoomListAdapter;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class SmsRoomDeleteActivity extends BaseAppCompatActivity {
	private static final String TAG = SmsRoomDeleteActivity.class.getSimpleName();

	private SmsRoomListAdapter adapter = null;
	private ListView mainList = null;
	private FirebaseChatManager firebaseChatManager;

	//action bar
	private ActionBar mActionBar = null;
	private CheckBox mActionBarCheckBox;
	private Button mActionBarDeleteButton;

	/**
	 * Selected rooms, keyed by room key with the room type as value; keying by room key means a
	 * room can be in the selection at most once, and the type later picks which exit call to use.
	 */
	SimpleArrayMap<String, String> mCheckRoomList = new SimpleArrayMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms_room_delete);

		//set action bar
		setCustomActionBar();

		firebaseChatManager = FirebaseChatManager.getInstance(this);

		mainList = findViewById(R.id.chactting_room_list);

		adapter = new SmsRoomListAdapter(this, firebaseChatManager.sms_getUIRoomList());
		adapter.changeDeleteMode(true);
		// The map is still empty here, so the list starts with nothing ticked.
		adapter.setDeleteCheckData(mCheckRoomList);
		mainList.setAdapter(adapter);

		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

				RoomListInfo chatRoom = (RoomListInfo) mainList.getAdapter().getItem(i);
				LogHelper.e(TAG, "select room = " + chatRoom.getRoom_key());
				// Toggle: a first click on a row adds its room and a second click on the same row
				// removes it.
				if (mCheckRoomList.containsKey(chatRoom.getRoom_key())) {
					mCheckRoomList.remove(chatRoom.getRoom_key());
				} else {
					mCheckRoomList.put(chatRoom.getRoom_key(), chatRoom.getRoom_type());
				}
				adapter.setDeleteCheckData(mCheckRoomList);
				// The adapter's row count is the total, so the checkbox turns checked once every
				// row is ticked; with 3 rows, ticking the third makes the size 3 equal to 3.
				updateDeleteCountText(adapter.getCount());
			}
		});
	}

	/**
	 * Replaces the default title with a custom view holding the select-all checkbox and the delete
	 * button, and wires both.
	 */
	private void setCustomActionBar() {
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		//remove default title
		mActionBar.setDisplayShowTitleEnabled(false);
		//add custom view
		mActionBar.setDisplayShowCustomEnabled(true);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customSearchBarView = inflater.inflate(R.layout.action_bar_delete_count_layout, null);
		mActionBar.setCustomView(customSearchBarView);

		//delete count checkBox
		mActionBarCheckBox = mActionBar.getCustomView().findViewById(R.id.delete_count);
		mActionBarCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The checkbox has already flipped when onClick runs, so checked means select
				// every room from getAllRoomList and unchecked means clear the whole selection;
				// putting a key that is already present overwrites it without duplicating.
				boolean isChecked = mActionBarCheckBox.isChecked();
				LogHelper.d(TAG, "isChecked ===> " + isChecked);
				if (isChecked) {
					ArrayList<RoomListInfo> roomList = adapter.getAllRoomList();
					if (roomList != null) {
						for (RoomListInfo info : roomList) {
							mCheckRoomList.put(info.getRoom_key(), info.getRoom_type());
						}
					}
				} else {
					mCheckRoomList.clear();
				}
				adapter.setDeleteCheckData(mCheckRoomList);
				updateDeleteCountText(adapter.getCount());
			}
		});

		//action bar delete button
		mActionBarDeleteButton = mActionBar.getCustomView().findViewById(R.id.delete_button);
		// Hidden at start because the selection is empty until a row or the checkbox is clicked.
		mActionBarDeleteButton.setVisibility(View.INVISIBLE);
		mActionBarDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LogHelper.d(TAG, "Delete onClick...");
				new AlertDialog.Builder(SmsRoomDeleteActivity.this, R.style.AlertDialogeTheme)
						.setTitle(R.string.sms_room_exit_title)
						.setMessage(R.string.sms_room_exit_msg)
						.setIcon(R.drawable.ic_alram_yellow_36)
						.setCancelable(true)
						.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Rooms are exited before finish, and RESULT_OK tells the starting
								// screen that a delete was confirmed.
								exitChatRoom();
								setResult(RESULT_OK);
								finish();
							}
						})
						.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() { //no왼쪽버튼
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
						.show();

			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Walks the map by index from 0 to size-1; a type equal to "single", ignoring case, uses the
	 * single-room exit, and any other type uses the multiple-room exit.
	 */
	private void exitChatRoom() {
		LogHelper.d(TAG, "exitChatRoom " + mCheckRoomList.size());
		for (int i = 0; i < mCheckRoomList.size(); i++) {
			String room_key = mCheckRoomList.keyAt(i);
			String room_type = mCheckRoomList.valueAt(i);
			if (room_type.equalsIgnoreCase("single")) {
				firebaseChatManager.execExitSingleSmsRoom(room_key);
			} else {
				firebaseChatManager.execExitMultipleSmsRoom(room_key);
			}
		}
	}

	/**
	 * Derives the whole action-bar state from the selection size: with 2 of 5 rooms ticked the
	 * delete button is visible, the checkbox is unchecked and its text is the select-count string
	 * formatted with 2.
	 */
	public void updateDeleteCountText(int totalCount) {
		if (mCheckRoomList.size() > 0) {
			mActionBarDeleteButton.setVisibility(View.VISIBLE);
		} else {
			mActionBarDeleteButton.setVisibility(View.INVISIBLE);
		}

		if (mCheckRoomList.size() == totalCount) {
			mActionBarCheckBox.setChecked(true);
		} else {
			mActionBarCheckBox.setChecked(false);
		}

		String text = String.format(getString(R.string.common_select_count), mCheckRoomList.size());
		mActionBarCheckBox.setText(text);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogHelper.d(TAG, "onDestroy");
	}
}
