/*
 * Keeps one in-memory list of a conference room's messages, shared with a ChatAdapter, and fills
 * it from Firebase in pages ordered by message key. getFirstMessages loads the newest page and
 * getUpperMessage prepends older ones. getMessageBySearchKey replaces the list with the messages
 * around one key, after which getDownMessage appends newer pages until a short page sets
 * noMoreDownMsg. Every page and live change is parsed on the Firebase callback and applied to the
 * list through a main-looper Handler. setMessagesListen starts at the last key then shown, so it
 * belongs after the first load; onClosed detaches both the listener and the FirebaseChatManager
 * callback.
 */
package kr.ne.pridania.MainMenuUI.VideoConference;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatSearchInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseChat.FirebaseChatManager;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter.ChatAdapter;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.db.DBManager;

/**
 * The messages of one Firebase conference chat room (ROOMS/<key>/messages) for
 * ConferenceChatFragment: pages of 100 by key, older and newer pages, a search jump, the live
 * new-message listener and read marks. Room changes and search results come from
 * FirebaseChatManager. (ParseConferenceChatManager is the Parse counterpart.)
 */
public class ConferenceChatManager implements FirebaseChatManager.ChatManagerInterface, ChatAdapter.ReadMessageCallback {
    /**
     * Page size. The up and down queries ask for one more than this because endAt/startAt include
     * the boundary key itself, which is then dropped from the result.
     */
    private static final int PAGE = 100;

    /**
     * Callbacks to the chat screen. Page and live-list callbacks arrive on the main looper; the
     * room callbacks relayed from FirebaseChatManager arrive on whatever thread that manager calls
     * from, except the search results, which are posted.
     */
    public interface ChatUIInterface {
        void updateChatUIList(ChatUtils.UpdateAction action, Object data);

        void notifyGetInitFirstMessage();

        void notifyGetUpperMessage(int messageAddCnt);

        void notifyGetDownMessage(int msgKeyPosition);

        void notifyGetUpDownMsg(int msgKeyPosition);

        void notifySearchChatMsg(ArrayList<ChatSearchInfo> list);

        void notifyMultiChatMemberExit(int memberCnt);

        void notifyCheckChangedMyUnreadMsgCnt();

        void noitifyChangedTitle(String newTitle);
    }

    private final Context context;
    private final FirebaseChatManager firebaseChatManager;
    /**
     * Every chatList change from a Firebase callback is posted here, so the list and adapter are
     * changed on the main thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Oldest message first. The same list object is handed to the adapter, so it is only mutated,
     * never replaced.
     */
    private final ArrayList<ChatMessagesInfo> chatList = new ArrayList<>();
    private final String myId;
    private ChatUIInterface chatUIInterface;
    private ChatAdapter adapter;
    private String roomKey;
    private boolean onlyVoiceChat;
    /**
     * True when the room's newest message is in chatList. It is false only after a search jump,
     * until a short down page arrives, and it decides whether live messages are appended or only
     * announced.
     */
    private boolean noMoreDownMsg = true;
    /**
     * Kept so that removeListen can detach exactly the listener that was attached.
     */
    private Query liveQuery;
    private ChildEventListener liveListener;

    /**
     * Registers this object as the video-chat callback of the shared FirebaseChatManager; onClosed
     * clears that registration.
     */
    public ConferenceChatManager(Context context) {
        this.context = context;
        firebaseChatManager = FirebaseChatManager.getInstance(context);
        firebaseChatManager.video_setChatManagerInterface(this);
        myId = DBManager.getInstance(context).selectUserInfo().user_id;
    }

    public void setRoomKey(String roomKey) {
        this.roomKey = roomKey;
    }

    public void setChatUIInterface(ChatUIInterface chatUIInterface) {
        this.chatUIInterface = chatUIInterface;
    }

    public void setOnlyVoiceChatMode(boolean mode) {
        onlyVoiceChat = mode;
    }

    public boolean isNoMoreDownMsg() {
        return noMoreDownMsg;
    }

    /**
     * The adapter is built once; later calls only attach it to the given ListView.
     * setOnlyVoiceChatMode must come before the first call, since the outside text colour is
     * chosen only at creation.
     */
    public void setUIAdapter(ListView listView) {
        if (adapter == null) {
            adapter = new ChatAdapter(context, chatList);
            adapter.setAdaperChatMode(ChatAdapter.AdapterChatMode.VIDEO_CHAT);
            adapter.setReadMessageCallback(this);
            if (!onlyVoiceChat) adapter.setOutSideTextColor(R.color.white);
        }
        if (listView != null) listView.setAdapter(adapter);
    }

    private Firebase messagesRef(String key) {
        return new Firebase(FirebaseAddressUtil.URI_FIREBASE_ROOMS + key + "/messages");
    }

