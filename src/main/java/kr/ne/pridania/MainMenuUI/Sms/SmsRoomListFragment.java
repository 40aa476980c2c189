/*
 * Shows the user's SMS rooms from the shared chat manager and redraws when the manager pushes a
 * new room list through the ChatRoomListManagerInterface callback. The fragment registers itself
 * as that listener in onCreate and onResume and clears it in onPause, so pushes reach it only
 * between resume and pause. Tapping a row opens the existing room, and a long press offers a
 * confirmed exit. The options menu's delete item opens SmsRoomDeleteActivity, and the add button
 * opens a new SMS screen, for prepaid users only after a server count check. Both
 * onPrepareOptionsMenu and showMenu hide the delete item while the room list is empty.
 */
package kr.ne.pridania.MainMenuUI.Sms;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.FirebaseChatManager;
import kr.ne.pridania.MainMenuUI.Sms.SmsAdapter.SmsRoomListAdapter;
import kr.ne.pridania.ParseChat.Sms.OldSmsRoomListActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

public class SmsRoomListFragment extends Fragment implements FirebaseChatManager.ChatRoomListManagerInterface {

	private static final String TAG = SmsRoomListFragment.class.getSimpleName();

	private TextView empty_room = null;
	private ListView mainList = null;
	private FloatingActionButton addChatBtn;

	private SmsRoomListAdapter adapter = null;
	private FirebaseChatManager mFirebaseSmsManager;
	private Menu mMenu;
	/**
	 * Read once in onCreate; used as the sender in the count request and to leave the user out of
	 * context-menu member names.
	 */
	private String mySmsDn;

	private View mView = null;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogHelper.e(TAG, "onCreate");
		setHasOptionsMenu(true);
		mySmsDn = SharedPreferenceManager.getMySmsDN(getContext());

