/*
 * Keeps the message list of one Parse chat room for a ListView. It loads the newest page of
 * "Messages" objects first, then older pages upward, newer pages downward, or a window around a
 * search hit, and it folds in live-query create, update and leave events. Every load rebuilds
 * chatListInfoList through setChatMessageListUI, which adds a leading empty row and day timeline
 * rows and passes the list to ChatAdapter. The paging state is shared by all loads: mUpperKey and
 * mDownKey hold the createdAt millis of the boundary messages, the two mNoMore flags record
 * whether a page came back short, and checkRequestMessageAction blocks a repeat request for the
 * same boundary. setRoomKey, setUIAdapter and setChatUIInterface are expected before loading,
 * because the callbacks read roomKey, adapter and chatUIInterface.
 */
package kr.ne.pridania.ParseChat.Chat;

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
import kr.ne.pridania.FirebaseChat.ChatStructure.ChattingMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter.ChatAdapter;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseChatManager implements ChatAdapter.ReadMessageCallback, ParseChatRoomManager.ParseChatManagerInterface, ChatAdapter.ActionCallBack {

    private final static String TAG = "ParseChatManager";
    /**
     * Page size for upward and downward paging. A page that returns exactly this many objects is
     * taken to mean more may exist.
     */
    private static final int ONCE_GET_COUNT = 100;
    /**
     * Page size for each half of a search jump: up to this many at or before the target, and up to
     * this many after it.
     */
    private static final int SEARCH_GET_COUNT = 50;
    /**
     * Current user's id. It is compared case-insensitively with from_user to set is_me, and
     * exactly with each to_user entry to count unread messages.
     */
    private String   my_id  = "";

    /**
     * Display rows in order: one empty row at index 0, timeline rows, and message rows.
     * setChatMessageListUI replaces this object rather than editing it, so the adapter must be
     * handed the new list each time.
     */
    private ArrayList<ChatMessagesInfo> chatListInfoList = new ArrayList<>();
    /**
     * objectIds of every message loaded or received. Live UPDATE events are applied only to ids
     * found here.
     */
    private HashSet<String> chatMessageKeySet = new HashSet<>();
    /**
     * Buffer for a search jump. getUpper50Msg fills it with the older half, getDown50Msg appends
     * the newer half, and it is cleared when the next search starts.
     */
    private ArrayList<ChatMessagesInfo> searchUpDownList = new ArrayList<>();
    /**
     * True when no older page is known to exist. While it is true, getUpperMessage returns false
     * without querying.
     */
    private boolean mNoMoreUpperMsg = true;
    /**
     * True when the shown rows reach the newest message. addChatList appends live messages only
     * while this is true; otherwise it asks the UI for a popup.
     */
    private  boolean mNoMoreDownMsg = true;
    /**
     * Boundary timestamps already requested. A paging call whose boundary is in here returns
     * false, so repeated scroll triggers fire one query per boundary. Only getFirstMsgFromParse
     * and getUpper50Msg empty it.
     */
    private HashSet<Long> checkRequestMessageAction = new HashSet<>();
    /**
     * createdAt millis of the oldest loaded message, or -1 when unknown. -1 blocks
     * getUpperMessage.
     */
    private long mUpperKey = -1;
    /**
     * createdAt millis of the newest message brought in by downward or search loading, or -1. Only
     * getDownMessage and getDown50Msg set it, and -1 blocks getDownMessage.
     */
    private long mDownKey = -1;

    private ChatAdapter adapter;

    private ChatUIInterface chatUIInterface;
    private Activity activity;
    private String roomKey;
    private ParseChatRoomManager parseChatRoomManager;
    /**
     * Live-query subscription handle. While it is non-null, setMessagesListen returns early
     * instead of subscribing twice.
     */
    private SubscriptionHandling<ParseObject> messageHandling;
    /**
     * Kept so onClosed can unsubscribe the same query object that was subscribed.
     */
    private ParseQuery<ParseObject> messageSubscribeQuery;


    /**
     * Registers this object as the room manager's callback target, so ParseChatRoomManager
     * notifications arrive here, and reads my_id from the local database. Both end flags start
     * true, so live messages append until some load says otherwise.
     */
    public ParseChatManager(Activity activity) {
        LogHelper.d(TAG, "<<<<<<<<< ParseChatManager >>>>>>>>>");
        this.activity = activity;
        parseChatRoomManager = ParseUserManager.getInstance().getParseChatRoomManager();
        parseChatRoomManager.setChatManagerInterface(this);
        my_id = DBManager.getInstance(activity).selectUserInfo().user_id;
        mNoMoreUpperMsg = true;
        mNoMoreDownMsg = true;
    }

    /**
     * Ends the live subscription for the room. A failure is only logged.
     */
    public void onClosed() {
        LogHelper.d(TAG, "onClosed " + roomKey);
        try {
            if (messageSubscribeQuery != null) {
                ParseUserManager.getInstance().getParseLiveQueryClient().unsubscribe(messageSubscribeQuery);
                // Clearing the handle lets a later setMessagesListen subscribe again.
                // messageSubscribeQuery is left as it is.
                messageHandling = null;
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error onClosed");
        }
    }

    /**
     * Returns false only after a downward or search page came back full, meaning newer messages
     * exist that are not shown.
     */
    public boolean isNoMoreDownMsg() {
        return mNoMoreDownMsg;
    }

    public void setRoomKey(String roomKey) {
        this.roomKey = roomKey;
    }

    //-----------------------------------------------------------------------------------------------------------------
    public interface ChatUIInterface {
        /**
         * Implemented by the screen. Each notify call reports the end of a load, including failed
         * or empty ones, so the screen can stop waiting.
         */
        void updateChatUIList(ChatUtils.UpdateAction updateAction, Object data);
        void notifyGetInitFirstMessage();
        /**
         * Receives the number of older message rows added, or 0 on failure. getDownMessage's
         * failure paths also call this, passing the index of the last row.
         */
        void notifyGetUpperMessage(int position);
        /**
         * Receives the adapter position of the message that was the lower boundary before the page
         * was merged.
         */
        void notifyGetDownMessage(int position);
        void notifyGetUpDownMsg(int position);
        void notifySearchChatMsg(ArrayList<ChatSearchInfo> arrayList);
        void notifyCreatedNewRoom(boolean status, String roomkey);
        void notifyMultiChatMemberExit( int memberCount);
        void noitifyChangedTitle(String nameString);
    }

    public void setChatUIInterface(ParseChatManager.ChatUIInterface chatUIInterface) {
        this.chatUIInterface = chatUIInterface;
    }

    /**
     * Creates the adapter only once, on the current chatListInfoList, with this object as its read
     * and action callback. Later calls attach the same adapter to the given ListView.
     */
    public void setUIAdapter(ListView lvChat) {
        if (adapter == null) {
            adapter = new ChatAdapter(activity, chatListInfoList);
            adapter.setAdaperChatMode(ChatAdapter.AdapterChatMode.NORMAL_CHAT);
            adapter.setReadMessageCallback(this);
            adapter.setActionCallBack(this);
        }
        lvChat.setAdapter(adapter);
    }

    /**
     * Rebuilds the display list from messages in chronological order and returns the row count.
     * Example: A (day 1, 10:00, user x), B (day 1, 10:00, user x), C (day 2, 09:00, user y) become
     * [empty, timeline(A), A, B, timeline(C), C]. A is marked sameMinute, and B is marked sameUser
     * if A is not mine. A null or empty input returns 0 and leaves the list unchanged.
     */
    public int setChatMessageListUI(ArrayList<ChatMessagesInfo> chatList_data) {

        if (chatList_data == null || chatList_data.size() == 0) {
            LogHelper.e(TAG, "Error setChatMessageListUI list size...");
            return 0;
        }

        int size = 0;
        if (chatListInfoList != null) {
            size = chatListInfoList.size();
        }
        // A new list is built instead of clearing the old one. Callers have already copied the old
        // message rows into chatList_data, so the old list is not touched.
        chatListInfoList = new ArrayList<>(size + chatList_data.size());

        ChatMessagesInfo emptyData = new ChatMessagesInfo();
        emptyData.setIs_emptyMsg();
        // The empty row always sits at index 0. The paging merges drop it again by checking
        // getIs_emptyMsg.
        chatListInfoList.add(0, emptyData);

        ChatMessagesInfo newMessageInfo = chatList_data.get(0);
        // The first message always opens with a timeline row. After that, a timeline row is added
        // only where the day changes.
        insertTimeLine(newMessageInfo.getTransaction_time());

        // Each message is compared with its successor, so the loop stops one short and the last
        // message is appended after it. The flags are set on the shared message objects and are
        // never cleared, so rows merged again keep the grouping they had.
        for (int i = 0; i < chatList_data.size() - 1; i++) {
            try {
                ChatMessagesInfo curChatItem = null;
                ChatMessagesInfo nextChatItem = null;
                if (chatList_data.get(i + 1) != null) {
                    curChatItem = chatList_data.get(i);
                    nextChatItem = chatList_data.get(i + 1);
                    if (curChatItem == null || nextChatItem == null) {
                        LogHelper.e(TAG, "Error setChatMessageListUI before , after null");
                        continue;
                    }
                    boolean isSameDay = ChatUtils.checkSameDAY(curChatItem.getTransaction_time(), nextChatItem.getTransaction_time());
                    // Consecutive messages from the same sender in the same minute form a group.
                    // The earlier message gets sameMinute, and the later one gets sameUser only
                    // when the earlier is not mine.
                    if (curChatItem.getFrom_user().equalsIgnoreCase(nextChatItem.getFrom_user()) &&
                            ChatUtils.checkSameMINUTE(curChatItem.getTransaction_time(), nextChatItem.getTransaction_time())) {
                        curChatItem.setIs_sameMinute(true);
                        if (curChatItem.getIs_me() == 0) {
                            nextChatItem.setIs_sameUser(true);
                        }
                    }

                    chatListInfoList.add(curChatItem);
                    if (!isSameDay) {
                        insertTimeLine(nextChatItem.getTransaction_time());
                    }
                }
            } catch (Exception ex) {
                // An exception on one pair is logged and that message is left out. The loop goes
                // on with the next pair.
                LogHelper.e(TAG, "Error setChatMessageListUI " + ex.getMessage());
            }
        }
        // The last message gets no timeline here, because its day break was already added while it
        // was the successor.
        chatListInfoList.add(chatList_data.get(chatList_data.size() -1));

        // Without an adapter the rebuilt list only lives in the field until setUIAdapter wraps it.
        if (adapter != null) {
            adapter.setData(chatListInfoList);
        }
        return chatListInfoList.size();
    }

    /**
     * Appends a day-separator row that carries only a time. Callers add it just before the first
     * message of the day it marks.
     */
    private void insertTimeLine(long time) {
        ChatMessagesInfo timeLineMessageInfo = new ChatMessagesInfo();
        timeLineMessageInfo.setIs_TimeLine(true);
        timeLineMessageInfo.setTransaction_time(time);
        chatListInfoList.add(timeLineMessageInfo);
    }

    /**
     * Adds one message at the bottom of the view. It serves both local placeholder rows
     * (notifyPreUIUpdate, isFromServerMSG false) and live-query creates (true). Messages for
     * another room are ignored. It is synchronized because live events and sends both reach it.
     */
    public synchronized void addChatList(ChatMessagesInfo newMessageInfo, boolean isFromServerMSG) {
        if (!newMessageInfo.getRoom_key().equalsIgnoreCase(roomKey)) {
            LogHelper.e(TAG, "Error different UI RoomKey");
            return ;
        }

        // 아래 조건을 기록해 놓는다.
        // 1) 중간으로 돌아간 경우 - 항상 조건 발생
        boolean notDown = isNoMoreDownMsg();
        // In a middle window the row is not inserted, because it would sit next to rows that are
        // not its neighbours. The UI is only told, so it can show a popup.
        if (!notDown) {
            LogHelper.d(TAG, "now middle in chat list");
            if (chatUIInterface != null) {
                chatUIInterface.updateChatUIList(ChatUtils.UpdateAction.CHAT_ACTION_ADD_NEED_POPUP, newMessageInfo);
            }
            return ;
        }

        // With no adapter nothing is inserted, but the UI still gets CHAT_ACTION_ADD_CHILD below.
        if (adapter != null) {
            ArrayList<ChatMessagesInfo> adapterArrayList = adapter.getData();
            // After the list was emptied, the message gets the same leading empty row and opening
            // timeline that setChatMessageListUI would give it.
            if (adapterArrayList == null || adapter.getCount() == 0) {
                LogHelper.e(TAG, "Chat message 0 size. create chat array");
                chatListInfoList = new ArrayList<>();
                adapter.setData(chatListInfoList);
                // 메시지 리스트가 지워진 상태일때는 빈 박스도 추가한다.
                ChatMessagesInfo emptyData = new ChatMessagesInfo();
                emptyData.setIs_emptyMsg(); // 항상 Down UI 에서만 들어오기때문에 무조건 비어있을때는 빈 박스를 추가함
                chatListInfoList.add(0, emptyData);
                insertTimeLine(newMessageInfo.getTransaction_time());
                adapter.add(newMessageInfo);
            } else {
                // 다시한번 체크해서 업데이트 메시지 일때는 이전에 보낸 메시지를 지운다.
                // 사진 업로드등이 있을때 다시한번 체크
                LogHelper.e(TAG, "addChatList clientKey = " + newMessageInfo.getClient_key());
                // A server copy of my own message replaces the local placeholder that shares its
                // client_key, searching from the bottom up. Image, map and other types replace the
                // row in place and return. Video and file delete the placeholder and fall through,
                // so the server row is appended as a new row. An empty client_key on either side
                // never matches.
                if (isFromServerMSG && newMessageInfo.getIs_me() == 1) {
                    for (int i = adapter.getCount() -1; i >= 0 ; i--) {
                        ChatMessagesInfo curChatInfo = adapter.getItem(i);
                        if (curChatInfo.getClient_key() != null && !curChatInfo.getClient_key().isEmpty() &&
                                newMessageInfo.getClient_key() != null && !newMessageInfo.getClient_key().isEmpty()) {
                            if (curChatInfo.getClient_key().equalsIgnoreCase(newMessageInfo.getClient_key())) {
                                if (newMessageInfo.getMessage_type().equalsIgnoreCase("image")) { // 이미지는 위치값을 일치 시키지 않는다.
                                    LogHelper.e(TAG, "this is my pre image... so delete");
                                    adapter.changeItem(i, newMessageInfo);
                                    adapter.notifyDataSetChanged();
                                    return ;
                                } else if (newMessageInfo.getMessage_type().equalsIgnoreCase("video")) {
                                    LogHelper.e(TAG, "this is my pre video... so delete");
                                    // The loop keeps going after a delete, so any other row with
                                    // the same client_key is deleted too.
                                    adapter.deleteItem(i);
                                } else if (newMessageInfo.getMessage_type().equalsIgnoreCase("file")) {
                                    LogHelper.e(TAG, "this is my pre file... so delete");
                                    adapter.deleteItem(i);
                                } else if (newMessageInfo.getMessage_type().equalsIgnoreCase("map")) {
                                    LogHelper.e(TAG, "this is my pre map... so delete");
                                    adapter.changeItem(i, newMessageInfo);
                                    adapter.notifyDataSetChanged();
                                    return ;
                                } else {
                                    LogHelper.e(TAG, "this is my pre message... so delete");
                                    adapter.changeItem(i, newMessageInfo);
                                    adapter.notifyDataSetChanged();
                                    return ;
                                }
                            }
                        }
                    }
                }

                // The previous bottom message decides day and minute grouping, with the same rules
                // setChatMessageListUI applies to each pair.
                ChatMessagesInfo preChatMsgInfo = adapter.getLastData();
                if (preChatMsgInfo != null) {
                    boolean isSameDay = ChatUtils.checkSameDAY(preChatMsgInfo.getTransaction_time(), newMessageInfo.getTransaction_time());
                    if (!isSameDay) {
                        LogHelper.e(TAG, "updateChatList insertTimeLine");
                        ChatMessagesInfo timeLineMessageInfo = new ChatMessagesInfo();
                        timeLineMessageInfo.setIs_TimeLine(true);
                        timeLineMessageInfo.setTransaction_time(newMessageInfo.getTransaction_time());
                        adapter.add(timeLineMessageInfo);
                    }

                    // The sameMinute and sameUser flags are set on the objects themselves, which
                    // the adapter also holds, so they show on the next refresh.
                    if (preChatMsgInfo.getFrom_user().equalsIgnoreCase(newMessageInfo.getFrom_user()) &&
                            ChatUtils.checkSameMINUTE(preChatMsgInfo.getTransaction_time(), newMessageInfo.getTransaction_time())) {
                        preChatMsgInfo.setIs_sameMinute(true);
                        if (preChatMsgInfo.getIs_me() == 0) {
                            newMessageInfo.setIs_sameUser(true);
                        }
                    }
                }

                // 아래는 My 메시지일때 중간에 ProcessFinish 메시지가 있을때를 대비
                int startPosition = 0;
                // Searches from the bottom for the last row whose progressFinish flag is set. The
                // new row is inserted one position past it.
                for (int i = adapter.getCount() - 1 ; i >= 0 ; i--) {
                    ChatMessagesInfo curChatItem = adapter.getItem(i);
                    if (curChatItem.getProgressFinish()) {
                        startPosition = i ;
                        break;
                    }
                }
                LogHelper.e(TAG, "addChatList add new one");
                adapter.add(startPosition + 1 , newMessageInfo);
            }
        }

        // Reached after an append, including the video and file case after the placeholder was
        // deleted. In-place replacements return earlier and only refresh the adapter.
        if (chatUIInterface!= null) {
            chatUIInterface.updateChatUIList(ChatUtils.UpdateAction.CHAT_ACTION_ADD_CHILD, newMessageInfo);
        }
    }

    /**
     * Applies a live update to the matching row, searching from the bottom by message key and
     * stopping at the first match. Only the other-user unread count is copied. A row whose count
     * is already 0 is left alone, so a count never rises back from 0. Exceptions are logged.
     */
    public synchronized void refreshChatList(ChatMessagesInfo updateMessageInfo) {
        try {
            for (int i = chatListInfoList.size() - 1; i >= 0; i --) {
                if (i < 0) {
                    LogHelper.e(TAG,"Error refreshChatList size i < 0");
                    return;
                }
                // Rows without a message key, such as timeline rows, are skipped.
                if (chatListInfoList == null || chatListInfoList.get(i)== null || chatListInfoList.get(i).getMessage_key() == null) {
                    LogHelper.e(TAG, "Error refreshChatList chatListInfoList is null");
                    continue;
                } else {
                    ChatMessagesInfo curMessageInfo = null;
                    if (chatListInfoList.get(i).getMessage_key().equals(updateMessageInfo.getMessage_key())) {
                        curMessageInfo = chatListInfoList.get(i);
                        // The adapter is re-fed only when the count actually changed from a
                        // non-zero value.
                        if (curMessageInfo.getOpperUserUnReadCnt() != 0) {
                            curMessageInfo.setOpperUserUnReadCnt(updateMessageInfo.getOpperUserUnReadCnt());
                            adapter.setData(chatListInfoList);
                        }
                        return;
                    }
                }
            }
        }catch (Exception ex) {
            LogHelper.e(TAG, "error refreshChatList " + ex.getMessage());
        }
    }

    /**
     * Resets the paging state and loads the newest ONCE_GET_COUNT messages created at or after the
     * room's creation time. `from` is only logged. The objects arrive newest first and are
     * reversed into chronological order. After the load, mUpperKey holds the oldest loaded time,
     * so upward paging can continue from it.
     */
    public void getFirstMsgFromParse(String query_room_key, String from) {
        // The first page is the newest one, so live messages append directly from now on.
        mNoMoreDownMsg = true;
        chatListInfoList.clear();
        searchUpDownList.clear();
        checkRequestMessageAction.clear();
        chatMessageKeySet.clear();
        // The room creation time from ParseChatRoomManager is the lower bound, so messages created
        // before it are not shown.
        long roomCreateTime = parseChatRoomManager.getRoomCreateTime(query_room_key);
        Date roomCreateTimeDate = new Date(roomCreateTime);
        LogHelper.d(TAG, "getFirstMsgFromParse = " + query_room_key + " , from = " + from + " , roomCreateTime = " + roomCreateTimeDate.toString());
        ParseQuery<ParseObject> dataQuery = ParseQuery.getQuery("Messages");
        dataQuery.whereEqualTo("room_id", query_room_key).whereGreaterThanOrEqualTo("createdAt", roomCreateTimeDate).orderByDescending("createdAt").setLimit(ONCE_GET_COUNT);
        dataQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e != null) {
                    LogHelper.e(TAG, "error getFirstMsgFromParse " + e.getMessage());
                } else {
                    if (objects != null) {
                        LogHelper.d(TAG, "getFirstMsgFromParse size = " + objects.size());
                        ArrayList<ChatMessagesInfo> messagesList = new ArrayList<>(ONCE_GET_COUNT);
                        mUpperKey = -1;
                        // Iterating from the end turns the descending query result into ascending
                        // order for the display.
                        for (int i = objects.size() - 1; i >= 0; i --) {
                            ParseObject curObject = objects.get(i);
                            ChatMessagesInfo newData = getMessageDataFromParseObject(curObject, query_room_key);
                            // An object that fails to parse is skipped but still counts toward the
                            // page-size check below. For example, 100 returned with 2 failing
                            // gives 98 shown rows and mNoMoreUpperMsg false.
                            if (newData == null) {
                                continue;
                            }
                            messagesList.add(newData);
                            chatMessageKeySet.add(curObject.getObjectId());
                        }

                        // 100 objects returned sets the flag to false, and 37 sets it to true. A
                        // room with exactly 100 messages leaves it false, so the next
                        // getUpperMessage gets an empty page, which then sets it to true.
                        if (objects.size() != ONCE_GET_COUNT) {
                            mNoMoreUpperMsg = true;
                        } else {
                            mNoMoreUpperMsg = false;
                        }

                        // If every object failed to parse, mUpperKey stays -1 and upward paging
                        // stays blocked until the next reset.
                        if (messagesList.size() > 0) {
                            mUpperKey = messagesList.get(0).getTransaction_time();
                        }

                        LogHelper.e(TAG, "======== mNoMoreUpperMsg " + mNoMoreUpperMsg);
                        // An empty messagesList makes setChatMessageListUI return 0 without
                        // changes, so the list stays as cleared above.
                        setChatMessageListUI(messagesList);
                        if (chatUIInterface != null) {
                            chatUIInterface.notifyGetInitFirstMessage();
                        }
                    } else {
                        // The UI is notified even when there is no result, so it does not wait
                        // forever.
                        LogHelper.e(TAG, "getFirstMsgFromParse objects is null");
                        if (chatUIInterface != null) {
                            chatUIInterface.notifyGetInitFirstMessage();
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads the page just older than mUpperKey. It returns false without a query when there is no
     * boundary, no older page, or this boundary was already requested. true only means the query
     * was started. The page is bounded below by the room creation time and above, strictly, by the
     * oldest shown message.
     */
    public boolean getUpperMessage(String query_room_key) {
        if (mUpperKey == -1) {
            LogHelper.e(TAG, "mUpperKey is " + mUpperKey);
            return false;
        }
        if (mNoMoreUpperMsg) {
            return false;
        }
        // mUpperKey changes only when a page arrives, so scroll triggers before that find the key
        // here and return false.
        if (checkRequestMessageAction.contains(mUpperKey)) {
            return false;
        }
        // The boundary is recorded before the query starts, so a second call made while this one
        // is pending is refused.
        checkRequestMessageAction.add(mUpperKey);
        long roomCreateTime = parseChatRoomManager.getRoomCreateTime(query_room_key);
        Date roomCreateTimeDate = new Date(roomCreateTime); // 방만든 시간보다 크게
        Date baseUpperCreateDate = new Date(mUpperKey);     // 이전거를 기준으로

        ParseQuery<ParseObject> dataQuery = ParseQuery.getQuery("Messages");
        dataQuery.whereEqualTo("room_id", query_room_key).
                whereGreaterThanOrEqualTo("createdAt", roomCreateTimeDate).
                whereLessThan("createdAt", baseUpperCreateDate).orderByDescending("createdAt")
                .setLimit(ONCE_GET_COUNT);
        dataQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e != null) {
                    LogHelper.e(TAG, "error getUpperMessage "+ e.getMessage());
                    if (chatUIInterface != null) {
                        chatUIInterface.notifyGetUpperMessage(0);
                    }
                } else {
                    if (objects != null) {
                        // The merged list puts the new older messages first, then the existing
                        // message rows with the empty and timeline rows dropped.
                        // setChatMessageListUI then creates those rows again.
                        ArrayList<ChatMessagesInfo> messagesList = new ArrayList<>(objects.size() + chatListInfoList.size() );
                        // mUpperKey is taken from messagesList before the old rows are appended,
                        // so it becomes the oldest new message. If nothing parsed, it stays -1 and
                        // upward paging stops.
                        mUpperKey = -1;
                        int totalAddedCount = 0;
                        for (int i = objects.size() - 1; i >= 0; i --) {
                            ParseObject curObject = objects.get(i);
                            ChatMessagesInfo newData = getMessageDataFromParseObject(curObject, query_room_key);
                            if (newData == null) {
                                continue;
                            }
                            totalAddedCount ++;
                            messagesList.add(newData);
                            chatMessageKeySet.add(curObject.getObjectId());
                        }

                        if (objects.size() != ONCE_GET_COUNT) {
                            mNoMoreUpperMsg = true;
                        } else {
                            mNoMoreUpperMsg = false;
                        }

                        if (messagesList.size() > 0) {
                            mUpperKey = messagesList.get(0).getTransaction_time();
                        }

                        LogHelper.e(TAG, "======== mNoMoreUpperMsg " + mNoMoreUpperMsg);
                        // Old rows keep the order they had on screen, so the merged list stays
                        // chronological.
                        for (int i = 0 ; i < chatListInfoList.size() ; i ++) {
                            if (chatListInfoList.get(i).getIs_emptyMsg() || chatListInfoList.get(i).is_TimeLine()) {
                                continue;
                            }
                            messagesList.add(chatListInfoList.get(i)); // Add Old Child
                        }
                        setChatMessageListUI(messagesList);
                        if (chatUIInterface != null) {
                            // totalAddedCount counts parsed message rows only, not the timeline
                            // rows the rebuild adds.
                            chatUIInterface.notifyGetUpperMessage(totalAddedCount);
                        }
                    } else {
                        LogHelper.e(TAG, "getUpperMessage objects is null");
                        if (chatUIInterface != null) {
                            chatUIInterface.notifyGetUpperMessage(0);
                        }
                    }
                }
            }
        });
        return true;
    }

    /**
     * Loads the page just newer than mDownKey, oldest first. The guards are the same as in
     * getUpperMessage. Only a search jump or an earlier downward page sets mDownKey, so this does
     * nothing after a plain first load.
     */
    public boolean getDownMessage(String query_room_key) {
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
        Date baseDate = new Date(mDownKey);
        ParseQuery<ParseObject> dataQuery = ParseQuery.getQuery("Messages");
        // Oldest first, so the last row of this page ends up in mDownKey.
        dataQuery.whereEqualTo("room_id", query_room_key).
                whereGreaterThan("createdAt", baseDate).orderByAscending("createdAt").setLimit(ONCE_GET_COUNT);
        dataQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e != null) {
                    LogHelper.e(TAG, "error ParseException getDownMessage " + e.getMessage());
                    if (chatUIInterface != null) {
                        // Failure and null results are reported through notifyGetUpperMessage,
                        // with the last row index as the position.
                        chatUIInterface.notifyGetUpperMessage(chatListInfoList.size()-1);
                    }
                } else {
                    if (objects != null) {
                        // The boundary time is saved before the loop moves mDownKey, so the UI can
                        // be placed at the row that used to be the bottom.
                        long baseDownTransactionTime = mDownKey;
                        ArrayList<ChatMessagesInfo> messagesList = new ArrayList<>(objects.size() + chatListInfoList.size() );
                        // Existing message rows go first, then new ones in ascending order, so the
                        // merged list stays chronological.
                        for (int i = 0 ; i < chatListInfoList.size() ; i ++) {
                            if (chatListInfoList.get(i).getIs_emptyMsg() || chatListInfoList.get(i).is_TimeLine()) {
                                continue;
                            }
                            messagesList.add(chatListInfoList.get(i)); // Add Old Child
                        }

                        for (ParseObject parseObject: objects ) {
                            ChatMessagesInfo newData = getMessageDataFromParseObject(parseObject, query_room_key);
                            if (newData == null) {
                                continue;
                            }
                            // mDownKey follows each parsed message and ends at the newest one. If
                            // nothing parsed, it keeps its value, which is already in
                            // checkRequestMessageAction, so later downward calls return false.
                            mDownKey = newData.getTransaction_time();
                            messagesList.add(newData);
                            chatMessageKeySet.add(parseObject.getObjectId());
                        }

                        // A short page means the bottom has been reached. mNoMoreDownMsg becomes
                        // true, and addChatList goes back to appending live messages directly.
                        if (objects.size() != ONCE_GET_COUNT) {
                            mNoMoreDownMsg = true;
                        } else {
                            mNoMoreDownMsg = false;
                        }

                        LogHelper.d(TAG, "mNoMoreDownMsg = "+ mNoMoreDownMsg);
                        setChatMessageListUI(messagesList);
                        if (chatUIInterface != null) {
                            // getMsgPosition looks the row up by the saved boundary time. This
                            // path reads adapter without a null check.
                            int showPosition = adapter.getMsgPosition(baseDownTransactionTime);
                            chatUIInterface.notifyGetDownMessage(showPosition);
                        }
                    } else {
                        LogHelper.e(TAG, "getDownMessage objects is null");
                        if (chatUIInterface != null) {
                            chatUIInterface.notifyGetUpperMessage(chatListInfoList.size()-1);
                        }
                    }
                }
            }
        });
        return true;
    }

    /**
     * Subscribes once to live events for this room's messages created at or after the room's
     * creation time. Each handler moves to the UI thread with runOnUiThread before it touches the
     * list or adapter. The roomKey parameter hides the field, and the handlers use the parameter.
     */
    public void setMessagesListen(final String roomKey) {
         if (messageHandling != null) {
             LogHelper.d(TAG,"Already setMessagesListen " + roomKey);
             return ;
         }

         if (ParseUserManager.getInstance().getParseLiveQueryClient() == null) {
             LogHelper.d(TAG,"can not setMessagesListen, because getParseLiveQueryClient is null");
             return ;
         }
        messageSubscribeQuery = ParseQuery.getQuery("Messages");
        messageSubscribeQuery = messageSubscribeQuery.whereEqualTo("room_id", roomKey);
        long roomCreateTime = parseChatRoomManager.getRoomCreateTime(roomKey);
        Date roomCreateTimeDate = new Date(roomCreateTime); // 방만든 시간보다 크게
        messageSubscribeQuery = messageSubscribeQuery.whereGreaterThanOrEqualTo("createdAt", roomCreateTimeDate);
        // A non-null handle from here makes later calls return early until onClosed clears it.
        messageHandling = ParseUserManager.getInstance().getParseLiveQueryClient().
                subscribe(messageSubscribeQuery);
        messageHandling.handleEvents(new SubscriptionHandling.HandleEventsCallback<ParseObject>() {
            public void onEvents(ParseQuery<ParseObject> query,
                                 SubscriptionHandling.Event event,
                                 final ParseObject object) {
                // CREATE adds the message. UPDATE refreshes unread counts of known messages. LEAVE
                // removes the row by objectId when the object stops matching the subscribed query.
                if (event == SubscriptionHandling.Event.CREATE) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            LogHelper.e(TAG,"message added = " + object.getObjectId());
                            // The id is recorded before parsing and filtering, so later UPDATE
                            // events for it are applied even if insertNewMessage or addChatList
                            // does not show the row.
                            chatMessageKeySet.add(object.getObjectId());
                            insertNewMessage(object, roomKey);
                        }
                    });
                } else if (event == SubscriptionHandling.Event.UPDATE) {
                    // Updates for messages this screen never loaded are dropped, because
                    // refreshChatList would find no row for them.
                    if (chatMessageKeySet.contains(object.getObjectId())) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                LogHelper.e(TAG,"message updated = " + object.getObjectId());
                                refreshMessage(object, roomKey);
                            }
                        });
                    } else {
                        LogHelper.d(TAG, "no UI chat list info. so do not update");
                    }
                } else if (event == SubscriptionHandling.Event.LEAVE) {
                    LogHelper.d(TAG, "LEAVE = " + object.getObjectId());
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                             if (adapter != null) {
                                 adapter.deleteMessage(object.getObjectId());
                             }
                        }
                    });
                }
            }
        });
    }

    /**
     * Converts one Parse "Messages" object to a ChatMessagesInfo, or returns null after any
     * exception, which every caller treats as skip. For example, a message_type that is not "text"
     * with a non-numeric content_size throws NumberFormatException, and that message is dropped.
     */
    private synchronized ChatMessagesInfo getMessageDataFromParseObject(ParseObject parseObject, String room_key) {
        ChatMessagesInfo newData = new ChatMessagesInfo();
        try {
            newData.setRoom_key(room_key);
            newData.setMessage_key(parseObject.getObjectId());
            // A missing from_user becomes "unKnown". The sender name is "system" for system
            // messages, and otherwise from_name or "unKnown".
            String from_user = "unKnown";
            if (parseObject.has("from_user")) {
                from_user = parseObject.getString("from_user");
            }
            newData.setFrom_user(from_user);
            if (from_user.equals("system")) {
                newData.setChat_sender_full_name("system", "");
            } else {
                String from_name = "unKnown";
                if (parseObject.has("from_name")) {
                    from_name = parseObject.getString("from_name");
                }
                newData.setChat_sender_full_name(from_name, "");
            }

            newData.setMessage(parseObject.getString("message"));
            newData.setMessage_type(parseObject.getString("message_type"));
            newData.setSub_type(parseObject.getString("sub_type"));
            // createdAt millis becomes the transaction time. Paging keys, day and minute grouping,
            // search matching and getMsgPosition all compare this value.
            newData.setTransaction_time(parseObject.getCreatedAt().getTime());

            // is_me is 1 when from_user equals my_id, ignoring case. addChatList relies on it to
            // spot server copies of its own placeholders.
            if (newData.getFrom_user().equalsIgnoreCase(my_id)) {
                newData.setIs_me(1);
            } else {
                newData.setIs_me(0);
            }

            // Each to_user entry is counted as unread. Example: ["a", my_id, "b"] gives
            // myUnreadMsgCnt 1 and opperUserUnReadCnt 2.
            int opperUserUnreadCnt = 0;
            if (parseObject.has("to_user")) {
                try {
                    // A bad entry or a null list is caught by the inner catch. The count reached
                    // so far is kept, and the message is still returned.
                    for(Iterator iterator = parseObject.getList("to_user").iterator(); iterator.hasNext();) {
                        String curUserId = (String) iterator.next();
                        if (curUserId.equals(my_id)) {
                            newData.setMyUnreadMsgCnt(1);
                            continue;
                        }
                        opperUserUnreadCnt++;
                    }
                }catch (Exception e) {
                    LogHelper.e(TAG, "error getMessageDataFromParseObject COL_to_user " + e.getMessage());
                }
            }
            newData.setOpperUserUnReadCnt(opperUserUnreadCnt);

            if (parseObject.has("client_key")) {
                newData.setClient_key(parseObject.getString("client_key"));
            }

            // content_size is stored as a string and parsed only for non-text types. A null
            // message_type throws here and the whole message is dropped.
            if (!newData.getMessage_type().equals("text")) {
                if (parseObject.has("content_size")) {
                    newData.setContentSize(Long.valueOf(parseObject.getString("content_size")));
                }
            }

            // Every message parsed from the server is flagged as confirmed.
            newData.setFirebaseOK(true);

            if (parseObject.has("message_origin")) { // 파일 네임은 널이아니면 무조건 들어가고 없으면 null
                newData.setOriginFileName(parseObject.getString("message_origin"));
            }

            return newData;
        } catch (Exception er) {
            LogHelper.e(TAG, "Error getMessageDataFromParseObject = " + er.getMessage());
        }
        return null;
    }

    /**
     * Live CREATE path. The message is added only if it is strictly newer than the room creation
     * time, while the subscription also passes equal times. A message stamped exactly at creation
     * is therefore dropped here.
     */
    private void insertNewMessage(ParseObject parseObject, String query_room_key) {
        LogHelper.e(TAG, "insertNewMessage new message = " + parseObject.getObjectId());
        ChatMessagesInfo newData = getMessageDataFromParseObject(parseObject, query_room_key);
        if ( newData == null) {
            LogHelper.e(TAG, "Error insertNewMessage is null");
            return ;
        }
        long roomCreateTime = parseChatRoomManager.getRoomCreateTime(query_room_key);
        // addChatList gets isFromServerMSG true, so it can replace my own placeholder by
        // client_key.
        if (roomCreateTime < newData.getTransaction_time()) {
            addChatList(newData, true);
        }
    }

    /**
     * Live UPDATE path. It parses the object again, but refreshChatList only copies the unread
     * count.
     */
    private synchronized void refreshMessage(ParseObject parseObject, String query_room_key) {
        ChatMessagesInfo newData = getMessageDataFromParseObject(parseObject, query_room_key);
        if ( newData == null) {
            LogHelper.e(TAG, "Error refreshMessage");
            return ;
        }

        refreshChatList(newData);
    }

    public void clearSearchMode() {
        if (adapter != null) {
            adapter.clearSearchMode();
        }
    }

    /**
     * Jumps to a search hit. It shows up to SEARCH_GET_COUNT messages at or before the target time
     * and up to SEARCH_GET_COUNT after it, and marks the target row. The two queries are chained:
     * getDown50Msg starts only inside the success callback of getUpper50Msg.
     */
    public void getMessageBySearchTransactionTime(long showTargetKey, String searchWord) {
        LogHelper.d(TAG, "getMessageBySearchTransactionTime msgKey = "+ showTargetKey + " , searchWord = " + searchWord);
        getUpper50Msg(showTargetKey, searchWord);
    }

    /**
     * Replaces the paging window with one centred on msgKey. Both boundaries and both end flags
     * are set again from its results.
     */
    private void getUpper50Msg(long msgKey, String searchWord) {
        searchUpDownList.clear();
        // Clearing the requested set lets paging up and down from the new window run even if those
        // boundaries were used before.
        checkRequestMessageAction.clear();
        long roomCreateTime = parseChatRoomManager.getRoomCreateTime(roomKey);
        Date roomCreateTimeDate = new Date(roomCreateTime); // 방만든 시간보다 크게
        Date baseUpperCreateDate = new Date(msgKey);

        ParseQuery<ParseObject> dataQuery = ParseQuery.getQuery("Messages");
        dataQuery.whereEqualTo("room_id", roomKey).
                whereGreaterThanOrEqualTo("createdAt", roomCreateTimeDate).
                whereLessThanOrEqualTo("createdAt", baseUpperCreateDate)
                .orderByDescending("createdAt").setLimit(SEARCH_GET_COUNT);
        dataQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e != null) {
                    LogHelper.e(TAG, "error ParseException getUpper50Msg "+ e.getMessage());
                    if (chatUIInterface != null) {
                        int showPosition = adapter.getMsgPosition(msgKey);
                        chatUIInterface.notifyGetUpDownMsg(showPosition);
                    }
                } else {
                    if (objects != null) {
                        // mUpperKey is reset so it can be set from the first parsed row below. If
                        // nothing parsed, it stays -1 and upward paging stops.
                        mUpperKey = -1;
                        int realAdded = 0;
                        for (int i = objects.size() - 1; i >= 0; i --) {
                            ParseObject curObject = objects.get(i);
                            ChatMessagesInfo newData = getMessageDataFromParseObject(curObject, roomKey);
                            if (newData == null) {
                                continue;
                            }
                            // The target is matched by exact createdAt millis, so any other
                            // message with the same millis is highlighted too.
                            if (newData.getTransaction_time() == msgKey) {
                                newData.setSearchMode(true);
                                newData.setSearchWord(searchWord);
                            }
                            searchUpDownList.add(newData);
                            chatMessageKeySet.add(curObject.getObjectId());
                            // The objects are walked oldest first, so the first parsed row is the
                            // oldest one and becomes the upper boundary.
                            if (mUpperKey == -1) {
                                mUpperKey = newData.getTransaction_time();
                            }
                            realAdded ++;
                        }

                        // This counts parsed rows, unlike the other loads, which count returned
                        // objects. For example, 50 returned with one failing gives 49, and upper
                        // paging is marked finished.
                        if (realAdded != SEARCH_GET_COUNT) {
                            mNoMoreUpperMsg = true;
                        } else {
                            mNoMoreUpperMsg = false;
                        }
                        LogHelper.d(TAG, "mNoMoreUpperMsg = "+ mNoMoreUpperMsg);
                        // The down query runs only on success. On error or a null result, the list
                        // is not rebuilt, but the UI is still told the target position.
                        getDown50Msg(msgKey);
                    } else {
                        LogHelper.e(TAG, "getUpper50Msg objects is null");
                        if (chatUIInterface != null) {
                            int showPosition = adapter.getMsgPosition(msgKey);
                            chatUIInterface.notifyGetUpDownMsg(showPosition);
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads up to SEARCH_GET_COUNT messages strictly after the target, oldest first. It appends
     * them after the older half and rebuilds the display from searchUpDownList.
     */
    private void getDown50Msg(long msgKey) {
        LogHelper.d(TAG, "getDown50Msg msgKeyPosition");
        Date baseDate = new Date(msgKey);
        ParseQuery<ParseObject> dataQuery = ParseQuery.getQuery("Messages");
        dataQuery.whereEqualTo("room_id", roomKey).
                whereGreaterThan("createdAt", baseDate).orderByAscending("createdAt").setLimit(SEARCH_GET_COUNT);
        dataQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e != null) {
                    LogHelper.e(TAG, "error ParseException getDown50Msg "+ e.getMessage());
                    if (chatUIInterface != null) {
                        int showPosition = adapter.getMsgPosition(msgKey);
                        chatUIInterface.notifyGetUpDownMsg(showPosition);
                    }
                } else {
                    if (objects != null) {
                        for (ParseObject parseObject: objects ) {
                            ChatMessagesInfo newData = getMessageDataFromParseObject(parseObject, roomKey);
                            if (newData == null) {
                                continue;
                            }
                            searchUpDownList.add(newData);
                            // mDownKey ends at the newest parsed message. If none are newer, it
                            // keeps its earlier value.
                            mDownKey = newData.getTransaction_time();
                            chatMessageKeySet.add(parseObject.getObjectId());
                        }

                        // A short page means the window reaches the newest message, so live
                        // messages append again. A full page switches addChatList to popups.
                        if (objects.size() != SEARCH_GET_COUNT) {
                            mNoMoreDownMsg = true;
                        } else {
                            mNoMoreDownMsg = false;
                        }

                        LogHelper.d(TAG, "mNoMoreDownMsg = "+ mNoMoreDownMsg);
                        // The rows are copied into a new chatListInfoList, so clearing
                        // searchUpDownList on the next search does not affect the display.
                        setChatMessageListUI(searchUpDownList);
                        if (chatUIInterface != null) {
                            // The target is found again by its time after the rebuild, so the
                            // position includes the timeline rows.
                            int showPosition = adapter.getMsgPosition(msgKey);
                            chatUIInterface.notifyGetUpDownMsg(showPosition);
                        }
                    } else {
                        LogHelper.e(TAG, "getDown50Msg objects is null");
                        if (chatUIInterface != null) {
                            int showPosition = adapter.getMsgPosition(msgKey);
                            chatUIInterface.notifyGetUpDownMsg(showPosition);
                        }
                    }
                }
            }
        });
    }

    /**
     * The adapter reports the last message the user has seen. It is passed on as a read
     * confirmation for the room.
     */
    @Override
    public void notifyReadMessage(ChatAdapter.AdapterChatMode adapterChatMode, String room_key, String lastMessageKey) {
        LogHelper.e(TAG,"notifyReadMessage roomKey = "+ room_key + " , msgKey = " +lastMessageKey);
        confirmMsg(room_key, lastMessageKey);
    }

    /**
     * Marks the first own row from the top whose client_key matches, ignoring case, as failed, and
     * refreshes the view. Rows from other senders are never marked.
     */
    private void messageSendErrorHandler(String key, int errorCode) {
        LogHelper.d(TAG, "messageSendErrorHandler "  + key);
        for (ChatMessagesInfo curData: chatListInfoList){
            if (curData.getIs_me() == 1) {
                // Only placeholder rows carry a client_key. Rows that have none are skipped by the
                // null check.
                if (curData.getClient_key() != null && curData.getClient_key().equalsIgnoreCase(key)) {
                    LogHelper.d(TAG, "messageSendErrorHandler found the Fail message "  + key);
                    curData.setSendFail(true);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    //-----------------------------------------------PUB----------------------------------------------------
    public void sendChatSingleMessage(String room_key, String text, String type, String clientKey) {
        // Sending is done by ParseChatRoomManager. The local placeholder comes back through
        // notifyPreUIUpdate, and the stored message through the live CREATE event.
        parseChatRoomManager.sendChatSingleMessage(room_key, text, type, clientKey);
    }

    public void sendChatMultipleMessage(String room_key, String text) {
        parseChatRoomManager.sendChatMultipleMessage(room_key, text);
    }

    /**
     * Sends a read confirmation for the room through the same path as confirmMsg, with an empty
     * message id.
     */
    public void initUnreadCnt(String roomKey) {
        confirmMsg(roomKey, "");
    }

    public void confirmMsg(String room_id, String msg_id) {
        parseChatRoomManager.confirmMsg(room_id, msg_id);
    }

    public void execCreateChatSingleRoom(String member_key_1, String member_key_1_name, String member_key_1_grade) {
        parseChatRoomManager.execCreateChatSingleRoom(member_key_1, member_key_1_name, member_key_1_grade);
    }

    public void execCreateMultipleChatRoom(ArrayList<ChattingMemberInfo>  ids, String name) {
        parseChatRoomManager.execCreateMultipleChatRoom(ids, name);
    }

    public void execInviteAnother(String roomKey, ArrayList<String> ids, ArrayList<String> names) {
        parseChatRoomManager.execInviteAnother(roomKey, ids, names);
    }

    //------------------------------- ParseChatRoomManager.ParseChatManagerInterface--------------------

    @Override
    public void notifyCreatedNewRoom(final boolean status, final String roomkey) {
        // Posted to the UI thread so the screen callback runs there.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (chatUIInterface != null) {
                    chatUIInterface.notifyCreatedNewRoom(status, roomkey);
                }
            }
        });
    }

    @Override
    public void notifySingleChatExitUser(String query_room_key) {
        // Events for other rooms are ignored. roomKey must have been set with setRoomKey first,
        // because it is dereferenced here.
        if (!roomKey.equals(query_room_key)) {
            return ;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (chatUIInterface != null) {
                    chatUIInterface.updateChatUIList(ChatUtils.UpdateAction.CHAT_ACTION_SINGLE_OPP_USER_EXIT, null);
                }
            }
        });
    }

    @Override
    public void notifyMultiChatMemberExit(String query_room_key, final int memberCount) {
        // Same room filter as notifySingleChatExitUser. The member count is passed to the screen
        // on the UI thread.
        if (!roomKey.equals(query_room_key)) {
            return ;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (chatUIInterface != null) {
                    chatUIInterface.notifyMultiChatMemberExit(memberCount);
                }
            }
        });
    }
    @Override
    public void notifyRoomRemoved(String query_room_key) {
        // A removed room ends the live subscription the same way closing the screen does.
        onClosed();
    }

    @Override
    public void notifyMessageSendFail(String key, int errorCode, String errorMessage) {
        // Only the client key is used to find the row, and errorMessage is not passed on.
        messageSendErrorHandler(key, errorCode);
    }

    @Override
    public void notifyPreUIUpdate(ChatMessagesInfo info) {
        LogHelper.d(TAG, "notifyPreUIUpdate" );
        // A local placeholder added before the server confirms it. isFromServerMSG false skips the
        // client_key replacement search. The later live copy with the same client_key replaces
        // this row.
        addChatList(info, false);
    }

    @Override
    public void notifySearchChatMsg(ArrayList<ChatSearchInfo> searchArrayList) {
        // Passed straight to the screen, without switching threads.
        if (chatUIInterface != null) {
            chatUIInterface.notifySearchChatMsg(searchArrayList);
        }
    }

    @Override
    public void noitifyChangedTitle(String nameString) {
        // Passed straight to the screen, without switching threads.
        if (chatUIInterface != null) {
            chatUIInterface.noitifyChangedTitle(nameString);
        }
    }

    public String getUserNameByID(String userId) {
        // Names and grades come from the shared contact cache, not from the messages.
        return ManageAllContactInfo.getInstance(activity).getUserNameByID(userId);
    }
    public String getUserGradeByID(String userId) {
        return ManageAllContactInfo.getInstance(activity).getUserGradeByID(userId);
    }

    @Override
    public void deleteChatmessage(ChatMessagesInfo chatMessagesInfo) {
        LogHelper.d(TAG, "ParseChatManager deleteChatmessage : " +chatMessagesInfo.getMessage_key());
        // Sends a delete request for one message with from_user, room_id, msg_id as a one-element
        // array, and oauth_token. This method leaves the local list unchanged. Both result
        // callbacks are empty.
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray.put(chatMessagesInfo.getMessage_key());
            jsonObject.put("from_user", my_id);
            jsonObject.put("room_id", chatMessagesInfo.getRoom_key());
            jsonObject.put("msg_id", jsonArray);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
            // If building the JSON fails, no request is sent.
            return ;
        }
        VolleyHttpRequest requestHttp =
                new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_DELETE_PARSE_CHAT_MSG, jsonObject);

        // The request runs without waiting for its result, and neither callback changes the
        // displayed list.
        requestHttp.request(new VolleyHttpRequest.IntergratedRequestInterface() {

            @Override
            public void notifyResult(String result) {
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }
}
