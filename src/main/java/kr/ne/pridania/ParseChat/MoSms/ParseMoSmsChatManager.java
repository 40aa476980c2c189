/*
 * Keeps the message list of one MO SMS chat room in step with the Parse class "MOA_Messages" and a
 * ChatAdapter. It loads pages of messages, builds a display list with a blank header, date
 * separators and grouping flags, and merges live-query create, update and leave events into that
 * list. The constructor registers the manager with the shared room manager, and onClosed detaches
 * it and drops the live subscription. A screen sets the room key, UI callback and ListView, then
 * calls getFirstMsgFromParse and setMessagesListen, and later getUpperMessage, getDownMessage or
 * the search entry point. All loaders share chatListInfoList, the upper and down time anchors, the
 * "no more" flags and the set of known object ids.
 */
package kr.ne.pridania.ParseChat.MoSms;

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
import java.util.Iterator;
import java.util.List;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatSearchInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter.ChatAdapter;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the room manager's listener for room and send events, and as the adapter's listener for
 * read and delete actions, so results from both sides reach this one list.
 */
public class ParseMoSmsChatManager implements ParseMoSmsRoomManager.ParseMoSmsManagerInterface , ChatAdapter.ReadMessageCallback, ChatAdapter.ActionCallBack {
    private final static String TAG = ParseMoSmsChatManager.class.getSimpleName();
    /**
     * Optional screen callback; every use checks it for null, so events arriving before
     * setChatUIInterface or after the screen clears it are dropped.
     */
    private SMSChatUIInterface chatUIInterface;
    /**
     * User id from the local database; getMessageDataFromParseObject compares it with each
     * "to_user" entry to spot this user's own unread copy.
     */
    private String myId = "";
    /**
     * This device's SMS number; a message whose from_user equals it (ignoring case) is treated as
     * sent by this user (is_me = 1).
     */
    private String smsDN = "";
    private ParseQuery<ParseObject> messageSubscribeQuery;
    private SubscriptionHandling<ParseObject> messageHandling;
    /**
     * Room shown on screen; addChatList and the exit and removal callbacks compare against it, so
     * it must be set before those events arrive, as equals on a null key throws.
     */
    private String roomKey;

    private ChatAdapter adapter;
    private Activity activity;
    /**
     * Backing list of the display: index 0 is a blank header item, followed by messages with
     * date-separator items between days. setChatMessageListUI replaces this reference, so other
     * holders of the old list do not see later rebuilds.
     */
    private ArrayList<ChatMessagesInfo> chatListInfoList = new ArrayList<ChatMessagesInfo>();
    /**
     * Parse object ids of every message loaded or received; live UPDATE events for ids outside
     * this set are ignored.
     */
    private HashSet<String> chatMessageKeySet = new HashSet<String>();
    /**
     * Scratch list for a search window: getUpper50Msg fills the older half and getDown50Msg
     * appends the newer half before it becomes the display list.
     */
    private ArrayList<ChatMessagesInfo> searchUpDownList = new ArrayList<ChatMessagesInfo>();

    /**
     * Page size for the first load and for upward and downward paging; a page shorter than this
     * marks that direction as exhausted.
     */
    private final static int ONCE_GET_COUNT = 100;
    private final static int SEARCH_GET_COUNT = 50;
    /**
     * True when no older messages remain to fetch; getUpperMessage refuses to query while it is
     * set.
     */
    private boolean  mNoMoreUpperMsg = true;
    /**
     * True when the display reaches the newest message. Only then are live messages appended;
     * while false the list is a search window and new messages go to the screen as a popup
     * instead.
     */
    private boolean  mNoMoreDownMsg = true;
    /**
     * Anchor times that already started a paging query, so repeated scroll triggers at the same
     * anchor send only one request; getFirstMsgFromParse and getUpper50Msg empty it.
     */
    private HashSet<Long> checkRequestMessageAction = new HashSet<Long>();
    private ParseMoSmsRoomManager    parseMoSmsRoomManager;

    /**
     * Creation time in milliseconds of the oldest loaded message, used as the exclusive upper
     * bound for the next older page; -1 means there is no anchor and upward paging is refused.
     */
    private long mUpperKey = -1;
    /**
     * Creation time of the newest message in a search window, used as the exclusive lower bound
     * for newer pages. Only the search and downward loaders set it, so it stays -1 and downward
     * paging is refused until a search has run.
     */
    private long mDownKey = -1;

    /**
     * Callbacks to the screen; the ones reached from room-manager or live-query threads are posted
     * with runOnUiThread before being called.
     */
    public interface SMSChatUIInterface {
        void notifyCreatedNewRoom(boolean isSuccess, String roomKey);
        void notifyMultiChatMemberExit(int memberCount);
        void notifyMessageSendFail(int errorCode, String result);
        void updateChatUIList(ChatUtils.UpdateAction updateAction, Object object);
        void notifyGetInitFirstMessage();
        void notifyGetUpperMessage(int msgSize);
        void notifyGetDownMessage(int msgSize);
        void notifyGetUpDownMsg(int msgPosition);
        void notifySearchChatMsg(ArrayList<ChatSearchInfo> infoList);
    }

    public ParseMoSmsChatManager(Activity activity) {
        LogHelper.d(TAG, "<<<<<<<<< ParseSmsChatManager >>>>>>>>>");
        this.activity = activity;
        // Registers this instance as the single listener of the shared room manager; onClosed
        // unregisters it, and a second manager created later replaces this one as listener.
        parseMoSmsRoomManager = ParseUserManager.getInstance().getParseMoSmsRoomManager();
        parseMoSmsRoomManager.setMoSmsManagerInterface(this);
        myId = DBManager.getInstance(activity).selectUserInfo().user_id;
        smsDN = SharedPreferenceManager.getMySmsDN(activity);
        mNoMoreUpperMsg = true;
        mNoMoreDownMsg = true;
    }