		mFirebaseSmsManager = FirebaseChatManager.getInstance(getContext());
		mFirebaseSmsManager.sms_setChatRoomListManagerInterface(this);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		// onViewCreated runs after onCreateView, so addChatBtn is already found here; the add
		// button is hidden when the host is OldSmsRoomListActivity.
		if (getActivity() instanceof OldSmsRoomListActivity) {
			addChatBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogHelper.e(TAG, "[onCreateView]");
		mView = inflater.inflate(R.layout.fragment_sms_room_list, container, false);

		mainList = mView.findViewById(R.id.chactting_room_list);
		empty_room = mView.findViewById(R.id.empty_room);
		empty_room.setText(R.string.sms_no_messages);

		addChatBtn = mView.findViewById(R.id.addChatBtn);

		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				RoomListInfo chatRoom = (RoomListInfo) mainList.getAdapter().getItem(i);
				LogHelper.e(TAG, "select room = " + chatRoom.getRoom_key() + " , myUnread = " + chatRoom.getMyUnreadMsgCnt());
				// Only the room key is passed; the manager opens the room screen itself.
				mFirebaseSmsManager.startExistedSMSActivity(chatRoom.getRoom_key());
			}
		});

		LogHelper.e(TAG, "onCreateView setAdapter");
		// Built on the manager's current list; later pushes replace the data through
		// updateRoomList.
		adapter = new SmsRoomListAdapter(getContext(), mFirebaseSmsManager.sms_getUIRoomList());
		mainList.setAdapter(adapter);

		addChatBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//add new activity ... to choose newRoom
				requestCheckSmsCount();
			}
		});

		// Makes a long press on a row call onCreateContextMenu with an AdapterContextMenuInfo for
		// that row.
		registerForContextMenu(mainList);
		return mView;
	}

	/**
	 * Opens SmsActivity for a new room with the same two extras SmsUtil.goSendSMSActivity sets,
	 * but without an address list.
	 */
	private void goSmsActivity() {
		Intent startSmsActivity = new Intent(getContext(), SmsActivity.class);

		startSmsActivity.putExtra("isRoomCreated", true);
		startSmsActivity.putExtra("roomType", "unknown");

		startActivity(startSmsActivity);
	}

	/**
	 * Users who are not prepaid go straight to the SMS screen. Prepaid users first get their
	 * sendable count from the server, and the add button is disabled meanwhile so repeated taps
	 * cannot send several requests.
	 */
	private void requestCheckSmsCount() {
		LogHelper.d(TAG, "requestCheckSmsCount");
		if (SmsUtil.isPrepaidUser(getContext()) == false) {
			LogHelper.d(TAG, "no isPrepaidUser");
			goSmsActivity();
			return;
		}
		addChatBtn.setEnabled(false);
		// 후불 또는 잔여 문자가 있는 사람만 가능.
		SimpleArrayMap<String, String> settingTerms = new SimpleArrayMap<>();
		settingTerms.put("from_user", mySmsDn);
		settingTerms.put("type", "SMS");
		settingTerms.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

		AsyncSettingsServerHttp sentMailServer = new AsyncSettingsServerHttp(101, settingTerms);
		sentMailServer.setRequestGetPrepaidSmsCount(new AsyncSettingsServerHttp.GetPrepaidSmsCount() {
			@Override
			public void notifySmsCount(int result) {
				LogHelper.d(TAG, "notifySmsCount = " + result);
				// When the fragment is no longer attached to an activity no dialog can be built,
				// so only the button is restored.
				if (getActivity() == null) {
					addChatBtn.setEnabled(true);
					return;
				}

				// A positive count opens the SMS screen, zero shows the sms_sendable_count_0
				// dialog, and a negative value shows the sms_cant_using_a_second dialog.
				if (result > 0) {
					goSmsActivity();
				} else if (result == 0) {
					new AlertDialog.Builder(getActivity(), R.style.AlertDialogeTheme)
							.setTitle(R.string.common_confirm)
							.setMessage(R.string.sms_sendable_count_0)
							.setIcon(R.drawable.ic_alram_yellow_36)
							.setCancelable(true)
							.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).show();
				} else {
					new AlertDialog.Builder(getActivity(), R.style.AlertDialogeTheme)
							.setTitle(R.string.common_confirm)
							.setMessage(R.string.sms_cant_using_a_second)
							.setIcon(R.drawable.ic_alram_yellow_36)
							.setCancelable(true)
							.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).show();
				}
				// Reached on every branch after the attached-activity check, so the button is
				// re-enabled however the request ended.
				addChatBtn.setEnabled(true);
			}
		});
		sentMailServer.execute();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Only hides the item; making it visible again is left to showMenu.
		if (mFirebaseSmsManager.sms_getUIRoomList().size() == 0) {
			menu.findItem(R.id.menu_delete).setVisible(false);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.chat_fragment_menu, menu);
		// Kept so showMenu can toggle the delete item later; until this runs mMenu is null and
		// showMenu does nothing.
		mMenu = menu;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_delete) {
			Intent goSmsRoomDeleteActivity = new Intent(getContext(), SmsRoomDeleteActivity.class);
			startActivity(goSmsRoomDeleteActivity);
		}
		// Returns true for every item, so the superclass never handles any item.
		return true;
	}

	/**
	 * Picks the exit call by room type as SmsRoomDeleteActivity does; any exception is logged and
	 * swallowed, so a failed exit does not crash the dialog click.
	 */
	private void exitChatRoom(RoomListInfo chatRoom) {
		LogHelper.d(TAG, "exitChatRoom = " + chatRoom.getRoom_key());

		try {
			if (chatRoom.getRoom_type().equalsIgnoreCase("single")) {
				mFirebaseSmsManager.execExitSingleSmsRoom(chatRoom.getRoom_key());
			} else {
				mFirebaseSmsManager.execExitMultipleSmsRoom(chatRoom.getRoom_key());
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "Error exitChatRoom " + e.getMessage());
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	                                ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast holds because only the ListView was registered for a context menu, and it
		// supplies AdapterContextMenuInfo.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		RoomListInfo chatRoom = (RoomListInfo) mainList.getAdapter().getItem(info.position);

		//custom context menu title.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView = inflater.inflate(R.layout.layout_custom_context_menu_title, null);

		TextView contextTitle = customView.findViewById(R.id.chat_context_title);
		String memberName = chatRoom.getMembersNameExceptMe(mySmsDn);
		// With no other member name, a fixed no-member string becomes the header instead of an
		// empty title.
		if (memberName.isEmpty()) {
			memberName = getString(R.string.chat_no_chat_member);
		}
		contextTitle.setText(memberName);
		menu.setHeaderView(customView);

		// The single item gets order 0, which is the value onContextItemSelected checks.
		menu.add(0, v.getId(), 0, R.string.common_exit);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		//DETERMINE WHICH MENU ITEM WAS PRESSED
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Declared final so the dialog's confirm listener can use it.
		final RoomListInfo chatRoom = (RoomListInfo) mainList.getAdapter().getItem(info.position);

		if (item.getOrder() == 0) {

			new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
					.setTitle(R.string.sms_room_exit_title)
					.setMessage(R.string.sms_room_exit_msg)
					.setIcon(R.drawable.ic_alram_yellow_36)
					.setCancelable(true)
					.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							exitChatRoom(chatRoom);
						}
					})
					.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() { //no왼쪽버튼
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.show();
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		LogHelper.e(TAG, "onResume");
		// Registers again because onPause cleared the listener.
		mFirebaseSmsManager.sms_setChatRoomListManagerInterface(this);
		// Sets the list, empty label and menu from the current list, because the manager may push
		// no update right after resume.
		if (mFirebaseSmsManager.sms_getUIRoomList().size() == 0) {
			LogHelper.e(TAG, ">>> onResume room empty");
			mainList.setVisibility(View.INVISIBLE);
			empty_room.setVisibility(View.VISIBLE);
			showMenu(false);
		} else {
			empty_room.setVisibility(View.INVISIBLE);
			mainList.setVisibility(View.VISIBLE);
			mFirebaseSmsManager.sms_reSortRoomList();
			showMenu(true);
		}
		MessageNoticeService.enterSmsRoom(getContext(), "exit");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops room-list pushes while paused, so they cannot update this fragment's views until
		// onResume registers it again.
		mFirebaseSmsManager.sms_setChatRoomListManagerInterface(null);
	}

	@Override
	public void updateRoomList(ArrayList<RoomListInfo> list) {
		// A null list and an empty list both count as no rooms. The view null checks matter
		// because the listener is registered in onCreate, so a push can arrive before onCreateView
		// has found the views.
		if (list == null || list.size() == 0) {
			//no chat rooms
			if (mainList != null) {
				mainList.setVisibility(View.INVISIBLE);
			}
			if (empty_room != null) {
				empty_room.setVisibility(View.VISIBLE);
			}
			showMenu(false);
		} else {
			if (empty_room != null) {
				empty_room.setVisibility(View.INVISIBLE);
			}
			if (mainList != null) {
				mainList.setVisibility(View.VISIBLE);
			}
			showMenu(true);
		}

		if (adapter != null) {
			// The adapter gets the list even when it is null or empty.
			adapter.setNewData(list);
		}
	}

	@Override
	public void notifyErrorMsg(String errMsg) {
	}

	/**
	 * Does nothing before the menu exists or when it has no delete item, and changes visibility
	 * only when it differs from the wanted state.
	 */
	private void showMenu(boolean isVisible) {
		if (mMenu == null) {
			return;
		}
		MenuItem deleteItem = mMenu.findItem(R.id.menu_delete);
		if (deleteItem == null) {
			return;
		}
		if (isVisible) {
			if (!deleteItem.isVisible()) {
				deleteItem.setVisible(true);
			}
		} else {
			if (deleteItem.isVisible()) {
				deleteItem.setVisible(false);
			}
		}
	}
}
