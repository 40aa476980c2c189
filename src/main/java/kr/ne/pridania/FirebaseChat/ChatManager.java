/*
 * Runs one chat room screen: it loads the room's messages, builds the adapter's row list, pages
 * older and newer messages, and applies live additions and read-count changes. A first load comes
 * either from JSON cached in DBManager (getFirstMessage) or from a REST GET of the room's messages
 * node (getFirstMsgFromFirebase). Both paths pass through parsingChatData into
 * setChatMessageListUI, which rebuilds chatListInfoList as a placeholder row followed by date rows
 * and messages. Paging shares the key cursors mUpperKey, mDownKey and mLastKey, the two no-more
 * flags and the checkRequestMessageAction set, so the first load must finish before
 * getUpperMessage, getDownMessage or setMessagesListen can use them. Live Firebase listeners feed
 * insertNewMessage and refreshMessage, and FirebaseChatManager callbacks are forwarded to the
 * ChatUIInterface. onClosed detaches every listener this object attached.
 */
package kr.ne.pridania.FirebaseChat;

import android.content.Context;
import android.widget.ListView;

import androidx.collection.SimpleArrayMap;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatSearchInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChattingMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter.ChatAdapter;
import kr.ne.pridania.ServerHttpManage.AsyncFirebaseSeverRequest;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Receives room events from FirebaseChatManager and two kinds of request from the adapter's rows:
 * attaching a read-count listener to an older message, and deleting a message.
 */
public class ChatManager implements FirebaseChatManager.ChatManagerInterface, ChatAdapter.SetListenerBeforeMessage, ChatAdapter.ActionCallBack {
    private static final String TAG = ChatManager.class.getSimpleName();

    private Context context;
    /**
     * Shared instance; the constructor registers this object on it as the target of its
     * ChatManagerInterface callbacks.
     */
    private FirebaseChatManager firebaseChatManager;
    private ChatUIInterface chatUIInterface;
    private ChatAdapter adapter;

    // message child add Listen ref
    private Firebase messageRef;

    // For a few message.
    private Firebase messageRef_first_create;
    /**
     * Attached by setFirstChatListen and kept so that onClosed and setCloseExistedListener can
     * detach it from messageRef_first_create.
     */
    private ChildEventListener childEventListener_first_create;

    /**
     * Signed-in user's id, read once in the constructor. It is compared case-insensitively with
     * from_user to set is_me, and with the to_user keys to pick this user's own unread count.
     */
    private String my_id = "";
    private String roomKey;
    /**
     * Rows shown by the adapter: index 0 is a placeholder empty message, then date rows and
     * messages in ascending order. setChatMessageListUI allocates a new list each time and passes
     * it to adapter.setData, so the reference changes after every rebuild.
     */
    private ArrayList<ChatMessagesInfo> chatListInfoList = new ArrayList<>();
    /**
     * Window of messages around a search hit: up to 50 ending at the hit, then up to 50 after it.
     * It is cleared at each new search and at each first load.
     */
    private ArrayList<ChatMessagesInfo> searchUpDownList = new ArrayList<>();

    /**
     * Parallel lists: fireBeforeEvent.get(i) is the listener attached to fireBeforeRef.get(i).
     * onClosed pairs them by index, so beforeMsgListen always adds to both together.
     */
    private ArrayList<Firebase> fireBeforeRef = new ArrayList<>();
    private ArrayList<ValueEventListener> fireBeforeEvent = new ArrayList<>();

    // firebase id key
    private String mUpperKey, mDownKey, mLastKey;

    /**
     * True means no further page in that direction, so getUpperMessage and getDownMessage return
     * false without a request. addChatList reads a false mNoMoreDownMsg as showing a middle window
     * and does not append there.
     */
    private boolean mNoMoreUpperMsg = true;
    private boolean mNoMoreDownMsg = true;
    /**
     * Cursor keys already requested. A second request with the same cursor is refused, which stops
     * repeated scroll events from fetching the same page twice; only the keys matter.
     */
    private HashMap<String, String> checkRequestMessageAction = new HashMap<>();

    private ChildEventListener childEventListener;

    /**
     * Page size for the first load, for upper and down paging, and for the initial live query. A
     * page that returns exactly this many is taken to mean more may exist.
     */
    private final static int ONCE_GET_COUNT = 100;
    /**
     * Number of messages fetched on each side of a search hit.
     */
    private final static int SEARCH_GET_COUNT = 50;

    public ChatManager(Context context) {
        LogHelper.d(TAG, "<<<<<<<<< ChatManager >>>>>>>>>");

        this.context = context;
        firebaseChatManager = FirebaseChatManager.getInstance(context);
        firebaseChatManager.setChatManagerInterface(this);

        my_id = DBManager.getInstance(context).selectUserInfo().user_id;

        // Empty cursors and true flags mean no paging can start until a first load sets them.
        mUpperKey = mDownKey = mLastKey = "";
        mNoMoreUpperMsg = mNoMoreDownMsg = true;
        // Reset again by setMessagesListen before each listener is attached.
        excludeCnt = true;
    }

    public boolean isNoMoreDownMsg() {
        return mNoMoreDownMsg;
    }

    public void setRoomKey(String roomKey) {
        this.roomKey = roomKey;
    }

    public void setChatUIInterface(ChatUIInterface chatUIInterface) {
        this.chatUIInterface = chatUIInterface;
    }

    /**
     * The adapter is created only on the first call, bound to the current chatListInfoList, and
     * reused for later list views. Later rebuilds reach it through adapter.setData.
     */
    public void setUIAdapter(ListView ui_listView) {
        if (adapter == null) {
            adapter = new ChatAdapter(context, chatListInfoList);
            adapter.setAdaperChatMode(ChatAdapter.AdapterChatMode.NORMAL_CHAT);
            adapter.setListenerBeforeMessage(this);
            adapter.setActionCallBack(this);
        }

        ui_listView.setAdapter(adapter);
    }