    /**
     * Builds one message from its snapshot fields. A missing from_user or message becomes the text
     * "null" through String.valueOf, a missing message_type becomes "text", and a non-numeric
     * transaction_time becomes 0.
     */
    private ChatMessagesInfo parse(DataSnapshot msg) {
        ChatMessagesInfo info = new ChatMessagesInfo();
        info.setRoom_key(roomKey);
        info.setMessage_key(msg.getKey());
        String from = String.valueOf(msg.child("from_user").getValue());
        info.setFrom_user(from);
        info.setIs_me(from.equals(myId) ? 1 : 0);
        info.setChat_sender_full_name(ManageAllContactInfo.getInstance(context).getUserNameByID(from), "");
        info.setMessage(String.valueOf(msg.child("message").getValue()));
        Object type = msg.child("message_type").getValue();
        info.setMessage_type(type == null ? "text" : String.valueOf(type));
        Object time = msg.child("transaction_time").getValue();
        info.setTransaction_time(time instanceof Number ? ((Number) time).longValue() : 0);
        info.setClient_key((String) msg.child("client_key").getValue());
        int unread = 0;
        // to_user holds one unread count per recipient. Their sum goes to OpperUserUnReadCnt and
        // the entry under myId goes to MyUnreadMsgCnt; for example, {a:1, me:0, b:1} gives 2 and
        // 0.
        for (DataSnapshot to : msg.child("to_user").getChildren()) {
            int cnt = to.getValue() instanceof Number ? ((Number) to.getValue()).intValue() : 0;
            unread += cnt;
            if (to.getKey().equals(myId)) info.setMyUnreadMsgCnt(cnt);
        }
        info.setOpperUserUnReadCnt(unread);
        info.setFirebaseOK(true);
        return info;
    }

    /** Messages of the snapshot after the room's create time, with time lines between days. */
    private ArrayList<ChatMessagesInfo> parsePage(DataSnapshot snapshot) {
        // Messages stamped before the room's create time are skipped here and in the live listener
        // alike.
        long createTime = firebaseChatManager.video_getRoomCreateTime(roomKey);
        ArrayList<ChatMessagesInfo> list = new ArrayList<>();
        for (DataSnapshot msg : snapshot.getChildren()) {
            ChatMessagesInfo info = parse(msg);
            if (info.getTransaction_time() < createTime) continue;
            if (!list.isEmpty()) {
                ChatMessagesInfo prev = list.get(list.size() - 1);
                // The first kept message of a page never gets these flags set. Each later one gets
                // a day line when its day differs from the previous kept message, and is marked
                // same-minute when it has the same sender within the same minute.
                info.setIs_TimeLine(!ChatUtils.checkSameDAY(prev.getTransaction_time(), info.getTransaction_time()));
                info.setIs_sameMinute(prev.getFrom_user().equals(info.getFrom_user())
                        && ChatUtils.checkSameMINUTE(prev.getTransaction_time(), info.getTransaction_time()));
            }
            list.add(info);
        }
        return list;
    }

    /**
     * Does one single read. Parsing runs on the Firebase callback, and the result is posted to the
     * main thread. A cancelled read delivers an empty page, so the callers still run and add
     * nothing.
     */
    private void loadPage(Query query, final PageResult result) {
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                final ArrayList<ChatMessagesInfo> page = parsePage(snapshot);
                uiHandler.post(() -> result.done(page));
            }

