/*
 * Holds one user's admin control flags for a video conference as strings and carries them between
 * Android components through a Parcel. Writing goes through writeToParcel, and reading goes
 * through CREATOR into the Parcel constructor. Both handle the seven fields in one fixed order.
 */
package kr.ne.pridania.MainMenuUI.VideoConference;

import android.os.Parcel;
import android.os.Parcelable;

public class AdminControlInfo implements Parcelable {

    /**
     * Every flag starts as "0". The conference control fragment blocks a toggle only when
     * mute_disable or video_disable equals "1".
     */
    public String userid         = "0";                         // 유저 아이디..
    public String mute_disable   = "0";   // 마이크 끄기 금지여부 1:금지
    public String resolution     = "0";
    public String screen_share   = "0";
    public String shared_board   = "0";
    public String board_write    = "0";
    public String video_disable  = "0";   // 비디오 끄기 금지여부 1:금지

    public AdminControlInfo(){

    }

    /**
     * Fields are read in the same sequence writeToParcel writes them. Reordering or adding a field
     * on only one side would shift every later value into the wrong field.
     */
    protected AdminControlInfo(Parcel in) {
        userid         = in.readString();
        mute_disable   = in.readString();
        resolution     = in.readString();
        screen_share   = in.readString();
        shared_board   = in.readString();
        board_write    = in.readString();
        video_disable  = in.readString();
    }

    public static final Creator<AdminControlInfo> CREATOR = new Creator<AdminControlInfo>() {
        @Override
        public AdminControlInfo createFromParcel(Parcel in) {
            return new AdminControlInfo(in);
        }

        @Override
        public AdminControlInfo[] newArray(int size) {
            return new AdminControlInfo[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userid       );
        dest.writeString(mute_disable );
        dest.writeString(resolution   );
        dest.writeString(screen_share );
        dest.writeString(shared_board );
        dest.writeString(board_write  );
        dest.writeString(video_disable);
    }
}
