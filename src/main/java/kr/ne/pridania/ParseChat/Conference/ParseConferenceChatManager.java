/*
 * Keeps the message list of one conference chat room in step with the Parse "Messages" class and
 * shows it through a ChatAdapter bound to a ListView. The caller sets the room key and UI
 * callbacks and attaches the adapter. It then loads the newest page with getFirstMsgFromParse and
 * subscribes to live changes with setMessagesListen. Paging up and down and the search jump load
 * more rows through background queries. Each load rebuilds chatListInfoList through
 * setChatMessageListUI, which adds a leading empty row and date timeline rows and marks
 * same-minute runs. Live CREATE events go to addChatList, UPDATE events refresh unread counts of
 * loaded rows, and room-manager callbacks relay exits, send failures and search results to the UI
 * until onClosed unsubscribes and detaches.
 */
package kr.ne.pridania.ParseChat.Conference;

import android.app.Activity;
import android.widget.ListView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.livequery.SubscriptionHandling;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatSearchInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChattingMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter.ChatAdapter;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * Registers itself with the shared room manager in the constructor, so room events reach this
 * instance until onClosed or notifyRoomRemoved clears that link.
 */
public class ParseConferenceChatManager implements ChatAdapter.ReadMessageCallback,
        ParseConferenceRoomManager.ParseChatManagerInterface
{
	private final static  String TAG = "ParseConferenceChatManager";

	private Activity activity;
	private String my_id = "";
	/**
	 * Set this before room callbacks can arrive, because notifySingleChatExitUser and
	 * notifyMultiChatMemberExit call equals on it; addChatList also drops messages whose room key
	 * differs from it.
	 */
	private String roomKey;
	/**
	 * Read only when setUIAdapter first builds the adapter, so it must be set before that call to
	 * have any effect.
	 */
	private boolean onlyVoiceChat = false;

	private ParseConferenceRoomManager parseConferenceRoomManager;
	private ChatUIInterface chatUIInterface;
	private ChatAdapter adapter;
	/**
	 * Display rows oldest first: an empty placeholder at index 0, then messages with timeline rows
	 * before each new day. setChatMessageListUI and addChatList replace this list with a new
	 * instance and hand it to the adapter.
	 */
	private ArrayList<ChatMessagesInfo> chatListInfoList = new ArrayList<>();
	/**
	 * Holds the objectIds of every message loaded by a query or seen in a live CREATE event; live
	 * UPDATE events for any other id are dropped. Only getFirstMsgFromParse clears it.
	 */
	private HashSet<String> chatMessageKeySet = new HashSet<>(); // for live query message update

	/**
	 * Page sizes: a page that returns fewer rows than the limit means there is nothing more in
	 * that direction.
	 */
	private static final int ONCE_GET_COUNT = 100;
	private static final int SEARCH_GET_COUNT = 50;

	/**
	 * Both flags start true. While mNoMoreDownMsg is true the list ends at the newest message and
	 * addChatList appends live messages; when false the list shows an older slice and new messages
	 * only raise a popup.
	 */
	private boolean mNoMoreUpperMsg = true;
	private boolean mNoMoreDownMsg = true;
	/**
	 * Cursor values already sent as page requests; a second scroll event with the same cursor
	 * returns false instead of querying again. Cleared by the first load and by each search jump.
	 */
	private HashSet<Long> checkRequestMessageAction = new HashSet<>();

	/**
	 * createdAt in milliseconds of the oldest loaded message, used as the exclusive upper bound of
	 * the next older page; -1 means no cursor and getUpperMessage refuses to query.
	 */
	private long mUpperKey = -1L;
	// scroll down paging... last message key.
	private long mDownKey = -1L;

	/**
	 * The live-query subscription; a non-null messageHandling makes setMessagesListen return early
	 * so one instance subscribes only once.
	 */
	private ParseQuery<ParseObject> messageSubscribeQuery;
	private SubscriptionHandling<ParseObject> messageHandling;

	/**
	 * Rows collected by the two chained search queries: getUpper50Msg fills the older half, then
	 * getDown50Msg appends the newer half.
	 */
	private ArrayList<ChatMessagesInfo> searchUpDownList = new ArrayList<>();

	public ParseConferenceChatManager(Activity activity) {

		LogHelper.d(TAG, "<<<<<<<<< ParseConferenceChatManager >>>>>>>>>");

		this.activity = activity;

		this.parseConferenceRoomManager = ParseUserManager.getInstance().getParseConferenceRoomManager();
		parseConferenceRoomManager.setChatManagerInterface(this);

		// my_id comes from the local user record; getMessageDataFromParseObject compares each
		// sender and recipient against it to set is_me and the unread counts.
		this.my_id = DBManager.getInstance(activity).selectUserInfo().user_id;

		mNoMoreUpperMsg = true;
		mNoMoreDownMsg = true;
	}

	/**
	 * Unsubscribe errors are only logged. Clearing messageHandling lets setMessagesListen
	 * subscribe again. Methods that call the room manager must run before this, since the
	 * reference is set to null here.
	 */
	public void onClosed() {
		LogHelper.d(TAG, "onClosed");

		if (messageSubscribeQuery != null) {
			try {
				ParseUserManager.getInstance().getParseLiveQueryClient().unsubscribe(messageSubscribeQuery);
				messageHandling = null;
			} catch (Exception e) {
				LogHelper.e(TAG, "error onClosed " + e.getMessage());
			}
		}

		if (this.parseConferenceRoomManager != null) {
			parseConferenceRoomManager.setChatManagerInterface(null);
			parseConferenceRoomManager = null;
		}
	}

	// for just voice chat at video chat activity
	public void setOnlyVoiceChatMode(boolean mode) {
		onlyVoiceChat = mode;
	}

	/**
	 * Callbacks into the screen; live-query and exit events are posted to the UI thread with
	 * runOnUiThread before these are called.
	 */
	public interface ChatUIInterface {

		void updateChatUIList(ChatUtils.UpdateAction result, Object object);
		void notifyGetUpperMessage(int count);
		void notifyGetDownMessage(int position);
		void notifyGetInitFirstMessage();

		// search request result.
		void notifySearchChatMsg(ArrayList<ChatSearchInfo> infoList);
		void notifyGetUpDownMsg(int position);
		void notifyMultiChatMemberExit(int unreadMsgCnt);
		void notifyCheckChangedMyUnreadMsgCnt();
	}

	public boolean isNoMoreDownMsg() {
		return this.mNoMoreDownMsg;
	}

	public void setRoomKey(String roomKey) {
		this.roomKey = roomKey;
	}

	public void setChatUIInterface(ChatUIInterface chatUIInterface) {
		this.chatUIInterface = chatUIInterface;
	}

	/**
	 * Builds the adapter only on the first call; later calls rebind the same adapter and its data
	 * to another ListView. Text outside bubbles is set to white unless voice-only mode was set.
	 */
	public void setUIAdapter(ListView chatListView) {

		if (adapter == null) {
			adapter = new ChatAdapter(activity,chatListInfoList);
			adapter.setAdaperChatMode(ChatAdapter.AdapterChatMode.VIDEO_CHAT);
			adapter.setReadMessageCallback(this);

			// when video chat activity
			if(!onlyVoiceChat) {
				adapter.setOutSideTextColor(R.color.white);
			}
		}

		if (chatListView != null) {
			chatListView.setAdapter(adapter);
		}
	}

	/**
	 * Expects messages oldest first and rebuilds the display list from scratch: empty row, a
	 * timeline for the first message's day, then each message, with a timeline before any message
	 * whose day differs from the previous one. Example: A (Mon 10:00, sender x), B (Mon 10:00, x),
	 * C (Tue 09:00) gives [empty, timeline Mon, A, B, timeline Tue, C] and returns 6. On null or
	 * empty input it returns 0 and leaves the shown list as it was.
	 */
	public int setChatMessageListUI(ArrayList<ChatMessagesInfo> list) {

		if (list == null || list.size() == 0)
		{
			LogHelper.e(TAG,"Error setChatMessageListUI list size...");
			return 0;
		}
		else {
			int listCount = 0;

			if (chatListInfoList != null) {
				listCount = chatListInfoList.size();
			}

			// The capacity only reserves room for old plus new rows; the old rows are not carried
			// over, so callers that page must pass the old messages inside list.
			chatListInfoList = new ArrayList<>(listCount + list.size());

			ChatMessagesInfo md = new ChatMessagesInfo();
			md.setIs_emptyMsg();
			chatListInfoList.add(0,md);

			ChatMessagesInfo beforeInfo = null;
			boolean sameDate;

			insertTimeLine(list.get(0).getTransaction_time());

			// Each pass compares element i with i+1 and adds only i, so the last element is added
			// after the loop.
			for (int i=0;i<list.size()-1;i++) {

				try {
					if ((list.get(i + 1) == null)) {
						continue;
					}

					beforeInfo = list.get(i);
					ChatMessagesInfo afterInfo = list.get(i + 1);

					if ((beforeInfo == null) || (afterInfo == null)) {
						LogHelper.e(TAG, "Error setChatMessageListUI before , after null");
						continue;
					}

					// check the Same Date
					sameDate = ChatUtils.checkSameDAY(
							beforeInfo.getTransaction_time(),
							afterInfo.getTransaction_time());

					// Same sender within the same minute: the earlier row gets sameMinute, and the
					// later row gets sameUser only when the earlier one is not the user's own
					// message.
					if (beforeInfo.getFrom_user().equalsIgnoreCase(afterInfo.getFrom_user()) &&
							(ChatUtils.checkSameMINUTE(
									beforeInfo.getTransaction_time(),
									afterInfo.getTransaction_time()))) {

						beforeInfo.setIs_sameMinute(true);

						if (beforeInfo.getIs_me() == 0) {
							afterInfo.setIs_sameUser(true);
						}
					}

					chatListInfoList.add(beforeInfo);

					if (!sameDate) {
						insertTimeLine(afterInfo.getTransaction_time());
					}

				} catch (Exception e) {
					LogHelper.e(TAG, "Error setChatMessageListUI " + e.getMessage());
				}

			}

			chatListInfoList.add(list.get(list.size()-1));

			// The adapter must get the new list instance, because chatListInfoList was replaced
			// above.
			if (adapter != null) {
				adapter.setData(chatListInfoList);
			}

			return chatListInfoList.size();
		}
	}

	/**
	 * Appends straight to chatListInfoList, not through the adapter; the row carries only the time
	 * of the message that starts the new day.
	 */
	private void insertTimeLine(long transaction_time) {
		ChatMessagesInfo aftermsgDate = new ChatMessagesInfo();
		aftermsgDate.setIs_TimeLine(true);
		aftermsgDate.setTransaction_time(transaction_time);
		chatListInfoList.add(aftermsgDate);
	}

	/**
	 * sendAction true means the message came back from the server and may replace a pending row
	 * with the same client key; false adds it as a new row. Messages for other rooms are dropped,
	 * and while an older slice is shown the UI only gets CHAT_ACTION_ADD_NEED_POPUP.
	 */
	public void addChatList(ChatMessagesInfo info, boolean sendAction) {

		if (!info.getRoom_key().equalsIgnoreCase(roomKey)) {
			LogHelper.e(TAG, "Error different UI RoomKey");
			return;
		}

		if (!mNoMoreDownMsg) {
			LogHelper.d(TAG, "now middle in chat list");

			if (chatUIInterface != null) {
				chatUIInterface.updateChatUIList(
						ChatUtils.UpdateAction.CHAT_ACTION_ADD_NEED_POPUP, info);
			}
			return;
		}

		if (adapter != null) {
			ArrayList<ChatMessagesInfo> tList = adapter.getData();

			// An empty adapter gets a fresh list with the empty row and a timeline for this
			// message's day, then the message itself.
			if ((tList == null) || (adapter.getCount() == 0)) {
				LogHelper.e(TAG,"Chat message null. create chat array");

				chatListInfoList = new ArrayList<>();
				adapter.setData(chatListInfoList);

				ChatMessagesInfo md = new ChatMessagesInfo();
				md.setIs_emptyMsg();

				chatListInfoList.add(0, md);
				insertTimeLine(info.getTransaction_time());
				adapter.add(info);
			} else {
				LogHelper.e(TAG,"addChatList clientKey = " + info.getClient_key());

				// Scans from the newest row back for the pending row of the same own message; both
				// client keys must be non-empty to match.
				if (sendAction && info.getIs_me() == 1) {
					for (int i = adapter.getCount() - 1; i >= 0; i--) {
						ChatMessagesInfo preInfo = adapter.getItem(i);

						if (preInfo.getClient_key() != null && !preInfo.getClient_key().isEmpty() &&
								info.getClient_key() != null && !info.getClient_key().isEmpty()) {

							if (preInfo.getClient_key().equalsIgnoreCase(info.getClient_key())) {

								// Image and text rows are replaced in place and the method returns
								// without date or position handling.
								if (info.getMessage_type().equalsIgnoreCase("image")) {
									LogHelper.e(TAG, "this is my pre image... so delete");

									adapter.changeItem(i, info);
									adapter.notifyDataSetChanged();

									return;
								} else if (info.getMessage_type().equalsIgnoreCase("video")) {
									LogHelper.e(TAG, "this is my pre video... so delete");
									adapter.deleteItem(i);
								} else if (info.getMessage_type().equalsIgnoreCase("file")) {
									LogHelper.e(TAG, "this is my pre file... so delete");
									adapter.deleteItem(i);
								} else {
									LogHelper.e(TAG, "this is my pre message... so delete");
									adapter.changeItem(i, info);
									adapter.notifyDataSetChanged();
									return;
								}
							}
						}
					}
				}

				// Compares with the last row to decide on a new day timeline and the same-minute
				// marks, like setChatMessageListUI does for adjacent pairs.
				ChatMessagesInfo postInfo = adapter.getLastData();
				if (postInfo != null) {
					boolean sameDate = ChatUtils.checkSameDAY(
							postInfo.getTransaction_time(),
							info.getTransaction_time());

					if (!sameDate) {
						LogHelper.e(TAG, "updateChatList insertTimeLine");
						ChatMessagesInfo aftermsgDate = new ChatMessagesInfo();
						aftermsgDate.setIs_TimeLine(true);
						aftermsgDate.setTransaction_time(info.getTransaction_time());
						adapter.add(aftermsgDate);
					}

					if (postInfo.getFrom_user().equalsIgnoreCase(info.getFrom_user()) &&
							(ChatUtils.checkSameMINUTE(
									postInfo.getTransaction_time(),
									info.getTransaction_time()))) {

						postInfo.setIs_sameMinute(true);

						if (postInfo.getIs_me() == 0) {
							info.setIs_sameUser(true);
						}
					}
				}

				// Inserts after the last row whose getProgressFinish is true. Example: if that row
				// is at index 5 the message goes to index 6, ahead of later rows; if none is found
				// the index stays 0 and the message goes to index 1.
				int addPosIndx = 0;

				for (int i = adapter.getCount() - 1; i >= 0; i--) {
					if (adapter.getItem(i).getProgressFinish()) {
						addPosIndx = i;
						break;
					}
				}

				LogHelper.e(TAG,"addChatList add new one");
				adapter.add(addPosIndx + 1, info);
			}
		}

		// Runs for both the fresh-list and the insert paths, and also when no adapter exists yet.
		if (chatUIInterface != null) {
			chatUIInterface.updateChatUIList(
					ChatUtils.UpdateAction.CHAT_ACTION_ADD_CHILD, info);
		}
	}

	/**
	 * The search runs newest first, because updates usually concern recent rows. Rows without a
	 * message key, such as timeline and placeholder rows, are skipped.
	 */
	public synchronized void refreshChatList(ChatMessagesInfo receivemd) {

		// Shares the instance lock with getMessageDataFromParseObject and refreshMessage. Only the
		// first row with a matching key is touched, then it returns; exceptions are logged and
		// swallowed.
		try {
			for (int i = chatListInfoList.size() - 1; i >= 0; i--) {

				if (i < 0) {
					LogHelper.e(TAG,"Error refreshChatList size i < 0");
					return;
				}

				if ((chatListInfoList == null) || (chatListInfoList.get(i) == null) ||
						(chatListInfoList.get(i).getMessage_key() == null)) {
					LogHelper.e(TAG, "Error refreshChatList chatListInfoList is null");
					continue;
				}

				if (chatListInfoList.get(i).getMessage_key().equals(receivemd.getMessage_key())) {
					ChatMessagesInfo mdTemp = chatListInfoList.get(i);
					// 모두 읽었을 때는 업데이트 필요없음.
					if(mdTemp.getOpperUserUnReadCnt() != 0) {
						mdTemp.setOpperUserUnReadCnt(receivemd.getOpperUserUnReadCnt());
						adapter.setData(chatListInfoList);
					}
					return;
				}
			}
		}catch (Exception e) {
			LogHelper.e(TAG, "error refreshChatList " + e.getMessage());
		}
	}

	/**
	 * Resets the list, the search rows, the request guard and the key set, then loads up to 100
	 * newest messages created since the room was created. The descending result is walked
	 * backwards so tList is oldest first, and mUpperKey becomes the oldest time.
	 */
	public void getFirstMsgFromParse(final String roomKey) {

		LogHelper.d(TAG, "getFirstMsgFromParse = " + roomKey);

		// Set before the query so live messages that arrive during loading are appended rather
		// than shown as a popup.
		mNoMoreDownMsg = true;
		chatListInfoList.clear();
		searchUpDownList.clear();

		checkRequestMessageAction.clear();
		chatMessageKeySet.clear();

		// Messages older than the room creation time are left out of this load, of upward paging,
		// of the search upper half and of the live subscription.
		long roomCreateTime = parseConferenceRoomManager.getRoomCreateTime(roomKey);
		Date roomCreatedAt = new Date(roomCreateTime);

		ParseQuery<ParseObject> query = ParseQuery.getQuery("Messages");
		query.whereEqualTo("room_id",roomKey);
		query.whereGreaterThanOrEqualTo("createdAt", roomCreatedAt);
		query.orderByDescending("createdAt");
		query.setLimit(ONCE_GET_COUNT);

		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(final List<ParseObject> objects, ParseException e) {

				if (e == null) {
					if (objects != null) {
						LogHelper.d(TAG,"getFirstMsgFromParse size = " + objects.size());

						ArrayList<ChatMessagesInfo> tList = new ArrayList<>(ONCE_GET_COUNT);
						mUpperKey = -1;

						for (int i = objects.size()-1;i >= 0;i--) {

							final ParseObject object = objects.get(i);
							ChatMessagesInfo messagesInfo = getMessageDataFromParseObject(object, roomKey);

							if (messagesInfo != null) {
								tList.add(messagesInfo);
								chatMessageKeySet.add(object.getObjectId());
							}
						}

						// A full page means older rows may exist. Example: a room with exactly 100
						// messages sets the flag to false; the next getUpperMessage then gets an
						// empty page and sets it to true.
						if (objects.size() != ONCE_GET_COUNT) {
							mNoMoreUpperMsg = true;
						} else {
							mNoMoreUpperMsg = false;
						}

						if (tList.size() > 0)
							mUpperKey = tList.get(0).getTransaction_time();

						LogHelper.e(TAG,"======== mNoMoreUpperMsg " + mNoMoreUpperMsg);

						setChatMessageListUI(tList);

					} else {
						// If list is null
						LogHelper.e(TAG,"getFirstMsgFromParse objects is null");
					}

					// Runs when objects is null too, but not when the query fails.
					if (chatUIInterface != null) {
						chatUIInterface.notifyGetInitFirstMessage();
					}

				} else {
					// If exception
					LogHelper.e(TAG, "error getFirstMsgFromParse " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Returns false without querying when there is no cursor, no older page, or the same cursor
	 * was already requested; true only means a background query started. whereLessThan keeps the
	 * current oldest message out of the new page.
	 */
	public boolean getUpperMessage(final String roomKey) {

		if (mUpperKey == -1) {
			LogHelper.e(TAG, "mUpperKey is " + mUpperKey);
			return false;
		}

		if (mNoMoreUpperMsg) {
			return false;
		}

		if (checkRequestMessageAction.contains(mUpperKey)) {
			return false;
		}

		checkRequestMessageAction.add(mUpperKey);

		long roomCreateTime = parseConferenceRoomManager.getRoomCreateTime(roomKey);
		Date roomCreatedAt = new Date(roomCreateTime);
		Date start = new Date(mUpperKey);

		ParseQuery<ParseObject> query = ParseQuery.getQuery("Messages");
		query.whereEqualTo("room_id",roomKey);
		query.whereGreaterThanOrEqualTo("createdAt", roomCreatedAt);
		query.whereLessThan("createdAt", start);
		query.orderByDescending("createdAt");
		query.setLimit(ONCE_GET_COUNT);

			query.findInBackground(new FindCallback<ParseObject>() {
				public void done(final List<ParseObject> objects, ParseException e) {

					if (e == null) {

						// If there are results, update the list of messages
						if (objects != null) {

							int getCnt = 0;
							// New older rows go first, followed by the current messages without
							// the empty and timeline rows, which setChatMessageListUI adds again.
							ArrayList<ChatMessagesInfo> tList = new ArrayList<>(objects.size() + chatListInfoList.size());
							// If no row in the page parses, mUpperKey stays -1 and later upward
							// paging stops.
							mUpperKey = -1;

							for (int i = objects.size() - 1;i >= 0;i--) {

								final ParseObject object = objects.get(i);
								final ChatMessagesInfo messagesInfo = getMessageDataFromParseObject(object, roomKey);

								if (messagesInfo != null) {
									tList.add(messagesInfo);
									getCnt ++;
									chatMessageKeySet.add(object.getObjectId());
								}
							}

							if (objects.size() != ONCE_GET_COUNT) {
								mNoMoreUpperMsg = true;
							} else {
								mNoMoreUpperMsg = false;
							}

							if (tList.size() > 0)
								mUpperKey = tList.get(0).getTransaction_time();

							LogHelper.e(TAG,"======== mNoMoreUpperMsg " + mNoMoreUpperMsg);

							// previous list add
							for (int t = 0; t < chatListInfoList.size(); t++) {
								if ((!chatListInfoList.get(t).getIs_emptyMsg()) &&
										(!chatListInfoList.get(t).is_TimeLine())) {
									tList.add(chatListInfoList.get(t));
								}
							}

							setChatMessageListUI(tList);

							// scroll down top area.
							if (chatUIInterface != null) {
								// getCnt counts only rows that parsed, so the UI gets the number
								// of rows actually added above.
								chatUIInterface.notifyGetUpperMessage(getCnt);
							}
						} else {
							// If list is null
							LogHelper.e(TAG,"getUpperMessage objects is null");

							if (chatUIInterface != null) {
								chatUIInterface.notifyGetUpperMessage(0);
							}
						}
					} else {

						// If there is an exception, log it.
						LogHelper.e(TAG,"error getUpperMessage " + e.getMessage());

						if (chatUIInterface != null) {
							chatUIInterface.notifyGetUpperMessage(0);
						}
					}
				}
			});

		return true;
	}

	/**
	 * Mirrors getUpperMessage with mDownKey and whereGreaterThan; this query has no room-creation
	 * bound because it only asks for rows after the cursor.
	 */
	public boolean getDownMessage(final String roomKey) {

		if (mDownKey == -1)
			return false;

		if (mNoMoreDownMsg) {
			return false;
		}

		if (checkRequestMessageAction.contains(mDownKey)) {
			return false;
		}

		checkRequestMessageAction.add(mDownKey);

		LogHelper.e(TAG,"getDownMessage baseDownKey " + mDownKey);

		Date start = new Date(mDownKey);

		ParseQuery<ParseObject> query = ParseQuery.getQuery("Messages");
		query.whereEqualTo("room_id",roomKey);
		// Oldest first, so the last message of this page ends up in mDownKey.
		query.whereGreaterThan("createdAt", start);
		query.orderByAscending("createdAt");
		query.setLimit(ONCE_GET_COUNT);

		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {

				if (e == null) {
					// If there are results, update the list of messages
					if (objects != null) {

						// Saved before the loop moves mDownKey, so the UI can be scrolled to the
						// row that was last before this page.
						long baseDownKey = mDownKey;
						ArrayList<ChatMessagesInfo> tList = new ArrayList<>(objects.size() + chatListInfoList.size());

						// The current messages go first and the new rows are appended, the reverse
						// of upward paging.
						for (int t = 0; t < chatListInfoList.size(); t++) {
							if ((!chatListInfoList.get(t).getIs_emptyMsg()) &&
									(!chatListInfoList.get(t).is_TimeLine())) {
								tList.add(chatListInfoList.get(t));
							}
						}

						for(final ParseObject object : objects) {

							ChatMessagesInfo messagesInfo = getMessageDataFromParseObject(object, roomKey);

							// A row that fails to parse gives null here and is skipped.
							if (messagesInfo == null) {
								continue;
							}
							mDownKey = messagesInfo.getTransaction_time();
							tList.add(messagesInfo);
							chatMessageKeySet.add(object.getObjectId());
						}

						// As with upward paging, a full page leaves mNoMoreDownMsg false, so
						// addChatList keeps raising popups until a short page arrives.
						if (objects.size() != ONCE_GET_COUNT) {
							mNoMoreDownMsg = true;
						} else {
							mNoMoreDownMsg = false;
						}

						LogHelper.d(TAG,"mNoMoreDownMsg = " + mNoMoreDownMsg);

						setChatMessageListUI(tList);

						// setSelection
						if (chatUIInterface != null) {
							int position = adapter.getMsgPosition(baseDownKey);
							chatUIInterface.notifyGetDownMessage(position);
						}
					} else {
						// If there is still no list
						LogHelper.e(TAG,"getDownMessage objects is null");

						if (chatUIInterface != null) {
							chatUIInterface.notifyGetUpperMessage(chatListInfoList.size() - 1);
						}
					}
				} else {
					// If there is an exception, log it.
					LogHelper.e(TAG,"error ParseException getDownMessage " + e.getMessage());

					if (chatUIInterface != null) {
						chatUIInterface.notifyGetUpperMessage(chatListInfoList.size()-1);
					}
				}
			}
		});

		return true;
	}

	/**
	 * Subscribes once per instance and returns early when the live-query client is not yet
	 * available. Only CREATE and UPDATE events are acted on.
	 */
	public void setMessagesListen(final String roomKey) {

		if (messageHandling != null) {
			LogHelper.d(TAG, "Already setMessagesListen " + roomKey);
			return;
		}

		if (ParseUserManager.getInstance().getParseLiveQueryClient() == null) {
			LogHelper.d(TAG, "can not setMessagesListen, because getParseLiveQueryClient is null");
			return;
		}

		messageSubscribeQuery = ParseQuery.getQuery("Messages");
		messageSubscribeQuery.whereEqualTo("room_id",  roomKey);

		long roomCreateTime = parseConferenceRoomManager.getRoomCreateTime(roomKey);
		Date roomCreatedAt = new Date(roomCreateTime);

		messageSubscribeQuery.whereGreaterThanOrEqualTo("createdAt", roomCreatedAt);

		messageHandling = ParseUserManager.getInstance().getParseLiveQueryClient().subscribe(messageSubscribeQuery);

		messageHandling.handleEvents(new SubscriptionHandling.HandleEventsCallback<ParseObject>() {

			@Override
			public void onEvents(ParseQuery<ParseObject> query, SubscriptionHandling.Event event,
								 final ParseObject object)
			{
				// New messages are recorded in the key set and inserted on the UI thread, because
				// addChatList changes the adapter.
				if (event == SubscriptionHandling.Event.CREATE) {

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LogHelper.e(TAG, "message added = " + object.getObjectId());
							chatMessageKeySet.add(object.getObjectId());
							insertNewMessage(object, roomKey);
						}
					});

				} else if (event == SubscriptionHandling.Event.UPDATE){

					// The key-set check runs before posting to the UI thread, so updates for
					// messages not in the list are dropped.
					if (!chatMessageKeySet.contains(object.getObjectId())) {
						LogHelper.d(TAG, "no UI chat list info. so do not update");
						return;
					}

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LogHelper.e(TAG, "message updated = " + object.getObjectId());
							refreshMessage(object, roomKey);
						}
					});
				}
			}
		});
	}

	/**
	 * Turns one Parse row into a ChatMessagesInfo, or returns null when any step throws, for
	 * example on a non-numeric content_size; every caller skips null. A missing from_user or
	 * from_name becomes "unKnown", and the sender "system" gets the name "system".
	 */
	private synchronized ChatMessagesInfo getMessageDataFromParseObject(ParseObject object, String roomKey) {

		try {
			ChatMessagesInfo di = new ChatMessagesInfo();

			di.setRoom_key(roomKey);
			di.setMessage_key(object.getObjectId());

			String fromUser;
			if (object.has("from_user")) {
				fromUser = object.getString("from_user");
			} else {
				fromUser = "unKnown";
			}

			di.setFrom_user(fromUser);

			if (fromUser.equals("system")) {
				di.setChat_sender_full_name("system", "");
			} else {
				String fromName;

				if (object.has("from_name")) {
					fromName = object.getString("from_name");
				} else {
					fromName = "unKnown";
				}

				di.setChat_sender_full_name(fromName, "");
			}

			String message;
			message = object.getString("message");
			di.setMessage(message);

			di.setMessage_type(object.getString("message_type"));
			di.setTransaction_time(object.getCreatedAt().getTime());
			di.setIs_me(di.getFrom_user().equalsIgnoreCase(my_id) ? 1 : 0);

			// calculate the Unread Message Count..
			int opponentUnreadCnt = 0;

			// Each to_user entry equal to my_id sets the own unread count to 1; every other entry
			// adds one to the opponent count. Example: [me, a, b] gives own 1 and opponent 2.
			if (object.has("to_user")) {
				// A bad to_user value is caught here, so the message is still returned with the
				// counts found so far.
				try {
					List<String> toUserList = object.getList("to_user");

					for (String toUser : toUserList) {
						if (toUser.equals(my_id)) {
							di.setMyUnreadMsgCnt(1);
						} else {
							opponentUnreadCnt++;
						}
					}
				} catch(Exception e) {
					LogHelper.e(TAG, "error getMessageDataFromParseObject COL_to_user " +
							e.getMessage());
				}
			}

			di.setOpperUserUnReadCnt(opponentUnreadCnt);

			String clientKey = "";
			if (object.has("client_key")) {
				clientKey = object.getString("client_key");
				di.setClient_key(clientKey);
			}

			// content_size is stored as a string and parsed with Long.valueOf for every type other
			// than "text".
			if (!di.getMessage_type().equals("text") && object.has("content_size")) {
				String size = object.getString("content_size");
				di.setContentSize(Long.valueOf(size));
			}

			di.setFirebaseOK(true);

			if (object.has("message_origin")) {
				String originUrl = object.getString("message_origin");
				di.setOriginFileName(originUrl);
			}

			return di;
		}
		catch(Exception e)
		{
			LogHelper.e(TAG, "Error getMessageDataFromParseObject = " + e.getMessage());
		}

		return null;
	}

	/**
	 * Live CREATE path: converts the row and adds it with sendAction true so a pending own row can
	 * be replaced.
	 */
	private void insertNewMessage(ParseObject message, String roomKey) {

		LogHelper.e(TAG, "insertNewMessage new message = " + message.getObjectId());

		ChatMessagesInfo chatMsg = getMessageDataFromParseObject(message, roomKey);
		if (chatMsg == null) {
			// Already alert in getMessageDataFromParseObject
			LogHelper.e(TAG, "Error insertNewMessage is null");
			return;
		}

		// only messages created after the room was created are added
		long roomCreateTime = parseConferenceRoomManager.getRoomCreateTime(roomKey);
		// The check is strict. Example: with a room creation time of 1000, a message created at
		// 1000 is not added here, although the subscription query accepts it.
		if (roomCreateTime < chatMsg.getTransaction_time()) {
			addChatList(chatMsg, true);
		}
	}

	/**
	 * Live UPDATE path; on a parse failure the list is left unchanged.
	 */
	private synchronized void refreshMessage(ParseObject message, String roomKey) {

		ChatMessagesInfo chatMsg = getMessageDataFromParseObject(message, roomKey);
		if (chatMsg == null) {
			// Already alert in getMessageDataFromParseObject
			LogHelper.e(TAG, "Error refreshMessage");
			return;
		}

		refreshChatList(chatMsg);
	}

	public void clearSearchMode() {

		if (adapter != null)
			adapter.clearSearchMode();
	}

	public void getMessageBySearchTransactionTime(long msgKey, String searchWord) {

		LogHelper.d(TAG, "getMessageBySearchTransactionTime msgKey = " +
				msgKey + " , searchWord = " + searchWord);

		// 먼저 위로 50개 데이터 획득.(msgKey 를 포함한 위의 과거 메세지)
		getUpper50Msg(msgKey, searchWord);
	}

	/**
	 * First half of the search jump. It clears the search rows and the request guard, then loads
	 * up to 50 messages created at or before the target time, so the target itself is included.
	 * The target is found by an exact time match and marked with the search word. Only a
	 * successful query goes on to getDown50Msg; on failure the UI is given the target's position
	 * in the current list.
	 */
	private void getUpper50Msg(final long transaction_time, final String searchWord) {

		searchUpDownList.clear();
		checkRequestMessageAction.clear();

		long roomCreateTime = parseConferenceRoomManager.getRoomCreateTime(roomKey);
		Date roomCreatedAt = new Date(roomCreateTime);

		Date end = new Date(transaction_time);

		ParseQuery<ParseObject> query = ParseQuery.getQuery("Messages");
		query.whereEqualTo("room_id",roomKey);
		query.whereGreaterThanOrEqualTo("createdAt", roomCreatedAt);
		query.whereLessThanOrEqualTo("createdAt", end);
		query.orderByDescending("createdAt");
		query.setLimit(SEARCH_GET_COUNT);

		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(final List<ParseObject> objects, ParseException e) {

				int getCnt = 0;

				if (e == null) {
					if (objects != null) {

						// The loop walks backwards, oldest first, so the first parsed row sets
						// mUpperKey to the oldest time loaded.
						mUpperKey = -1;

						for (int i = objects.size()-1;i >= 0;i--) {

							final ParseObject object = objects.get(i);
							ChatMessagesInfo info = getMessageDataFromParseObject(object, roomKey);
							if (info != null) {

								if (info.getTransaction_time() == transaction_time) {
									info.setSearchMode(true);
									info.setSearchWord(searchWord);
								}

								searchUpDownList.add(info);
								getCnt ++;
								chatMessageKeySet.add(object.getObjectId());

								if (mUpperKey == -1)
									mUpperKey = info.getTransaction_time();
							}
						}

						// Compares the parsed count, not the raw page size, with SEARCH_GET_COUNT.
						if (getCnt != SEARCH_GET_COUNT) {
							mNoMoreUpperMsg = true;
						} else {
							mNoMoreUpperMsg = false;
						}

						LogHelper.d(TAG,"mNoMoreUpperMsg = " + mNoMoreUpperMsg);

						getDown50Msg(transaction_time);

					} else {
						// If list is null
						LogHelper.e(TAG, "getUpper50Msg objects is null");

						if (chatUIInterface != null) {
							int position = adapter.getMsgPosition(transaction_time);
							chatUIInterface.notifyGetUpDownMsg(position);
						}
					}
				} else {
					LogHelper.e(TAG, "error ParseException getUpper50Msg " + e.getMessage());

					if (chatUIInterface != null) {
						int position = adapter.getMsgPosition(transaction_time);
						chatUIInterface.notifyGetUpDownMsg(position);
					}
				}
			}
		});
	}

	/**
	 * Second half of the search jump: loads up to 50 messages strictly after the target, appends
	 * them to searchUpDownList and replaces the shown list with both halves. Example: 50 rows
	 * below the target leave mNoMoreDownMsg false, so new live messages raise a popup instead of
	 * being appended.
	 */
	private void getDown50Msg(final long transaction_time) {

		LogHelper.d(TAG, "getDown50Msg msgKeyPosition");

		Date start = new Date(transaction_time);

		ParseQuery<ParseObject> query = ParseQuery.getQuery("Messages");
		query.whereEqualTo("room_id",roomKey);
		query.whereGreaterThan("createdAt", start);
		query.orderByAscending("createdAt");
		query.setLimit(SEARCH_GET_COUNT);

		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {

				if (e == null) {
					// If there are results, update the list of messages
					if (objects != null) {

						for(final ParseObject object : objects) {

							ChatMessagesInfo messagesInfo = getMessageDataFromParseObject(object, roomKey);

							// The last row sets the downward cursor. A row that fails to parse
							// is skipped.
							if (messagesInfo == null) {
								continue;
							}
							searchUpDownList.add(messagesInfo);
							mDownKey = messagesInfo.getTransaction_time();
							chatMessageKeySet.add(object.getObjectId());
						}

						if (objects.size() != SEARCH_GET_COUNT) {
							mNoMoreDownMsg = true;
						} else {
							mNoMoreDownMsg = false;
						}

						LogHelper.d(TAG, "mNoMoreDownMsg = " + mNoMoreDownMsg);

						// If both halves came back empty, setChatMessageListUI returns 0 and the
						// previous list stays on screen.
						setChatMessageListUI(searchUpDownList);

						// setSelection
						if (chatUIInterface != null) {
							int position = adapter.getMsgPosition(transaction_time);
							chatUIInterface.notifyGetUpDownMsg(position);
						}

					} else {
						// If there is still no list
						LogHelper.e(TAG,"getDown50Msg objects is null");

						if (chatUIInterface != null) {
							int position = adapter.getMsgPosition(transaction_time);
							chatUIInterface.notifyGetUpDownMsg(position);
						}
					}
				} else {
					// If there is an exception, log it.
					LogHelper.e(TAG,"error ParseException getDown50Msg " + e.getMessage());

					if (chatUIInterface != null) {
						int position = adapter.getMsgPosition(transaction_time);
						chatUIInterface.notifyGetUpDownMsg(position);
					}
				}
			}
		});
	}

	/**
	 * The adapter reports rows as read, and the keys are passed as a single string to the room
	 * manager through confirmMsg.
	 */
	@Override
	public void notifyReadMessage(ChatAdapter.AdapterChatMode chatMode, String readRoomKey, String message_key_list) {
		LogHelper.e(TAG, "notifyReadMessage roomKey = " + readRoomKey + " , msgKey = " + message_key_list);
		confirmMsg(readRoomKey, message_key_list);
	}

	// 메세지 전송 실패 UI 핸들러
	private void messageSendErrorHandler(String sendClientKey, int code) {

		LogHelper.d(TAG, "messageSendErrorHandler " + sendClientKey);

		for (ChatMessagesInfo info : chatListInfoList) {

			if ((info.getIs_me() == 1) && info.getClient_key() != null &&
					info.getClient_key().equalsIgnoreCase(sendClientKey)) {

				LogHelper.d(TAG, "messageSendErrorHandler found the Fail message " + sendClientKey);
				info.setSendFail(true);
				adapter.notifyDataSetChanged();
				break;
			}
		}

	}

	public void sendChatSingleMessage(String roomKey, String message, String type, String clientKey) {
		parseConferenceRoomManager.sendChatSingleMessage(roomKey, message, type, clientKey);
	}

	public void sendChatMultipleMessage(String roomKey, String message) {
		parseConferenceRoomManager.sendChatMultipleMessage(roomKey, message);
	}

	public void initUnreadCnt(String roomKey) {
		confirmMsg(roomKey, "");
	}

	public void confirmMsg(String roomKey, String msgKey) {
		parseConferenceRoomManager.confirmMsg(roomKey, msgKey);
	}

	public void execCreateChatSingleRoom(String chatTargetMemberID, String nickname, String chatTargetMemberGrade) {
		parseConferenceRoomManager.execCreateChatSingleRoom(chatTargetMemberID, nickname, chatTargetMemberGrade);
	}

	public void execCreateMultipleChatRoom(ArrayList<ChattingMemberInfo> chattingMemberInfoList, String chatTargetMemberGrade) {
		parseConferenceRoomManager.execCreateMultipleChatRoom(chattingMemberInfoList, chatTargetMemberGrade);
	}

	public void execInviteAnother(String roomKey, ArrayList<String> invitedList, ArrayList<String> inviteMessageList) {
		parseConferenceRoomManager.execInviteAnother(roomKey, invitedList, inviteMessageList);
	}

	/**
	 * Name and grade come from the ManageAllContactInfo singleton, not from the message rows.
	 */
	public String getUserNameByID(String memberId) {
		return ManageAllContactInfo.getInstance(activity).getUserNameByID(memberId);
	}

	public String getUserGradeByID(String memberId) {
		return ManageAllContactInfo.getInstance(activity).getUserGradeByID(memberId);
	}

	/**
	 * Room creation events cause no change in this manager.
	 */
	@Override
	public void notifyCreatedNewRoom(boolean isAlreadyCreated, String roomKey) {
	}

	/**
	 * Exit events for other rooms are ignored; the UI callback is posted to the UI thread.
	 */
	@Override
	public void notifySingleChatExitUser(String chattingRoomKey) {
		if (! this.roomKey.equals(chattingRoomKey))
			return;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (chatUIInterface != null) {
					chatUIInterface.updateChatUIList(
							ChatUtils.UpdateAction.CHAT_ACTION_SINGLE_OPP_USER_EXIT, null);
				}
			}
		});
	}

	@Override
	public void notifyMultiChatMemberExit(String chattingRoomKey, final int unreadMsgCnt) {
		if (! this.roomKey.equals(chattingRoomKey))
			return;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (chatUIInterface != null) {
					chatUIInterface.notifyMultiChatMemberExit(unreadMsgCnt);
				}
			}
		});
	}

	/**
	 * Any removed room closes this manager; unlike the exit callbacks, the key is not compared
	 * with roomKey.
	 */
	@Override
	public void notifyRoomRemoved(String chattingRoomKey) {
		onClosed();
	}

	@Override
	public void notifyMessageSendFail(String sendClientKey, int code) {
		messageSendErrorHandler(sendClientKey, code);
	}

	/**
	 * Adds the message with sendAction false, so it is shown as a new row. Once the server copy
	 * arrives through a live CREATE event with the same client key, addChatList replaces or
	 * removes this row.
	 */
	@Override
	public void notifyPreUIUpdate(ChatMessagesInfo info) {
		LogHelper.d(TAG,"notifyPreUIUpdate");
		addChatList(info, false);
	}

	// search result from parse server
	@Override
	public void notifySearchChatMsg(ArrayList<ChatSearchInfo> searchChatList) {
		if (chatUIInterface != null) {
			chatUIInterface.notifySearchChatMsg(searchChatList);
		}
	}

	@Override
	public void notifyCheckChangedMyUnreadMsgCnt() {
		if (chatUIInterface != null) {
			chatUIInterface.notifyCheckChangedMyUnreadMsgCnt();
		}
	}
}
