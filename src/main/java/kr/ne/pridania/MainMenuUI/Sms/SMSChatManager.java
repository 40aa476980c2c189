/*
 * Keeps the message list of one SMS chat room in step with the Firebase Realtime Database path
 * under the SMS rooms root. It loads the newest page from a cached JSON string in the local DB or
 * from Firebase, pages older and newer messages by key, listens for new and changed children, and
 * builds a window of messages around a search hit. Every bulk load goes through
 * setChatMessageListUI, which rebuilds chatListInfoList with a leading empty row and date timeline
 * rows and hands it to the ChatAdapter; single live or locally sent messages go through
 * addChatList instead. Paging state is shared across these paths: mUpperKey, mDownKey, mLastKey,
 * the two no-more flags and checkRequestMessageAction. Results reach the screen through
 * SMSChatUIInterface, and messages whose transaction_time is not after the room creation time from
 * FirebaseChatManager are dropped on most paths. Callers set the room key, the UI interface and
 * the ListView adapter before loading, and call onClosed to detach listeners.
 */
package kr.ne.pridania.MainMenuUI.Sms;

import android.content.Context;
import android.widget.ListView;

import androidx.collection.SimpleArrayMap;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatSearchInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseChat.FirebaseChatManager;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter.ChatAdapter;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncFirebaseSeverRequest;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Both interfaces feed back into this class. FirebaseChatManager reports room-level events such as
 * new room, exits, title change, pending sends, send failures and search results through
 * ChatManagerInterface. The adapter asks for a read-count listener on a shown message through
 * SetListenerBeforeMessage. Most of those callbacks are forwarded to the SMSChatUIInterface behind
 * a null check, so events that arrive before setChatUIInterface are dropped.
 */