    /**
     * Rebuilds the rows from a sorted message list and returns the new row count, including the
     * placeholder and date rows; null or empty input returns 0 and leaves the rows untouched.
     * Example: A (day 1, 10:00, user x), B (day 1, 10:00, x), C (day 2) gives [empty, date(day1),
     * A, B, date(day2), C]; A is flagged same-minute, and if A is not mine, B is flagged
     * same-user.
     */
    public int setChatMessageListUI(ArrayList<ChatMessagesInfo> list) {
        if(list == null) {
            LogHelper.e(TAG, "Error setChatMessageListUI list size...");
            return 0;
        } else if(list.size() == 0) {
            LogHelper.e(TAG, "Error setChatMessageListUI list size...");
            return 0;
        }

        int cnt = 0;
        if(chatListInfoList != null)
            cnt = chatListInfoList.size();

        // The previous list object is left as it was; the size passed in only sets the capacity.
        chatListInfoList = new ArrayList<>(list.size() + cnt);

        ChatMessagesInfo chatMessagesInfo = new ChatMessagesInfo();
        chatMessagesInfo.setIs_emptyMsg();
        chatListInfoList.add(0, chatMessagesInfo);

        boolean mCheck;

        // The first date row takes the first message's time, so the rows always open with a date
        // separator after the placeholder.
        insertTimeLine(list.get(0).getTransaction_time());

        // Each step compares message i with message i+1, so the loop stops one short and the last
        // message is appended after it.
        for (int i = 0; i < list.size() - 1; i++) {
            // check same day
            try {
                if(list.get(i+1) != null) {
                    ChatMessagesInfo msgBefore = list.get(i);
                    ChatMessagesInfo msgAfter = list.get(i+1);
                    if(msgBefore == null || msgAfter == null) {
                        LogHelper.e(TAG, "Error setChatMessageListUI before , after null");
                        continue;
                    }

                    // Compared before msgBefore is added, so that a date row for msgAfter lands
                    // between the two messages when the day changes.
                    mCheck = checkSameDAY(msgBefore.getTransaction_time(), msgAfter.getTransaction_time());

                    // Same sender (case-insensitive) within the same calendar minute flags the
                    // earlier message is_sameMinute. Only when the earlier message is another
                    // user's is the later one also flagged is_sameUser.
                    if(msgBefore.getFrom_user().equalsIgnoreCase(msgAfter.getFrom_user()) && checkSameMINUTE(msgBefore.getTransaction_time(), msgAfter.getTransaction_time())) {
                        msgBefore.setIs_sameMinute(true);

                        if(msgBefore.getIs_me() == 0) { // other user , same minute
                            msgAfter.setIs_sameUser(true);
                        }
                    }

                    chatListInfoList.add(msgBefore);

                    if(!mCheck) {
                        insertTimeLine(msgAfter.getTransaction_time());
                    }
                    
                }
            } catch (Exception e) {
                // An exception on one pair is logged and the loop goes on with the next pair.
                LogHelper.e(TAG, "Error setChatMessageListUI " + e.getMessage());
            }
        }

        // The final message is appended here because the loop only adds the earlier message of
        // each pair.
        chatListInfoList.add(list.get(list.size() - 1));

        if (adapter != null) {
            adapter.setData(chatListInfoList);
        }

        return chatListInfoList.size();
    }

    /**
     * Always appends to the end of chatListInfoList, so callers must call it in row order.
     */
    private void insertTimeLine(long transaction_time) {
        ChatMessagesInfo chatMessagesInfo = new ChatMessagesInfo();
        chatMessagesInfo.setIs_TimeLine(true);
        chatMessagesInfo.setTransaction_time(transaction_time);
        chatListInfoList.add(chatMessagesInfo);
    }

    public void addChatList(ChatMessagesInfo me, boolean isNeedCheckMyUnSendMsg) {
        // Messages for another room (compared case-insensitively) are dropped.
        if (!me.getRoom_key().equalsIgnoreCase(roomKey)) {
            LogHelper.e(TAG, "Error different UI RoomKey");
            return;
        }

        // A middle window is on screen, so the message is not inserted; the UI only receives an
        // ADD_NEED_POPUP notice.
        if(!mNoMoreDownMsg) {
            LogHelper.d(TAG, "now middle in chat list");
            if(chatUIInterface != null) {
                chatUIInterface.updateChatUIList(ChatUtils.UpdateAction.CHAT_ACTION_ADD_NEED_POPUP, me);
            }

            return;
        }

        // With no adapter nothing is inserted, but the UI is still notified at the end.
        if (adapter != null) {
            ArrayList<ChatMessagesInfo> data = adapter.getData();
            // An empty adapter gets a fresh list with the same layout setChatMessageListUI builds:
            // placeholder, date row, message.
            if(data == null || adapter.getCount() == 0) {
                LogHelper.e(TAG, "Chat message null. create chat array");
                chatListInfoList = new ArrayList<>();
                adapter.setData(chatListInfoList);

                ChatMessagesInfo chatMessagesInfo = new ChatMessagesInfo();
                chatMessagesInfo.setIs_emptyMsg();
                chatListInfoList.add(0, chatMessagesInfo);

                insertTimeLine(me.getTransaction_time());

                adapter.add(me);
            } else {
                LogHelper.e(TAG, "addChatList clientKey = " + me.getClient_key());
                // update ui view
                if (isNeedCheckMyUnSendMsg && me.getIs_me() == 1) {
                    // A server copy of my own message is matched backwards against the local
                    // pre-send row with the same non-empty client_key. Image, map and text rows
                    // are replaced in place and the method returns without notifying
                    // chatUIInterface. Video and file rows are deleted and the scan continues, so
                    // the server copy is then appended as a new row.
                    for (int i = adapter.getCount()-1; i >= 0; i--) {
                        ChatMessagesInfo originMsg = adapter.getItem(i);
                        if (originMsg.getClient_key() != null && !originMsg.getClient_key().isEmpty() &&
                                me.getClient_key() != null && !me.getClient_key().isEmpty() &&
                                originMsg.getClient_key().equalsIgnoreCase(me.getClient_key())) {

                            if (me.getMessage_type().equalsIgnoreCase("image")) {
                                LogHelper.e(TAG, "this is my pre image... so delete");
                            } else if (me.getMessage_type().equalsIgnoreCase("video")) {
                                LogHelper.e(TAG, "this is my pre video... so delete");

                                adapter.deleteItem(i);

                                continue;
                            } else if (me.getMessage_type().equalsIgnoreCase("file")) {
                                LogHelper.e(TAG, "this is my pre file... so delete");

                                adapter.deleteItem(i);
                                continue;
                            } else if (me.getMessage_type().equalsIgnoreCase("map")) {
                                LogHelper.e(TAG, "this is my pre map... so delete");
                            } else {
                                LogHelper.e(TAG, "this is my pre message... so delete");
                            }

                            adapter.changeItem(i, me);
                            adapter.notifyDataSetChanged();
                            return;
                        }
                    }
                }
                // Compares the new message with the last row: a day change adds a date row, and
                // the same sender and minute set the grouping flags as in setChatMessageListUI.
                ChatMessagesInfo lastChatMsg = adapter.getLastData();
                if (lastChatMsg != null) {
                    boolean onSameDay = checkSameDAY(lastChatMsg.getTransaction_time(), me.getTransaction_time());
                    // check time line between beforeMsg time
                    if (!onSameDay) {
                        LogHelper.e(TAG, "updateChatList insertTimeLine");
                        ChatMessagesInfo chatMessageInfo = new ChatMessagesInfo();
                        chatMessageInfo.setIs_TimeLine(true);
                        chatMessageInfo.setTransaction_time(me.getTransaction_time());

                        adapter.add(chatMessageInfo);
                    }
                    // check same user
                    if (lastChatMsg.getFrom_user().equalsIgnoreCase(me.getFrom_user())) {
                        // check same view
                        if(checkSameMINUTE(lastChatMsg.getTransaction_time(), me.getTransaction_time())) {
                            lastChatMsg.setIs_sameMinute(true);

                            if(lastChatMsg.getIs_me() == 0) {
                                me.setIs_sameUser(true);
                            }
                        }
                    }
                }
                // Scans from the end for the last row whose getProgressFinish is true and inserts
                // right after it. Example: a finished row at index 4 puts the message at 5. If no
                // row is finished, finish_position stays 0 and the message goes to index 1, just
                // after the placeholder.
                int finish_position = 0;
                for(int i = adapter.getCount()-1; i >= 0; i--) {
                    ChatMessagesInfo msg = adapter.getItem(i);
                    if(msg.getProgressFinish()) {
                        finish_position = i;
                        break;
                    }
                }
                LogHelper.e(TAG, "addChatList add new one");
                adapter.add(finish_position + 1, me);
            }
        }

        if(chatUIInterface != null) {
            // update chatlist
            chatUIInterface.updateChatUIList(ChatUtils.UpdateAction.CHAT_ACTION_ADD_CHILD, me);
        }
    }

