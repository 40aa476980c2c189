/*
 * Holds one chat message for display: its keys, text, type, sender, time, and display and delivery
 * flags that other code sets and reads through setters, getters and a few public fields. The class
 * itself enforces one rule: setMessage never stores null as the text. Delivery results are kept as
 * a confirm list plus three counters that start at -1. MMS attachments are held in the nested
 * Parcelable type. Messages sort by ascending transaction time.
 */
package kr.ne.pridania.FirebaseChat.ChatStructure;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ChatMessagesInfo implements Comparable<ChatMessagesInfo> {
    private String client_key; // 타임라인의 데이터, chat_key
    private String chat_room_key; // 해당 메시지의 방 key
    private String chat_message_key; // 해당 메시지에 대한 유니크 키
    public String chat_message; // 해당 메시지가 가진 내용
    private String message_type; // 메시지 타입
    private String sub_type; // 메시지 Sub 타입

    /**
     * Public, and also read and written through getFrom_user and setFrom_user. It starts as "",
     * but setFrom_user(null) stores null.
     */
    public String chat_sender = ""; // from
    private String chat_sender_full_name = ""; // 이름
    /**
     * This is the sort key that compareTo uses, and setTransaction_time writes it.
     */
    private long chat_time = 0; // 시간
    private String sms_changedSendNumber = ""; // sms, mms의 번호 변경

    private boolean sendFail = false; // 메시지가 안보내진 이후 상태
    public boolean show_user_id;
    public boolean show_chat_time;
    private long content_size = 0;
    private boolean firebaseOK = false; // firebase 전송 성공 여부

    private String originFileName;

    /**
     * Because this starts at 100 and progressFinish starts at true, a message that never gets
     * progress calls reads as complete.
     */
    private int percent = 100; // upload/download percent count

    public int is_me;
    private String _created_at; // 해당 메시지의 Create 시간

    public String service_type;

    private boolean progressFinish = true;
    private boolean isSearchMode = false;
    private String searchWord = "";

    private boolean is_emptyMsg;

    private boolean is_sameUser;
    private boolean is_sameMinute;

    // 내가 보낸 메시지를 읽지 않은 사용자 수
    private int myUnreadMsgCnt;

    private boolean is_TimeLine; // 날짜로 된 타임라인을 보여줌

    // Customer에게서 온 메시지인지
    public boolean from_customer;

    // 수신 확인 리스트와 전송 결과 카운트
    public List<String> to_user_confirm_list = new ArrayList<String>();
    /**
     * All three counters keep -1 until their setter runs. So -1 means nothing has been assigned
     * yet, while 0 is a real count.
     */
    public int to_user_cnt = -1;
    public int send_success_cnt = -1;
    public int send_fail_cnt = -1;

    private boolean isAdminMsg = false;

    /**
     * Empties the same list object that getTo_user_confirm_list hands out, so any caller holding
     * that list sees it become empty.
     */
    public void clearTo_user_confirm_list() {
        this.to_user_confirm_list.clear();
    }

    /**
     * Adds one entry to the list; duplicates are kept.
     */
    public void addTo_user_confirm(String to_user_confirm) {
        this.to_user_confirm_list.add(to_user_confirm);
    }

    /**
     * Returns the live list, not a copy. Anything a caller adds or removes changes this message
     * directly.
     */
    public List<String> getTo_user_confirm_list() {
        return this.to_user_confirm_list;
    }

    public void setTo_user_cnt(int to_user_cnt) {
        this.to_user_cnt = to_user_cnt;
    }

    public int getTo_user_cnt() {
        return this.to_user_cnt;
    }

    public void setSend_success_cnt(int send_success_cnt) {
        this.send_success_cnt = send_success_cnt;
    }

    public int getSend_success_cnt() {
        return this.send_success_cnt;
    }

    public void setSend_fail_cnt(int send_fail_cnt) {
        this.send_fail_cnt = send_fail_cnt;
    }

    public int getSend_fail_cnt() {
        return this.send_fail_cnt;
    }

    public void setAdminMsg(boolean _isAdminMsg) {
        this.isAdminMsg = _isAdminMsg;
    }

    public boolean isAdminMsg() {
        return this.isAdminMsg;
    }

    // SMS, MMS 첨부파일
    public static class MMSAttachInfo implements Parcelable {
        public String origin_name;
        public String type;
        public String upload_path;
        public String upload_file;
        public int file_size;

        public MMSAttachInfo() {

        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them: four strings, then the
         * int. If one side changes without the other, every field after the change is read
         * wrongly.
         */
        protected MMSAttachInfo(Parcel in) {
            this.origin_name = in.readString();
            this.type = in.readString();
            this.upload_path = in.readString();
            this.upload_file = in.readString();
            this.file_size = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(origin_name);
            dest.writeString(type);
            dest.writeString(upload_path);
            dest.writeString(upload_file);
            dest.writeInt(file_size);
        }

        /**
         * Returning 0 declares that the parcel contents include no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Android uses this to rebuild attachments from a Parcel; newArray returns an array whose
         * slots are all null.
         */
        public static final Parcelable.Creator<MMSAttachInfo> CREATOR = new Parcelable.Creator<MMSAttachInfo>() {
            @Override
            public MMSAttachInfo createFromParcel(Parcel in) {
                return new MMSAttachInfo(in);
            }

            @Override
            public MMSAttachInfo[] newArray(int size) {
                return new MMSAttachInfo[size];
            }
        };
    }

    /**
     * Never initialised here, so getMmsAttachInfos returns null until setMmsAttachInfos runs. The
     * setter keeps the caller's list object, not a copy.
     */
    private ArrayList<MMSAttachInfo> mmsAttachInfos;

    public void setSmsChangedSendNumber(String phoneNumber) {
        this.sms_changedSendNumber = phoneNumber;
    }

    public String getSmsChangedSendNumber() {
        return this.sms_changedSendNumber;
    }

    public void setMmsAttachInfos(ArrayList<MMSAttachInfo> mmsAttachInfos) {
        this.mmsAttachInfos = mmsAttachInfos;
    }

    public ArrayList<MMSAttachInfo> getMmsAttachInfos() {
        return this.mmsAttachInfos;
    }

    public void setSearchMode(boolean searchMode) {
        this.isSearchMode = searchMode;
    }

    public boolean isSearchMode() {
        return this.isSearchMode;
    }

    public void setSearchWord(String searchWord) {
        this.searchWord = searchWord;
    }

    public String getSearchWord() {
        return this.searchWord;
    }

    public void setOriginFileName(String originFileName) {
        this.originFileName = originFileName;
    }

    public String getOriginFileName() {
        return this.originFileName;
    }

    public void setFirebaseOK(boolean firebaseOK) {
        this.firebaseOK = firebaseOK;
    }

    public boolean isFirebaseOK() {
        return this.firebaseOK;
    }

    public void setContentSize(long content_size) {
        this.content_size = content_size;
    }

    public long getContentSize() {
        return this.content_size;
    }

    public void setSendFail(boolean sendFail) {
        this.sendFail = sendFail;
    }

    public boolean isSendFail() {
        return this.sendFail;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return this.percent;
    }

    public void setProgressFinish(boolean finish) {
        this.progressFinish = finish;
    }

    // true -> 업로드 끝남, false 업로드 안끝남
    public boolean getProgressFinish() {
        return this.progressFinish;
    }

    /**
     * Public and set directly by callers; no setter or copy step is involved.
     */
    public byte[] imageBytes;

    // 보내는 중 완료
    public boolean send_finish;

    public void setClient_key(String client_key) {
        this.client_key = client_key;
    }

    public String getClient_key() {
        return this.client_key;
    }

    /**
     * The argument is stored straight into is_sameMinute with no inversion.
     */
    public void setIs_sameMinute(boolean is_new_timeline) {
        this.is_sameMinute = is_new_timeline;
    }

    public boolean getIs_sameMinute() {
        return is_sameMinute;
    }

    public void setIs_sameUser(boolean is_sameUser) {
        this.is_sameUser = is_sameUser;
    }

    public boolean getIs_sameUser() {
        return is_sameUser;
    }

    public void setMyUnreadMsgCnt(int cnt) {
        this.myUnreadMsgCnt = cnt;
    }

    public int getMyUnreadMsgCnt() {
        return this.myUnreadMsgCnt;

    }

    /**
     * Can only set the flag to true; nothing in the class clears it again.
     */
    public void setIs_emptyMsg() {
        this.is_emptyMsg = true;
    }

    public boolean getIs_emptyMsg() {
        return this.is_emptyMsg;
    }

    /**
     * Joins the two parts with no separator, so ("Gil", "Dong") gives "GilDong". A null part is
     * turned into the text "null" by Java string concatenation.
     */
    public void setChat_sender_full_name(String first_name, String family_name) {
        chat_sender_full_name = first_name + family_name;
    }

    public String getChat_sender_full_name() {
        return this.chat_sender_full_name;
    }

    public void setIs_TimeLine(boolean is_TimeLine) {
        this.is_TimeLine = is_TimeLine;
    }

    public boolean is_TimeLine() {
        return this.is_TimeLine;
    }

    /**
     * A separate counter from myUnreadMsgCnt; both start at 0 and are set independently.
     */
    private int opperUserUnreadCnt;

    public void setOpperUserUnReadCnt(int readCnt) {
        this.opperUserUnreadCnt = readCnt;
    }

    public int getOpperUserUnReadCnt() {
        return this.opperUserUnreadCnt;
    }

    public void setIs_me(int is_me) {
        this.is_me = is_me;
    }

    public int getIs_me() {
        return this.is_me;
    }

    public void setServiceType(String _service_type) {
        this.service_type = _service_type;
    }

    /**
     * Reads the public service_type field, which callers can also assign directly.
     */
    public String geetServiceType() {
        return this.service_type;
    }

    public void setRoom_key(String _roomKey) {
        this.chat_room_key = _roomKey;
    }

    public String getRoom_key() {
        return this.chat_room_key;
    }

    public void setMessage_key(String _messageKey) {
        this.chat_message_key = _messageKey;
    }

    public String getMessage_key() {
        return this.chat_message_key;
    }

    public void setFrom_user(String _fromUser) {
        this.chat_sender = _fromUser;
    }

    public String getFrom_user() {
        return this.chat_sender;
    }

    /**
     * Null becomes "", so text stored through this setter is never null. The public chat_message
     * field, however, starts as null and can also be assigned directly.
     */
    public void setMessage(String _message) {
        if (_message == null)
            this.chat_message = "";
        else
            this.chat_message = _message;
    }

    public String getMessage() {
        return this.chat_message;
    }

    public void setMessage_type(String _messageType) {
        this.message_type = _messageType;
    }

    public String getMessage_type() {
        return this.message_type;
    }

    public void setSub_type(String _subType) {
        this.sub_type = _subType;
    }

    public String getSub_type() {
        return this.sub_type;
    }

    public void setTransaction_time(long _transaction_time) {
        this.chat_time = _transaction_time;
    }

    public long getTransaction_time() {
        return this.chat_time;
    }

    /**
     * Stores the text as given, with no parsing and no link to the numeric chat_time.
     */
    public void setCreatedAt(String _createdAt) {
        this._created_at = _createdAt;
    }

    public String getCreatedAt() {
        return this._created_at;
    }

    public void setFromCustomer(boolean fromCustomer) {
        this.from_customer = fromCustomer;
    }

    public boolean getFromCustomer() {
        return this.from_customer;
    }

    public void setSendFinish(boolean finish) {
        this.send_finish = finish;
    }

    public boolean getSendFinish() {
        return this.send_finish;
    }

    public void setShowUserId(boolean show_user_id) {
        this.show_user_id = show_user_id;
    }

    public boolean getShowUserId() {
        return this.show_user_id;
    }

    public void setShowChatTime(boolean show_chat_time) {
        this.show_chat_time = show_chat_time;
    }

    public boolean getShowChatTime() {
        return this.show_chat_time;
    }

    /**
     * Both long times are widened to double and compared. For example, 1000 vs 2000 returns -1 and
     * equal times return 0, so sorting puts smaller times first.
     */
    @Override
    public int compareTo(ChatMessagesInfo item) {
        return Double.compare(chat_time, item.chat_time);
    }

}