public class SMSChatManager implements
        FirebaseChatManager.ChatManagerInterface,
        ChatAdapter.SetListenerBeforeMessage
{
    private static final String TAG = "SMSChatManager";

    /**
     * Callbacks the screen implements to react to list changes; every call from this class is
     * skipped while no implementation is set. The callbacks that carry a position receive an
     * adapter index looked up after the list has already been rebuilt.
     */
    public interface SMSChatUIInterface
    {
        public void updateChatUIList(ChatUtils.UpdateAction updateAction, Object data);

        public void notifyCreatedNewRoom(boolean isNew, String RoomKey);

        public void noitifyChangedTitle(String newTtitle);

        public void notifyGetInitFirstMessage();

        /**
         * cnt is the number of older messages getUpperMessage prepended, counted after the
         * room-creation filter and without the anchor message.
         */
        public void notifyGetUpperMessage(int cnt);

        /**
         * position is the adapter index of the message used as the lower paging anchor, looked up
         * after the merged list was installed.
         */
        public void notifyGetDownMessage(int position);

        public void notifySearchChatMsg(ArrayList<ChatSearchInfo> searchData);

        /**
         * position is the adapter index of the searched message inside the window built by
         * getUpper50Msg and getDown50Msg.
         */
        public void notifyGetUpDownMsg(int position);

        public void notifyMultiChatMemberExit(int memberIndex);

        public void notifyMessageSendFail(int failCode, String failMessage);
    }

    private Context context;
    private SMSChatUIInterface chatUIInterface;
    private ChatAdapter adapter;
    private FirebaseChatManager firebaseChatManager;
    private String roomKey;
    /**
     * Own SMS number, read once in the constructor. A message whose from_user equals it, ignoring
     * case, is marked as mine (is_me 1), and its entry under to_user becomes my own unread count.
     */
    private String smsDN = "";

    /**
     * The list the adapter shows. After every rebuild, index 0 holds an empty placeholder row and
     * date timeline rows are mixed in, so the paging code strips those two kinds before
     * rebuilding. setChatMessageListUI replaces the field with a new instance each time and passes
     * it to adapter.setData.
     */
    private ArrayList<ChatMessagesInfo> chatListInfoList = new ArrayList<ChatMessagesInfo>();
    /**
     * Collects the window around a searched message: getUpper50Msg fills the older half,
     * getDown50Msg appends the newer half, and the result is shown as it is. It is cleared
     * whenever a first page or a new search starts.
     */
    private ArrayList<ChatMessagesInfo> searchUpDownList = new ArrayList<ChatMessagesInfo>();

    /**
     * Parallel lists: the listener at index i of fireBeforeEvent belongs to the reference at index
     * i of fireBeforeRef. onClosed walks both lists together, so entries must be added in pairs,
     * as beforeMsgListen does.
     */
    private ArrayList<Firebase> fireBeforeRef = new ArrayList<Firebase>();
    private ArrayList<ValueEventListener> fireBeforeEvent = new ArrayList<ValueEventListener>();

    /**
     * messageRef with childEventListener is the live listener set by setMessagesListen, and
     * messageRef_first_create with its listener is set by setFirstChatListen. A null messageRef is
     * how hasMessageRef and setMessagesListen tell that no live listener is attached.
     */
    private Firebase messageRef, messageRef_first_create;
    private ChildEventListener childEventListener, childEventListener_first_create;

    /**
     * Page size for the two halves of a search window: up to 50 messages ending at the hit, and up
     * to 49 after it once the hit itself is skipped.
     */
    private static final int SEARCH_GET_COUNT = 50;
    /**
     * Page size for the first load and for each step of upper and lower paging. A page that comes
     * back with exactly this many messages is taken to mean that more may exist in that direction.
     */
    private static final int ONCE_GET_COUNT = 100;

    /**
     * True means no further page exists above (older) or below (newer), and getUpperMessage and
     * getDownMessage then return false without querying. Both start true, so lower paging stays
     * off until a search window leaves newer messages unloaded. While mNoMoreDownMsg is false,
     * addChatList does not insert live messages and asks the screen for a popup instead.
     */
    private boolean mNoMoreUpperMsg = true;
    private boolean mNoMoreDownMsg = true;

    /**
     * When true, the next onChildAdded of messageEventListener is ignored once and the flag drops
     * to false. setMessagesListen sets it when the query starts at mLastKey, because that first
     * child is the last message already shown.
     */
    boolean excludeCnt = true;

    /**
     * Anchor keys already used for an upper or lower page request, used as a set whose value
     * repeats the key. A second request from the same anchor is refused whether the first is
     * pending or finished. The set is cleared on every first load and every search.
     */
    private HashMap<String, String> checkRequestMessageAction = new HashMap<String, String>();

    /**
     * mUpperKey is the oldest loaded key and the endAt anchor for the next older page. mDownKey is
     * the newest key loaded by lower paging or search and the startAt anchor for the next newer
     * page. mLastKey is the newest key of the first page and the starting point of the live
     * listener. An empty string means the key is not known.
     */
    private String mUpperKey = "";
    private String mDownKey = "";
    private String mLastKey = "";

    /**
     * Registers this instance with the FirebaseChatManager singleton as its SMS callback receiver
     * and reads the own SMS number once; the flag assignments repeat the field initialisers.
     */
    public SMSChatManager(Context context)
    {
        LogHelper.d(TAG, "<<<<<<<<< SMSChatManager >>>>>>>>>");
        this.context = context;
        firebaseChatManager = FirebaseChatManager.getInstance(context);
        firebaseChatManager.sms_setChatManagerInterface(this);
        smsDN = SharedPreferenceManager.getMySmsDN(context);
        mNoMoreUpperMsg = true;
        mNoMoreDownMsg = true;
        excludeCnt = true;
    }

    /**
     * Tells whether the list reaches the newest message; only then does addChatList insert live
     * messages directly instead of announcing them through a popup.
     */
    public boolean isNoMoreDownMsg()
    {
        return mNoMoreDownMsg;
    }

    public void setRoomKey(String roomKey)
    {
        this.roomKey = roomKey;
    }

    public void setChatUIInterface(SMSChatUIInterface chatUIInterface)
    {
        this.chatUIInterface = chatUIInterface;
    }

    /**
     * The adapter is created only once, over the list current at that moment, and is set to SMS
     * mode with this class as the source of read-count listeners. Later calls only attach the same
     * adapter to the given ListView.
     */
    public void setUIAdapter(ListView listView)
    {
        if( adapter == null )
        {
            adapter = new ChatAdapter(context, chatListInfoList);
            adapter.setAdaperChatMode(ChatAdapter.AdapterChatMode.SMS_CHAT);
            adapter.setListenerBeforeMessage(this);
        }
        listView.setAdapter(adapter);
    }

    /**
     * Rebuilds the shown list from messages in ascending time order and returns the new size, or
     * returns 0 and changes nothing when the input is null or empty. The result is the empty row,
     * a timeline row for the first message's day, then the messages, with another timeline row
     * before the first message of each new day. Example: A and B from one non-me sender in the
     * same minute of day 1, then C on day 2, give empty, timeline, A, B, timeline, C. The size is
     * 6, A is marked same-minute and B same-user.
     */
    public int setChatMessageListUI(ArrayList<ChatMessagesInfo> asyncArrayList)
    {
        if( asyncArrayList == null || asyncArrayList.size() == 0 )
        {
            LogHelper.e(TAG, "Error setChatMessageListUI list size...");
            return 0;
        }
        int basChcnt = 0;
        if( chatListInfoList != null ) basChcnt = chatListInfoList.size();
        // The field must be replaced before insertTimeLine runs, because insertTimeLine appends to
        // the field; the capacity given here is only a size hint.
        chatListInfoList = new ArrayList<ChatMessagesInfo>(basChcnt + asyncArrayList.size());
        // 빈 메시지 추가
        ChatMessagesInfo emptyMsg = new ChatMessagesInfo();
        emptyMsg.setIs_emptyMsg();
        chatListInfoList.add(0, emptyMsg);
        ChatMessagesInfo beforeMsgInfo, nextMsgInfo;
        boolean beforeNextSameDay = true;

        // The first message gets a timeline row above it. A one-message input skips the loop and
        // yields empty, timeline, message, size 3.
        insertTimeLine(asyncArrayList.get(0).getTransaction_time());
        // The loop stops one element short so each message can be compared with its successor; the
        // last message is appended after the loop.
        for( int i=0; i<asyncArrayList.size()-1; i++ )
        {
            try
            {
                if( asyncArrayList.get(i+1) != null )
                {
                    beforeMsgInfo = asyncArrayList.get(i);
                    nextMsgInfo = asyncArrayList.get(i + 1);
                    if( beforeMsgInfo == null || nextMsgInfo == null )
                    {
                        LogHelper.e(TAG, "Error setChatMessageListUI before , after null");
                        continue;
                    }
                    // The day change is judged between this message and the next one, so a new
                    // timeline row lands after the current message and before the next.
                    beforeNextSameDay = checkSameDAY(beforeMsgInfo.getTransaction_time(), nextMsgInfo.getTransaction_time());
                    // 시간 비교
                    if( beforeMsgInfo.getFrom_user().equalsIgnoreCase(nextMsgInfo.getFrom_user())
                            && checkSameMINUTE(beforeMsgInfo.getTransaction_time(), nextMsgInfo.getTransaction_time()))
                    {
                        // Grouping flags: in a pair with the same sender in the same minute, the
                        // earlier message is marked same-minute, and the later one is marked
                        // same-user only when the earlier one is not mine.
                        beforeMsgInfo.setIs_sameMinute(true);
                        if( beforeMsgInfo.getIs_me() == 0 ) nextMsgInfo.setIs_sameUser(true);
                    }
                    chatListInfoList.add(beforeMsgInfo);
                    if( !beforeNextSameDay )
                    {
                        insertTimeLine(nextMsgInfo.getTransaction_time());
                    }
                }
            }
            catch(Exception e)
            {
                // A failure while comparing, for example a null from_user, leaves the current
                // message out of the rebuilt list, and the loop goes on with the next pair.
                LogHelper.e(TAG, "Error setChatMessageListUI " + e.getMessage());
            }
        }
        // The final element, which the loop never adds, is appended here.
        chatListInfoList.add(asyncArrayList.get(asyncArrayList.size() - 1));

        // Before setUIAdapter has run, the rebuilt list only lives in the field; the adapter picks
        // it up when it is created.
        if( adapter != null )
        {
            adapter.setData(chatListInfoList);
        }
        return chatListInfoList.size();
    }

    /**
     * Appends a date separator row carrying the given time to whatever list the field holds at
     * that moment, so the target list must already be in place.
     */
    private void insertTimeLine(long time)
    {
        ChatMessagesInfo timeLineMsgInfo = new ChatMessagesInfo();
        timeLineMsgInfo.setIs_TimeLine(true);
        timeLineMsgInfo.setTransaction_time(time);
        chatListInfoList.add(timeLineMsgInfo);
    }

    /**
     * Adds one live or locally sent message to the shown list. Messages of another room are
     * ignored, and while newer pages are still unloaded the message is only reported with
     * CHAT_ACTION_ADD_NEED_POPUP. An empty adapter is restarted with the empty row and a timeline
     * row. A non-empty adapter first lets a confirmed own message replace its pending copy, then
     * appends with timeline and grouping handling. changeIt is false for the pending copy from
     * notifyPreUIUpdate and true for messages arriving from Firebase.
     */
    public void addChatList(ChatMessagesInfo chatMessagesInfo, boolean changeIt)
    {
        // equalsIgnoreCase returns false when roomKey is null, so every message is dropped here if
        // setRoomKey was never called.
        if( !chatMessagesInfo.getRoom_key().equalsIgnoreCase(roomKey) )
        {
            LogHelper.e(TAG, "Error different UI RoomKey");
            return;
        }
        if( !mNoMoreDownMsg )
        {
            LogHelper.d(TAG, "now middle in chat list");
            if( chatUIInterface != null )
            {
                chatUIInterface.updateChatUIList(ChatUtils.UpdateAction.CHAT_ACTION_ADD_NEED_POPUP, chatMessagesInfo);
            }
            return;
        }
        // Without an adapter nothing is inserted, but the screen still gets CHAT_ACTION_ADD_CHILD
        // below.
        if( adapter != null )
        {
            ArrayList<ChatMessagesInfo> dataList = adapter.getData();
            if( dataList == null || adapter.getCount() == 0 )
            {
                // 일단 List 가 없을 수 있다
                LogHelper.e(TAG, "Chat message null. create chat array");
                dataList = new ArrayList<ChatMessagesInfo>();
                chatListInfoList = dataList;
                adapter.setData(chatListInfoList);
                // 빈 메시지 추가
                ChatMessagesInfo emptyMsg = new ChatMessagesInfo();
                emptyMsg.setIs_emptyMsg();
                chatListInfoList.add(0, emptyMsg);
                // changeIt false with is_me 1 identifies the pending copy passed in by
                // notifyPreUIUpdate.
                if( !changeIt && chatMessagesInfo.getIs_me() == 1 )
                {
                    chatMessagesInfo.setFirebaseOK(true);
                    // 내것이면 메시지 보낸 후 이니까 카운터 초기화 해준다.
                    chatMessagesInfo.setOpperUserUnReadCnt(0);
                }
                insertTimeLine(chatMessagesInfo.getTransaction_time());
                adapter.add(chatMessagesInfo);
            }
            else
            {
                LogHelper.e(TAG, "addChatList clientKey = " + chatMessagesInfo.getClient_key());
                int replacePosition = 0;
                if( !changeIt && chatMessagesInfo.getIs_me() == 1 )
                {
                    chatMessagesInfo.setFirebaseOK(true);
                    // 내것이면 메시지 보낸 후 이니까 카운터 초기화 해준다.
                    chatMessagesInfo.setOpperUserUnReadCnt(0);
                }
                // 파일을 다운로드 받는 경우도 review 필요 오류 있을 수 있음
                if( changeIt && chatMessagesInfo.getIs_me() == 1 )
                {
                    ChatMessagesInfo tempInfo;
                    // A confirmed own message is matched to its pending copy by client_key,
                    // searching from the newest row. Image, mms and plain messages overwrite the
                    // pending row in place and return without notifying the screen. Video and file
                    // delete the pending row and fall through, so the confirmed message is
                    // appended like a new one and CHAT_ACTION_ADD_CHILD is sent.
                    for( int i=(adapter.getCount()-1); i>=0; i-- )
                    {
                        tempInfo = adapter.getItem(i);
                        // Rows without a client_key are passed over, and an incoming message with
                        // an empty client_key never matches.
                        if( tempInfo.getClient_key() != null && !tempInfo.getClient_key().isEmpty() )
                        {
                            if( chatMessagesInfo.getClient_key() != null && !chatMessagesInfo.getClient_key().isEmpty()
                                    && tempInfo.getClient_key().equalsIgnoreCase(chatMessagesInfo.getClient_key()) )
                            {
                                if( chatMessagesInfo.getMessage_type().equalsIgnoreCase("image") )
                                {
                                    LogHelper.e(TAG, "this is my pre image... so delete");
                                    adapter.changeItem(i, chatMessagesInfo);
                                    adapter.notifyDataSetChanged();
                                    return;
                                }
                                else if(chatMessagesInfo.getMessage_type().equalsIgnoreCase("video") )
                                {
                                    LogHelper.e(TAG, "this is my pre video... so delete");
                                    adapter.deleteItem(i);
                                }
                                else if( chatMessagesInfo.getMessage_type().equalsIgnoreCase("file") )
                                {
                                    LogHelper.e(TAG, "this is my pre file... so delete");
                                    adapter.deleteItem(i);
                                }
                                else if(chatMessagesInfo.getMessage_type().equalsIgnoreCase("mms"))
                                {
                                    LogHelper.e(TAG, "this is my pre mms... so delete");
                                    adapter.changeItem(i, chatMessagesInfo);
                                    adapter.notifyDataSetChanged();
                                    return;
                                }
                                else
                                {
                                    LogHelper.e(TAG, "this is my pre message... so delete");
                                    adapter.changeItem(i, chatMessagesInfo);
                                    adapter.notifyDataSetChanged();
                                    return;
                                }
                            }
                        }
                    }
                }
                // 다른날 라면 타임라인 처리
                ChatMessagesInfo lastMsg = adapter.getLastData();
                // The new message is compared with the adapter's last row. A different calendar
                // day adds a timeline row first, and the same sender within the same minute sets
                // the grouping flags the same way setChatMessageListUI does.
                if( lastMsg != null )
                {
                    if( !checkSameDAY(lastMsg.getTransaction_time(), chatMessagesInfo.getTransaction_time()) )
                    {
                        LogHelper.e(TAG, "updateChatList insertTimeLine");
                        ChatMessagesInfo tempChatMsg = new ChatMessagesInfo();
                        tempChatMsg.setIs_TimeLine(true);
                        tempChatMsg.setTransaction_time(chatMessagesInfo.getTransaction_time());
                        adapter.add(tempChatMsg);
                    }
                    String sender = lastMsg.getFrom_user();
                    if (sender.equalsIgnoreCase(chatMessagesInfo.getFrom_user())
                            && checkSameMINUTE(lastMsg.getTransaction_time(), chatMessagesInfo.getTransaction_time()))
                    {
                        // 동일 유저 이면 boolean setting 해줌
                        lastMsg.setIs_sameMinute(true);
                        if( lastMsg.getIs_me() == 0 ) chatMessagesInfo.setIs_sameUser(true);
                    }
                }
                // Insertion goes right after the newest row whose getProgressFinish is true. If no
                // row reports true, position stays 0 and the adapter receives index 1, just below
                // the empty row.
                int position = 0;
                for( int i=(adapter.getCount()-1); i>=0; i-- )
                {
                    if(adapter.getItem(i).getProgressFinish() )
                    {
                        position = i;
                        break;
                    }
                }
                LogHelper.e(TAG, "addChatList add new one");
                adapter.add(position + 1, chatMessagesInfo);
            }
        }
        // Reached after an append or after the video and file path; the in-place replacements
        // above return before this point.
        if( chatUIInterface != null )
        {
            chatUIInterface.updateChatUIList(ChatUtils.UpdateAction.CHAT_ACTION_ADD_CHILD, chatMessagesInfo);
        }
    }

    /**
     * Sets the unread count of the message with this key and rebinds the adapter. It searches from
     * the newest end and skips items that have no message key.
     */
    public void refreshChatList(String messageKey, int readCnt)
    {
        for(int i = chatListInfoList.size() - 1 ; i >= 0 ; i--)
        {
            if( chatListInfoList != null && chatListInfoList.get(i) != null && chatListInfoList.get(i).getMessage_key() != null )
            {
                if( chatListInfoList.get(i).getMessage_key().equalsIgnoreCase(messageKey) )
                {
                    chatListInfoList.get(i).setOpperUserUnReadCnt(readCnt);
                    adapter.setData(chatListInfoList);
                    return;
                }
            }
            else
            {
                LogHelper.e(TAG, "Error refreshChatList chatListInfoList");
                continue;
            }
        }
    }

    /**
     * Copies only the unread count of a freshly parsed message onto the shown row with the same
     * key, searching from the newest row. The other fields of the shown row stay as they were, and
     * a key that is not in the list changes nothing.
     */
    public void refreshChatList(ChatMessagesInfo messagesInfo)
    {
        for(int i = chatListInfoList.size() - 1 ; i >= 0 ; i--)
        {
            if( i < 0 )
            {
                LogHelper.e(TAG, "Error refreshChatList size");
                return;
            }
            if( chatListInfoList != null && chatListInfoList.get(i) != null && chatListInfoList.get(i).getMessage_key() != null )
            {
                if( chatListInfoList.get(i).getMessage_key().equalsIgnoreCase(messagesInfo.getMessage_key()) )
                {
                    chatListInfoList.get(i).setOpperUserUnReadCnt(messagesInfo.getOpperUserUnReadCnt());
                    adapter.setData(chatListInfoList);
                    return;
                }
            }
            else
            {
                LogHelper.e(TAG, "Error refreshChatList chatListInfoList");
                continue;
            }
        }
    }

    @Override
    public void notifyCreatedNewRoom(boolean isNew, String RoomKey)
    {
        if( chatUIInterface != null )
        {
            chatUIInterface.notifyCreatedNewRoom(isNew, RoomKey);
        }
    }

    @Override
    public void notifyCheckChangedMyUnreadMsgCnt()
    {
        // Do nothing
    }

    @Override
    public void notifySingleChatExitUser()
    {
        if( chatUIInterface != null )
        {
            chatUIInterface.updateChatUIList(ChatUtils.UpdateAction.CHAT_ACTION_SINGLE_OPP_USER_EXIT, null);
        }
    }

    @Override
    public void notifyMultiChatMemberExit(int Error)
    {
        if( chatUIInterface != null )
        {
            chatUIInterface.notifyMultiChatMemberExit(Error);
        }
    }

    /**
     * Detaches every listener through onClosed; the shown list and the paging state stay as they
     * are.
     */
    @Override
    public void notifyRoomRemoved(String roomKey)
    {
        onClosed();
    }

    /**
     * Shows a message before Firebase has stored it. Passing changeIt false makes addChatList mark
     * an own message as confirmed with an unread count of 0. The stored copy that later arrives
     * through a listener carries the same client_key and takes over this row in addChatList.
     */
    @Override
    public void notifyPreUIUpdate(ChatMessagesInfo messagesInfo)
    {
        LogHelper.d(TAG, "notifyPreUIUpdate");
        addChatList(messagesInfo, false);
    }

    /**
     * Marks the first own row with a matching client_key as failed and redraws. The screen is told
     * about the failure even when no row matched.
     */
    @Override
    public void notifyMessageSendFail(String client_key, int failCode, String failMessage)
    {
        LogHelper.d(TAG, "notifyMessageSendFail " + client_key);
        for( ChatMessagesInfo tempInfo : chatListInfoList )
        {
            if( tempInfo.getIs_me() == 1 && tempInfo.getClient_key() != null && tempInfo.getClient_key().equalsIgnoreCase(client_key) )
            {
                LogHelper.d(TAG, "notifyMessageSendFail found the Fail message " + client_key);
                tempInfo.setSendFail(true);
                adapter.notifyDataSetChanged();
                break;
            }
        }
        if( chatUIInterface != null )
        {
            chatUIInterface.notifyMessageSendFail(failCode, failMessage);
        }
    }

    @Override
    public void notifySearchChatMsg(ArrayList<ChatSearchInfo> infoArrayList)
    {
        if( chatUIInterface != null )
        {
            chatUIInterface.notifySearchChatMsg(infoArrayList);
        }
    }

    @Override
    public void noitifyChangedTitle(String newTitle)
    {
        if( chatUIInterface != null )
        {
            chatUIInterface.noitifyChangedTitle(newTitle);
        }
    }

    /**
     * Compares minute, hour, day, month and year of two epoch-millisecond times, using the default
     * Calendar.
     */
    private boolean checkSameMINUTE(long first, long second)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(first);
        int firstCheckMinute = cal.get(Calendar.MINUTE);
        int firstCheckHour = cal.get(Calendar.HOUR_OF_DAY);
        int firstCheckDay = cal.get(Calendar.DAY_OF_MONTH);
        int firstCheckMonth = cal.get(Calendar.MONTH);
        int firstCheckYear = cal.get(Calendar.YEAR);
        cal.setTimeInMillis(second);
        int secondCheckMinute = cal.get(Calendar.MINUTE);
        int secondCheckHour = cal.get(Calendar.HOUR_OF_DAY);
        int secondCheckDay = cal.get(Calendar.DAY_OF_MONTH);
        int secondCheckMonth = cal.get(Calendar.MONTH);
        int secondCheckYear = cal.get(Calendar.YEAR);
        // Example: 10:05:59 and 10:06:00 on one day are one second apart but give false, while two
        // times inside 10:05 of the same day give true. The same clock minute on different days
        // gives false.
        return (firstCheckMinute == secondCheckMinute
                && firstCheckHour == secondCheckHour
                && firstCheckDay == secondCheckDay
                && firstCheckMonth == secondCheckMonth
                && firstCheckYear == secondCheckYear );
    }

    /**
     * Compares calendar days in the default time zone rather than a 24-hour window. 23:59 and
     * 00:01 of the next day give false; 00:01 and 23:59 of one day give true.
     */
    private boolean checkSameDAY(long first, long second)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(first);
        int firstCheckDay = cal.get(Calendar.DAY_OF_MONTH);
        int firstCheckMonth = cal.get(Calendar.MONTH);
        int firstCheckYear = cal.get(Calendar.YEAR);
        cal.setTimeInMillis(second);
        int secondCheckDay = cal.get(Calendar.DAY_OF_MONTH);
        int secondCheckMonth = cal.get(Calendar.MONTH);
        int secondCheckYear = cal.get(Calendar.YEAR);
        return (firstCheckDay == secondCheckDay
                && firstCheckMonth == secondCheckMonth
                && firstCheckYear == secondCheckYear );
    }

    /**
     * Detaches the live listener, the first-create listener and every read-count listener recorded
     * by beforeMsgListen. The message list, the paging keys and the fireBeforeRef and
     * fireBeforeEvent lists are left as they are.
     */
    public void onClosed()
    {
        LogHelper.d(TAG, "onClosed");
        if( messageRef != null )
        {
            messageRef.removeEventListener(childEventListener);
            messageRef = null;
            childEventListener = null;
        }
        if( messageRef_first_create != null )
        {
            messageRef_first_create.removeEventListener(childEventListener_first_create);
            messageRef_first_create = null;
            childEventListener_first_create = null;
        }
        for( int i=0; i<fireBeforeRef.size(); i++ )
        {
            fireBeforeRef.get(i).removeEventListener(fireBeforeEvent.get(i));
        }
    }

    /**
     * Detaches only the two child listeners, so hasMessageRef turns false and setMessagesListen
     * can attach a fresh one; the read-count listeners from beforeMsgListen stay attached.
     */
    public void setCloseExistedListener()
    {
        LogHelper.d(TAG, "setCloseExistedListener");
        if( messageRef != null )
        {
            messageRef.removeEventListener(childEventListener);
            messageRef = null;
            childEventListener = null;
        }
        if( messageRef_first_create != null )
        {
            messageRef_first_create.removeEventListener(childEventListener_first_create);
            messageRef_first_create = null;
            childEventListener_first_create = null;
        }
    }
    ////////////////// First Message ////////////////
    public void getFirstMessageFromDB(final String roomKey)
    {
        LogHelper.d(TAG, "getFirstMessageFromDB");
        String jsonData = DBManager.getInstance(context).getChatJsonData(roomKey);
        if( chatListInfoList != null ) chatListInfoList.clear();
        if( jsonData != null && !jsonData.isEmpty() )
        {
            getFirstMsgFromJson(roomKey, jsonData);
        }
        else
        {
            getFirstMessagesFromFirebase(roomKey);
        }
    }

    /**
     * Loads the newest page through the SDK: the last 100 children by key, read in ascending key
     * order. Messages not newer than the room creation time are skipped; the oldest kept key
     * becomes mUpperKey and the newest becomes mLastKey. The page is then shown, the screen is
     * notified, and the REST copy is requested so the local cache gets refreshed.
     */
    public void getFirstMessagesFromFirebase(final String roomKey)
    {
        LogHelper.e(TAG, "getFirstMessagesFromFirebase START");
        // The first page is the newest one, so lower paging is turned off and earlier anchors and
        // any search window are discarded.
        mNoMoreDownMsg = true;
        searchUpDownList.clear();
        checkRequestMessageAction.clear();
        Firebase ref = new Firebase(FirebaseAddressUtil.URI_FIREBASE_SMS_ROOMS + roomKey + "/messages");
        Query firstQuery = ref.orderByKey().limitToLast(ONCE_GET_COUNT);
        firstQuery.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // The room creation time is read when the reply arrives, not when the query was
                // sent.
                long roomCreateLongTime = firebaseChatManager.sms_getRoomCreateTime(roomKey);
                int roomChatCnt = (int)dataSnapshot.getChildrenCount();
                ArrayList<ChatMessagesInfo> chatMessagesInfoList = new ArrayList<ChatMessagesInfo>(roomChatCnt);
                int msgCnt = 0;
                ChatMessagesInfo messageInfo;
                mUpperKey = "";
                for(DataSnapshot d : dataSnapshot.getChildren())
                {
                    // 방 생성 시간 이후의 메시지만 보여준다
                    long msgTransTime = (long)d.child("transaction_time").getValue();
                    if( roomCreateLongTime < msgTransTime )
                    {
                        messageInfo = getMesageDataFromSnapshot(d, roomKey);
                        if( messageInfo == null )
                        {
                            continue;
                        }
                        chatMessagesInfoList.add(messageInfo);
                        // 가져올 메시지의 첫번째 메시지(윗쪽 스크롤용)
                        if( mUpperKey.isEmpty() ) mUpperKey = d.getKey();
                        msgCnt++;
                        mLastKey = d.getKey();
                    }
                }
                // Upper paging stays open only when all 100 fetched messages pass the room filter
                // and parse. For example, 100 returned with 3 older than the room creation leave
                // 97 and end upper paging.
                if( msgCnt != ONCE_GET_COUNT )
                {
                    mNoMoreUpperMsg = true;
                }
                else
                {
                    mNoMoreUpperMsg = false;
                }
                LogHelper.e(TAG, "getFirstMessagesFromFirebase ======== mNoMoreUpperMsg " + mNoMoreUpperMsg);
                LogHelper.e(TAG, "getFirstMessagesFromFirebase cnt = " + (int)dataSnapshot.getChildrenCount());
                setChatMessageListUI(chatMessagesInfoList);
                if( chatUIInterface != null )
                {
                    // 이 콜백에서 메시지 등록
                    chatUIInterface.notifyGetInitFirstMessage();
                }
                // 내가 받은 데이터를 저장한다
                requestGetChatJsonData();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) { }
        });
    }

    /**
     * Fetches the same newest 100 messages through the REST endpoint so the raw JSON can be cached
     * by DBManager for the next first load. orderBy carries the key index in quotes, and auth
     * carries the current Firebase token. The room comes from the field roomKey, not from a
     * caller's argument, so setRoomKey must have run.
     */
    public void requestGetChatJsonData()
    {
        LogHelper.d(TAG, "requestGetChatJsonData Start");
        SimpleArrayMap<String, String> param = new SimpleArrayMap<String, String>();
        param.put("limitToLast", String.valueOf(ONCE_GET_COUNT));
        param.put("print", "pretty");
        param.put("orderBy", "\"$key\"");
        param.put("auth", FirebaseTokenManager.getInstance().getFBTOKEN());

        AsyncFirebaseSeverRequest request = new AsyncFirebaseSeverRequest(AsyncFirebaseSeverRequest.REQUEST_CHAT_DATA, param);
        request.setURL(FirebaseAddressUtil.URI_FIREBASE_SMS_ROOMS + roomKey + "/messages.json");
        request.setGETMethod();
        request.setChatDataInterface(new AsyncFirebaseSeverRequest.GetChatDataInterface() {
            @Override
            public void notifyChatData(String data)
            {
                try {
                    LogHelper.d(TAG, "requestGetChatJsonData notifyChatData");
                    long roomCreateLongTime = firebaseChatManager.sms_getRoomCreateTime(roomKey);
                    int msgOk = 0;
                    JSONTokener tokener = new JSONTokener(data);
                    JSONObject finalJsonResult;
                    JSONObject msgJsonResult;
                    Object json = tokener.nextValue();
                    if (json instanceof JSONObject) {
                        finalJsonResult = (JSONObject)json;
                        Iterator<?> keys = finalJsonResult.keys();
                        while (keys.hasNext()) {
                            String key = (String)keys.next();
                            msgJsonResult = finalJsonResult.getJSONObject(key);
                            long msgTime = 0;
                            // A message without transaction_time is treated as time 0 in the
                            // comparison with the room creation time.
                            if (msgJsonResult.has("transaction_time")) {
                                msgTime = msgJsonResult.getLong("transaction_time");
                            }
                            if( roomCreateLongTime < msgTime )
                            {
                                msgOk++;
                            }
                        }
                        // The response is cached only when at least one message is newer than the
                        // room creation time; a response that is not a JSON object is not cached.
                        if( msgOk != 0 )
                        {
                            DBManager.getInstance(context).insertChatJsonData(roomKey, data);
                        }
                    }
                }
                catch (Exception e)
                {
                    LogHelper.e(TAG, "error requestGetChatJsonData notifyChatData " + e.getMessage());
                    // On any parse failure an empty string is stored, which getFirstMessageFromDB
                    // treats as having no cache.
                    DBManager.getInstance(context).insertChatJsonData(roomKey, "");
                }
            }
        });
        request.execute();
    }

    /**
     * REST variant of the first load. It resets the same paging state as the SDK path and hands
     * the raw JSON to parsingChatData, which shows it and then runs getFirstMessagesFromFirebase
     * as well.
     */
    public void getFirstMsgFromFirebase(final String roomKey)
    {
        LogHelper.e(TAG, "getFirstMsgFromFirebase START");
        mNoMoreDownMsg = true;
        searchUpDownList.clear();
        checkRequestMessageAction.clear();

        SimpleArrayMap<String, String> param = new SimpleArrayMap<String, String>();
        param.put("limitToLast", String.valueOf(ONCE_GET_COUNT));
        param.put("print", "pretty");
        param.put("orderBy", "\"$key\"");
        param.put("auth", FirebaseTokenManager.getInstance().getFBTOKEN());

        AsyncFirebaseSeverRequest request = new AsyncFirebaseSeverRequest(AsyncFirebaseSeverRequest.REQUEST_CHAT_DATA, param);
        request.setURL(FirebaseAddressUtil.URI_FIREBASE_SMS_ROOMS + roomKey + "/messages.json");
        request.setGETMethod();
        request.setChatDataInterface(new AsyncFirebaseSeverRequest.GetChatDataInterface() {
            @Override
            public void notifyChatData(String data)
            {
                parsingChatData(roomKey, data);
            }
        });
        request.execute();
    }

    /**
     * Cache variant of the first load: it makes the same resets as the Firebase paths, then passes
     * the cached JSON to parsingChatData.
     */
    private void getFirstMsgFromJson(String roomKey, String jsonData)
    {
        LogHelper.e(TAG, "getFirstMsgFromJson START");
        mNoMoreDownMsg = true;
        searchUpDownList.clear();
        checkRequestMessageAction.clear();
        parsingChatData(roomKey, jsonData);
    }

    /**
     * Parses a messages JSON object keyed by message key, skips messages that are not newer than
     * the room creation time or that fail to parse, and shows the rest. JSON object keys carry no
     * order, so the list is sorted with the natural order of ChatMessagesInfo before its first and
     * last keys become mUpperKey and mLastKey. Whatever happens, the method ends by querying
     * Firebase for the newest page, which rebuilds the list again and overwrites the paging state
     * set here.
     */
    private void parsingChatData(String roomKey, String jsonData)
    {
        ChatMessagesInfo messagesInfo;
        try {
            long roomCreateLongTime = firebaseChatManager.sms_getRoomCreateTime(roomKey);
            ArrayList<ChatMessagesInfo> arrayList = new ArrayList<ChatMessagesInfo>(ONCE_GET_COUNT);
            JSONObject msgJsonResult;
            mUpperKey = "";
            JSONTokener tokener = new JSONTokener(jsonData);
            Object json = tokener.nextValue();
            if (json instanceof JSONObject) {
                JSONObject finalJsonResult = (JSONObject) json;
                Iterator<String> iter = finalJsonResult.keys();
                String key;
                int msgCnt = 0;
                while (iter.hasNext()) {
                    key = iter.next();
                    msgJsonResult = finalJsonResult.getJSONObject(key);
                    long msgTransTime = 0;
                    if (msgJsonResult.has("transaction_time")) {
                        msgTransTime = msgJsonResult.getLong("transaction_time");
                    }
                    // A missing transaction_time counts as 0 and is compared like any other time.
                    if( roomCreateLongTime >= msgTransTime ) continue;
                    messagesInfo = getMessageDataFromJson(msgJsonResult, roomKey, key);
                    if( messagesInfo == null )
                    {
                        continue;
                    }
                    arrayList.add(messagesInfo);
                    msgCnt++;
                }
                if (msgCnt != ONCE_GET_COUNT) {
                    mNoMoreUpperMsg = true;
                } else {
                    mNoMoreUpperMsg = false;
                }
                LogHelper.e(TAG, "parsingChatData ======== mNoMoreUpperMsg " + mNoMoreUpperMsg);
                Collections.sort(arrayList);
                // If no message was kept, the list is empty, get(0) throws, and the catch below
                // logs it, so nothing from this JSON is shown.
                mUpperKey = arrayList.get(0).getMessage_key();
                mLastKey = arrayList.get(arrayList.size()-1).getMessage_key();
                LogHelper.e(TAG, "parsingChatData mLastKey = " + mLastKey);
                setChatMessageListUI(arrayList);
                if( chatUIInterface != null )
                {
                    // 이 콜백에서 메시지 등록
                    chatUIInterface.notifyGetInitFirstMessage();
                }
            } else {
                LogHelper.e(TAG, "couldn't be parsed as JSON object");
            }
        }
        catch (Exception e)
        {
            LogHelper.e(TAG, "error parsingChatData " + e.getMessage());
        }
        getFirstMessagesFromFirebase(roomKey);
    }

    ///////////////// Up Down Message /////////////////
    public boolean getDownMessage(final String roomKey)
    {
        return getDownMessage(roomKey, mDownKey);
    }

    /**
     * Requests the next newer page after downKey. It returns true once the query is sent, and
     * false when downKey is empty, lower paging is finished or this anchor was already requested.
     * The reply is merged after the messages already shown and the whole list is rebuilt.
     */
    public boolean getDownMessage(final String roomKey, final String downKey)
    {
        if( downKey.isEmpty() )
        {
            return false;
        }
        if( mNoMoreDownMsg )
        {
            return false;
        }
        if( checkRequestMessageAction.containsKey(downKey) )
        {
            return false;
        }
        checkRequestMessageAction.put(downKey, downKey);
        final String baseDownKey = downKey;
        LogHelper.e(TAG, "getDownMessage baseDownKey " + baseDownKey);
        Firebase ref = new Firebase(FirebaseAddressUtil.URI_FIREBASE_SMS_ROOMS + roomKey + "/messages");
        // startAt includes downKey itself, so at most 99 new messages come back; the anchor is
        // skipped below by a case-insensitive key comparison.
        Query firstQuery = ref.orderByKey().startAt(downKey).limitToFirst(ONCE_GET_COUNT);
        firstQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // Only real messages are carried over; the empty row and the timeline rows are
                // recreated by setChatMessageListUI.
                ArrayList<ChatMessagesInfo> chatMessagesInfoList = new ArrayList<ChatMessagesInfo>((int) dataSnapshot.getChildrenCount() + chatListInfoList.size());
                for( int i=0; i<chatListInfoList.size(); i++ )
                {
                    if( chatListInfoList.get(i).getIs_emptyMsg() || chatListInfoList.get(i).is_TimeLine() )
                    {
                        continue;
                    }
                    chatMessagesInfoList.add(chatListInfoList.get(i));
                }
                ChatMessagesInfo messageInfo;
                String before_last_key = "";
                for (DataSnapshot d : dataSnapshot.getChildren()) {
                    messageInfo = getMesageDataFromSnapshot(d, roomKey);
                    if( messageInfo == null )
                    {
                        continue;
                    }
                    if( messageInfo.getMessage_key().equalsIgnoreCase(baseDownKey) )
                    {
                        continue;
                    }
                    before_last_key = messageInfo.getMessage_key();
                    chatMessagesInfoList.add(messageInfo);
                }
                // If the reply held only the anchor, mDownKey becomes empty, so the next
                // getDownMessage call returns false at once.
                mDownKey = before_last_key;
                // The raw child count includes the anchor: 100 children (99 new) keep lower paging
                // open, and fewer end it.
                if ((int) dataSnapshot.getChildrenCount() != ONCE_GET_COUNT) {
                    mNoMoreDownMsg = true;
                } else {
                    mNoMoreDownMsg = false;
                }
                LogHelper.d(TAG, "mNoMoreDownMsg = " + mNoMoreDownMsg);
                setChatMessageListUI(chatMessagesInfoList);
                if (chatUIInterface != null) {
                    // 그 key 로부터 현재의 position 을 구해서 전달
                    int Brmsg = adapter.getMsgPosition(baseDownKey);
                    // 이 콜백에서 메시지 등록
                    chatUIInterface.notifyGetDownMessage(Brmsg);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
        return true;
    }

    /**
     * Requests the next older page ending at mUpperKey. It returns true once the query is sent,
     * and false when upper paging is finished or this anchor was already requested. The older
     * messages are placed before the real messages already shown, the list is rebuilt, and the
     * screen gets the number of messages added.
     */
    public boolean getUpperMessage(final String roomKey)
    {
        if( mNoMoreUpperMsg )
        {
            return false;
        }
        if( checkRequestMessageAction.containsKey(mUpperKey) )
        {
            return false;
        }
        checkRequestMessageAction.put(mUpperKey, mUpperKey);

        LogHelper.e(TAG, "getUpperMessage mUpperKey " + mUpperKey);
        final String baseUpperKey = mUpperKey;
        Firebase ref = new Firebase(FirebaseAddressUtil.URI_FIREBASE_SMS_ROOMS + roomKey + "/messages");
        // endAt 에 현재 mUpperKey 도 포함되므로 하나 더 가져오고 마지막 것은 건너뛴다
        Query firstQuery = ref.orderByKey().endAt(mUpperKey).limitToLast(ONCE_GET_COUNT + 1);
        firstQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                long roomCreateLongTime = firebaseChatManager.sms_getRoomCreateTime(roomKey);
                ArrayList<ChatMessagesInfo> iteamInfo = new ArrayList<ChatMessagesInfo>((int) dataSnapshot.getChildrenCount());
                ChatMessagesInfo messageInfo;
                // mUpperKey is cleared here and set to the oldest kept key of this page, which is
                // the anchor for the next call.
                mUpperKey = "";
                int getCnt = 0;
                for (DataSnapshot d : dataSnapshot.getChildren()) {
                    // 방 생성 시간 이후의 메시지만 보여준다
                    long msgTransTime = (long)d.child("transaction_time").getValue();
                    if( roomCreateLongTime < msgTransTime )
                    {
                        // This skips the endAt anchor, which is already shown.
                        if( d.getKey().equals(baseUpperKey) ) continue;
                        messageInfo = getMesageDataFromSnapshot(d, roomKey);
                        if( messageInfo == null )
                        {
                            continue;
                        }
                        iteamInfo.add(messageInfo);
                        if( mUpperKey.isEmpty() ) mUpperKey = d.getKey();
                        getCnt++;
                    }
                }
                LogHelper.e(TAG, "getUpperMessage getCnt " + getCnt);
                // getCnt leaves out the anchor and any filtered messages. 101 children with the
                // anchor skipped and all kept give 100 and leave upper paging open; any loss gives
                // 99 or less and ends it.
                if( getCnt != ONCE_GET_COUNT )
                {
                    mNoMoreUpperMsg = true;
                } else {
                    mNoMoreUpperMsg = false;
                }
                LogHelper.e(TAG, "======== mNoMoreUpperMsg = " + mNoMoreUpperMsg);
                // The existing real messages follow the older page, keeping ascending order; empty
                // and timeline rows are recreated by the rebuild.
                for (int i = 0; i < chatListInfoList.size(); i++) {
                    if( chatListInfoList.get(i).getIs_emptyMsg() || chatListInfoList.get(i).is_TimeLine() )
                    {
                        continue;
                    }
                    iteamInfo.add(chatListInfoList.get(i));
                }
                setChatMessageListUI(iteamInfo);
                if (chatUIInterface != null) {
                    // 이 콜백에서 메시지 등록
                    chatUIInterface.notifyGetUpperMessage(getCnt);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
        return true;
    }
    ////////////////// Listener ///////////////////
    public void setFirstChatListen(String roomKey, final long listen)
    {
        LogHelper.e(TAG, "setFirstChatListen listen = " + listen + " , roomKey = " + roomKey);
        messageRef_first_create = new Firebase(FirebaseAddressUtil.URI_FIREBASE_SMS_ROOMS + roomKey + "/messages");
        childEventListener_first_create = messageRef_first_create.addChildEventListener(new ChildEventListener()
        {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildKey)
            {
                long msgTime = (long)snapshot.child("transaction_time").getValue();
                if( msgTime < listen ) return;
                LogHelper.e(TAG, "setFirstChatListen onChildAdded = " + snapshot.getKey());
                // The room key is read from the path: the message's parent is messages, and the
                // parent of messages is the room.
                String roomKey = snapshot.getRef().getParent().getParent().getKey();
                insertNewMessage(snapshot, roomKey);
            }
            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildKey)
            {
                // Ack read 업데이트 된 silent msg 정보
                LogHelper.e(TAG, "onChildChanged - setFirstChatListen");
                String roomKey = snapshot.getRef().getParent().getParent().getKey();
                refreshMessage(snapshot, roomKey);
            }
            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                LogHelper.e(TAG, "onChildRemoved - setFirstChatListen");
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) { }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildKey) { }
        });
    }
    /**
     * Called by the adapter with a shown message and the unread count it currently displays.
     */
    @Override
    public void requestBeforeMsgListener(String roomKey, String msgKey, int beforeCnt)
    {
        beforeMsgListen(roomKey, msgKey, beforeCnt);
    }

    /**
     * Watches the to_user map of one message and keeps its shown unread count in step. The value
     * event fires once with the current data and again on each change. The values are summed as
     * per-recipient unread counts and compared with beforeCnt, and a different sum is written
     * through refreshChatList. For example, values 1 and 0 against beforeCnt 2 update the row to
     * 1. When the sum reaches 0 the listener removes itself.
     */
    public void beforeMsgListen(String roomKey, final String msgKey, final int beforeCnt)
    {
        final Firebase beforeRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_SMS_ROOMS + roomKey + "/messages/" + msgKey + "/to_user");
        ValueEventListener vE = beforeRef.addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            /* 추가하면서 해당방을 구독하고 있던 유저들을 한번씩만 가져오고 그다음부터는 read 발생할때마다 구독 이벤트는 호출되는거네 */
            {
                long normalCnt = 0;
                for( DataSnapshot chatReadData : dataSnapshot.getChildren())
                {
                    // from 그때마다 몇명이냐
                    normalCnt = normalCnt + (long)chatReadData.getValue();
                }
                if( beforeCnt == normalCnt )
                {
                    // 카운터 및 정보 변직 없으니 pass
                    return;
                }
                // 메시지의 키값을 기준으로 ArrayList 중에 같은 키값을 가지고 있는 인덱스를 검색해오고
                // 그 인덱스 값의 메시지 카운터를 변경해서 카운터 값이 변경되었다고 UI 에 notify 한다.
                refreshChatList(msgKey, (int)normalCnt);
                if( normalCnt == 0 )
                {
                    beforeRef.removeEventListener(this);
                    LogHelper.e(TAG, "beforeMsgListen all user read >> so remove listener");
                }
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) { }
        });
        // Every call records the pair for onClosed, including listeners that later remove
        // themselves.
        fireBeforeRef.add(beforeRef);
        fireBeforeEvent.add(vE);
    }

    /**
     * True while a live listener from setMessagesListen is attached; setCloseExistedListener and
     * onClosed make it false.
     */
    public boolean hasMessageRef()
    {
        return messageRef != null;
    }

    /**
     * Attaches the single live listener; a second call is ignored until the first listener is
     * closed. With a known mLastKey the query starts at that key, and its own onChildAdded is
     * swallowed through excludeCnt. Without one, the newest 100 children are replayed and each
     * goes through insertNewMessage.
     */
    public void setMessagesListen(String roomKey)
    {
        if( messageRef != null )
        {
            LogHelper.d(TAG, "Already setMessagesListen " + roomKey);
            return;
        }
        LogHelper.e(TAG, "setMessagesListen mLastKey listen " + mLastKey);
        messageRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_SMS_ROOMS + roomKey + "/messages");
        if( mLastKey != null && !mLastKey.isEmpty() )
        {
            excludeCnt = true;
            childEventListener = messageRef.orderByKey().startAt(mLastKey).addChildEventListener(messageEventListener);
        }
        else
        {
            excludeCnt = false;
            childEventListener = messageRef.orderByKey().limitToLast(ONCE_GET_COUNT).addChildEventListener(messageEventListener);
        }
    }

    /**
     * Shared by every setMessagesListen call. New children are parsed and added through
     * insertNewMessage, and changed children refresh the unread count of the shown row through
     * refreshMessage.
     */
    ChildEventListener messageEventListener = new ChildEventListener()
    {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildKey)
        {
            if( excludeCnt )
            {
                excludeCnt = false;
                LogHelper.d(TAG, "messageEventListener excludeCnt");
                return;
            }
            LogHelper.e(TAG, "onChildAdded = " + snapshot.getKey());
            String roomKey = snapshot.getRef().getParent().getParent().getKey();
            insertNewMessage(snapshot, roomKey);
        }
        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildKey)
        {
            // Ack read 업데이트 된 silent msg 정보
            LogHelper.e(TAG, "onChildChanged");
            String roomKey = snapshot.getRef().getParent().getParent().getKey();
            refreshMessage(snapshot, roomKey);
        }
        public void onChildRemoved(DataSnapshot snapshot) {
            LogHelper.e(TAG, "onChildRemoved " + snapshot.getKey());
        }
        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildKey) { LogHelper.e(TAG, "onChildMoved");}
        @Override
        public void onCancelled(FirebaseError firebaseError) { LogHelper.e(TAG, "onCancelled"); }
    };

    /**
     * Builds a message from cached REST JSON. from_user is mapped to a display name: system stays
     * as it is, admin shows the app name and sets the admin flag, and any other value is treated
     * as a number. That number is shown as the contact name followed by the number in parentheses,
     * or as the bare number when no contact name is found. A missing from_user, message,
     * message_type, transaction_time or client_key throws, and null is returned so the caller
     * skips the message.
     */
    private ChatMessagesInfo getMessageDataFromJson(JSONObject dataSnapshot, String roomKey, String msgKey)
    {
        ChatMessagesInfo messagesInfo = new ChatMessagesInfo();
        try {
            messagesInfo.setRoom_key(roomKey);
            messagesInfo.setMessage_key(msgKey);
            messagesInfo.setFrom_user(dataSnapshot.getString("from_user"));
            String v = dataSnapshot.getString("from_user");
            if (v.equals("system")) {
                v = "system";
                messagesInfo.setChat_sender_full_name(v, "");
            } else if(v.equals("admin")) {
                v = context.getString(R.string.app_name);
                messagesInfo.setChat_sender_full_name(v, "");
                messagesInfo.setAdminMsg(true);
            } else {
                String number = v;
                v = ManageAllContactInfo.getInstance(context).getNameFromNumberToNameHashMap(v);
                if (v != null && !v.isEmpty()) {
                    v += "(" + number + ")";
                    messagesInfo.setChat_sender_full_name(v, "");
                } else {
                    v = number;
                    messagesInfo.setChat_sender_full_name(v, "");
                }
            }
            messagesInfo.setMessage(dataSnapshot.getString("message"));
            messagesInfo.setMessage_type(dataSnapshot.getString("message_type"));
            messagesInfo.setTransaction_time(dataSnapshot.getLong("transaction_time"));
            messagesInfo.setIs_me(messagesInfo.getFrom_user().equalsIgnoreCase(smsDN) ? 1 : 0);

            // to_user is not read from the JSON, so the unread count starts at 0; the Firebase
            // page loaded right after the cache supplies the stored counts.
            messagesInfo.setOpperUserUnReadCnt(0);
            messagesInfo.setClient_key(dataSnapshot.getString("client_key"));
            messagesInfo.setFirebaseOK(true);

            ArrayList<ChatMessagesInfo.MMSAttachInfo> mmsAttachInfoList = new ArrayList<ChatMessagesInfo.MMSAttachInfo>();
            ChatMessagesInfo.MMSAttachInfo tempInfo;
            // Up to three attachments, each stored as a JSON-encoded string. Each has its own try,
            // so a malformed attachment is dropped without losing the message or the other
            // attachments.
            try {
                if( dataSnapshot.has("message_attach1") ) {
                    v = dataSnapshot.getString("message_attach1");
                    JSONObject mm = new JSONObject(v);
                    tempInfo = new ChatMessagesInfo.MMSAttachInfo();
                    tempInfo.origin_name = mm.getString("origin_name");
                    tempInfo.upload_path = mm.getString("upload_path");
                    tempInfo.type = mm.getString("type");
                    tempInfo.upload_file = mm.getString("upload_file");
                    mmsAttachInfoList.add(tempInfo);
                }
            } catch (Exception e) { }
            try {
                if( dataSnapshot.has("message_attach2") ) {
                    v = dataSnapshot.getString("message_attach2");
                    JSONObject mm = new JSONObject(v);
                    tempInfo = new ChatMessagesInfo.MMSAttachInfo();
                    tempInfo.origin_name = mm.getString("origin_name");
                    tempInfo.upload_path = mm.getString("upload_path");
                    tempInfo.type = mm.getString("type");
                    tempInfo.upload_file = mm.getString("upload_file");
                    mmsAttachInfoList.add(tempInfo);
                }
            } catch (Exception e) { }
            try {
                if( dataSnapshot.has("message_attach3") ) {
                    v = dataSnapshot.getString("message_attach3");
                    JSONObject mm = new JSONObject(v);
                    tempInfo = new ChatMessagesInfo.MMSAttachInfo();
                    tempInfo.origin_name = mm.getString("origin_name");
                    tempInfo.upload_path = mm.getString("upload_path");
                    tempInfo.type = mm.getString("type");
                    tempInfo.upload_file = mm.getString("upload_file");
                    mmsAttachInfoList.add(tempInfo);
                }
            } catch (Exception e) { }
            messagesInfo.setMmsAttachInfos(mmsAttachInfoList);
            // callback_no is optional and defaults to an empty string.
            v = dataSnapshot.has("callback_no") ? dataSnapshot.getString("callback_no") : "";
            messagesInfo.setSmsChangedSendNumber(v);
        } catch (Exception e) {
            LogHelper.e(TAG, "Error getMesageDataFromSnapshot = " + e.getMessage());
            return null;
        }
        return messagesInfo;
    }

    /**
     * Builds a message from a Firebase snapshot, naming the sender the same way as the JSON path.
     * Unlike that path, it sums to_user into the unread count, reads content_size and
     * message_origin, and takes up to ten attachments stored as child nodes, without upload_file.
     * A missing required value or an unexpected type throws, and null is returned so callers skip
     * the message.
     */
    private ChatMessagesInfo getMesageDataFromSnapshot(DataSnapshot d, String roomKey)
    {
        ChatMessagesInfo messagesInfo = new ChatMessagesInfo();
        try {
            messagesInfo.setRoom_key(roomKey);
            messagesInfo.setMessage_key(d.getKey());
            messagesInfo.setFrom_user((String) d.child("from_user").getValue());
            String v = (String) d.child("from_user").getValue();
            if (v.equals("system")) {
                v = "system";
                messagesInfo.setChat_sender_full_name(v, "");
            } else if(v.equals("admin")) {
                v = context.getString(R.string.app_name);
                messagesInfo.setChat_sender_full_name(v, "");
                messagesInfo.setAdminMsg(true);
            } else {
                String number = v;
                v = ManageAllContactInfo.getInstance(context).getNameFromNumberToNameHashMap(v);
                if (v != null && !v.isEmpty()) {
                    v += "(" + number + ")";
                    messagesInfo.setChat_sender_full_name(v, "");
                } else {
                    v = number;
                    messagesInfo.setChat_sender_full_name(v, "");
                }
            }
            messagesInfo.setMessage((String) d.child("message").getValue());
            messagesInfo.setMessage_type((String) d.child("message_type").getValue());
            messagesInfo.setTransaction_time((long) d.child("transaction_time").getValue());
            messagesInfo.setIs_me(messagesInfo.getFrom_user().equalsIgnoreCase(smsDN) ? 1 : 0);
            // 추가 할때 유저별 카운터 저장함 (UI 표현용)
            int unReadCnt = 0;
            int myUnReadCnt = 0;
            // Every to_user value is added to the shown unread count, and the entry keyed by my
            // own number is also kept as my unread count. For example, values 1 for me and 2 for
            // another user give 3 and 1.
            for (DataSnapshot chatReadData : d.child("to_user").getChildren()) {
                myUnReadCnt = Integer.parseInt("" + (long)chatReadData.getValue());
                unReadCnt = unReadCnt + Integer.parseInt("" + (long)chatReadData.getValue());
                // sms 이고 나일때 카운터도 저장 해야한다(나갔다 들어왔을때 확인용)
                if( chatReadData.getKey().equalsIgnoreCase(smsDN) )
                {
                    messagesInfo.setMyUnreadMsgCnt(myUnReadCnt);
                }
            }
            messagesInfo.setOpperUserUnReadCnt(unReadCnt);

            messagesInfo.setClient_key((String) d.child("client_key").getValue());
            // content_size is expected as a numeric string; any other value makes the whole
            // message fail to parse.
            if (d.hasChild("content_size")) {
                messagesInfo.setContentSize(
                        Long.parseLong((String)d.child("content_size").getValue()));
            }
            messagesInfo.setFirebaseOK(true);
            if (d.hasChild("message_origin")) {
                messagesInfo.setOriginFileName((String) d.child("message_origin").getValue());
            }
            ArrayList<ChatMessagesInfo.MMSAttachInfo> mmsAttachInfoList = new ArrayList<ChatMessagesInfo.MMSAttachInfo>();
            ChatMessagesInfo.MMSAttachInfo tempInfo;
            // Attachment slots are probed by name from 1 to 10. A missing field inside an
            // attachment becomes the text null through string concatenation.
            for(int i=1; i<=10; i++)
            {
                String attachInfoKey = "message_attach" + String.valueOf(i);
                if( d.hasChild(attachInfoKey) )
                {
                    tempInfo = new ChatMessagesInfo.MMSAttachInfo();
                    DataSnapshot child = d.child(attachInfoKey);
                    tempInfo.origin_name = "" + child.child("origin_name").getValue();
                    tempInfo.upload_path = "" + child.child("upload_path").getValue();
                    tempInfo.type = "" + child.child("type").getValue();
                    mmsAttachInfoList.add(tempInfo);
                }
            }
            messagesInfo.setMmsAttachInfos(mmsAttachInfoList);
            v = d.hasChild("callback_no") ? (String)d.child("callback_no").getValue() : "";
            messagesInfo.setSmsChangedSendNumber(v);
        } catch (Exception e) {
            LogHelper.e(TAG, "Error getMesageDataFromSnapshot = " + e.getMessage());
            return null;
        }
        return messagesInfo;
    }

    /**
     * Parses a message delivered by a child listener and adds it only if it is newer than the room
     * creation time. changeIt true lets a confirmed own message replace its pending copy in
     * addChatList.
     */
    private void insertNewMessage(DataSnapshot dataSnapshot, String roomKey)
    {
        LogHelper.e(TAG, "insertNewMessage new message = " + dataSnapshot.getKey());
        ChatMessagesInfo messagesInfo = getMesageDataFromSnapshot(dataSnapshot, roomKey);
        if( messagesInfo == null )
        {
            LogHelper.e(TAG, "Error insertNewMessage is null");
            return;
        }
        // 방 생성 시간 이후의 메시지만 추가한다
        if( firebaseChatManager.sms_getRoomCreateTime(roomKey) < messagesInfo.getTransaction_time() )
        {
            addChatList(messagesInfo, true);
        }
        else
        {
            LogHelper.e(TAG, "no insert message");
        }
    }

    /**
     * Re-parses a changed message and copies its recomputed unread count onto the shown row.
     */
    private void refreshMessage(DataSnapshot dataSnapshot, String roomKey)
    {
        String key = dataSnapshot.getKey();
        ChatMessagesInfo messagesInfo = getMesageDataFromSnapshot(dataSnapshot, roomKey);
        if( messagesInfo == null )
        {
            LogHelper.e(TAG, "Error refreshMessage");
            return;
        }
        refreshChatList(messagesInfo);
    }
    ////////////////// Search Message ////////////////
    public void clearSearchMode()
    {
        if( adapter != null )
        {
            adapter.clearSearchMode();
        }
    }

    /**
     * Builds a window around a search hit with two chained queries. getUpper50Msg loads up to 50
     * messages ending at the hit, then getDown50Msg appends up to 49 after it and shows the
     * window. The room comes from the field roomKey.
     */
    public void getMessageBySearchKey(String msgKey, String searchWord)
    {
        LogHelper.d(TAG, "getMessageBySearchKey msgKey = " + msgKey + " , searchWord = " + searchWord);
        getUpper50Msg(msgKey, searchWord);
    }

    private void getUpper50Msg(final String searchKey, final String searchWord)
    {
        // Starting a search discards any previous window and all requested anchors, so paging can
        // resume from the new window's ends.
        searchUpDownList.clear();
        checkRequestMessageAction.clear();
        Firebase ref = new Firebase(FirebaseAddressUtil.URI_FIREBASE_SMS_ROOMS + roomKey + "/messages");
        Query firstQuery = ref.orderByKey().endAt(searchKey).limitToLast(SEARCH_GET_COUNT);
        firstQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                ChatMessagesInfo messageInfo;
                mUpperKey = "";
                long roomCreateLongTime = firebaseChatManager.sms_getRoomCreateTime(roomKey);
                int getCnt = 0;
                // Messages are parsed before the room filter is applied; the hit itself is marked
                // for search highlighting together with the search word.
                for (DataSnapshot d : dataSnapshot.getChildren()) {
                    messageInfo = getMesageDataFromSnapshot(d, roomKey);
                    if( messageInfo == null )
                    {
                        continue;
                    }
                    long msgTransTime = (long)d.child("transaction_time").getValue();
                    if( roomCreateLongTime < msgTransTime )
                    {
                        if( messageInfo.getMessage_key().equalsIgnoreCase(searchKey) )
                        {
                            messageInfo.setSearchMode(true);
                            messageInfo.setSearchWord(searchWord);
                        }
                        searchUpDownList.add(messageInfo);
                        if( mUpperKey.isEmpty() ) mUpperKey = d.getKey();
                        getCnt++;
                    }
                }
                // The count includes the hit, so 50 kept messages leave upper paging open from
                // mUpperKey, and fewer end it.
                if( getCnt != SEARCH_GET_COUNT )
                {
                    mNoMoreUpperMsg = true;
                }
                else
                {
                    mNoMoreUpperMsg = false;
                }
                LogHelper.d(TAG, "mNoMoreUpperMsg = " + mNoMoreUpperMsg);
                // The newer half is requested only after the older half has arrived, which keeps
                // searchUpDownList in ascending order.
                getDown50Msg(searchKey);
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) { }
        });
    }

    /**
     * Appends up to 49 messages after the hit, skipping the hit itself, then shows
     * searchUpDownList as the whole list and reports the hit's adapter position.
     */
    private void getDown50Msg(final String searchKeyPosition)
    {
        LogHelper.d(TAG, "getDown50Msg msgKeyPosition");
        final String searchKey = searchKeyPosition;
        Firebase ref = new Firebase(FirebaseAddressUtil.URI_FIREBASE_SMS_ROOMS + roomKey + "/messages");
        Query firstQuery = ref.orderByKey().startAt(searchKey).limitToFirst(SEARCH_GET_COUNT);
        firstQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ChatMessagesInfo messageInfo;
                for (DataSnapshot d : dataSnapshot.getChildren())
                {
                    messageInfo = getMesageDataFromSnapshot(d, roomKey);
                    if( messageInfo == null )
                    {
                        continue;
                    }
                    if( messageInfo.getMessage_key().equalsIgnoreCase(searchKey) )
                    {
                        // 중복된것 넘어간다
                        continue;
                    }
                    searchUpDownList.add(messageInfo);
                    // mDownKey ends up as the newest key of the window, which is the anchor for
                    // getDownMessage.
                    mDownKey = messageInfo.getMessage_key();
                }
                // The raw count includes the hit. 50 children leave lower paging open, and until
                // the bottom is reached, live messages then trigger the popup instead of being
                // appended.
                if ((int) dataSnapshot.getChildrenCount() != SEARCH_GET_COUNT) {
                    mNoMoreDownMsg = true;
                } else {
                    mNoMoreDownMsg = false;
                }
                LogHelper.d(TAG, "mNoMoreDownMsg = " + mNoMoreDownMsg);
                // The window replaces the shown list entirely; the messages shown before the
                // search are not kept.
                setChatMessageListUI(searchUpDownList);
                if (chatUIInterface != null) {
                    int Brmsg = adapter.getMsgPosition(searchKey);
                    // 서치 모드
                    chatUIInterface.notifyGetUpDownMsg(Brmsg);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }
}