    /**
     * Ends the live subscription and detaches from the room manager. Afterwards
     * parseMoSmsRoomManager is null, so loaders that read the room creation time from it must not
     * be called again.
     */
    public void onClosed() {
        LogHelper.d(TAG, "onClosed");
        if (messageSubscribeQuery != null) {
            try {
                ParseUserManager.getInstance().getParseLiveQueryClient().unsubscribe(messageSubscribeQuery);
                // Clearing the handle lets a later setMessagesListen subscribe again; an
                // unsubscribe failure is only logged and leaves the handle set.
                messageHandling = null;
            } catch (Exception e) {
                LogHelper.e(TAG, "error onClosed " + e.getMessage());
            }
        }
        if (parseMoSmsRoomManager != null) {
            parseMoSmsRoomManager.setMoSmsManagerInterface(null);
            parseMoSmsRoomManager = null;
        }

    }

    public boolean isNoMoreDownMsg() {
        return mNoMoreDownMsg;
    }

    public void setRoomKey(String roomKey) {
        this.roomKey = roomKey;
    }

    public void setChatUIInterface(SMSChatUIInterface chatUIInterface) {
        this.chatUIInterface = chatUIInterface;
    }

    /**
     * The adapter is built once, over the current list, and reused when the screen binds another
     * ListView; it reports reads and delete actions back to this instance.
     */
    public void setUIAdapter(ListView listView) {
        if (adapter == null) {
            adapter = new ChatAdapter(activity, chatListInfoList);
            adapter.setAdaperChatMode(ChatAdapter.AdapterChatMode.MO_SMS_CHAT);
            adapter.setReadMessageCallback(this);
            adapter.setActionCallBack(this);
        }
        listView.setAdapter(adapter);

    }

    /**
     * Rebuilds the display list from messages sorted oldest first and hands it to the adapter,
     * returning the new item count or 0 for a null or empty input. For A (day 1, 10:00, from X), B
     * (day 1, 10:00, from X) and C (day 2, from X) the result is header, date(day 1), A, B,
     * date(day 2), C with count 6, A marked same-minute and B same-user if X is not this user.
     */
    public int setChatMessageListUI(ArrayList<ChatMessagesInfo> array) {
        if (array == null || array.size() == 0) {
            LogHelper.e(TAG, "Error setChatMessageListUI list size...");
            return 0;
        }
        int oldChatListSzie = 0;
        if (chatListInfoList != null) {
            oldChatListSzie = chatListInfoList.size();
        }
        // A fresh list replaces the old one, so callers may pass items taken from the old list
        // without them being added twice.
        chatListInfoList = new ArrayList<ChatMessagesInfo>(oldChatListSzie + array.size());

        ChatMessagesInfo chatMessagesInfo = new ChatMessagesInfo();
        chatMessagesInfo.setIs_emptyMsg();
        // Blank header first, as addChatList and the pagers expect; pagers skip it when copying
        // items back out.
        chatListInfoList.add(0, chatMessagesInfo);//first dummy header. for missing first msg.

        insertTimeLine(array.get(0).getTransaction_time());
        // Each pass looks at one adjacent pair and adds only the earlier item; the last item has
        // no successor and is added after the loop. An exception inside a pass is logged and that
        // pass's earlier item is not added.
        for (int i = 0; i < array.size() - 1; i++) {
            try {
                if (array.get(i + 1) != null) {
                    ChatMessagesInfo dataBeforeInfo = array.get(i);
                    ChatMessagesInfo dataAfterInfo = array.get(i + 1);
                    if (dataBeforeInfo != null && dataAfterInfo != null) {
                        boolean isTimeLine = ChatUtils.checkSameDAY(dataBeforeInfo.getTransaction_time(), dataAfterInfo.getTransaction_time());
                        // Grouping only when the same sender posts twice within one minute: the
                        // earlier item is flagged same-minute, and the later one same-user only
                        // when the sender is not this user.
                        if (dataBeforeInfo.getFrom_user().equalsIgnoreCase(dataAfterInfo.getFrom_user()) &&
                                ChatUtils.checkSameMINUTE(dataBeforeInfo.getTransaction_time(), dataAfterInfo.getTransaction_time())) {
                            dataBeforeInfo.setIs_sameMinute(true);
                            if (dataBeforeInfo.getIs_me() == 0)
                                dataAfterInfo.setIs_sameUser(true);
                        }
                        chatListInfoList.add(dataBeforeInfo);
                        // A date separator goes between the pair when checkSameDAY reports
                        // different days, carrying the later message's time.
                        if (!isTimeLine) {
                            insertTimeLine(dataAfterInfo.getTransaction_time());
                        }
                    } else {
                        LogHelper.e(TAG, "Error setChatMessageListUI before , after null");
                    }
                }
            } catch (Exception e) {
                LogHelper.e(TAG, "Error setChatMessageListUI " + e.getMessage());
            }
        }
        chatListInfoList.add(array.get(array.size() - 1));

        if (adapter != null) {
            adapter.setData(chatListInfoList);
        }
        return chatListInfoList.size();
    }

    /**
     * Appends a separator item holding only a time; it has no message key, which refreshChatList
     * relies on to skip it.
     */
    private void insertTimeLine(long transaction_time) {
        ChatMessagesInfo chatMessagesInfo = new ChatMessagesInfo();
        chatMessagesInfo.setIs_TimeLine(true);
        chatMessagesInfo.setTransaction_time(transaction_time);
        chatListInfoList.add(chatMessagesInfo);
    }