    public void refreshChatList(String message_key , int opponent_unreadMsgCnt) {
        // Searches from the newest row and updates only the first match. Placeholder and date rows
        // have no message key and are skipped.
        for (int i = chatListInfoList.size() - 1; i >= 0; i--) {
            if (chatListInfoList == null || chatListInfoList.get(i) == null || chatListInfoList.get(i).getMessage_key() == null) {
                LogHelper.e(TAG, "Error refreshChatList chatListInfoList");
                continue;
            }

            if (chatListInfoList.get(i).getMessage_key().equalsIgnoreCase(message_key)) {
                chatListInfoList.get(i).setOpperUserUnReadCnt(opponent_unreadMsgCnt);

                adapter.setData(chatListInfoList);
                break;
            }
        }
    }

    /**
     * Only the opponent unread count is copied from the re-parsed message; its other fields are
     * not applied to the row.
     */
    public void refreshChatList(ChatMessagesInfo newMsg) {
        for (int i = chatListInfoList.size() - 1; i >= 0; i--) {
            if (i < 0) {
                LogHelper.e(TAG, "Error refreshChatList size");
                return;
            }

            if (chatListInfoList == null || chatListInfoList.get(i) == null || chatListInfoList.get(i).getMessage_key() == null) {
                LogHelper.e(TAG, "Error refreshChatList chatListInfoList");
                continue;
            }

            if (chatListInfoList.get(i).getMessage_key().equalsIgnoreCase(newMsg.getMessage_key())) {
                chatListInfoList.get(i).setOpperUserUnReadCnt(newMsg.getOpperUserUnReadCnt());
                adapter.setData(chatListInfoList);
                break;
            }
        }
    }

    @Override
    public void notifyCreatedNewRoom(boolean isSuccess, String roomKey) {
        if(chatUIInterface != null) {
            chatUIInterface.notifyCreatedNewRoom(isSuccess, roomKey);
        }
    }

    @Override
    public void notifyCheckChangedMyUnreadMsgCnt() {  }

    @Override
    public void notifySingleChatExitUser() {
        if(chatUIInterface != null) {
            chatUIInterface.updateChatUIList(ChatUtils.UpdateAction.CHAT_ACTION_SINGLE_OPP_USER_EXIT, null);
        }
    }

    @Override
    public void notifyMultiChatMemberExit(int leftMember) {
        if(chatUIInterface != null) {
            chatUIInterface.notifyMultiChatMemberExit(leftMember);
        }
    }

    @Override
    public void notifyRoomRemoved(String roomKey) {
        // Room removal only detaches the listeners; the UI is not notified from here.
        onClosed();
    }

    @Override
    public void notifyPreUIUpdate(ChatMessagesInfo preMsg) {
        LogHelper.d(TAG, "notifyPreUIUpdate");
        // Passes false so a local pre-send copy is always added as a new row and never replaces an
        // existing one.
        addChatList(preMsg, false);
    }

