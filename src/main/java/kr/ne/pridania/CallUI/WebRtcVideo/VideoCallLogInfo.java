/*
 * Parcelable so a log row can be passed between screens as an intent extra, such as
 * "viewCallHistory". writeToParcel and the Parcel constructor must write and read the same fields
 * in the same order. isSelected travels as a byte.
 */
package kr.ne.pridania.CallUI.WebRtcVideo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the server's video call log (request 2304). call_type is O/I/R/BR/M, create_type
 * CALL/SMS/SHARE; isSelected is only the delete-mode check mark and travels with the row.
 */
public class VideoCallLogInfo implements Parcelable {
    public int idx;
    public String local_device_id;
    public String remote_device_id;
    public String call_connected;
    public String call_type;
    public String create_type;
    public int call_duration;
    public String call_create_time;
    public String call_connect_time;
    public String call_end_time;
    /**
     * Starts unchecked for each new or default-built row.
     */
    public boolean isSelected = false;

    public VideoCallLogInfo() {
    }

    /**
     * The read order mirrors writeToParcel exactly, so a field added to one method must be added
     * at the same position in the other.
     */
    protected VideoCallLogInfo(Parcel in) {
        idx = in.readInt();
        local_device_id = in.readString();
        remote_device_id = in.readString();
        call_connected = in.readString();
        call_type = in.readString();
        create_type = in.readString();
        call_duration = in.readInt();
        call_create_time = in.readString();
        call_connect_time = in.readString();
        call_end_time = in.readString();
        // Any nonzero byte reads back as true.
        isSelected = in.readByte() != 0;
    }

    public static final Creator<VideoCallLogInfo> CREATOR = new Creator<VideoCallLogInfo>() {
        @Override
        public VideoCallLogInfo createFromParcel(Parcel in) {
            return new VideoCallLogInfo(in);
        }

        @Override
        public VideoCallLogInfo[] newArray(int size) {
            return new VideoCallLogInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(idx);
        dest.writeString(local_device_id);
        dest.writeString(remote_device_id);
        dest.writeString(call_connected);
        dest.writeString(call_type);
        dest.writeString(create_type);
        dest.writeInt(call_duration);
        dest.writeString(call_create_time);
        dest.writeString(call_connect_time);
        dest.writeString(call_end_time);
        // Written as 1 or 0, because booleans are stored here as a byte.
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }
}
