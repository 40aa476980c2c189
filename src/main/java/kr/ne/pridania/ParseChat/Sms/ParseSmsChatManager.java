/*
 * Manages the message list of one SMS chat room stored in Parse "SMS_Messages" records. It loads
 * pages of a room's records, converts each to a ChatMessagesInfo, and lays them out for a
 * ChatAdapter as a flat list. That list starts with an empty placeholder row, and day timeline
 * rows are placed between messages. The initial load, paging to older messages, paging to newer
 * ones and a search window around a hit all rebuild the list through setChatMessageListUI, while
 * mUpperKey, mDownKey and the two no-more flags record where paging stands. A LiveQuery
 * subscription appends created records and refreshes updated ones already seen, and the room
 * manager reports room events and send failures through ParseSmsManagerInterface. roomKey must be
 * set before live messages, search or exit notifications arrive, because those paths compare or
 * query with it.
 */
package kr.ne.pridania.ParseChat.Sms;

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
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter.ChatAdapter;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

import org.json.JSONObject;

/**
 * Registers itself with the shared ParseSmsRoomManager in the constructor, so room callbacks reach
 * this instance until onClosed clears that registration.
 */
public class ParseSmsChatManager implements ParseSmsRoomManager.ParseSmsManagerInterface {
    private final static String TAG = "ParseSmsChatManager";

    /**
     * Page size for normal paging. A page that returns fewer records than this marks that
     * direction as exhausted.
     */
    private static final int ONCE_GET_COUNT = 100;
    /**
     * Size of each half of a search window. The older half includes the hit itself, so it holds up
     * to 50 records including the hit.
     */
    private static final int SEARCH_GET_COUNT = 50;

    private Activity activity;
    private ParseSmsRoomManager parseSmsRoomManager;
    private SMSChatUIInterface chatUIInterface;

    private String roomKey;
    /**
     * The user's own SMS number, read from preferences. A record whose from_user matches it,
     * ignoring case, is treated as sent by me (is_me 1).
     */
    private String smsDN = "";

    /**
     * Non-null only while a subscription is active. setMessagesListen checks it to avoid
     * subscribing twice, and onClosed clears it after unsubscribing.
     */
    private SubscriptionHandling<ParseObject> messageHandling;
    /**
     * Kept so that onClosed can unsubscribe with the same query object that was subscribed.
     */
    private ParseQuery<ParseObject> messageSubscribeQuery;

    /**
     * The flat display list. Index 0 is a placeholder row, followed by messages oldest first with
     * a timeline row before each new day. setChatMessageListUI replaces it with a new object, so
     * the adapter has to be handed the new list through setData.
     */
    private ArrayList<ChatMessagesInfo> chatListInfoList = new ArrayList<>();
    /**
     * Parse object ids of records loaded or created while this manager is active. A live UPDATE
     * for an id not in this set is ignored.
     */
    private HashSet<String> chatMessageKeySet = new HashSet<>();

    private ChatAdapter adapter;

    /**
     * Transaction time in ms of the oldest loaded message. It is the exclusive upper bound of the
     * next older page, and -1 blocks getUpperMessage.
     */
    private long mUpperKey;
    /**
     * Transaction time of the newest message fetched by search or downward paging. A plain initial
     * load leaves it unchanged, and while it is -1 getDownMessage sends no query.
     */
    private long mDownKey;
    /**
     * Collects the older half and then the newer half of a search window, so that both halves can
     * be laid out in a single rebuild.
     */
    private ArrayList<ChatMessagesInfo> searchUpDownList = new ArrayList<>();
    /**
     * True means nothing older remains on the server. Each page result recomputes it from the page
     * size.
     */
    private boolean mNoMoreUpperMsg = true;
    /**
     * False only while a search window does not reach the newest message. In that state
     * addChatList asks the UI to show a popup instead of appending live messages.
     */
    private boolean mNoMoreDownMsg = true;
    /**
     * Anchor times for which a page query has already been sent, so repeated scroll triggers at
     * the same boundary send only one request. Cleared by the initial load and by each new search.
     */
    private HashSet<Long> checkRequestMessageAction = new HashSet<>();

    public ParseSmsChatManager(Activity activity){
        LogHelper.d(TAG, "<<<<<<<<< ParseSmsChatManager >>>>>>>>>");

        mUpperKey = -1;
        mDownKey = -1;
        this.activity = activity;

        // From here on the room manager can call this object's ParseSmsManagerInterface methods.
        parseSmsRoomManager = ParseUserManager.getInstance().getParseSmsRoomManager();
        parseSmsRoomManager.setSmsManagerInterface(this);
        smsDN = SharedPreferenceManager.getMySmsDN(activity);

        mNoMoreUpperMsg = true;
        mNoMoreDownMsg = true;
    }

    /**
     * Ends the subscription and detaches from the room manager. parseSmsRoomManager is null
     * afterwards, so the loading methods, which read the room create time from it, must not run
     * again.
     */
    public void onClosed(){
        LogHelper.d(TAG, "onClosed");
        if( messageSubscribeQuery != null )
        {
            try {
                ParseUserManager.getInstance().getParseLiveQueryClient().unsubscribe(messageSubscribeQuery);
                // Cleared only when unsubscribe succeeds. If it throws, messageHandling stays set
                // and setMessagesListen will still treat the room as subscribed.
                messageHandling = null;
            } catch(Exception e){
                LogHelper.e(TAG, "error onClosed " + e.getMessage());
            }
        }

        if( parseSmsRoomManager != null ) {
            parseSmsRoomManager.setSmsManagerInterface(null);
            parseSmsRoomManager = null;
        }
    }

    /**
     * True when the list reaches the newest message. False while a search window has newer records
     * still on the server.
     */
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
     * The adapter is built once over the current chatListInfoList in SMS chat mode. Later calls
     * reuse it and only attach it to the given ListView.
     */
    public void setUIAdapter(ListView chat_list){

        if( adapter == null) {
            adapter = new ChatAdapter(activity, chatListInfoList);
            adapter.setAdaperChatMode(ChatAdapter.AdapterChatMode.SMS_CHAT);
        }

        chat_list.setAdapter(adapter);
    }