    @Override
    public void notifyMessageSendFail(String client_key, int code, String msg) {
        LogHelper.d(TAG, "notifyMessageSendFail " + client_key);
        // Marks the first own row with the matching client_key as failed; code and msg are only
        // logged.
        for (ChatMessagesInfo chatMsg : chatListInfoList) {
            if (chatMsg.getIs_me() == 1 && chatMsg.getClient_key() != null && chatMsg.getClient_key().equalsIgnoreCase(client_key)) {
                LogHelper.d(TAG, "notifyMessageSendFail found the Fail message " + client_key);
                chatMsg.setSendFail(true);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void notifySearchChatMsg(ArrayList<ChatSearchInfo> list) {
        if(chatUIInterface != null) {
            chatUIInterface.notifySearchChatMsg(list);
        }
    }

    @Override
    public void noitifyChangedTitle(String new_title) {
        if(chatUIInterface != null) {
            chatUIInterface.noitifyChangedTitle(new_title);
        }
    }

    /**
     * Compares minute, hour, day, month and year in the device's default time zone, so 10:05:59
     * and 10:06:00 count as different minutes.
     */
    private boolean checkSameMINUTE(long before, long after) {
        boolean check = false;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(before);
        int beforeMi = cal.get(Calendar.MINUTE);
        int beforeHH = cal.get(Calendar.HOUR_OF_DAY);
        int beforeDD = cal.get(Calendar.DAY_OF_MONTH);
        int beforeMM = cal.get(Calendar.MONTH);
        int beforeYY = cal.get(Calendar.YEAR);

        cal.setTimeInMillis(after);
        int afterMi = cal.get(Calendar.MINUTE);
        int afterHH = cal.get(Calendar.HOUR_OF_DAY);
        int afterDD = cal.get(Calendar.DAY_OF_MONTH);
        int afterMM = cal.get(Calendar.MONTH);
        int afterYY = cal.get(Calendar.YEAR);

        if (beforeMi == afterMi && beforeHH == afterHH && beforeDD == afterDD && beforeMM == afterMM && beforeYY == afterYY) {
            check = true;
        }

        return check;
    }

    /**
     * Compares calendar dates in the default time zone, so 23:59 and 00:01 the next day are
     * different days although only two minutes apart.
     */
    private boolean checkSameDAY(long before, long after) {
        boolean check = false;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(before);
        int beforeDD = cal.get(Calendar.DAY_OF_MONTH);
        int beforeMM = cal.get(Calendar.MONTH);
        int beforeYY = cal.get(Calendar.YEAR);

        cal.setTimeInMillis(after);
        int afterDD = cal.get(Calendar.DAY_OF_MONTH);
        int afterMM = cal.get(Calendar.MONTH);
        int afterYY = cal.get(Calendar.YEAR);

        if (beforeDD == afterDD && beforeMM == afterMM && beforeYY == afterYY) {
            check = true;
        }

        return check;
    }

    // send message

    public void sendChatSingleMessage(String title, String chat, String client_key, String message_type) {
        // These send, create and invite methods only delegate to FirebaseChatManager; this class
        // keeps no state for them.
        firebaseChatManager.execSendChatSingleMessage(title, chat, client_key, message_type);
    }

    public void sendChatMultipleMessage(String title, String chat) {
        firebaseChatManager.execSendChatMultipleMsg(title, chat);
    }

    public void initUnreadCnt(String roomKey) {
        // Sets the unread count for this room to 0 in NORMAL_CHAT mode.
        firebaseChatManager.execSet_unReadCnt(ChatAdapter.AdapterChatMode.NORMAL_CHAT, roomKey, null, 0);
    }

    public void execCreateChatSingleRoom(String full_name, String user_Type, String user_id) {
        firebaseChatManager.execCreateChatSingleRoom(full_name, user_Type, user_id);
    }

    public void execCreateMultipleChatRoom(ArrayList<ChattingMemberInfo> list, String roomName) {
        firebaseChatManager.execCreateMultipleChatRoom(list, roomName);
    }

    public void execInviteAnother(String title ,ArrayList<String> mInviteIDList, ArrayList<String> mInviteNameList) {
        firebaseChatManager.execInviteAnother(title ,mInviteIDList ,mInviteNameList);
    }

    public String getUserNameByID(String user_id) {
        // The sender names of snapshot-parsed messages come from here, while JSON-parsed messages
        // use the from_name stored in the message.
        return ManageAllContactInfo.getInstance(context).getUserNameByID(user_id);
    }

    public String getUserGradeByID(String user_id) {
        return ManageAllContactInfo.getInstance(context).getUserGradeByID(user_id);
    }

    /**
     * Detaches the live listener, the first-create listener and every read-count listener added by
     * beforeMsgListen.
     */
    public void onClosed() {
        LogHelper.d(TAG, "onClosed");

        if (messageRef != null) {
            messageRef.removeEventListener(childEventListener);
            messageRef = null;
            childEventListener = null;
        }

        if(messageRef_first_create != null) {
            messageRef_first_create.removeEventListener(childEventListener_first_create);
            messageRef_first_create = null;
            childEventListener_first_create = null;
        }

        for (int i = 0; i < fireBeforeRef.size(); i++) {
            fireBeforeRef.get(i).removeEventListener(fireBeforeEvent.get(i));
        }
    }

    // 기존 리스너만 삭제할 경우 사용
    public void setCloseExistedListener() {
        // Same as onClosed without the read-count listeners. Afterwards hasMessageRef is false, so
        // setMessagesListen will attach again.
        LogHelper.d(TAG, "setCloseExistedListener");
        if (messageRef != null) {
            messageRef.removeEventListener(childEventListener);
            messageRef = null;
            childEventListener = null;
        }

        if (messageRef_first_create != null) {
            messageRef_first_create.removeEventListener(childEventListener_first_create);
            messageRef_first_create = null;
            childEventListener_first_create = null;
        }
    }

    public void getFirstMessage(String roomKey) {
        LogHelper.d(TAG, "getFirstMessage");

        // Reads the JSON saved by requestGetChatJsonData; the current rows are cleared before
        // parsing.
        String jsonData = DBManager.getInstance(context).getChatJsonData(roomKey);
        if(chatListInfoList != null) {
            chatListInfoList.clear();
        }
        getFirstMsgFromJson(roomKey, jsonData);
    }

    /**
     * Fetches the last 100 messages over REST and only caches the raw JSON in DBManager; the UI is
     * not touched. It uses the roomKey field, so setRoomKey must be called first.
     */
    public void requestGetChatJsonData() {
        LogHelper.d(TAG, "requestGetChatJsonData Start");
        SimpleArrayMap<String, String> additionalParams = new SimpleArrayMap<>();
        additionalParams.put("limitToLast", String.valueOf(ONCE_GET_COUNT));
        additionalParams.put("print", "pretty");
        // The Firebase REST API takes orderBy as a JSON string, hence the quoted "$key".
        additionalParams.put("orderBy", "\"$key\"");
        additionalParams.put("auth", FirebaseTokenManager.getInstance().getFBTOKEN());

        AsyncFirebaseSeverRequest asyncFirebaseSeverRequest = new AsyncFirebaseSeverRequest(AsyncFirebaseSeverRequest.REQUEST_CHAT_DATA, additionalParams);
        asyncFirebaseSeverRequest.setURL(FirebaseAddressUtil.URI_FIREBASE_ROOMS + roomKey + "/messages.json");
        asyncFirebaseSeverRequest.setGETMethod();
        asyncFirebaseSeverRequest.setChatDataInterface(new AsyncFirebaseSeverRequest.GetChatDataInterface() {
            @Override
            public void notifyChatData(String jsonData) {
                try {
                    LogHelper.d(TAG, "requestGetChatJsonData notifyChatData");
                    long room_create_time = firebaseChatManager.getRoomCreateTime(roomKey);

                    int myCnt = 0;
                    Object json = new JSONTokener(jsonData).nextValue();
                    if (json instanceof JSONObject) {
                        JSONObject jObject = (JSONObject) json;
                        Iterator<?> keys = jObject.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            JSONObject personObject = jObject.getJSONObject(key);
                            long newTransactionTime = 0;
                            if (personObject.has("transaction_time") ) {
                                newTransactionTime = personObject.getLong("transaction_time");
                            }

                            // Caches only when at least one message is newer than the room
                            // creation time, so a room with only older messages keeps its previous
                            // cache.
                            if (room_create_time < newTransactionTime) {
                                myCnt++;
                            }
                        }

                        if(myCnt != 0) {
                            DBManager.getInstance(context).insertChatJsonData(roomKey, jsonData);
                        }
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error requestGetChatJsonData notifyChatData " + e.getMessage());
                }
            }
        });
        asyncFirebaseSeverRequest.execute();
    }

    public void getFirstMsgFromFirebase(String roomKey) {
        LogHelper.e(TAG, "getFirstMsgFromFirebase START");

        // Resets the downward state for a fresh load. mNoMoreUpperMsg and the cursors are set
        // later by parsingChatData.
        mNoMoreDownMsg = true;
        searchUpDownList.clear();
        checkRequestMessageAction.clear();

        SimpleArrayMap<String, String> additionalParams = new SimpleArrayMap<>();
        additionalParams.put("limitToLast", String.valueOf(ONCE_GET_COUNT));
        additionalParams.put("print", "pretty");
        additionalParams.put("orderBy", "\"$key\"");
        additionalParams.put("auth", FirebaseTokenManager.getInstance().getFBTOKEN());

        AsyncFirebaseSeverRequest asyncFirebaseSeverRequest = new AsyncFirebaseSeverRequest(AsyncFirebaseSeverRequest.REQUEST_CHAT_DATA, additionalParams);
        asyncFirebaseSeverRequest.setURL(FirebaseAddressUtil.URI_FIREBASE_ROOMS + roomKey + "/messages.json");
        asyncFirebaseSeverRequest.setGETMethod();
        asyncFirebaseSeverRequest.setChatDataInterface(new AsyncFirebaseSeverRequest.GetChatDataInterface() {
            @Override
            public void notifyChatData(String jsonData) {
                // A null response is ignored, so in that case chatUIInterface never receives
                // notifyGetInitFirstMessage.
                if(jsonData != null) {
                    parsingChatData(roomKey, jsonData);
                }
            }
        });
        asyncFirebaseSeverRequest.execute();
    }

    private void getFirstMsgFromJson(String roomKey, String jsonData) {
        LogHelper.e(TAG, "getFirstMsgFromJson START");

        mNoMoreDownMsg = true;
        searchUpDownList.clear();
        checkRequestMessageAction.clear();

        parsingChatData(roomKey, jsonData);
    }

    /**
     * Parses a JSON object keyed by message key and keeps only messages newer than the room
     * creation time. It sorts them by ChatMessagesInfo's natural order, because the order of JSON
     * object keys is not guaranteed, then sets mUpperKey to the first kept message and mLastKey to
     * the last, rebuilds the rows and notifies the UI.
     */
    private void parsingChatData(String roomKey, String jsonData) {
        try {
            // 최초 join한 이전 message는 보여지지 않도록...
            long room_create_time = firebaseChatManager.getRoomCreateTime(roomKey);

            int myCnt = 0;
            ArrayList<ChatMessagesInfo> list = new ArrayList<>(ONCE_GET_COUNT);

            mUpperKey = "";

            Object json = new JSONTokener(jsonData).nextValue();
            if (json instanceof JSONObject) {
                JSONObject jObject = (JSONObject) json;
                Iterator<?> keys = jObject.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    JSONObject personObject = jObject.getJSONObject(key);
                    long newTransactionTime = 0;
                    if (personObject.has("transaction_time") ) {
                        newTransactionTime = personObject.getLong("transaction_time");
                    }

                    if (room_create_time < newTransactionTime) {
                        ChatMessagesInfo messages = getMessageDataFromJson(personObject, roomKey, key);
                        // Entries missing a required field come back null and are skipped.
                        if(messages == null) {
                            continue;
                        }

                        list.add(messages);

                        myCnt++;
                    }
                }

                // Counts kept messages, so a full page of 100 with 3 at or before creation time
                // keeps 97 and is treated as the last upper page.
                if(myCnt != ONCE_GET_COUNT) {
                    mNoMoreUpperMsg = true;
                } else {
                    mNoMoreUpperMsg = false;
                }

                Collections.sort(list);

                // With no kept messages this throws; the catch below still sends
                // notifyGetInitFirstMessage.
                mUpperKey = list.get(0).getMessage_key();
                mLastKey = list.get(list.size() - 1).getMessage_key();

                LogHelper.e(TAG, "======== mNoMoreUpperMsg " + mNoMoreUpperMsg);
                LogHelper.e(TAG, "parsingChatData mLastKey = " + mLastKey);

                setChatMessageListUI(list);
                if(chatUIInterface != null) {
                    chatUIInterface.notifyGetInitFirstMessage();
                }
            } else {
                LogHelper.e(TAG, "couldn't be parsed as JSON object");
            }

        } catch (Exception e) {
            // The UI is notified even when parsing fails.
            LogHelper.e(TAG, "error parsingChatData " + e.getMessage());
            if(chatUIInterface != null) {
                chatUIInterface.notifyGetInitFirstMessage();
            }
        }
    }

    /**
     * get down message
     * DOWN 메시지 요청 조건
     * 1. 다음키는 빈값이 아니면서
     * 2. 다음 메시지가 더 남아 있고
     * 3. 동일한 요청을 반복하지 않을 경우
     * Return : 서버로 요청하였으면 true, 그렇지 않으면 false
     */
    public boolean getDownMessage(String roomKey){
        return getDownMessage(roomKey, mDownKey);
    }

    /**
     * Fetches up to 100 messages from downKey inclusive, drops downKey itself because it is
     * already shown, and appends the rest after the current messages. The rows are then rebuilt,
     * with placeholder and date rows made again, and the result is true when a request was sent.
     */
    public boolean getDownMessage(final String roomKey, final String downKey){
        // check downKey is empty
        if (downKey.isEmpty()) {
            return false;
        }

        // check NoMoreDownMsg for Request
        if (mNoMoreDownMsg) {
            return false;
        }

        // check saved message
        if (checkRequestMessageAction.containsKey(downKey)) {
            return false;
        } else {
            checkRequestMessageAction.put(downKey, downKey);
        }

        LogHelper.e(TAG, "getDownMessage baseDownKey " + downKey);
        
        Firebase mDownRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_ROOMS + roomKey + "/messages");
        mDownRef.orderByKey().startAt(downKey).limitToFirst(ONCE_GET_COUNT).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Stays empty if the page held only downKey, so the next call stops at the
                // empty-key check.
                String new_down_key = "";
                ArrayList<ChatMessagesInfo> messageList = new ArrayList<>((int) dataSnapshot.getChildrenCount() + chatListInfoList.size());

                // first message list
                for (int i = 0; i < chatListInfoList.size(); i++) {
                    if(chatListInfoList.get(i).getIs_emptyMsg() || chatListInfoList.get(i).is_TimeLine()) { // setChatMessageListUI 에서 다시 만들어진다.
                        continue;
                    }
                    messageList.add(chatListInfoList.get(i));
                }

                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    ChatMessagesInfo messages = getMesageDataFromSnapshot(child, roomKey);
                    if (messages.getMessage_key().equalsIgnoreCase(downKey)) { // base message is already in the list
                        continue;
                    }

                    new_down_key = messages.getMessage_key();

                    messageList.add(messages);
                }

                mDownKey = new_down_key;

                // 요청한 Down message 가 없을경우
                if((int) dataSnapshot.getChildrenCount() != ONCE_GET_COUNT) {
                    mNoMoreDownMsg = true;
                } else {
                    mNoMoreDownMsg = false;
                }

                LogHelper.d(TAG, "mNoMoreDownMsg = " + mNoMoreDownMsg);

                setChatMessageListUI(messageList);
                if(chatUIInterface != null) {
                    // Adapter index of the base message in the rebuilt rows, passed to the UI.
                    int msgPosition = adapter.getMsgPosition(downKey);
                    chatUIInterface.notifyGetDownMessage(msgPosition);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });

