/*
 * Describes one chat-room participant: user id, unread message count, name and permission grade.
 * It is passed between Android components as a Parcel, written and read field by field in the same
 * order. Members sort by user id in descending order.
 */
package kr.ne.pridania.FirebaseChat.ChatStructure;

import android.os.Parcel;
import android.os.Parcelable;

// 채팅방 참석자 정보
public class ChattingMemberInfo implements Parcelable, Comparable<ChattingMemberInfo> {

    private static final long serialVersionUID = 663585476779879096L;

    public String userid; // user_id
    public long msg_cnt; // 메시지를 읽지 않은 카운트
    public String username; // user_name
    public String grade; // 채팅 아이디가 가질 수 있는 권한등급
    public static final Parcelable.Creator<ChattingMemberInfo> CREATOR = new Parcelable.Creator<ChattingMemberInfo>() {
        @Override
        public ChattingMemberInfo createFromParcel(final Parcel source) {
            return new ChattingMemberInfo(source);
        }

        @Override
        public ChattingMemberInfo[] newArray(final int size) {
            return new ChattingMemberInfo[size];
        }
    };

    /**
     * grade is left null here, unlike the three defaulted fields.
     */
    public ChattingMemberInfo() {
        userid = "";
        msg_cnt = 0;
        username = "";
    }

    /**
     * These defaults are overwritten at once, because readFromParcel assigns all four fields.
     */
    public ChattingMemberInfo(final Parcel in) {
        userid = "";
        msg_cnt = 0;
        username = "";
        readFromParcel(in);
    }

    public ChattingMemberInfo(String _userid, long _msg_cnt, String _username, String _grade) {
        this.userid = _userid;
        this.msg_cnt = _msg_cnt;
        this.username = _username;
        this.grade = _grade;
    }

    /**
     * The order must mirror writeToParcel (string, long, string, string), or later fields are read
     * from the wrong bytes.
     */
    private void readFromParcel(final Parcel source) {
        this.userid = source.readString();
        this.msg_cnt = source.readLong();
        this.username = source.readString();
        this.grade = source.readString();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userid);
        dest.writeLong(msg_cnt);
        dest.writeString(username);
        dest.writeString(grade);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Compares other to this, which reverses natural order. For "a" vs "b", the call is
     * "b".compareTo("a"), which is positive, so "b" sorts first.
     */
    @Override
    public int compareTo(ChattingMemberInfo other) {
        return other.userid.compareTo(this.userid);
    }

}