    // 불러온 메시지 목록으로 UI 갱신
    public int setChatMessageListUI(ArrayList<ChatMessagesInfo> list) {
        // Rebuilds the display list from messages sorted oldest first and returns its row count.
        // Example: A (Mon 10:00, X), B (Mon 10:00, X), C (Tue 09:00, Y). At i=0, A and B share
        // day, user and minute, so A is marked sameMinute and, since A is not mine, B is marked
        // sameUser. At i=1, C is on another day, so a timeline row is added after B. The result is
        // [empty, TL, A, B, TL, C] and 6 is returned. Null or empty input returns 0 and leaves the
        // list and adapter untouched.
        if (list == null || list.size() == 0) {
            LogHelper.e(TAG, "Error setChatMessageListUI list size...");
            return 0;
        }

        // A fresh list is always created, and the old size is used only for capacity. Callers that
        // want to keep the current messages must include them in list.
        if (chatListInfoList != null) {
            chatListInfoList = new ArrayList<>(chatListInfoList.size() + list.size());
        } else {
            chatListInfoList = new ArrayList<>(list.size());
        }

        // The placeholder row always occupies index 0, ahead of any timeline row or message.
        ChatMessagesInfo dummy = new ChatMessagesInfo();
        dummy.setIs_emptyMsg();
        chatListInfoList.add(0, dummy);

        // The first message always gets a timeline row for its day.
        insertTimeLine( list.get(0).getTransaction_time());

        // Each pass adds list[i] and, when list[i+1] falls on another day, a timeline row for it.
        // The last element has no successor, so it is appended after the loop.
        int i = 0;

        // Add TimeLine between days
        while( i < list.size() - 1) {
            try {
                if (list.get(i + 1) != null) {

                    ChatMessagesInfo smi = list.get(i);
                    ChatMessagesInfo next = list.get(i + 1);
                    boolean isTimeLine = false;

                    if (smi != null && next != null) {

                        // A timeline row is inserted only when this is false, that is, when the
                        // two times are not judged to be the same day.
                        isTimeLine = ChatUtils.checkSameDAY(smi.getTransaction_time(), next.getTransaction_time());

                        // The grouping flags are set only for consecutive messages from the same
                        // sender in the same minute. sameUser is set on the later message only
                        // when the earlier one is not mine.
                        if (smi.getFrom_user().equalsIgnoreCase(next.getFrom_user())) {

                            boolean isSame = ChatUtils.checkSameMINUTE(smi.getTransaction_time(), next.getTransaction_time());

                            if (isSame == true) {
                                smi.setIs_sameMinute(true);

                                if (smi.getIs_me() == 0) {
                                    next.setIs_sameUser(true);
                                }
                            }
                        }

                        chatListInfoList.add(smi);
                        if (isTimeLine == false) {
                            insertTimeLine(next.getTransaction_time());
                        }
                    } else {
                        LogHelper.e(TAG, "Error setChatMessageListUI before , after null");
                    }
                }

            } catch (Exception e) {
                // An exception on one pair is logged, and the loop continues with the next index.
                LogHelper.e(TAG, "Error setChatMessageListUI " + e.getMessage());
            }

            i++;
        }

        // With a one-element list the loop does not run, and the result is [empty, TL, msg] with
        // size 3.
        chatListInfoList.add(list.get(list.size()-1));

        if( adapter != null ) {
            // Needed because chatListInfoList is now a different object from the one the adapter
            // held.
            adapter.setData(chatListInfoList);
        }

        return chatListInfoList.size();
    }