        return true;
    }

    /**
     * get upper message
     * UPPER 메시지 요청 조건
     * 1. 이전 메시지가 더 남아 있고
     * 2. 동일한 요청을 반복하지 않을 경우
     * Return : 서버로 요청하였으면 true, 그렇지 않으면 false
     */
    public boolean getUpperMessage(final String roomKey) {
        // check NoMoreUpperMsg for Request
        if(mNoMoreUpperMsg) {
            // No older page is left, or the first load has not run yet.
            return false;
        }

        // check saved message
        if (checkRequestMessageAction.containsKey(mUpperKey)) {
            return false;
        } else {
            checkRequestMessageAction.put(mUpperKey, mUpperKey);
        }

        LogHelper.e(TAG, "getUpperMessage mUpperKey " + mUpperKey);
        final String baseUpperKey = mUpperKey;

        // endAt is inclusive, so asking for 101 leaves up to 100 older messages once the base key
        // is skipped.
        Firebase mUpperRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_ROOMS + roomKey + "/messages");
        mUpperRef.orderByKey().endAt(mUpperKey).limitToLast(ONCE_GET_COUNT + 1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                long room_create_time = firebaseChatManager.getRoomCreateTime(roomKey);
                int getCnt = 0;
                ArrayList<ChatMessagesInfo> messagesList = new ArrayList<>((int) dataSnapshot.getChildrenCount());
                // Cleared before the loop and set to the first kept child, the oldest one because
                // children arrive in key order. If nothing is kept it stays empty and
                // mNoMoreUpperMsg becomes true.
                mUpperKey = "";
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    // Firebase returns integer values as Long, so the cast unboxes them; a missing
                    // transaction_time throws here.
                    long msgTime = (long) child.child("transaction_time").getValue();
                    if (room_create_time < msgTime) {
                        if(child.getKey().equals(baseUpperKey)) { // 마지막은 중첩되므로 빼자...
                        } else {
                            messagesList.add(getMesageDataFromSnapshot(child, roomKey));
                            if(mUpperKey.isEmpty()) {
                                mUpperKey = child.getKey();
                            }
                            getCnt++;
                        }
                    }
                }

                LogHelper.e(TAG, "getUpperMessage getCnt " + getCnt);

                // Exactly 100 kept older messages means another page may exist; fewer, including
                // those filtered by creation time, ends upper paging.
                if(getCnt != ONCE_GET_COUNT) {
                    mNoMoreUpperMsg = true;
                } else {
                    mNoMoreUpperMsg = false;
                }

                LogHelper.e(TAG, "======== mNoMoreUpperMsg = " + mNoMoreUpperMsg);

                // Existing messages are appended after the older page, which keeps ascending order
                // without sorting.
                for (int i = 0; i < chatListInfoList.size(); i++) {
                    if(chatListInfoList.get(i).getIs_emptyMsg() || chatListInfoList.get(i).is_TimeLine()) {
                        continue;
                    }

                    messagesList.add(chatListInfoList.get(i));
                }

                setChatMessageListUI(messagesList);
                if(chatUIInterface != null) {
                    chatUIInterface.notifyGetUpperMessage(getCnt);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
        
        return true;
    }

    // 특정 시간 이후의 new message 를 listen.
    public void setFirstChatListen(final String chatRoomKey, final long check_time) {
        // Listens to every child of the room's messages, and Firebase delivers existing children
        // as onChildAdded too. Children with transaction_time before check_time are ignored and
        // the rest are inserted; a child without transaction_time throws while unboxing and is
        // skipped silently.
        LogHelper.e(TAG, "setFirstChatListen listen = " + check_time + " , roomKey = " + chatRoomKey);

        messageRef_first_create = new Firebase(FirebaseAddressUtil.URI_FIREBASE_ROOMS + chatRoomKey + "/messages");
        childEventListener_first_create = messageRef_first_create.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                try {
                    long newTime = (long) dataSnapshot.child("transaction_time").getValue();
                    if (newTime < check_time) {
                        return;
                    }
                    LogHelper.e(TAG, "setFirstChatListen onChildAdded = " + dataSnapshot.getKey());

                    // The snapshot sits at rooms/<room>/messages/<message>, so its grandparent key
                    // is the room key.
                    String chat_key = dataSnapshot.getRef().getParent().getParent().getKey();
                    insertNewMessage(dataSnapshot, chat_key);
                } catch (Exception e) {
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                LogHelper.e(TAG, "onChildChanged - setFirstChatListen");

                String chat_key = dataSnapshot.getRef().getParent().getParent().getKey();
                refreshMessage(dataSnapshot, chat_key);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                LogHelper.e(TAG, "onChildRemoved - setFirstChatListen");
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    /**
     * Called from an adapter row that needs live read counts for an older message.
     */
    @Override
    public void requestBeforeMsgListener(String chat_room_key , String message_key, int opper_unReadMsg_cnt) {
        beforeMsgListen(chat_room_key , message_key, opper_unReadMsg_cnt);
    }

    public void beforeMsgListen(final String chatRoomKey, final String message_key, final int opper_unReadMsg_cnt) {
        // Listens to the per-user unread counts under one message's to_user node.
        final Firebase oldRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_ROOMS + chatRoomKey + "/messages/"
                + message_key + "/to_user");

        // Sums every user's count. A change from the known count updates the row, and a sum of 0
        // makes the listener remove itself. Example: {a:1,b:0} with a known count of 1 does
        // nothing; {a:0,b:0} sets the row to 0 and detaches.
        ValueEventListener listener = oldRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                long cnt = 0;
                for (DataSnapshot snaphot : dataSnapshot.getChildren()) {
                    cnt += (long) snaphot.getValue();
                }

                if (opper_unReadMsg_cnt == cnt) {
                    return;
                }

                refreshChatList(message_key, (int) cnt);

                if (cnt == 0) {
                    oldRef.removeEventListener(this);
                    LogHelper.e(TAG, "beforeMsgListen all user read >> so remove listener");
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
        // Registered in both parallel lists so onClosed can detach it.
        fireBeforeRef.add(oldRef);
        fireBeforeEvent.add(listener);
    }

    public boolean hasMessageRef() { return ((messageRef != null) ? true : false); }

    /**
     * When true, the next onChildAdded is swallowed. With startAt(mLastKey) the first child
     * delivered is the message at mLastKey, which the first load already shows.
     */
    boolean excludeCnt = true;
    public void setMessagesListen(String chatRoomKey) {
        // Only one live listener per instance; call setCloseExistedListener first to attach a new
        // one.
        if ((messageRef != null) ) {
            LogHelper.d(TAG, "Already setMessagesListen " + chatRoomKey);
            return;
        }

        LogHelper.e(TAG, "setMessagesListen mLastKey listen " + mLastKey);

        messageRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_ROOMS + chatRoomKey + "/messages");
        // Without mLastKey it listens to the last 100 messages and inserts every one of them
        // through addChatList, so excludeCnt is off.
        if(mLastKey == null || mLastKey.isEmpty()) {
            excludeCnt = false;
            childEventListener = messageRef.orderByKey().limitToLast(ONCE_GET_COUNT).addChildEventListener(messageEventListener);
        } else {
            excludeCnt = true;
            childEventListener = messageRef.orderByKey().startAt(mLastKey).addChildEventListener(messageEventListener);
        }
    }

    /**
     * Shared handler for setMessagesListen: added children go to insertNewMessage, changed
     * children to refreshMessage.
     */
    ChildEventListener messageEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            if(excludeCnt) {
                excludeCnt = false;
                LogHelper.d(TAG, "messageEventListener excludeCnt");
            } else {
                LogHelper.e(TAG, "onChildAdded = " + dataSnapshot.getKey());
                String chat_key = dataSnapshot.getRef().getParent().getParent().getKey();
                insertNewMessage(dataSnapshot, chat_key);
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            LogHelper.e(TAG, "onChildChanged");

            String chat_key = dataSnapshot.getRef().getParent().getParent().getKey();
            refreshMessage(dataSnapshot, chat_key);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            LogHelper.e(TAG, "onChildRemoved " + dataSnapshot.getKey());
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            LogHelper.e(TAG, "onChildMoved");
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {
            LogHelper.e(TAG, "onCancelled");
        }
    };

    /**
     * Builds a message from one REST JSON entry. from_user and from_name default to "unKnown", and
     * a "system" sender is named "system". message, message_type, transaction_time and to_user are
     * required; if any is missing the result is null.
     */
    private ChatMessagesInfo getMessageDataFromJson(JSONObject personObject, String roomKey, String key) {
        ChatMessagesInfo me = new ChatMessagesInfo();

        try {

            me.setRoom_key(roomKey);
            me.setMessage_key(key);
            String sender = "unKnown";
            String senderName = "unKnown";

            if ( personObject.has("from_user") ) {
                sender = personObject.getString("from_user");
            }

            me.setFrom_user(sender);
            if(sender.equals("system")) {
                me.setChat_sender_full_name("system", "");
            } else {
                if ( personObject.has("from_name") ) {
                    senderName = personObject.getString("from_name");
                }
                me.setChat_sender_full_name(senderName, "");
            }

            me.setMessage(personObject.getString("message"));
            me.setMessage_type(personObject.getString("message_type"));
            me.setTransaction_time(personObject.getLong("transaction_time"));
            int is_me = 0;
            if (me.getFrom_user().equalsIgnoreCase(my_id)) {
                is_me = 1;
            }
            me.setIs_me(is_me);

            int allUnReadCnt = 0;
            // getString returns the nested to_user object's JSON text, which is parsed again
            // below.
            String opper_unReadMsg_Cnt = personObject.getString("to_user");

            JSONObject json = new JSONObject(opper_unReadMsg_Cnt);

            String toUserKey;
            int toUserCnt;
            // Sums every user's count into the opponent count, own entry included, and records the
            // own entry separately. Example: {me:0,b:1,c:1} gives 2 and 0.
            Iterator<?> keys = json.keys();
            while( keys.hasNext() ){
                toUserKey = (String) keys.next();
                toUserCnt = json.getInt(toUserKey);

                allUnReadCnt += toUserCnt;

                if(toUserKey.equalsIgnoreCase(my_id)) {
                    me.setMyUnreadMsgCnt(toUserCnt);
                }
            }

            me.setOpperUserUnReadCnt(allUnReadCnt);

            if ( personObject.has("client_key") ) {
                me.setClient_key(personObject.getString("client_key"));
            }

            if ( personObject.has("content_size") ) {
                me.setContentSize(personObject.getLong("content_size"));
            }

            // firebase db insert check
            me.setFirebaseOK(true);

            if ( personObject.has("message_origin") ) {
                me.setOriginFileName(personObject.getString("message_origin"));
            }

        } catch (Exception e) {
            LogHelper.e(TAG, "Error getMessageDataFromJson = " + e.getMessage());
            me = null;
        }

        return me;
    }

    /**
     * Builds a message from a live snapshot with the same fields as getMessageDataFromJson, but
     * the sender name comes from contacts and content_size is read as a string. A missing required
     * child throws and the result is null.
     */
    private ChatMessagesInfo getMesageDataFromSnapshot(DataSnapshot dataSnapshot, String roomKey) {
        ChatMessagesInfo messages = new ChatMessagesInfo();
        try {
            messages.setRoom_key(roomKey);
            messages.setMessage_key(dataSnapshot.getKey());
            messages.setFrom_user((String) dataSnapshot.child("from_user").getValue());
            String sender = (String) dataSnapshot.child("from_user").getValue();
            if(sender.equals("system")) {
                messages.setChat_sender_full_name("system", "");
            } else {
                messages.setChat_sender_full_name(getUserNameByID(sender), "");
            }

            messages.setMessage((String) dataSnapshot.child("message").getValue());
            messages.setMessage_type((String) dataSnapshot.child("message_type").getValue());
            messages.setTransaction_time((long) dataSnapshot.child("transaction_time").getValue());
            int is_me = 0;
            if (messages.getFrom_user().equalsIgnoreCase(my_id)) {
                is_me = 1;
            }
            messages.setIs_me(is_me);

            int allUnReadCnt = 0;

            for (DataSnapshot child : dataSnapshot.child("to_user").getChildren()) {
                // The long is turned into text and parsed as an int, so a count outside int range
                // throws and the whole message becomes null.
                int opper = Integer.parseInt("" + (long) child.getValue());

                allUnReadCnt += opper;

                if(child.getKey().equalsIgnoreCase(my_id)) {
                    messages.setMyUnreadMsgCnt(opper);
                }
            }

            messages.setOpperUserUnReadCnt(allUnReadCnt);
            messages.setClient_key((String) dataSnapshot.child("client_key").getValue());
            if(dataSnapshot.hasChild("content_size")) {
                // content_size is stored as a string here, unlike the JSON path, which reads it as
                // a long.
                messages.setContentSize(Long.parseLong((String) dataSnapshot.child("content_size").getValue()));
            }

            // firebase db insert check
            messages.setFirebaseOK(true);

            if(dataSnapshot.hasChild("message_origin")) {
                messages.setOriginFileName((String) dataSnapshot.child("message_origin").getValue());
            }

        } catch (Exception e) {
            LogHelper.e(TAG, "Error getMesageDataFromSnapshot = " + e.getMessage());
            messages = null;
        }

        return messages;
    }

    private void insertNewMessage(DataSnapshot dataSnapshot, String chatRoomKey) {
        LogHelper.e(TAG, "insertNewMessage new message = " + dataSnapshot.getKey());
        ChatMessagesInfo me = getMesageDataFromSnapshot(dataSnapshot, chatRoomKey);
        if(me == null) {
            LogHelper.e(TAG, "Error insertNewMessage is null");
            return;
        }

        long room_create_time = firebaseChatManager.getRoomCreateTime(chatRoomKey);
        // Filtered by the room creation time like the loads. client_key matching is on, so the
        // server copy of my own message replaces its local row.
        if (room_create_time < me.getTransaction_time()) {
            addChatList(me, true);
        }
    }

    private void refreshMessage(DataSnapshot dataSnapshot, String chatRoomKey) {
        dataSnapshot.getKey();
        ChatMessagesInfo newMsgData = getMesageDataFromSnapshot(dataSnapshot, chatRoomKey);
        if(newMsgData == null) {
            LogHelper.e(TAG, "Error refreshMessage");
            return;
        }
        // Only the opponent unread count of the matching row changes.
        refreshChatList(newMsgData);
    }

    public void clearSearchMode() {
        if(adapter != null) {
            adapter.clearSearchMode();
        }
    }

    public void getMessageBySearchKey(String message_key, String keyword) {
        LogHelper.d(TAG, "getMessageBySearchKey msgKey = " + message_key + " , searchWord = " + keyword);
        // Two chained queries: up to 50 messages ending at the hit, with the hit flagged for
        // search, then up to 50 after it. The combined window replaces all rows and the hit's
        // position is reported, while mUpperKey and mDownKey are left at the window's edges so
        // normal paging continues from there.
        getUpper50Msg(message_key, keyword);
    }

    private void getUpper50Msg(final String message_key, final String keyword) {
        searchUpDownList.clear();
        checkRequestMessageAction.clear();

        Firebase SearchMsgRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_ROOMS + roomKey + "/messages");
        SearchMsgRef.orderByKey().endAt(message_key).limitToLast(SEARCH_GET_COUNT).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Cleared and then set to the first kept child, the oldest in the window.
                mUpperKey = "";

                long room_create_time = firebaseChatManager.getRoomCreateTime(roomKey);

                int myCnt = 0;
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    ChatMessagesInfo chatMsg = getMesageDataFromSnapshot(child, roomKey);
                    if(chatMsg == null) {
                        continue;
                    }

                    try {
                        long msgTime = chatMsg.getTransaction_time();

                        if (room_create_time < msgTime) {
                            if(chatMsg.getMessage_key().equalsIgnoreCase(message_key)) {
                                chatMsg.setSearchMode(true);
                                chatMsg.setSearchWord(keyword);
                            }

                            searchUpDownList.add(chatMsg);
                            
                            if(mUpperKey.isEmpty()) {
                                mUpperKey = child.getKey();
                            }

                            myCnt++;
                        }
                    } catch (Exception e) {
                        LogHelper.e(TAG, "error " + e.getMessage());
                    }
                }

                // The count includes the hit itself, so 50 kept messages means older ones may
                // remain.
                if(myCnt != SEARCH_GET_COUNT) {
                    mNoMoreUpperMsg = true;
                } else {
                    mNoMoreUpperMsg = false;
                }

                LogHelper.d(TAG, "mNoMoreUpperMsg = " + mNoMoreUpperMsg);
                // Chained here so the down query appends after the upper results in
                // searchUpDownList.
                getDown50Msg(message_key);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    private void getDown50Msg(final String message_key) {
        LogHelper.d(TAG, "getDown50Msg msgKeyPosition");

        Firebase DownMsgRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_ROOMS + roomKey + "/messages");
        DownMsgRef.orderByKey().startAt(message_key).limitToFirst(SEARCH_GET_COUNT).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The hit is skipped because the upper query already added it. mDownKey ends on
                // the newest message added.
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    ChatMessagesInfo chatMsg = getMesageDataFromSnapshot(child, roomKey);
                    if(chatMsg == null) {
                        continue;
                    }

                    if (chatMsg.getMessage_key().equalsIgnoreCase(message_key)) {
                    } else {
                        searchUpDownList.add(chatMsg);
                        mDownKey = chatMsg.getMessage_key();
                    }
                }

                // 요청한 Down message 가 없을경우
                if((int) dataSnapshot.getChildrenCount() != SEARCH_GET_COUNT) {
                    mNoMoreDownMsg = true;
                } else {
                    mNoMoreDownMsg = false;
                }

                LogHelper.d(TAG, "mNoMoreDownMsg = " + mNoMoreDownMsg);

                // No sort is needed: upper children are already in key order and the down ones
                // follow.
                setChatMessageListUI(searchUpDownList);
                if(chatUIInterface != null) {
                    int msgPosition = adapter.getMsgPosition(message_key);
                    chatUIInterface.notifyGetUpDownMsg(msgPosition);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    /**
     * Posts the message key array, room id, sender id, the Firebase rooms URL and an access token
     * to the server. Only a response that parses as a JSON object removes the row from the
     * adapter; anything else leaves the rows unchanged.
     */
    @Override
    public void deleteChatmessage(final ChatMessagesInfo msg) {
        LogHelper.d(TAG, "ChatManager deleteChatmessage : " + msg.getMessage_key());

        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray.put(msg.getMessage_key());
            jsonObject.put("url", FirebaseAddressUtil.URI_FIREBASE_ROOMS);
            jsonObject.put("from_user", my_id);
            jsonObject.put("room_id", msg.getRoom_key());
            jsonObject.put("msg_id", jsonArray);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e){
            return;
        }

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_DELETE_CHAT_MSG, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    new JSONObject(result);

                    if(adapter != null) {
                        adapter.deleteMessage(msg.getMessage_key());
                    }
                }catch (Exception e){
                    return;
                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * Callbacks to the chat screen, called from Firebase listener callbacks and from this class's
     * forwarding methods.
     */
    public interface ChatUIInterface {
        void notifyCreatedNewRoom(boolean isCreate, String single_chat_key);
        void notifyMultiChatMemberExit(int leftMember);
        void notifySearchChatMsg(ArrayList<ChatSearchInfo> list);
        void updateChatUIList(ChatUtils.UpdateAction action, Object object);
        void notifyGetInitFirstMessage();
        /**
         * msgPosition is the adapter index of the message the page started from.
         */
        void notifyGetDownMessage(int msgPosition);
        void notifyGetUpDownMsg(int msgPosition);
        /**
         * getCnt is the number of older messages added, 0 when none were kept.
         */
        void notifyGetUpperMessage(int getCnt);
        void noitifyChangedTitle(String new_title);
    }
}