    // position right after the last finished item, or right after the header when none is found
    private int getInsertPosition() {
        // Example: with items header, date, A (finished), pending placeholder, the backward scan
        // stops at index 2 and the new message goes to index 3, ahead of the placeholder. With no
        // finished item the result is 1.
        int position = 0;
        if (adapter != null) {
            for (int i = adapter.getCount() - 1; i >= 0; i--) {
                if (adapter.getItem(i).getProgressFinish()) {
                    position = i;
                    break;
                }
            }
        }
        return position + 1;
    }
    /**
     * Adds one message to the display. is_shouldUpdateChatRoom is true for live-query messages,
     * which may replace a local placeholder with the same client key, and false for local
     * placeholders from notifyPreUIUpdate, which are only appended.
     */
    public void addChatList(ChatMessagesInfo messagesInfo, boolean is_shouldUpdateChatRoom) {
        if (!messagesInfo.getRoom_key().equalsIgnoreCase(roomKey)) {
            LogHelper.e(TAG, "Error different UI RoomKey");
            return;
        }
        // During a search window the list does not end at the newest message, so appending would
        // leave a gap; the screen only receives a popup action.
        if (!mNoMoreDownMsg) { //after search. that time UI is middle of msg list.
            //show popup as down button // can not update  on realTime
            LogHelper.d(TAG, "now middle in chat list");
            if (chatUIInterface != null) {
                chatUIInterface.updateChatUIList(ChatUtils.UpdateAction.CHAT_ACTION_ADD_NEED_POPUP, messagesInfo);
            }
            return;
        }

        if (adapter != null) {
            ArrayList<ChatMessagesInfo> chatMessagesInfos = adapter.getData();
            // An empty adapter gets a fresh list with the same header and first-date layout that
            // setChatMessageListUI would build.
            if (chatMessagesInfos == null || adapter.getCount() == 0) {
                LogHelper.e(TAG, "Chat message null. create chat array");
                chatListInfoList = new ArrayList<ChatMessagesInfo>();
                adapter.setData(chatListInfoList);
                ChatMessagesInfo chatMessagesInfo = new ChatMessagesInfo();
                chatMessagesInfo.setIs_emptyMsg();
                chatListInfoList.add(0, chatMessagesInfo);//first dummy header. for missing first msg.
                insertTimeLine(messagesInfo.getTransaction_time());
                adapter.add(messagesInfo);
                if (chatUIInterface != null) {
                    chatUIInterface.updateChatUIList(ChatUtils.UpdateAction.CHAT_ACTION_ADD_CHILD, messagesInfo);
                }
                return;
            }
            LogHelper.e(TAG, "addChatList clientKey = " + messagesInfo.getClient_key());
            // For this user's own message, scan newest first for a displayed item with the same
            // non-empty client key, meaning the local placeholder shown before the server stored
            // it.
            if (is_shouldUpdateChatRoom && messagesInfo.getIs_me() == 1) {
                for (int i = adapter.getCount() - 1; i >= 0; i--) {
                    ChatMessagesInfo preUiItem = adapter.getItem(i);
                    if (preUiItem.getClient_key() != null && !preUiItem.getClient_key().isEmpty() &&
                            messagesInfo.getClient_key() != null && !messagesInfo.getClient_key().isEmpty() &&
                            preUiItem.getClient_key().equalsIgnoreCase(messagesInfo.getClient_key())) {
                        // Image, mms and plain messages replace the placeholder in place and stop.
                        // Video and file placeholders are deleted and the scan continues, so the
                        // server copy is then appended below like a new message.
                        if (messagesInfo.getMessage_type().equalsIgnoreCase("image")) {
                            LogHelper.e(TAG, "this is my pre image... so delete");
                            adapter.changeItem(i, messagesInfo);
                            adapter.notifyDataSetChanged();
                            return;
                        } else if (messagesInfo.getMessage_type().equalsIgnoreCase("video")) {
                            LogHelper.e(TAG, "this is my pre video... so delete");
                            adapter.deleteItem(i);
                        } else if (messagesInfo.getMessage_type().equalsIgnoreCase("file")) {
                            LogHelper.e(TAG, "this is my pre file... so delete");
                            adapter.deleteItem(i);
                        } else if (messagesInfo.getMessage_type().equalsIgnoreCase("mms")) {
                            LogHelper.e(TAG, "this is my pre mms... so delete");
                            adapter.changeItem(i, messagesInfo);
                            adapter.notifyDataSetChanged();
                            return;
                        } else {
                            LogHelper.e(TAG, "this is my pre message... so delete");
                            adapter.changeItem(i, messagesInfo);
                            adapter.notifyDataSetChanged();
                            return;
                        }
                    }
                }
            }
            // Compare with the last item to decide on a date separator and same-minute grouping,
            // the same rules setChatMessageListUI applies between neighbours.
            ChatMessagesInfo lastChatMessagesInfo = adapter.getLastData();
            if (lastChatMessagesInfo != null) {
                if (!ChatUtils.checkSameDAY(lastChatMessagesInfo.getTransaction_time(), messagesInfo.getTransaction_time())) {
                    LogHelper.e(TAG, "updateChatList insertTimeLine");
                    ChatMessagesInfo chatMessagesInfo = new ChatMessagesInfo();
                    chatMessagesInfo.setIs_TimeLine(true);
                    chatMessagesInfo.setTransaction_time(messagesInfo.getTransaction_time());
                    // The separator is appended at the end, while the message itself goes to
                    // getInsertPosition, which can be earlier when unfinished items trail the
                    // list.
                    adapter.add(chatMessagesInfo);
                }
                //check same user
                if (lastChatMessagesInfo.getFrom_user().equalsIgnoreCase(messagesInfo.getFrom_user()) &&
                        ChatUtils.checkSameMINUTE(lastChatMessagesInfo.getTransaction_time(), messagesInfo.getTransaction_time())) {
                    lastChatMessagesInfo.setIs_sameMinute(true);
                    if (lastChatMessagesInfo.getIs_me() == 0)
                        messagesInfo.setIs_sameUser(true);
                }
            }
            LogHelper.e(TAG, "addChatList add new one");


            int insertPostion = getInsertPosition();
            adapter.add(insertPostion, messagesInfo);
        }
        // Reached after an append or when no adapter exists yet, in which case the screen is told
        // even though nothing was added.
        if (chatUIInterface != null) {
            chatUIInterface.updateChatUIList(ChatUtils.UpdateAction.CHAT_ACTION_ADD_CHILD, messagesInfo);
        }
    }