    /**
     * Appends one message to the end of the shown list. is_updateChatUI is true for live server
     * records and false for local pre-send copies. For a live message of mine, a local copy with
     * the same non-empty client_key is either replaced in place (image, mms and other types, which
     * then return) or deleted (video, file) before the server copy is appended. Appending then
     * checks the day and grouping against the last adapter entry, and inserts after the last entry
     * whose getProgressFinish is true.
     */
    public void addChatList(ChatMessagesInfo newChild, boolean is_updateChatUI){

        // Messages for any other room are dropped before anything changes.
        if( newChild.getRoom_key().equalsIgnoreCase(roomKey) == false ) {
            LogHelper.e(TAG, "Error different UI RoomKey");
            return;
        }

        // A search window does not show the newest messages, so the message is not inserted. The
        // UI gets CHAT_ACTION_ADD_NEED_POPUP instead, and CHAT_ACTION_ADD_CHILD is not sent.
        if( mNoMoreDownMsg == false ) {
            LogHelper.d(TAG, "now middle in chat list");
            if (chatUIInterface != null) {
                chatUIInterface.updateChatUIList(ChatUtils.UpdateAction.CHAT_ACTION_ADD_NEED_POPUP, newChild);
            }
            return;
        }

        // UI에 추가
        if( adapter != null ) {
            // A populated adapter appends to its data. An empty one rebuilds the structure from
            // scratch in the else branch.
            if( adapter.getData() != null && adapter.getCount() != 0 ){
                int insertIndex = 0;

                LogHelper.e(TAG, "addChatList clientKey = "+newChild.getClient_key());

                if( is_updateChatUI == true ) {
                    // 내가 보낸 Message 일 경우 같은 client key의 Pre Data를 교체하거나 삭제한다.
                    if (newChild.getIs_me() == 1) {
                        // Scanning from the end finds the most recent local copy first.
                        for (int i = adapter.getCount()-1 ; i >= 0 ; i--) {
                            ChatMessagesInfo preMyChatInfo = adapter.getItem(i);
                            if (preMyChatInfo.getClient_key() != null && !preMyChatInfo.getClient_key().isEmpty() &&
                                    newChild.getClient_key() != null && !newChild.getClient_key().isEmpty()) {
                                    if (preMyChatInfo.getClient_key().equalsIgnoreCase(newChild.getClient_key())) {
                                        // Replacing keeps the copy's slot, so no timeline or
                                        // grouping is computed for the server version, and the
                                        // early return also skips CHAT_ACTION_ADD_CHILD.
                                        if (newChild.getMessage_type().equalsIgnoreCase("image")) {
                                            LogHelper.e(TAG, "this is my pre image... so delete");
                                            adapter.changeItem(i, newChild);
                                            adapter.notifyDataSetChanged();
                                            return;
                                        } else if (newChild.getMessage_type().equalsIgnoreCase("video")) {
                                            LogHelper.e(TAG, "this is my pre video... so delete");
                                            // Deleting falls through, so the server copy is
                                            // appended below with the normal day and grouping
                                            // checks. The scan continues at lower indexes and
                                            // deletes any further matches.
                                            adapter.deleteItem(i);
                                        } else if (newChild.getMessage_type().equalsIgnoreCase("file")) {
                                            LogHelper.e(TAG, "this is my pre file... so delete");
                                            adapter.deleteItem(i);
                                        } else if (newChild.getMessage_type().equalsIgnoreCase("mms")){
                                            LogHelper.e(TAG, "this is my pre mms... so delete");
                                            adapter.changeItem(i, newChild);
                                            adapter.notifyDataSetChanged();
                                            return;
                                        }else {
                                            LogHelper.e(TAG, "this is my pre message... so delete");
                                            adapter.changeItem(i, newChild);
                                            adapter.notifyDataSetChanged();
                                            return;
                                        }
                                    }
                            }
                        }
                    }
                }

                // The day check and the grouping flags both compare against the adapter's last
                // entry.
                ChatMessagesInfo lastMsg = adapter.getLastData();

                if (lastMsg != null) {

                    // Time Line check & insertTimeLine
                    boolean isTimeLine = ChatUtils.checkSameDAY(lastMsg.getTransaction_time(), newChild.getTransaction_time());

                    // A new day gets a timeline row that carries newChild's time and is added just
                    // before newChild.
                    if( isTimeLine == false ){
                        LogHelper.e(TAG, "updateChatList insertTimeLine");
                        ChatMessagesInfo dateline = new ChatMessagesInfo();
                        dateline.setIs_TimeLine(true);
                        dateline.setTransaction_time(newChild.getTransaction_time());
                        adapter.add(dateline);
                    }

                    if (lastMsg.getFrom_user().equalsIgnoreCase(newChild.getFrom_user())) {
                        boolean isSame = ChatUtils.checkSameMINUTE(lastMsg.getTransaction_time(), newChild.getTransaction_time());

                        if (isSame == true) {
                            lastMsg.setIs_sameMinute(true);

                            if (lastMsg.getIs_me() == 0) {
                                newChild.setIs_sameUser(true);
                            }
                        }
                    }
                }

                // Example: with entries 0..5 where index 3 is the last with getProgressFinish
                // true, newChild goes to index 4, ahead of entries 4 and 5. If no entry qualifies,
                // insertIndex stays 0 and newChild goes to index 1, right after the placeholder.
                int i = adapter.getCount() - 1;
                while(i >= 0){
                    if( adapter.getItem(i).getProgressFinish()){
                        insertIndex = i;
                        break;
                    }
                    i--;
                }

                LogHelper.e(TAG, "addChatList add new one");
                adapter.add(insertIndex+1, newChild);

            }else{
                // Empty adapter: the list is recreated with the placeholder and a timeline row for
                // newChild's day, and newChild is then added through the adapter.
                LogHelper.e(TAG, "Chat message null. create chat array");
                chatListInfoList = new ArrayList<>();

                adapter.setData(chatListInfoList);

                // Adapter Data가 없을 경우 Init..
                ChatMessagesInfo dummy = new ChatMessagesInfo();
                dummy.setIs_emptyMsg();
                chatListInfoList.add(0, dummy);
                insertTimeLine(newChild.getTransaction_time());

                adapter.add(newChild);
            }
        }

        // Reached after an append or a rebuild, and also when no adapter exists. The replace paths
        // have already returned.
        if( chatUIInterface != null) {
            chatUIInterface.updateChatUIList(ChatUtils.UpdateAction.CHAT_ACTION_ADD_CHILD, newChild);
        }
    }

    /**
     * Adds a timeline row to the end of chatListInfoList directly, not through the adapter, so it
     * is meant for use while a list is being built.
     */
    private void insertTimeLine( long first_stamp) {
        ChatMessagesInfo dummy = new ChatMessagesInfo();
        dummy.setIs_TimeLine(true);
        dummy.setTransaction_time(first_stamp);
        chatListInfoList.add(dummy);
    }

    /**
     * Applies a server update to the loaded message with the same key, searching from the end.
     * Counts only rise. Example: to_user_cnt 3 with stored success 1 and fail 0, and an update
     * with success 2 and fail 1. The counts become 2 and 1, their sum equals 3, so firebaseOK and
     * sendFail are set and the confirm list is replaced by the update's. The unread count is
     * always copied. If no key matches, nothing changes.
     */
    public synchronized void refreshChatList(ChatMessagesInfo update_info) {
        try {
            for (int i = chatListInfoList.size() - 1; i >= 0; i--) {
                if (i < 0) {
                    LogHelper.e(TAG, "Error refreshChatList size i < 0");
                    break;
                }

                // Rows without a message key, such as the placeholder and timeline rows built
                // here, are skipped.
                if( chatListInfoList==null || chatListInfoList.get(i) == null ||
                        chatListInfoList.get(i).getMessage_key() == null ) {
                    LogHelper.e(TAG, "Error refreshChatList chatListInfoList is null");
                    continue;
                }

                if (chatListInfoList.get(i).getMessage_key().equalsIgnoreCase(update_info.getMessage_key())) {
                    ChatMessagesInfo cci = chatListInfoList.get(i);
                    cci.setOpperUserUnReadCnt(update_info.getOpperUserUnReadCnt());

                    if (update_info.getIs_me() == 1) {
                        if( cci.getSend_success_cnt() < update_info.getSend_success_cnt() ){
                            cci.setSend_success_cnt(update_info.getSend_success_cnt());
                        }

                        if( cci.getSend_fail_cnt() < update_info.getSend_fail_cnt() ){
                            cci.setSend_fail_cnt(update_info.getSend_fail_cnt());
                        }

                        if( cci.getTo_user_cnt() > 0 ) {
                            if( cci.getTo_user_cnt() == cci.getSend_success_cnt()+cci.getSend_fail_cnt() ) {
                                cci.setFirebaseOK(true);
                                if( cci.getSend_fail_cnt() > 0 ){
                                    cci.setSendFail(true);
                                    cci.clearTo_user_confirm_list();

                                    for( String confirmNumber : update_info.getTo_user_confirm_list() ){
                                        cci.addTo_user_confirm(confirmNumber);
                                    }
                                }
                            }
                        }
                    }
                    // The adapter is refreshed only when a match was found, and then the loop
                    // stops.
                    adapter.setData(chatListInfoList);
                    break;
                }
            }
        }
        catch (Exception e ) {
            LogHelper.e(TAG, "error refreshChatList " + e.getMessage());
        }
    }