            @Override
            public void onCancelled(FirebaseError error) {
                uiHandler.post(() -> result.done(new ArrayList<ChatMessagesInfo>()));
            }
        });
    }

    private interface PageResult {
        void done(ArrayList<ChatMessagesInfo> page);
    }

    /**
     * limitToLast takes the newest page, so the list ends at the room's newest message and
     * noMoreDownMsg is true.
     */
    public void getFirstMessages(String key) {
        roomKey = key;
        loadPage(messagesRef(key).orderByKey().limitToLast(PAGE), page -> {
            chatList.clear();
            chatList.addAll(page);
            noMoreDownMsg = true;
            if (adapter != null) adapter.notifyDataSetChanged();
            if (chatUIInterface != null) chatUIInterface.notifyGetInitFirstMessage();
        });
    }

    /** Loads the page before the first message shown; false when there is nothing to load. */
    public boolean getUpperMessage(String key) {
        if (chatList.isEmpty()) return false;
        final String firstKey = chatList.get(0).getMessage_key();
        // endAt(firstKey) includes the message already shown, hence PAGE + 1. If 101 come back,
        // the last one is dropped and 100 are prepended; if only 30 older exist, 31 come back and
        // 30 are prepended. The count lets the screen keep its scroll position.
        loadPage(messagesRef(key).orderByKey().endAt(firstKey).limitToLast(PAGE + 1), page -> {
            if (!page.isEmpty() && firstKey.equals(page.get(page.size() - 1).getMessage_key())) page.remove(page.size() - 1);
            chatList.addAll(0, page);
            if (adapter != null) adapter.notifyDataSetChanged();
            if (chatUIInterface != null) chatUIInterface.notifyGetUpperMessage(page.size());
        });
        // True only means a request was started; the page may still come back empty.
        return true;
    }

    /** After a search jump: loads the page after the last message shown. */
    public boolean getDownMessage(String key) {
        // Down paging is needed only after a search jump, because otherwise the list already ends
        // at the newest message.
        if (noMoreDownMsg || chatList.isEmpty()) return false;
        final String lastKey = chatList.get(chatList.size() - 1).getMessage_key();
        // The old last index, captured before the append, is what the screen is told to keep in
        // view.
        final int position = chatList.size() - 1;
        loadPage(messagesRef(key).orderByKey().startAt(lastKey).limitToFirst(PAGE + 1), page -> {
            if (!page.isEmpty() && lastKey.equals(page.get(0).getMessage_key())) page.remove(0);
            // For example, 101 fetched and 100 left after the drop means more may follow; 40 left
            // means the end was reached.
            noMoreDownMsg = page.size() < PAGE;
            chatList.addAll(page);
            if (adapter != null) adapter.notifyDataSetChanged();
            if (chatUIInterface != null) chatUIInterface.notifyGetDownMessage(position);
        });
        return true;
    }

    /** Shows the messages around a search hit, marked with the search word. */
    public void getMessageBySearchKey(final String messageKey, final String searchWord) {
        // Two nested reads. The first ends at and includes the hit (up to 50 messages); the second
        // starts at the hit, and its first item, the hit again, is removed. That leaves up to 49
        // newer messages.
        loadPage(messagesRef(roomKey).orderByKey().endAt(messageKey).limitToLast(PAGE / 2), before ->
                loadPage(messagesRef(roomKey).orderByKey().startAt(messageKey).limitToFirst(PAGE / 2), after -> {
                    chatList.clear();
                    chatList.addAll(before);
                    if (!after.isEmpty()) after.remove(0);
                    chatList.addAll(after);
                    // Fewer than 49 newer messages means the newest was reached. Exactly 49 leaves
                    // down paging on, even when nothing newer exists.
                    noMoreDownMsg = after.size() < PAGE / 2 - 1;
                    int position = 0;
                    for (int i = 0; i < chatList.size(); i++) {
                        chatList.get(i).setSearchMode(true);
                        chatList.get(i).setSearchWord(searchWord);
                        // The hit's index is reported for scrolling; it stays 0 if the key is not
                        // in the list.
                        if (messageKey.equals(chatList.get(i).getMessage_key())) position = i;
                    }
                    if (adapter != null) adapter.notifyDataSetChanged();
                    if (chatUIInterface != null) chatUIInterface.notifyGetUpDownMsg(position);
                }));
    }

    /**
     * Only the flag is reset; each message keeps its search word.
     */
    public void clearSearchMode() {
        for (ChatMessagesInfo info : chatList) info.setSearchMode(false);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /** New and changed messages after the last one loaded. */
    public void setMessagesListen(String key) {
        // startAt(lastKey) includes the last shown message, and Firebase reports existing children
        // as added when the listener attaches. The duplicate check below drops those; with an
        // empty list the whole room is replayed.
        removeListen();
        String lastKey = chatList.isEmpty() ? null : chatList.get(chatList.size() - 1).getMessage_key();
        liveQuery = lastKey == null ? messagesRef(key).orderByKey() : messagesRef(key).orderByKey().startAt(lastKey);
        liveListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previous) {
                final ChatMessagesInfo info = parse(snapshot);
                uiHandler.post(() -> {
                    // A linear scan that drops any key already in the list.
                    for (ChatMessagesInfo shown : chatList) {
                        if (snapshot.getKey().equals(shown.getMessage_key())) return;
                    }
                    if (info.getTransaction_time() < firebaseChatManager.video_getRoomCreateTime(roomKey)) return;
                    // Only the day line is set here, against the current last item.
                    if (!noMoreDownMsg) {
                        // After a search jump the newer pages are not loaded: appending would leave
                        // a gap that down-paging skips, so the reader is only told of the message.
                        if (chatUIInterface != null && info.getIs_me() == 0) {
                            chatUIInterface.updateChatUIList(ChatUtils.UpdateAction.CHAT_ACTION_ADD_CHILD, info);
                        }
                        return;
                    }
                    if (!chatList.isEmpty()) {
                        info.setIs_TimeLine(!ChatUtils.checkSameDAY(chatList.get(chatList.size() - 1).getTransaction_time(), info.getTransaction_time()));
                    }
                    chatList.add(info);
                    if (adapter != null) adapter.notifyDataSetChanged();
                    // Only messages from others are announced to the screen; own messages only
                    // refresh the adapter.
                    if (chatUIInterface != null && info.getIs_me() == 0) {
                        chatUIInterface.updateChatUIList(ChatUtils.UpdateAction.CHAT_ACTION_ADD_CHILD, info);
                    }
                });
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previous) {
                final ChatMessagesInfo info = parse(snapshot);
                uiHandler.post(() -> {
                    // Only the two unread counts are copied. Search flags, send-fail marks and
                    // other local state on the shown item are kept.
                    for (int i = 0; i < chatList.size(); i++) {
                        if (snapshot.getKey().equals(chatList.get(i).getMessage_key())) {
                            chatList.get(i).setOpperUserUnReadCnt(info.getOpperUserUnReadCnt());
                            chatList.get(i).setMyUnreadMsgCnt(info.getMyUnreadMsgCnt());
                            if (adapter != null) adapter.notifyDataSetChanged();
                            return;
                        }
                    }
                });
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                // Removes the first item with the removed key; a key that is not shown is ignored.
                uiHandler.post(() -> {
                    for (int i = 0; i < chatList.size(); i++) {
                        if (snapshot.getKey().equals(chatList.get(i).getMessage_key())) {
                            chatList.remove(i);
                            if (adapter != null) adapter.notifyDataSetChanged();
                            return;
                        }
                    }
                });
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previous) {
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        };
        liveQuery.addChildEventListener(liveListener);
    }

    /**
     * Does nothing to Firebase when no listener is attached, but clears both fields either way.
     */
    private void removeListen() {
        if (liveQuery != null && liveListener != null) liveQuery.removeEventListener(liveListener);
        liveQuery = null;
        liveListener = null;
    }

    /**
     * Passes zero as the count, with a null third argument, through FirebaseChatManager for this
     * video-chat room.
     */
    public void initUnreadCnt(String key) {
        firebaseChatManager.execSet_unReadCnt(ChatAdapter.AdapterChatMode.VIDEO_CHAT, key, null, 0);
    }

    public String getUserNameByID(String id) {
        return ManageAllContactInfo.getInstance(context).getUserNameByID(id);
    }

    public String getUserGradeByID(String id) {
        return ManageAllContactInfo.getInstance(context).getUserGradeByID(id);
    }

    /**
     * The list and adapter are kept, so a later getFirstMessages and setMessagesListen can reuse
     * them.
     */
    public void onClosed() {
        removeListen();
        firebaseChatManager.video_setChatManagerInterface(null);
        chatUIInterface = null;
    }

    @Override
    public void notifyReadMessage(ChatAdapter.AdapterChatMode mode, String key, String msgKey) {
        firebaseChatManager.execInitEachMessageCnt(mode, key, msgKey);
    }

    // FirebaseChatManager.ChatManagerInterface: the conference room's changes and search results.

    @Override
    public void notifyCreatedNewRoom(boolean isSuccess, String key) {
    }

    @Override
    public void notifyCheckChangedMyUnreadMsgCnt() {
        if (chatUIInterface != null) chatUIInterface.notifyCheckChangedMyUnreadMsgCnt();
    }

    @Override
    public void notifySingleChatExitUser() {
    }

    @Override
    public void notifyMultiChatMemberExit(int leftMember) {
        if (chatUIInterface != null) chatUIInterface.notifyMultiChatMemberExit(leftMember);
    }

    @Override
    public void notifyRoomRemoved(String key) {
    }

    @Override
    public void notifyPreUIUpdate(ChatMessagesInfo preMsg) {
    }

    @Override
    public void notifyMessageSendFail(String clientKey, int code, String msg) {
        // Matches the caller's own message by client_key and marks only the first match. A null
        // clientKey marks nothing.
        for (ChatMessagesInfo info : chatList) {
            if (info.getIs_me() == 1 && clientKey != null && clientKey.equals(info.getClient_key())) {
                info.setSendFail(true);
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public void notifySearchChatMsg(ArrayList<ChatSearchInfo> list) {
        // Posted to the main looper, unlike the other relays in this section.
        uiHandler.post(() -> {
            if (chatUIInterface != null) chatUIInterface.notifySearchChatMsg(list);
        });
    }

    @Override
    public void noitifyChangedTitle(String newTitle) {
        if (chatUIInterface != null) chatUIInterface.noitifyChangedTitle(newTitle);
    }
}