    /**
     * Merges a live update into the displayed message with the same message key. Searching from
     * the end finds recent messages first. Items without a message key, such as the header and
     * date separators, are skipped.
     */
    public synchronized void refreshChatList(final ChatMessagesInfo messagesInfo) {
        try {
            // Items are read from chatListInfoList, which setChatMessageListUI and addChatList
            // keep as the adapter's data.
            for (int i = chatListInfoList.size() - 1 ; i >= 0 ; i--) {
                if (i < 0) {
                    LogHelper.e(TAG, "Error refreshChatList size i < 0");
                    return;
                }
                if (chatListInfoList == null || chatListInfoList.get(i) == null || chatListInfoList.get(i).getMessage_key() == null) {
                    LogHelper.e(TAG, "Error refreshChatList chatListInfoList is null");
                    continue;
                }
                if (chatListInfoList.get(i).getMessage_key().equalsIgnoreCase(messagesInfo.getMessage_key())) {
                    ChatMessagesInfo refreshMesssge = chatListInfoList.get(i);
                    // The unread count always takes the new value, but the send counters only
                    // rise, so a late event carrying older counts cannot lower them.
                    refreshMesssge.setOpperUserUnReadCnt(messagesInfo.getOpperUserUnReadCnt());
                    if (messagesInfo.getIs_me() == 1) {
                        if (refreshMesssge.getSend_success_cnt() < messagesInfo.getSend_success_cnt())
                            refreshMesssge.setSend_success_cnt(messagesInfo.getSend_success_cnt());
                        if (refreshMesssge.getSend_fail_cnt() < messagesInfo.getSend_fail_cnt())
                            refreshMesssge.setSend_fail_cnt(messagesInfo.getSend_fail_cnt());

                        // Sending counts as finished when success plus failure equals the
                        // recipient count. Example: to_user_cnt 3, stored success 1, update
                        // success 2 and fail 1 give 2 + 1 = 3, so the item becomes finished and
                        // failed, and its confirm list is replaced by the update's.
                        if (refreshMesssge.getTo_user_cnt() > 0 && refreshMesssge.getTo_user_cnt() == (refreshMesssge.getSend_success_cnt() + refreshMesssge.getSend_fail_cnt())) {
                            refreshMesssge.setFirebaseOK(true);
                            if (refreshMesssge.getSend_fail_cnt() > 0) {
                                refreshMesssge.setSendFail(true);
                                refreshMesssge.clearTo_user_confirm_list();
                                Iterator iterator = messagesInfo.getTo_user_confirm_list().iterator();
                                while (iterator.hasNext()) {
                                    String toUser = (String) iterator.next();
                                    refreshMesssge.addTo_user_confirm(toUser);
                                }
                            }
                        }
                    }
                    // Re-setting the data makes the adapter redraw; only the first matching key is
                    // merged.
                    adapter.setData(chatListInfoList);
                    return;
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error refreshChatList " + e.getMessage());
        }
    }

    //////////////////// Activity Loding
    public void getFirstMsgFromParse(final String roomKey) {
        LogHelper.d(TAG, "getFirstMsgFromParse = " + roomKey);
        // With the view at the newest end, live messages append directly from now on.
        mNoMoreDownMsg = true;
        chatListInfoList.clear();
        searchUpDownList.clear();

        checkRequestMessageAction.clear();
        chatMessageKeySet.clear();
        long  createRoomTime = parseMoSmsRoomManager.getRoomCreateTime(roomKey);
        Date date = new Date(createRoomTime);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("MOA_Messages");
        query.whereEqualTo("room_id", roomKey)
            .whereGreaterThanOrEqualTo("createdAt", date)
                .orderByDescending("createdAt")
            .setLimit(ONCE_GET_COUNT);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e != null) {
                    LogHelper.e(TAG, "error getFirstMsgFromParse " + e.getMessage());
                    return;
                }
                if (objects != null) {
                    LogHelper.d(TAG, "getFirstMsgFromParse size = " + objects.size());
                    ArrayList<ChatMessagesInfo>  sayMessages = new ArrayList<ChatMessagesInfo>(ONCE_GET_COUNT);
                    mUpperKey = -1;
                    // Results arrive newest first; walking backwards produces the oldest-first
                    // order setChatMessageListUI expects.
                    for (int i = objects.size() - 1; i >= 0; i--) {
                        ParseObject object = objects.get(i);
                        ChatMessagesInfo messagesInfo = getMessageDataFromParseObject(object, roomKey);
                        if (messagesInfo != null) {
                            sayMessages.add(messagesInfo);
                            chatMessageKeySet.add(object.getObjectId());
                        }
                    }

                    // A full page of 100 means older messages may exist; 37 results means the
                    // start of the room was reached. With exactly 100 messages in total, the next
                    // upper query returns none and sets the flag then.
                    if (objects.size() != ONCE_GET_COUNT) {
                        mNoMoreUpperMsg = true;
                    } else {
                        mNoMoreUpperMsg = false;
                    }
                    if (sayMessages.size() > 0) {
                        // The oldest loaded time becomes the anchor for the first upward page;
                        // with no messages it stays -1 and upward paging is refused.
                        mUpperKey = sayMessages.get(0).getTransaction_time();
                    }

                    LogHelper.e(TAG, "======== mNoMoreUpperMsg " + mNoMoreUpperMsg);
                    setChatMessageListUI(sayMessages);

                    if (chatUIInterface != null)
                        chatUIInterface.notifyGetInitFirstMessage();

                } else {
                    LogHelper.e(TAG, "getFirstMsgFromParse objects is null");
                    if (chatUIInterface != null)
                        chatUIInterface.notifyGetInitFirstMessage();
                }
            }
        });
    }

    /**
     * Loads the next older page and prepends it, returning true only when a query was started. It
     * refuses without an anchor, after the start of the room is reached, or when a request for the
     * same anchor was already sent. The callback always reports the number of older messages added
     * (0 on failure) so the screen can keep its scroll position.
     */
    public boolean getUpperMessage(String roomKey) {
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
        long  createRoomTime = parseMoSmsRoomManager.getRoomCreateTime(roomKey);
        Date roomCreateDate = new Date(createRoomTime);
        Date upperDate = new Date(mUpperKey);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("MOA_Messages");
        // Bounds: at or after room creation and strictly before the current oldest time, so the
        // anchor message is not fetched twice.
        query.whereEqualTo("room_id", roomKey)
                .whereGreaterThanOrEqualTo("createdAt", roomCreateDate)
                .whereLessThan("createdAt" , upperDate)
                .orderByDescending("createdAt")
                .setLimit(ONCE_GET_COUNT);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e != null) {
                    LogHelper.e(TAG, "error getUpperMessage " + e.getMessage());
                    if (chatUIInterface != null)
                        chatUIInterface.notifyGetUpperMessage(0);
                    return;
                }
                if (objects != null) {
                    ArrayList<ChatMessagesInfo> sayMessages = new ArrayList<ChatMessagesInfo>(objects.size() + chatListInfoList.size());

                    // If every result fails to parse, the anchor stays -1 and further upward
                    // paging is refused.
                    mUpperKey = -1;
                    int upperMsgSize = 0;
                    for (int i = objects.size() - 1; i >= 0; i--) {
                        ParseObject object = objects.get(i);
                        ChatMessagesInfo messagesInfo = getMessageDataFromParseObject(object, roomKey);
                        if (messagesInfo != null) {
                            sayMessages.add(messagesInfo);
                            upperMsgSize ++;
                            chatMessageKeySet.add(object.getObjectId());
                        }
                    }

                    if (objects.size() != ONCE_GET_COUNT) {
                        mNoMoreUpperMsg = true;
                    } else {
                        mNoMoreUpperMsg = false;
                    }
                    if (sayMessages.size() > 0) {
                        mUpperKey = sayMessages.get(0).getTransaction_time();
                    }

                    LogHelper.e(TAG, "======== mNoMoreUpperMsg " + mNoMoreUpperMsg);
                    //add old msg list
                    for (int i = 0; i < chatListInfoList.size(); i++) {
                        if (chatListInfoList.get(i).getIs_emptyMsg() || chatListInfoList.get(i).is_TimeLine()) {
                            continue;
                        }
                        sayMessages.add(chatListInfoList.get(i));
                    }
                    setChatMessageListUI(sayMessages);

                    if (chatUIInterface != null)
                        chatUIInterface.notifyGetUpperMessage(upperMsgSize);

                } else {
                    LogHelper.e(TAG, "getUpperMessage objects is null");
                    if (chatUIInterface != null)
                        chatUIInterface.notifyGetUpperMessage(0);
                }
            }
        });
        return true;
    }

    /**
     * Loads the next newer page of a search window and appends it, returning true when a query was
     * started. The callback reports through notifyGetUpperMessage on failure and through
     * notifyGetDownMessage with the adapter position of the previous newest message on success.
     */
    public boolean getDownMessage(final String roomKey) {
        if (mDownKey == -1) {
            return false;
        }
        if (mNoMoreDownMsg) {
            return false;
        }
        if (checkRequestMessageAction.contains(mDownKey)) {
            return false;
        }
        checkRequestMessageAction.add(mDownKey);
        LogHelper.e(TAG, "getDownMessage baseDownKey " + mDownKey);
        Date baseDownDate = new Date(mDownKey);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("MOA_Messages");
        // No creation-time lower bound is needed: the anchor already came from a message inside
        // the room's range.
        query.whereEqualTo("room_id", roomKey)
                .whereGreaterThan("createdAt", baseDownDate)
                .orderByAscending("createdAt")
                .setLimit(ONCE_GET_COUNT);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e != null) {
                    LogHelper.e(TAG, "error ParseException getDownMessage " + e.getMessage());
                    if (chatUIInterface != null)
                        chatUIInterface.notifyGetUpperMessage(chatListInfoList.size() - 1);
                    return;
                }
                if (objects != null) {
                    // The old anchor is kept before the loop moves mDownKey, so the screen can be
                    // scrolled back to where the previous page ended.
                    long baseDownKey = mDownKey;
                    ArrayList<ChatMessagesInfo> sayMessages = new ArrayList<ChatMessagesInfo>(objects.size() + chatListInfoList.size());

                    for (int i = 0; i < chatListInfoList.size(); i++) {
                        if (chatListInfoList.get(i).getIs_emptyMsg() || chatListInfoList.get(i).is_TimeLine()) {
                            continue;
                        }
                        sayMessages.add(chatListInfoList.get(i));
                    }


                    for (ParseObject object : objects) {
                        ChatMessagesInfo messagesInfo = getMessageDataFromParseObject(object, roomKey);
                        if (messagesInfo == null) {
                            continue;
                        }
                        mDownKey = messagesInfo.getTransaction_time();
                        sayMessages.add(messagesInfo);
                        chatMessageKeySet.add(object.getObjectId());
                    }

                    // A short page means the newest message is reached, so addChatList goes back
                    // to appending live messages directly.
                    if (objects.size() != ONCE_GET_COUNT) {
                        mNoMoreDownMsg = true;
                    } else {
                        mNoMoreDownMsg = false;
                    }
                    LogHelper.d(TAG, "mNoMoreDownMsg = " + mNoMoreDownMsg);

                    setChatMessageListUI(sayMessages);

                    if (chatUIInterface != null) {
                        int position = adapter.getMsgPosition(baseDownKey);
                        chatUIInterface.notifyGetDownMessage(position);
                    }

                } else {
                    LogHelper.e(TAG, "getDownMessage objects is null");
                    if (chatUIInterface != null) {
                        chatUIInterface.notifyGetUpperMessage(chatListInfoList.size() - 1);
                    }
                }
            }
        });
        return true;
    }

    /**
     * Subscribes once to live changes of this room's messages created at or after room creation; a
     * second call is ignored until onClosed clears the handle, and without a live-query client
     * nothing is subscribed. If the creation time cannot be read, the bound falls back to 0, the
     * epoch, so every message of the room matches.
     */
    public void setMessagesListen(final String roomKey) {
        LogHelper.d(TAG, "setMessagesListen roomKey = " + roomKey);

        if (messageHandling != null) {
            LogHelper.d(TAG, "Already setMessagesListen " + roomKey);
            return;
        }
        if (ParseUserManager.getInstance().getParseLiveQueryClient() == null)  {
            LogHelper.d(TAG, "can not setMessagesListen, because getParseLiveQueryClient is null");
            return;
        }

        messageSubscribeQuery = ParseQuery.getQuery("MOA_Messages");
        messageSubscribeQuery.whereEqualTo("room_id", roomKey);
        long createdTime = 0;
        try {
            createdTime = parseMoSmsRoomManager.getRoomCreateTime(roomKey);
        } catch (Exception e) {
            LogHelper.e(TAG, "error setMessagesListen : " + e.getMessage());
        }
        Date date = new Date(createdTime);

        messageSubscribeQuery.whereGreaterThanOrEqualTo("createdAt", date);
        messageHandling = ParseUserManager.getInstance().getParseLiveQueryClient().subscribe(messageSubscribeQuery);

        messageHandling.handleEvents(new SubscriptionHandling.HandleEventsCallback<ParseObject>() {
            @Override
            public void onEvents(ParseQuery<ParseObject> query, SubscriptionHandling.Event event, final ParseObject object) {
                // New messages are recorded and inserted on the UI thread, so the list and adapter
                // are only changed there.
                if (event == SubscriptionHandling.Event.CREATE) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogHelper.e(TAG, "message added = " + object.getObjectId());
                            chatMessageKeySet.add(object.getObjectId());
                            insertNewMessage(object, roomKey);
                        }
                    });

                } else if (event == SubscriptionHandling.Event.UPDATE) {
                    // Updates only matter for messages already in this manager; anything else is
                    // skipped before parsing.
                    if (chatMessageKeySet.contains(object.getObjectId())) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LogHelper.e(TAG, "message updated = " + object.getObjectId());
                                refreshMessage(object, roomKey);
                            }
                        });
                    } else {
                        LogHelper.d(TAG, "no UI chat list info. so do not update");
                    }
                } else if (event == SubscriptionHandling.Event.LEAVE) {
                    LogHelper.d(TAG, "LEAVE = " + object.getObjectId());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null)
                                adapter.deleteMessage(object.getObjectId());
                        }
                    });
                }
            }
        });
    }
    /**
     * Converts one Parse row into a ChatMessagesInfo for roomKey, or returns null when an
     * exception escapes the main block; callers skip nulls. Sender names: "system" keeps that
     * name, "admin" shows the app name and is flagged admin, and any other number shows "contact
     * name(number)" when the contacts cache knows it, else the bare number. A missing from_user
     * becomes "unKnown".
     */
    private ChatMessagesInfo getMessageDataFromParseObject(ParseObject object, String roomKey) {
        String message_key = "";
        String from_user = "";
        String chat_sender_fullname = "";
        String message = "";
        String message_type = "";
        long transaction_time = 0;
        int is_me = 0;
        int to_user_cnt = 0;
        int OpperUserUnReadCnt = 0;
        String client_key = "";
        ArrayList<ChatMessagesInfo.MMSAttachInfo> mmsAttachArrayList = new ArrayList<>();

        ChatMessagesInfo messagesInfo = new ChatMessagesInfo();
        try {
            messagesInfo.setRoom_key(roomKey);
            message_key = object.getObjectId();
            messagesInfo.setMessage_key(message_key);

            if (object.has("from_user")) {
                from_user = object.getString("from_user");
            } else {
                from_user = "unKnown";
            }
            messagesInfo.setFrom_user(from_user);

            if (from_user.equals("system")) {
                chat_sender_fullname = "system";
                messagesInfo.setChat_sender_full_name(chat_sender_fullname, "");
            } else if (from_user.equals("admin")) {
                chat_sender_fullname = activity.getString(R.string.app_name);
                messagesInfo.setChat_sender_full_name(chat_sender_fullname, "");
                messagesInfo.setAdminMsg(true);
            } else {
                String optName = ManageAllContactInfo.getInstance(activity).getNameFromNumberToNameHashMap(from_user);
                if (optName != null && !optName.isEmpty())
                    messagesInfo.setChat_sender_full_name(optName + "(" + from_user + ")", "");
                else
                    messagesInfo.setChat_sender_full_name(from_user, "");
            }
            message = object.getString("message");
            messagesInfo.setMessage(message);
            message_type = object.getString("message_type");
            messagesInfo.setMessage_type(message_type);
            // The server creation time serves as the message time and as the paging and search key
            // in the other loaders.
            transaction_time = object.getCreatedAt().getTime();
            messagesInfo.setTransaction_time(transaction_time);
            is_me = 0;
            if (messagesInfo.getFrom_user().equalsIgnoreCase(smsDN)) {
                is_me = 1;
            }
            messagesInfo.setIs_me(is_me);

            // Each recipient entry equal to myId marks one unread for this user; every other entry
            // counts as an unread for someone else.
            if (object.has("to_user")) {
                try {
                    List<String> cudList = object.getList("to_user");
                    for (String userId : cudList) {
                        if (userId.equals(myId))
                            messagesInfo.setMyUnreadMsgCnt(1);
                        else
                            OpperUserUnReadCnt++;
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error getMessageDataFromParseObject COL_to_user " + e.getMessage());
                }

            }
            messagesInfo.setOpperUserUnReadCnt(OpperUserUnReadCnt);

            client_key = object.getString("client_key");
            messagesInfo.setClient_key(client_key);

            // Attachments sit in columns message_attach1 to message_attach10; a column that fails
            // to parse is skipped without affecting the others.
            for (int idx = 1; idx <= 10; idx++) {
                String parseColumnName = "message_attach" + idx;
                if (object.has(parseColumnName)) {
                    try {

                        JSONObject attachJSONobject = object.getJSONObject(parseColumnName);
                        if (attachJSONobject != null) {
                            ChatMessagesInfo.MMSAttachInfo mmsAttachInfo = new ChatMessagesInfo.MMSAttachInfo();
                            mmsAttachInfo.origin_name = attachJSONobject.getString("origin_name");
                            mmsAttachInfo.upload_path = attachJSONobject.getString("upload_path");
                            mmsAttachInfo.type = attachJSONobject.getString("type");
                            mmsAttachInfo.upload_file = attachJSONobject.getString("upload_file");
                            mmsAttachArrayList.add(mmsAttachInfo);
                        }
                    } catch (Exception e) {

                    }
                }
            }

            messagesInfo.setMmsAttachInfos(mmsAttachArrayList);
            String callbackNo = "";
            if (object.has("callback_no")) {
                callbackNo = object.getString("callback_no");
            }
            messagesInfo.setSmsChangedSendNumber(callbackNo);

            // Delivery counters are read only for this user's own messages; messages from others
            // are always marked finished.
            if (messagesInfo.getIs_me() == 1) {
                if (object.has("to_user_cnt")) {
                    try {
                        to_user_cnt = object.getInt("to_user_cnt");
                        messagesInfo.setTo_user_cnt(to_user_cnt);
                    } catch (Exception e) {

                    }
                }

                // Missing counters stay -1. Example: to_user_cnt 3 with success 2 and fail 1 is
                // finished and failed; with both counters missing the sum is -2 and the message
                // stays unfinished.
                int success_cnt = -1;
                if (object.has("send_success_cnt")) {
                    try {
                        success_cnt = object.getInt("send_success_cnt");
                        messagesInfo.setSend_success_cnt(success_cnt);
                    } catch (Exception e) {

                    }
                }
                int fail_cnt = -1;
                if (object.has("send_fail_cnt")) {
                    try {
                        fail_cnt = object.getInt("send_fail_cnt");
                        messagesInfo.setSend_fail_cnt(fail_cnt);
                    } catch (Exception e) {

                    }
                }

                if (object.has("to_user_confirm")) {
                    try {
                        List<String> cudList = object.getList("to_user_confirm");
                        for (String userId : cudList) {
                            messagesInfo.addTo_user_confirm(userId);
                        }
                    } catch (Exception e) {

                    }
                }

                if (to_user_cnt > 0) {
                    if (to_user_cnt == (success_cnt + fail_cnt)) {
                        messagesInfo.setFirebaseOK(true);
                        if (fail_cnt > 0)
                            messagesInfo.setSendFail(true);
                    }
                } else {
                    messagesInfo.setFirebaseOK(true);
                }
            } else {
                messagesInfo.setFirebaseOK(true);
            }

            return messagesInfo;
        } catch (Exception e) {
            LogHelper.e(TAG, "Error getMesageDataFromSnapshot = " + e.getMessage());
        }
        return null;
    }

    private void insertNewMessage(ParseObject object, String roomKey) {
        ChatMessagesInfo messagesInfo = null;
        try {
            LogHelper.e(TAG, "insertNewMessage new message = " + object.getObjectId());
            messagesInfo = getMessageDataFromParseObject(object, roomKey);
            if (messagesInfo == null) {
                LogHelper.e(TAG, "Error insertNewMessage is null");
                return;
            }

            // Only messages created strictly after the room's creation time are shown; equal times
            // are dropped.
            if (parseMoSmsRoomManager.getRoomCreateTime(roomKey) < messagesInfo.getTransaction_time())
                addChatList(messagesInfo, true);

        } catch (Exception e) {
            LogHelper.e(TAG, "error insertNewMessage " + e.getMessage());
        }
    }

    /**
     * Parses an updated row and merges it into the matching displayed message through
     * refreshChatList.
     */
    private void refreshMessage(ParseObject object, String roomKey) {
        ChatMessagesInfo messagesInfo = getMessageDataFromParseObject(object, roomKey);
        if (messagesInfo == null) {
            LogHelper.e(TAG, "Error refreshMessage");
            return;
        }

        refreshChatList(messagesInfo);
    }

    //////////////////// contorl Search
    public void clearSearchMode() {
        if (adapter != null) {
            adapter.clearSearchMode();
        }
    }
    /**
     * The search hit is identified by its creation time; the window is loaded in two chained
     * queries, older half first.
     */
    public void getMessageBySearchTransactionTime(long msgkey, String searchWord) {
        LogHelper.d(TAG, "getMessageBySearchTransactionTime msgKey = " + msgkey + " , searchWord = " + searchWord);
        getUpper50Msg(msgkey, searchWord);
    }

    /**
     * Builds the older half of a search window: up to 50 messages from room creation up to and
     * including the hit, in oldest-first order. It clears the request guard so paging from the new
     * window's anchors is allowed, then chains to getDown50Msg; on failure or a null result the
     * screen gets the hit's position in the current adapter instead.
     */
    private void getUpper50Msg(final long msgKey, final String searchWord) {
        searchUpDownList.clear();
        checkRequestMessageAction.clear();

        long  createRoomTime = parseMoSmsRoomManager.getRoomCreateTime(roomKey);
        Date roomCreateDate = new Date(createRoomTime);
        Date upperDate = new Date(msgKey);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("MOA_Messages");
        query.whereEqualTo("room_id", roomKey)
                .whereGreaterThanOrEqualTo("createdAt", roomCreateDate)
                .whereLessThanOrEqualTo("createdAt", upperDate)
                .orderByDescending("createdAt")
                .setLimit(SEARCH_GET_COUNT);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e != null) {
                    LogHelper.e(TAG, "error ParseException getUpper50Msg " + e.getMessage());
                    if (chatUIInterface != null) {
                        int msgPosition = adapter.getMsgPosition(msgKey);
                        chatUIInterface.notifyGetUpDownMsg(msgPosition);
                    }
                    return;
                }
                if (objects != null) {
                    int index = 0;
                    mUpperKey = -1;
                    for (int i = objects.size() - 1; i >= 0; i--) {
                        ParseObject object = objects.get(i);
                        ChatMessagesInfo messagesInfo = getMessageDataFromParseObject(object, roomKey);
                        if (messagesInfo != null) {
                            // Only the row whose time equals the search key is marked for
                            // highlighting with the search word.
                            if (messagesInfo.getTransaction_time() == msgKey) {
                                messagesInfo.setSearchMode(true);
                                messagesInfo.setSearchWord(searchWord);
                            }
                            searchUpDownList.add(messagesInfo);
                            chatMessageKeySet.add(object.getObjectId());
                            // The first parsed row is the oldest in the window, so it becomes the
                            // anchor for later upward paging.
                            if (mUpperKey == -1) {
                                mUpperKey = messagesInfo.getTransaction_time();
                            }
                            index++;
                        }
                    }

                    // This compares parsed rows rather than raw results, so a row that fails to
                    // parse in a full page of 50 marks the top as reached.
                    if (index != SEARCH_GET_COUNT) {
                        mNoMoreUpperMsg = true;
                    } else {
                        mNoMoreUpperMsg = false;
                    }
                    LogHelper.d(TAG, "mNoMoreUpperMsg = " + mNoMoreUpperMsg);
                    getDown50Msg(msgKey);
                } else {
                    LogHelper.e(TAG, "getUpper50Msg objects is null");
                    if (chatUIInterface != null) {
                        int msgPosition = adapter.getMsgPosition(msgKey);
                        chatUIInterface.notifyGetUpDownMsg(msgPosition);
                    }
                }
            }
        });
    }
    /**
     * Builds the newer half of the search window: up to 50 messages strictly after the hit, oldest
     * first, appended to the older half. A full page means newer messages remain, which puts
     * addChatList into popup mode until downward paging reaches the end.
     */
    private void getDown50Msg(final long msgKeyPosition) {
        LogHelper.d(TAG, "getDown50Msg msgKeyPosition");

        Date baseDownDate = new Date(msgKeyPosition);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("MOA_Messages");
        query.whereEqualTo("room_id", roomKey)
                .whereGreaterThan("createdAt", baseDownDate)
                .orderByAscending("createdAt")
                .setLimit(SEARCH_GET_COUNT);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e != null) {
                    LogHelper.e(TAG, "error ParseException getDown50Msg " + e.getMessage());
                    if (chatUIInterface != null) {
                        int msgPosition = adapter.getMsgPosition(msgKeyPosition);
                        chatUIInterface.notifyGetUpDownMsg(msgPosition);
                    }
                    return;
                }
                if (objects != null) {

                    for (ParseObject object : objects) {
                        ChatMessagesInfo messagesInfo = getMessageDataFromParseObject(object, roomKey);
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
                    // The whole display is replaced by the window, and the screen is told the
                    // adapter position of the hit so it can scroll there.
                    setChatMessageListUI(searchUpDownList);
                    if (chatUIInterface != null) {
                        int msgPosition = adapter.getMsgPosition(msgKeyPosition);
                        chatUIInterface.notifyGetUpDownMsg(msgPosition);
                    }
                } else {
                    LogHelper.e(TAG, "getDown50Msg objects is null");
                    if (chatUIInterface != null) {
                        int msgPosition = adapter.getMsgPosition(msgKeyPosition);
                        chatUIInterface.notifyGetUpDownMsg(msgPosition);
                    }
                }
            }
        });
    }


    /**
     * Marks the first own message with the given client key as failed and redraws, then reports
     * the error code and text to the screen on the UI thread.
     */
    private void messageSendErrorHandler(String clientKey, final int errorCode, final String result) {
        LogHelper.d(TAG, "messageSendErrorHandler " + clientKey);

        for (ChatMessagesInfo messagesInfo : chatListInfoList) {
            if (messagesInfo.getIs_me() == 1) {
                if (messagesInfo.getClient_key() != null && messagesInfo.getClient_key().equalsIgnoreCase(clientKey)) {
                    LogHelper.d(TAG, "messageSendErrorHandler found the Fail message " + clientKey);
                    messagesInfo.setSendFail(true);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (chatUIInterface != null)
                    chatUIInterface.notifyMessageSendFail(errorCode, result);
            }
        });
    }

    /**
     * Refreshes the displayed sender name of other users' messages from one number after contact
     * data changes; when the contacts cache has no name the old label stays.
     */
    public void updateOpperUserNameAndDisplay(String userid) {
        if (adapter == null)
            return;
        for (int i = 0; i < chatListInfoList.size(); i++) {
            ChatMessagesInfo data = chatListInfoList.get(i);
            if (data == null || data.getIs_me() == 1)
                continue;
            String from_user = data.getFrom_user();
            if (userid.equals(from_user)) {
                String optName = ManageAllContactInfo.getInstance(activity).getNameFromNumberToNameHashMap(from_user);
                if (optName != null && !optName.isEmpty()) {
                    data.setChat_sender_full_name(optName + "(" + from_user + ")", "");
                }
            }
        }
        adapter.setData(chatListInfoList);
    }

    @Override
    public void notifyCreatedNewRoom(final boolean is_success, final String sessionKey) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (chatUIInterface != null)
                    chatUIInterface.notifyCreatedNewRoom(is_success, sessionKey);
            }
        });
    }

    @Override
    public void notifySingleChatExitUser(String exitSessionRoomKey) {
        // Exit events for other rooms are ignored.
        if (!roomKey.equals(exitSessionRoomKey))
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (chatUIInterface != null)
                    chatUIInterface.updateChatUIList(ChatUtils.UpdateAction.CHAT_ACTION_SINGLE_OPP_USER_EXIT, null);
            }
        });
    }

    @Override
    public void notifyMultiChatMemberExit(String exitSessionRoomKey, final int memberCount) {
        if (!roomKey.equals(exitSessionRoomKey))
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (chatUIInterface != null)
                    chatUIInterface.notifyMultiChatMemberExit(memberCount);
            }
        });
    }
    @Override
    public void notifyRoomRemoved(String ref_key) {
        if (ref_key.equals(roomKey)) {
            onClosed();
        }
    }

    @Override
    public void notifyMessageSendFail(String clientKey, int sendFailCount, int errorCode, String result) {
        messageSendErrorHandler(clientKey, errorCode, result);
    }

    @Override
    public void notifyPreUIUpdate(final ChatMessagesInfo chatMessagesInfo) {
        LogHelper.d(TAG, "notifyPreUIUpdate");
        addChatList(chatMessagesInfo, false);
    }

    @Override
    public void notifySearchChatMsg(ArrayList<ChatSearchInfo> searchList) {
        if (chatUIInterface != null) {
            chatUIInterface.notifySearchChatMsg(searchList);
        }
    }

    @Override
    public void notifyReadMessage(ChatAdapter.AdapterChatMode adapterChatMode, String roomKey, String messageKey) {
        LogHelper.e(TAG, "notifyReadMessage roomKey = " + roomKey + " , msgKey = " + messageKey);
        if (parseMoSmsRoomManager == null)
            return;
        parseMoSmsRoomManager.confirmMsg(roomKey, messageKey);
    }

    @Override
    public void deleteChatmessage(ChatMessagesInfo messagesInfo) {
        LogHelper.d(TAG, "ParseMoSmsChatManager deleteChatmessage : " + messagesInfo.getMessage_key());

        JSONObject inputJSON = new JSONObject();
        JSONArray msgIdArray = new JSONArray();
        try {
            msgIdArray.put(messagesInfo.getMessage_key());
            inputJSON.put("from_user", smsDN);
            inputJSON.put("room_id", messagesInfo.getRoom_key());
            inputJSON.put("msg_id", msgIdArray);
            inputJSON.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
            return;
        }

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_DELETE_MO_SMS_MSG, inputJSON);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

}