    /**
     * Resets paging state and loads the newest page of the room, so the list starts at the live
     * end (mNoMoreDownMsg true). On a query exception nothing is shown and
     * notifyGetInitFirstMessage is not called.
     */
    public void getFirstMsgFromParse(final String room_key) {
        LogHelper.d(TAG, "getFirstMsgFromParse = " + room_key);

        mNoMoreDownMsg = true;
        chatListInfoList.clear();
        searchUpDownList.clear();
        checkRequestMessageAction.clear();
        chatMessageKeySet.clear();

        // Records created before the room's creation time are excluded from every query made here.
        final long roomStartTime = parseSmsRoomManager.getRoomCreateTime(room_key);
        final Date startDate = new Date(roomStartTime);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("SMS_Messages");
        query.whereEqualTo("room_id", room_key)
                .whereGreaterThanOrEqualTo("createdAt", startDate)
                .orderByDescending("createdAt").setLimit(ONCE_GET_COUNT);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e != null) {
                    LogHelper.e(TAG, "error getFirstMsgFromParse " + e.getMessage());
                    return;
                }

                if( objects != null ) {
                    LogHelper.d(TAG, "getFirstMsgFromParse size = "+objects.size());
                    ArrayList<ChatMessagesInfo> UIList = new ArrayList<>(ONCE_GET_COUNT);
                    mUpperKey = -1;

                    // The query returns newest first, and reverse iteration produces the
                    // oldest-first order that setChatMessageListUI expects.
                    for (int i=objects.size()-1 ; i >= 0 ; i--) {
                        ParseObject object = objects.get(i);
                        ChatMessagesInfo info = getMessageDataFromParseObject(object, room_key);

                        if( info != null) {
                            UIList.add(info);
                            chatMessageKeySet.add(object.getObjectId());
                        }
                    }

                    // Example: 100 records mean older ones may exist, so upward paging stays
                    // enabled. 37 records set mNoMoreUpperMsg to true. The raw record count is
                    // used here, not the converted count.
                    if (objects.size() != ONCE_GET_COUNT) {
                        mNoMoreUpperMsg = true;
                    } else {
                        mNoMoreUpperMsg = false;
                    }

                    if(UIList.size() > 0) {
                        // Index 0 is the oldest message after reversal, which makes it the anchor
                        // for the next older page.
                        mUpperKey = UIList.get(0).getTransaction_time();
                    }

                    LogHelper.e(TAG, "======== mNoMoreUpperMsg "+mNoMoreUpperMsg);
                    // An empty UIList returns 0 without touching the adapter, and chatListInfoList
                    // stays as cleared above.
                    setChatMessageListUI(UIList);

                    if (chatUIInterface != null) {
                        chatUIInterface.notifyGetInitFirstMessage();
                    }
                } else {
                    LogHelper.e(TAG, "getFirstMsgFromParse objects is null");
                    if (chatUIInterface != null) {
                        chatUIInterface.notifyGetInitFirstMessage();
                    }
                }
            }
        });
    }

    /**
     * Returns false without querying when there is no anchor, nothing older remains, or this
     * anchor was already requested. Otherwise it returns true, and notifyGetUpperMessage later
     * reports how many older messages were added, or 0 on error or a null result.
     */
    public boolean getUpperMessage(final String room_key) {
        if( mUpperKey == -1){
            LogHelper.e(TAG, "mUpperKey is "+mUpperKey);
            return false;
        }

        if (mNoMoreUpperMsg == true){
            return false;
        }

        if( checkRequestMessageAction.contains(mUpperKey) ){
            return false;
        }
        checkRequestMessageAction.add(mUpperKey);

        final long roomStartTime = parseSmsRoomManager.getRoomCreateTime(room_key);
        final Date startDate = new Date(roomStartTime);
        final Date baseDate = new Date(mUpperKey);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("SMS_Messages");
        // The window runs from room creation up to, but not including, the current oldest message,
        // newest first and at most 100 records.
        query.whereEqualTo("room_id", room_key)
                .whereGreaterThanOrEqualTo("createdAt", startDate)
                .whereLessThan("createdAt", baseDate)
                .orderByDescending("createdAt").setLimit(ONCE_GET_COUNT);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e != null) {
                    LogHelper.e(TAG, "error getUpperMessage " + e.getMessage());
                    if (chatUIInterface != null) {
                        chatUIInterface.notifyGetUpperMessage(0);
                    }

                    return;
                }

                if( objects != null ) {
                    // The older page goes first and the already loaded messages follow, so the
                    // whole list is rebuilt in order with timeline rows recomputed across the
                    // join.
                    ArrayList<ChatMessagesInfo> UIList = new ArrayList<>(objects.size()+chatListInfoList.size());

                    int resultCount = 0;
                    // If the page converts nothing, mUpperKey stays -1 and later upward requests
                    // are refused.
                    mUpperKey = -1;

                    for (int i=objects.size()-1 ; i >= 0 ; i--) {
                        ParseObject object = objects.get(i);
                        ChatMessagesInfo info = getMessageDataFromParseObject(object, room_key);

                        if( info != null ) {
                            UIList.add(info);
                            resultCount++;
                            chatMessageKeySet.add(object.getObjectId());
                        }
                    }

                    if (objects.size() != ONCE_GET_COUNT) {
                        mNoMoreUpperMsg = true;
                    } else {
                        mNoMoreUpperMsg = false;
                    }

                    if(UIList.size() > 0) {
                        mUpperKey = UIList.get(0).getTransaction_time();
                    }

                    LogHelper.e(TAG, "======== mNoMoreUpperMsg "+mNoMoreUpperMsg);

                    // Placeholder and timeline rows are dropped because setChatMessageListUI
                    // creates them again.
                    for(int i=0 ; i < chatListInfoList.size() ; i++) {
                        if( chatListInfoList.get(i).getIs_emptyMsg() == false &&
                                chatListInfoList.get(i).is_TimeLine() == false ) {
                            UIList.add(chatListInfoList.get(i));
                        }
                    }

                    setChatMessageListUI(UIList);

                    if (chatUIInterface != null) {
                        chatUIInterface.notifyGetUpperMessage(resultCount);
                    }
                } else {
                    LogHelper.e(TAG, "getUpperMessage objects is null");
                    if (chatUIInterface != null) {
                        chatUIInterface.notifyGetUpperMessage(0);
                    }
                }
            }
        });
        return true;
    }

    /**
     * Used after a search to page toward newer messages. It fetches up to 100 records strictly
     * after mDownKey, oldest first, with no room-creation bound, and appends them after the loaded
     * messages. The guards and the true/false return work as in getUpperMessage. On success
     * notifyGetDownMessage receives the adapter position of the previous bottom message. On an
     * exception or a null result, chatListInfoList.size() - 1 is reported through
     * notifyGetUpperMessage instead.
     */
    public boolean getDownMessage(final String room_key){
        if( mDownKey == -1 ){
            return false;
        }

        if( mNoMoreDownMsg == true ){
            return false;
        }

        if( checkRequestMessageAction.contains(mDownKey) ){
            return false;
        }

        checkRequestMessageAction.add(mDownKey);

        LogHelper.e(TAG, "getDownMessage baseDownKey "+mDownKey);
        Date baseDate = new Date(mDownKey);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("SMS_Messages");
        query.whereEqualTo("room_id", room_key)
                .whereGreaterThan("createdAt", baseDate)
                .orderByAscending("createdAt").setLimit(ONCE_GET_COUNT);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e != null) {
                    LogHelper.e(TAG, "error ParseException getDownMessage " + e.getMessage());

                    if (chatUIInterface != null) {
                        chatUIInterface.notifyGetUpperMessage(chatListInfoList.size() - 1);
                    }
                    return;
                }

                if( objects != null ) {
                    // Captured before the loop below moves mDownKey forward, so the UI can locate
                    // the former bottom message.
                    final long oldBaseDownKey = mDownKey;
                    ArrayList<ChatMessagesInfo> UIList = new ArrayList<>(objects.size()+chatListInfoList.size());

                    for(int i=0 ; i < chatListInfoList.size() ; i++) {
                        if( chatListInfoList.get(i).getIs_emptyMsg() == false &&
                                chatListInfoList.get(i).is_TimeLine() == false ) {
                            UIList.add(chatListInfoList.get(i));
                        }
                    }

                    for (ParseObject object : objects) {
                        ChatMessagesInfo info = getMessageDataFromParseObject(object, room_key);
                        if( info == null ) {
                            continue;
                        }
                        // Records arrive oldest first, so the last assignment leaves the newest
                        // transaction time.
                        mDownKey = info.getTransaction_time();
                        UIList.add(info);
                        chatMessageKeySet.add(object.getObjectId());
                    }

                    // Once a page comes back short, mNoMoreDownMsg becomes true and addChatList
                    // starts appending live messages again.
                    if (objects.size() != ONCE_GET_COUNT) {
                        mNoMoreDownMsg = true;
                    } else {
                        mNoMoreDownMsg = false;
                    }

                    LogHelper.d(TAG, "mNoMoreDownMsg = "+mNoMoreDownMsg);
                    setChatMessageListUI(UIList);

                    if (chatUIInterface != null) {
                        int position = adapter.getMsgPosition(oldBaseDownKey);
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
     * Subscribes once to creates and updates of the room's records since room creation. LiveQuery
     * events are handed to the UI thread before they touch the list.
     */
    public void setMessagesListen(final String room_key){
        LogHelper.d(TAG, "setMessagesListen roomKey = "+room_key);

        if( messageHandling != null )
        {
            LogHelper.d(TAG, "Already setMessagesListen " + room_key);
            return;
        }

        if(ParseUserManager.getInstance().getParseLiveQueryClient() == null) {
            LogHelper.d(TAG, "can not setMessagesListen, because getParseLiveQueryClient is null");
            return;
        }

        messageSubscribeQuery = ParseQuery.getQuery("SMS_Messages");
        messageSubscribeQuery.whereEqualTo("room_id", room_key);

        // If reading the create time throws, the bound stays at 0, the start of epoch time, so the
        // subscription covers every record of the room.
        long roomStartTime = 0;

        try {
            roomStartTime = parseSmsRoomManager.getRoomCreateTime(room_key);
        } catch (Exception e) {
            LogHelper.e(TAG, "error setMessagesListen : "+ e.getMessage());
        }

        final Date startDate = new Date(roomStartTime);

        messageSubscribeQuery.whereGreaterThanOrEqualTo("createdAt", startDate);

        // Once messageHandling is set, later calls return early until onClosed clears it.
        messageHandling = ParseUserManager.getInstance().getParseLiveQueryClient()
                .subscribe(messageSubscribeQuery);

        messageHandling.handleEvents(new SubscriptionHandling.HandleEventsCallback<ParseObject>() {
            @Override
            public void onEvents(ParseQuery<ParseObject> query, SubscriptionHandling.Event event, final ParseObject object) {
                if (event == SubscriptionHandling.Event.CREATE) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogHelper.e(TAG, "message added = " + object.getObjectId());
                            // The id is recorded before insertNewMessage, so it stays in the set
                            // even when insertNewMessage drops the record for predating the room.
                            chatMessageKeySet.add(object.getObjectId());
                            insertNewMessage(object, room_key);
                        }
                    });
                } else if (event == SubscriptionHandling.Event.UPDATE) {
                    // Updates are applied only to records that were loaded or created during this
                    // session.
                    if( chatMessageKeySet.contains(object.getObjectId())){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LogHelper.e(TAG, "message updated = " + object.getObjectId());
                                refreshMessage(object, room_key);
                            }
                        });
                    } else {
                        LogHelper.d(TAG, "no UI chat list info. so do not update");
                    }
                }
            }
        });
    }

    /**
     * Converts one record into a ChatMessagesInfo, and returns null if reading any required field
     * throws. The sender name is "system", the app name (with the admin flag) for "admin",
     * "name(number)" when a contact matches, or the bare number otherwise. For my messages,
     * delivery counts from to_user_cnt, send_success_cnt and send_fail_cnt decide firebaseOK and
     * sendFail. Other users' messages are always firebaseOK.
     */
    private ChatMessagesInfo getMessageDataFromParseObject(ParseObject record, String room_key){

        ChatMessagesInfo info = new ChatMessagesInfo();

        try {
            info.setRoom_key(room_key);
            info.setMessage_key(record.getObjectId());
            // Default used when the record has no from_user field.
            String from_user = "unKnown";
            if( record.has("from_user") ) {
                from_user = record.getString("from_user");
            }
            info.setFrom_user(from_user);

            // Sender Name Setting
            if (from_user.equals("system") == true) {
                info.setChat_sender_full_name("system", "");
            } else if (from_user.equals("admin") == true) {
                info.setChat_sender_full_name(activity.getString(R.string.app_name), "");
                info.setAdminMsg(true);
            } else {

                String findName = ManageAllContactInfo.getInstance(activity).getNameFromNumberToNameHashMap(from_user);
                if( findName == null || findName.isEmpty() ){
                    info.setChat_sender_full_name(from_user, "");
                } else{
                    info.setChat_sender_full_name(findName+"("+from_user+")", "");
                }
            }

            info.setMessage(record.getString("message"));
            info.setMessage_type(record.getString("message_type"));
            // createdAt in ms becomes the transaction time, which also serves as the paging anchor
            // and as the search key matched by getUpper50Msg.
            info.setTransaction_time(record.getCreatedAt().getTime());
            info.setIs_me(info.getFrom_user().equalsIgnoreCase(smsDN) == true ? 1 : 0);
            info.setOpperUserUnReadCnt(0);
            info.setClient_key(record.getString("client_key"));

            ArrayList<ChatMessagesInfo.MMSAttachInfo> attachInfoList = new ArrayList<>();

            // Attachments sit in fixed slots message_attach1 to message_attach10. Missing slots
            // are skipped, and a malformed slot is dropped on its own without failing the record.
            for( int i = 1 ; i <= 10 ; i++ ) {
                String attachKey = "message_attach"+i;
                if( record.has(attachKey) ) {
                    try {
                        JSONObject smsAttachInfo = record.getJSONObject(attachKey);
                        if (smsAttachInfo != null) {
                            ChatMessagesInfo.MMSAttachInfo attachInfo = new ChatMessagesInfo.MMSAttachInfo();
                            attachInfo.origin_name= smsAttachInfo.getString("origin_name");
                            attachInfo.upload_path= smsAttachInfo.getString("upload_path");
                            attachInfo.type = smsAttachInfo.getString("type");
                            attachInfo.upload_file = smsAttachInfo.getString("upload_file");
                            attachInfoList.add(attachInfo);
                        }
                    } catch (Exception e) {}
                }
            }

            info.setMmsAttachInfos(attachInfoList);

            // Empty when the record has no callback_no.
            String callbackNumber =  (record.has("callback_no") ? record.getString("callback_no") : "");
            info.setSmsChangedSendNumber(callbackNumber);

            if (info.getIs_me() == 1) {

                // The -1 defaults mark fields that are missing. Example: to_user_cnt 2 and success
                // 1 with no fail field gives 1 + (-1) = 0, which is not 2, so firebaseOK stays
                // unset.
                int totalSendCnt = -1;
                try {
                    if( record.has("to_user_cnt")) {
                        totalSendCnt = record.getInt("to_user_cnt");
                        info.setTo_user_cnt(totalSendCnt);
                    }
                }  catch (Exception e) {}

                int successCnt = -1;
                try {
                    if( record.has("send_success_cnt")) {
                        successCnt = record.getInt("send_success_cnt");
                        info.setSend_success_cnt(successCnt);
                    }
                }catch (Exception e) {}

                int failCnt = -1;
                try {
                    if( record.has("send_fail_cnt")) {
                        failCnt = record.getInt("send_fail_cnt");
                        info.setSend_fail_cnt(failCnt);
                    }
                }catch (Exception e) {}

                try {
                    if( record.has("to_user_confirm")) {
                        List<String> confirms = record.getList("to_user_confirm");
                        for (String confirm : confirms) {
                            info.addTo_user_confirm(confirm);
                        }
                    }
                }catch (Exception e){}

                // Example: to_user_cnt 2, success 1, fail 1 sums to 2, so firebaseOK and sendFail
                // are both set. A missing or non-positive to_user_cnt counts as done.
                if( totalSendCnt > 0) {
                    if( totalSendCnt == successCnt+failCnt ){
                    info.setFirebaseOK(true);
                        if (failCnt > 0 ) {
                            info.setSendFail(true);
                        }
                    }
                } else {
                    info.setFirebaseOK(true);
                }

            } else{
                info.setFirebaseOK(true);
            }

        } catch (Exception e) {
            LogHelper.e(TAG, "Error getMesageDataFromSnapshot = " + e.getMessage());
            return null;
        }

        return info;
    }

    /**
     * Live CREATE path. The record is appended only when it was created strictly after the room's
     * creation time. Conversion or append errors are logged and the record is dropped.
     */
    private void insertNewMessage(ParseObject object, final String room_key)
    {
        try {
            LogHelper.e(TAG, "insertNewMessage new message = " + object.getObjectId());

            final ChatMessagesInfo info = getMessageDataFromParseObject(object, room_key);

            if( info == null ){
                LogHelper.e(TAG, "Error insertNewMessage is null");
                return;
            }

            long roomCreateTime = parseSmsRoomManager.getRoomCreateTime(room_key);
            if( roomCreateTime < info.getTransaction_time() ) {
                addChatList(info, true);
            }
        } catch (Exception e ) {
            LogHelper.e(TAG, "error insertNewMessage " + e.getMessage());
        }
    }

    /**
     * Live UPDATE path. refreshChatList resets the adapter data itself, so no UI callback is sent
     * here.
     */
    private void refreshMessage(ParseObject object, String room_key) {
        ChatMessagesInfo info = getMessageDataFromParseObject(object, room_key);
        if( info == null ){
            LogHelper.e(TAG, "Error refreshMessage");
            return;
        }

        refreshChatList(info);
    }

    /**
     * Only the adapter's search state is cleared. The loaded window, mNoMoreDownMsg and the paging
     * anchors stay as they are.
     */
    public void clearSearchMode() {
        if( adapter != null ){
            adapter.clearSearchMode();
        }
    }

    /**
     * Entry point for jumping to a search hit identified by its transaction time. The older half
     * and then the newer half are fetched in sequence, and the hit's position arrives through
     * notifyGetUpDownMsg.
     */
    public void getMessageBySearchTransactionTime(final long msgKey, final String searchWord) {
        LogHelper.d(TAG, "getMessageBySearchTransactionTime msgKey = "+msgKey+ " , searchWord = "+searchWord);
        getUpper50Msg(msgKey, searchWord);
    }

    /**
     * Starts a new search window. It clears the window and the request set, then fetches up to 50
     * records from room creation up to and including msgKey, newest first. When a query error or
     * null result occurs, the current list stays and the UI gets the hit's position in the
     * existing adapter.
     */
    private void getUpper50Msg(final long msgKey, final String searchWord) {

        searchUpDownList.clear();
        checkRequestMessageAction.clear();

        final long roomStartTime = parseSmsRoomManager.getRoomCreateTime(roomKey);
        final Date startDate = new Date(roomStartTime);
        final Date msgBaseDate = new Date(msgKey);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("SMS_Messages");
        query.whereEqualTo("room_id", roomKey)
                .whereGreaterThanOrEqualTo("createdAt", startDate)
                .whereLessThanOrEqualTo("createdAt", msgBaseDate)
                .orderByDescending("createdAt").setLimit(SEARCH_GET_COUNT);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e != null) {
                    LogHelper.e(TAG, "error ParseException getUpper50Msg " + e.getMessage());
                    if (chatUIInterface != null) {
                        int position = adapter.getMsgPosition(msgKey);
                        chatUIInterface.notifyGetUpDownMsg(position);
                    }

                    return;
                }

                if( objects != null ) {
                    mUpperKey = -1;

                    int resultCnt = 0;
                    // Reversal puts the window oldest first. The first record kept is therefore
                    // the oldest, and it becomes mUpperKey.
                    for (int i=objects.size()-1 ; i >= 0 ; i--) {
                        ParseObject object = objects.get(i);
                        ChatMessagesInfo info = getMessageDataFromParseObject(object, roomKey);

                        if( info != null ) {

                            // The hit is matched by time, so any record with the same createdAt in
                            // ms is also flagged with the search word.
                            if( info.getTransaction_time() == msgKey ){
                                info.setSearchMode(true);
                                info.setSearchWord(searchWord);
                            }

                            searchUpDownList.add(info);
                            chatMessageKeySet.add(object.getObjectId());

                            if( mUpperKey == -1 ){
                                mUpperKey = info.getTransaction_time();
                            }

                            resultCnt++;
                        }
                    }

                    // Counts converted records rather than raw ones. Example: 50 records with one
                    // failing conversion give resultCnt 49, so mNoMoreUpperMsg becomes true.
                    if (resultCnt != SEARCH_GET_COUNT) {
                        mNoMoreUpperMsg = true;
                    } else {
                        mNoMoreUpperMsg = false;
                    }

                    LogHelper.d(TAG, "mNoMoreUpperMsg = " + mNoMoreUpperMsg);
                    // The newer half is requested only after this half finishes, so
                    // searchUpDownList holds the older records first.
                    getDown50Msg(msgKey);
                } else {
                    LogHelper.e(TAG, "getUpper50Msg objects is null");
                    if (chatUIInterface != null) {
                        int position = adapter.getMsgPosition(msgKey);
                        chatUIInterface.notifyGetUpDownMsg(position);
                    }
                }
            }
        });
    }

    /**
     * Fetches up to 50 records strictly after msgKey, oldest first, appends them to the window and
     * lays out the whole window. A full page leaves mNoMoreDownMsg false, which keeps live
     * messages out of the list until downward paging reaches the end.
     */
    private void getDown50Msg(final long msgKey) {
        LogHelper.d(TAG, "getDown50Msg msgKeyPosition");
        Date baseDate = new Date(msgKey);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("SMS_Messages");
        query.whereEqualTo("room_id", roomKey)
                .whereGreaterThan("createdAt", baseDate)
                .orderByAscending("createdAt").setLimit(SEARCH_GET_COUNT);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e != null) {
                    LogHelper.e(TAG, "error ParseException getDown50Msg " + e.getMessage());
                    if (chatUIInterface != null) {
                        int position = adapter.getMsgPosition(msgKey);
                        chatUIInterface.notifyGetUpDownMsg(position);
                    }

                    return;
                }

                if( objects != null ) {

                    for (ParseObject object : objects) {
                        ChatMessagesInfo info = getMessageDataFromParseObject(object, roomKey);
                        if( info == null ) {
                            continue;
                        }
                        searchUpDownList.add(info);
                        // Records arrive oldest first, so mDownKey ends at the newest record in
                        // the window.
                        mDownKey = info.getTransaction_time();
                        chatMessageKeySet.add(object.getObjectId());
                    }

                    if (objects.size() != SEARCH_GET_COUNT) {
                        mNoMoreDownMsg = true;
                    } else {
                        mNoMoreDownMsg = false;
                    }

                    LogHelper.d(TAG, "mNoMoreDownMsg = " + mNoMoreDownMsg);
                    // If both halves came back empty, this returns 0 and the previous list stays
                    // on screen.
                    setChatMessageListUI(searchUpDownList);

                    if (chatUIInterface != null) {
                        int position = adapter.getMsgPosition(msgKey);
                        chatUIInterface.notifyGetUpDownMsg(position);
                    }
                } else {
                    LogHelper.e(TAG, "getDown50Msg objects is null");
                    if (chatUIInterface != null) {
                        int position = adapter.getMsgPosition(msgKey);
                        chatUIInterface.notifyGetUpDownMsg(position);
                    }
                }
            }
        });
    }

    /**
     * Marks the first message of mine with a matching client key as failed and refreshes the
     * adapter on the calling thread. The failure code and text are then posted to the UI thread.
     */
    private void messageSendErrorHandler(final String clientKey, final int errorCode, final String result) {
        LogHelper.d(TAG, "messageSendErrorHandler "+clientKey);
        for( ChatMessagesInfo info : chatListInfoList ){
            if( info.getIs_me() != 1 ){ // 내가 보낸 메세지가 아니면 그냥 넘김.
                continue;
            }

            if( info.getClient_key() != null && info.getClient_key().equalsIgnoreCase(clientKey) ){
                LogHelper.d(TAG, "messageSendErrorHandler found the Fail message "+clientKey);
                info.setSendFail(true);
                adapter.notifyDataSetChanged();
                break;
            }
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if( chatUIInterface != null) {
                    chatUIInterface.notifyMessageSendFail(errorCode, result);
                }
            }
        });
    }

    // ParseSmsManagerInterface 구현부.
    @Override
    public void notifyCreatedNewRoom(final boolean result, final String room_key) {
        // UI thread에서 처리.
        activity.runOnUiThread(new Runnable() {
            // Forwards the room-creation result and key unchanged, on the UI thread.
            @Override
            public void run() {
                if( chatUIInterface != null) {
                    chatUIInterface.notifyCreatedNewRoom(result, room_key);
                }
            }
        });

    }

    /**
     * Notifications for other rooms are ignored. For this room the UI receives
     * CHAT_ACTION_SINGLE_OPP_USER_EXIT with null data.
     */
    @Override
    public void notifySingleChatExitUser(final String exit_room_key) {
        if( roomKey.equals(exit_room_key) == false ){
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (chatUIInterface != null) {
                    chatUIInterface.updateChatUIList(ChatUtils.UpdateAction.CHAT_ACTION_SINGLE_OPP_USER_EXIT, null);
                }
            }
        });
    }

    /**
     * Only the new member count of this room is passed on, on the UI thread.
     */
    @Override
    public void notifyMultiChatMemberExit(String exit_room_key, final int member_count) {
        if( roomKey.equals(exit_room_key) == false ){
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( chatUIInterface != null) {
                    chatUIInterface.notifyMultiChatMemberExit(member_count);
                }
            }
        });
    }

    /**
     * Removal of the current room closes this manager as onClosed does. The UI is not told, and
     * other rooms are ignored.
     */
    @Override
    public void notifyRoomRemoved(String exit_room_key) {
        if( exit_room_key.equals(roomKey) ){
            onClosed();
        }
    }

    /**
     * Only the client key, error code and result are passed on, so msgFailMode has no effect here.
     */
    @Override
    public void notifyMessageSendFail(String clientKey, int msgFailMode, int errorCode, String result){
        messageSendErrorHandler(clientKey, errorCode, result);
    }

    /**
     * Shows a local copy before the server confirms it. is_updateChatUI is false, so no replace
     * scan runs. The later live CREATE with the same client key replaces or removes this copy.
     */
    @Override
    public void notifyPreUIUpdate(ChatMessagesInfo newChild) {
        LogHelper.d(TAG, "notifyPreUIUpdate");
        addChatList(newChild, false);
    }

    /**
     * Search results are passed on unchanged on the calling thread, with no switch to the UI
     * thread.
     */
    @Override
    public void notifySearchChatMsg(ArrayList<ChatSearchInfo> search_chat_list){
        if( chatUIInterface != null) {
            chatUIInterface.notifySearchChatMsg(search_chat_list);
        }
    }

    /**
     * Callbacks through which this manager reports results and room events to the chat screen.
     * Each call is made only when an implementation has been set.
     */
    public interface SMSChatUIInterface {
        void notifyCreatedNewRoom(boolean result, String room_key);
        void notifyGetInitFirstMessage();
        /**
         * resultCount is the number of older messages added by upward paging, or 0 on error or a
         * null result.
         */
        void notifyGetUpperMessage(int resultCount);
        /**
         * position is the adapter index of the search hit after the window is laid out, or its
         * index in the current list when a query fails.
         */
        void notifyGetUpDownMsg(int position);
        /**
         * position is the adapter index of the message that was at the bottom before the newer
         * page was appended.
         */
        void notifyGetDownMessage(int position);
        void notifyMultiChatMemberExit(int member_count);
        void updateChatUIList(ChatUtils.UpdateAction action, Object updateData);
        void notifyMessageSendFail(int errorCode, String result);
        void notifySearchChatMsg(ArrayList<ChatSearchInfo> search_chat_list);
    }
}
