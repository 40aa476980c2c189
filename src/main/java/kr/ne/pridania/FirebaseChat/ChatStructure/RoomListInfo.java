/*
 * Holds one chat room's state for a room list: its key, last message and time, members, type,
 * video-chat settings, push and customer or counseling fields. Live Firebase references and value
 * listeners sit in two parallel lists, next to a single Parse query. None of these three is
 * written to a Parcel. The member helpers build ID lists or display strings that skip the caller's
 * own ID, and some stop at five entries. Rooms sort newest first by the text of last_update_time.
 * The Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package kr.ne.pridania.FirebaseChat.ChatStructure;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.firebase.client.Firebase;
import com.firebase.client.ValueEventListener;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;

import kr.ne.pridania.Util.ManageAllContactInfo;

public class RoomListInfo implements Comparable <RoomListInfo>, Parcelable {

    public String   room_key= "unknown";
    public String   last_update_msg ="unknown";
    /**
     * compareTo compares this value as text, not as a number. So "9" ranks above "10", and the
     * default "-1" sorts apart from numeric strings by character order.
     */
    private String  last_update_time = "-1";     // 날짜별 채팅방 정렬을 위해 만든 변수;
    /**
     * The numeric timestamp, kept separately from last_update_time. compareTo does not use it, so
     * updating only this field leaves the sort order unchanged.
     */
    public long     last_upate_time_long = -1;  // timestamp(long)
    /**
     * getMembers returns this same list, so a caller's changes to the returned list change the
     * room's members directly.
     */
    private ArrayList<ChattingMemberInfo> members = new ArrayList<>();  // add 상대방.
    // 상대방 ID + 상대방 이름 ;
    private String room_type = "unknown"; //"single", ...

    private long    createdRoomTime = -1;
    private String   roomActive ="unknown" ;

    public  int     myUnreadMsgCnt = -1;
    public  String  last_update_msg_type ="unknown";
    //============================================================================================
    private String   mediaType="unknown";
    /**
     * Stays -1 until setVideoChatMemberLimit is called, and is parceled as is.
     */
    private int     memberLimit = -1;
    //============================================================================================
    private String  title = "unknown";
    private String  admin = "";
    /**
     * Resolution and bandwidth are kept as strings, defaulting to "0", and are parceled unchanged.
     */
    private String  resolution = "0";
    private String  bandwidth = "0";
    public String   rep_number = "";

    //============================================================================================
    private boolean push_notify = true;
    public String   customer_number = "";
    /**
     * This is a separate field from the public customer_key below. Each has its own Parcel slot
     * and is set independently.
     */
    private String   cusomer_key = "";

    //=============================================================================================
    public boolean topFixedRoom = false;
    //=============================================================================================

    public String service_type = "mo";
    public String ch_id = "";
    public String customer_key = "";
    public int counseling_status = 0;
    public String consultant = "";
    public String memo = "";

    //============================================================================================
    private ArrayList <Firebase> fireRef = new ArrayList();
    /**
     * Firebase refs and listeners are appended to separate lists. An index matches across the two
     * only if callers add them in the same order. A copy rebuilt from a Parcel starts with both
     * lists empty.
     */
    private ArrayList <ValueEventListener> eventListener = new ArrayList();

    /**
     * Holds a single query; setParseQueries replaces it. It is null until set, and again after
     * unparceling.
     */
    private ParseQuery<ParseObject> parseQueries;
    //============================================================================================
    public boolean expired_session;
    //============================================================================================
    public void setPushNotify (boolean push) {
        push_notify = push;
    }

    public boolean getPushNotify () {
        return push_notify;
    }
    //============================================================================================

    public void setTopFixedRoom (boolean value) {
        topFixedRoom = value;
    }

    public boolean isTopFixedRoom () {
        return topFixedRoom;
    }

    //============================================================================================
    public void setRepNumber (String value) {
        rep_number = value;
    }

    public String getRepNumber () {
        return rep_number;
    }
    //============================================================================================
    public void setBandwidth (String value) { bandwidth = value; }
    public String getBandwidth () { return bandwidth; }
    //============================================================================================
    public void setResolution (String value) { resolution = value; }
    public String getResolution () { return resolution; }
    //============================================================================================
    public void setAdmin (String value){
        admin = value;
    }
    public String getAdmin (){
        return admin;
    }
    //============================================================================================

    public void setChatRoomTitle (String value) {
        title = value;
    }
    public String getChatRoomTitle() {
        return title;
    }
    //============================================================================================
    public void setVideoChatMemberLimit (int limit) {
       memberLimit = limit;
    }
    public int getVideoChatMemberLimit(){
        return memberLimit;
    }
   //============================================================================================

    public void setVideoChatMediaType (String type) {
        mediaType = type;
    }

    public String getVideoChatMediaType () {
        return mediaType;
    }
    //============================================================================================

    public void setLastUpdateMsgtype (String type) {
        last_update_msg_type = type;
    }

    public String getLastUpdateMsgtype() {
        return last_update_msg_type;
    }


    //============================================================================================
    public void setMyUnreadMsgCnt (int cnt) {
        myUnreadMsgCnt = cnt;
    }

    public int getMyUnreadMsgCnt(){
        return myUnreadMsgCnt;
    }
    //============================================================================================
    public void setRoomActive (String active) {
        roomActive = active;
    }

    public String getRoomActive (){
        return roomActive;
    }
    //============================================================================================
    public void setCreatedRoomTime ( long msec ) {
        createdRoomTime = msec;
    }

    public long getCreatedRoomTime () {
        return createdRoomTime;
    }
    //============================================================================================
    public void setLast_upate_time_long ( long msec ) {
        last_upate_time_long = msec;
    }
    public long getLast_update_time_long () {
        return last_upate_time_long;
    }

    //============================================================================================
    public void setEventListener (ValueEventListener eventListener1) {
        // Appends rather than replaces, so each call adds one more listener to the list.
        eventListener.add(eventListener1);
    }

    public ValueEventListener getEventListener (int index) {
        // Throws IndexOutOfBoundsException for an index not below the number of listeners added.
        return eventListener.get(index);
    }

    //============================================================================================
    public void setParseQueries (ParseQuery<ParseObject> queries) {
        parseQueries = queries;
    }

    public ParseQuery<ParseObject> getParseQueries() {
        return parseQueries;
    }
    //============================================================================================

    public void setFirebase (Firebase fb) {
        // Appends rather than replaces. Use cntFirebase as the bound when looping over
        // getFirebase.
        fireRef.add(fb);
    }

    public Firebase getFirebase (int index) {
        return  fireRef.get(index);
    }

    public int cntFirebase (){
        return fireRef.size();
    }
    //============================================================================================

    public RoomListInfo () {

    }

    public void setRoom_key (String room_key) {
        this.room_key = room_key;
    }

    public String getRoom_key () {
        return this.room_key;
    }
//----------------------------------------------
    public void setLast_update_msg (String last_update_msg) {
        this.last_update_msg = last_update_msg;
    }

    public String getLast_update_msg () {
        return this.last_update_msg;
    }

//----------------------------------------------
    public void setLast_update_time (String last_update_time) {
        this.last_update_time = last_update_time;
    }
//----------------------------------------------
    public void addMember (ChattingMemberInfo member) {
        // There is no duplicate check. A member added twice appears twice in every ID list and
        // name string.
        members.add(member);
    }
    public void clearMembers(){
        members.clear();
    }
//----------------------------------------------

    public ArrayList<ChattingMemberInfo> getMembers () {
        return members;
    }
//----------------------------------------------
    public void setRoomType (String room_type){
            this.room_type = room_type;
    }

    public String getRoom_type () {
        return this.room_type;
    }
    //----------------------------------------------
    public int getMemberCnt () {
        return members.size();
    }

    /**
     * Matching is case-insensitive and collection stops at five. For example, members [a, me, b,
     * c, d, e, f] with myId "ME" give [a, b, c, d, e]. A null myId matches nobody, so every member
     * is included.
     */
    public ArrayList<String> getMembersIdExceptMe (String myId) {
        int cntForLimit = 0;
        ArrayList <String> result = new ArrayList();
        for (int i=0; i<this.members.size(); i++){
            if (!this.members.get(i).userid.equalsIgnoreCase(myId)) {
                result.add(this.members.get(i).userid);
                // The pre-increment breaks right after the fifth ID is added.
                if (++cntForLimit == 5) break;
            }
        }
        return result;
    }

    /**
     * A ", " is added after each name unless that member is the list's last element. A trailing
     * separator is therefore left when the caller is last or the five-name cap breaks early; the
     * check below removes it. Any exception is swallowed, and the text built so far is returned.
     */
    public String getMembersNameExceptMe (String myId) {

        String memberInString ="";
        int cntForLimit = 0;

        try {
            for (int i=0; i<this.members.size(); i++){
                if (!this.members.get(i).userid.equalsIgnoreCase(myId)) {
                    memberInString += this.members.get(i).username;
                    if (i!=this.members.size()-1)
                        memberInString += ", ";
                    if (++cntForLimit == 5) break; // for just show only 5 members;
                }
            }
            // This looks for a trailing ", ". For "Ann, " (length 5), lastIndexOf is 3, which
            // equals 5-2, so the string is cut to "Ann". A one-character string with no comma also
            // gives -1 == -1. The second test, length-1 > 0, is false then, so substring(0,-1) is
            // never reached.
            if (memberInString.lastIndexOf(",") == memberInString.length()-2
                    && memberInString.length()-1 > 0) {
                memberInString = memberInString.substring(0,memberInString.length()-2);
            }
        } catch (Exception e) {

        }

        return memberInString;
    }

    /**
     * Like getMembersNameExceptMe, but the name comes from a contact lookup on each member's ID.
     * When no name is found, the raw ID is used. Separators are "," with no space. There is no
     * try/catch, so a null userid throws.
     */
    public String getMembersSmsDNNumberNameExceptMe (Context ctx, String myId) {

        String memberInString ="";
        int cntForLimit = 0;

        for (int i=0; i<this.members.size(); i++){
            if (!this.members.get(i).userid.equalsIgnoreCase(myId)) {
                String tmp = ManageAllContactInfo.getInstance(ctx).getNameFromNumberToNameHashMap(this.members.get(i).userid);
                if (tmp == null) tmp = this.members.get(i).userid;
                memberInString += tmp;
                if (i!=this.members.size()-1)
                    memberInString += ",";

                if (++cntForLimit == 5) break;  // for just show only 5 members;
            }
        }
        // This trims a lone trailing ",". The length guard stops a one-character string from being
        // cut to a negative index.
        if (memberInString.lastIndexOf(",") == memberInString.length()-1
                && memberInString.length()-1 > 0) {
            memberInString = memberInString.substring(0,memberInString.length()-1);
        }

        return memberInString;
    }

    /**
     * Unlike the other helpers, this lists every other member with no five-entry cap. Each ID gets
     * a trailing comma, and the final one is dropped below. For example, [a, me, b] gives "a,b".
     */
    public String getMembersIDToStringExceptMe(String myId) {

        StringBuilder b = new StringBuilder(this.members.size() * 2);

        for (int i = 0; i < this.members.size(); i++) {
            // The per-member catch skips a member whose comparison throws, for example one with a
            // null userid, and the rest are still processed.
            try {
                if (!this.members.get(i).userid.equalsIgnoreCase(myId)) {
                    b.append(this.members.get(i).userid); b.append(",");
                }
            } catch (Exception e) {}
        }

        // The guard keeps deleteCharAt from failing when no ID was appended, so an empty string is
        // returned.
        if (b.length() != 0) b.deleteCharAt(b.length()-1);

        return b.toString();
    }

    /**
     * Includes every member, the caller too, in list order. There is no filtering or cap.
     */
    public ArrayList<String> getMembersIDToArrayList() {
        ArrayList<String> memberInArray = new ArrayList<>();
        for (int i=0;i<members.size();i++) {
            memberInArray.add(members.get(i).userid);
        }
        return memberInArray;
    }
    //----------------------------------------------

    public String getOppUserNameRoomTypeSingle (String myId) {
        //현재 일대일 채팅.
        String memberInString ="";
        if (this.room_type.equals("single")) {
            for (int i=0; i<this.members.size(); i++){
                if (!this.members.get(i).userid.equalsIgnoreCase(myId)) {
                    memberInString += this.members.get(i).username;

                    if (i!=this.members.size()-1)
                        memberInString += ",";
                }
            }
            // 혹시 memberInString의 맨끝 문자가 ','이면 지움.
            if (memberInString.lastIndexOf(",") == memberInString.length()-1
                    && memberInString.length()-1 > 0) {
                memberInString = memberInString.substring(0,memberInString.length()-1);
            }

            return memberInString;
        } else
            return "error";
    }


    //-------------------
    public void set_customer_number ( String customer_number ) {
        this.customer_number = customer_number;
    }
    public String get_customer_number (){
        return this.customer_number;
    }
    //-------------------
    public String getCusomer_key() {
        return cusomer_key;
    }

    public void setCusomer_key(String cusomer_key) {
        this.cusomer_key = cusomer_key;
    }

    //============================================================================================
    @Override
    public int compareTo (RoomListInfo roomListInfo) {
        // The argument is compared against this, which reverses natural order and puts the newest
        // first. With this "100" and other "200", "200".compareTo("100") > 0, so this room sorts
        // after the other.
        return roomListInfo.last_update_time.compareTo(this.last_update_time);
    }

    // PARCELABLES
    //============================================================================================
    protected RoomListInfo(Parcel in) {
        // Reads must follow writeToParcel field for field; a new field has to be added at the same
        // position in both. Booleans travel as one byte, where non-zero means true. Firebase refs,
        // listeners and the Parse query are not restored.
        room_key = in.readString();
        last_update_msg = in.readString();
        last_update_time= in.readString();
        last_upate_time_long = in.readLong();
        // Pairs with writeTypedList, using ChattingMemberInfo.CREATOR to rebuild each member.
        members = in.createTypedArrayList(ChattingMemberInfo.CREATOR);

        room_type = in.readString();

        createdRoomTime = in.readLong();
        roomActive = in.readString();

        myUnreadMsgCnt = in.readInt();
        last_update_msg_type = in.readString();

        mediaType   = in.readString();
        memberLimit = in.readInt();
        title       = in.readString();
        admin       = in.readString();
        resolution  = in.readString();
        bandwidth   = in.readString();
        rep_number  = in.readString();

        //==========================================================
        push_notify     = in.readByte() != 0;
        customer_number = in.readString();
        cusomer_key     = in.readString();

        //==========================================================
        topFixedRoom = in.readByte() != 0;
        //==========================================================
        service_type = in.readString();
        ch_id = in.readString();
        customer_key = in.readString();
        counseling_status = in.readInt();
        consultant = in.readString();
        memo = in.readString();
        //==========================================================
        expired_session = in.readByte() != 0;
        //==========================================================
    }

    @Override
    public int describeContents () {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        // The write order here is the contract that the Parcel constructor reads back.
        dest.writeString(room_key);
        dest.writeString(last_update_msg);
        dest.writeString(last_update_time);
        dest.writeLong(last_upate_time_long);
        dest.writeTypedList(members);
        dest.writeString(room_type);
        dest.writeLong(createdRoomTime);
        dest.writeString(roomActive);

        dest.writeInt(myUnreadMsgCnt);
        dest.writeString(last_update_msg_type);

        dest.writeString(mediaType);
        dest.writeInt(memberLimit);
        dest.writeString(title);
        dest.writeString(admin);
        dest.writeString(resolution);
        dest.writeString(bandwidth);
        dest.writeString(rep_number);

        //==========================================================
        dest.writeByte((byte) (push_notify?1:0));
        dest.writeString(customer_number);
        dest.writeString(cusomer_key);
        //==========================================================
        dest.writeByte((byte) (topFixedRoom?1:0));
        //==========================================================
        dest.writeString(service_type);
        dest.writeString(ch_id);
        dest.writeString(customer_key);
        dest.writeInt(counseling_status);
        dest.writeString(consultant);
        dest.writeString(memo);

        //==========================================================
        dest.writeByte((byte) (expired_session?1:0));


    }

    /**
     * Android uses this to rebuild instances from a Parcel and to allocate typed arrays of them.
     */
    public static final Parcelable.Creator<RoomListInfo> CREATOR = new Parcelable.Creator<RoomListInfo>() {
        @Override
        public RoomListInfo createFromParcel(Parcel in) {
            return new RoomListInfo(in);
        }

        @Override
        public RoomListInfo[] newArray(int size) {
            return new RoomListInfo[size];
        }
    };
}
