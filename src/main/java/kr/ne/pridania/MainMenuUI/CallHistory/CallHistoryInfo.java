/*
 * Holds one call-history record, mostly as strings, and lets it travel between Android components
 * as a Parcelable. The no-argument constructor sets the string fields to empty text, and
 * call_sequence to "0", so they can be read without null checks. The Parcel constructor and
 * writeToParcel move the same fields in the same order, which is what lets CREATOR rebuild an
 * equal record. isSelected and extended are not written to the parcel, so a rebuilt copy has both
 * false.
 */
package kr.ne.pridania.MainMenuUI.CallHistory;

import android.os.Parcel;
import android.os.Parcelable;

public class CallHistoryInfo implements Parcelable {

    public String idx;

    public String call_start_time;
    public String call_connect_time;
    public String call_end_time;

    public String call_type;

    public String local_device_id;
    public String remote_device_id;
    public String transferred_device_id;
    public String call_duration;

    public String CallerName;
    public String TransferringName;
    public String avatar_url;
    /**
     * The no-argument constructor does not set this, so it starts at the int default of 0 there.
     */
    public int av_type;

    public String call_record_filename;
    public String call_record_path;

    public String call_sequence;

    public String memo;

    public int randomBG;

    public boolean isSelected;

    public boolean extended;

    public CallHistoryInfo() {
        idx = "";
        call_start_time = "";
        call_connect_time = "";
        call_end_time = "";

        call_type = "";

        local_device_id = "";
        remote_device_id = "";
        transferred_device_id = "";
        call_duration = "";

        CallerName = "";
        TransferringName = "";
        avatar_url = "";

        call_record_filename = "";
        call_record_path = "";

        call_sequence = "0";

        memo = "";

        randomBG = 0;

        extended = false;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The two ints sit at fixed
     * positions among the strings, so adding or moving a field means changing both methods
     * together, or every later field is read from the wrong slot.
     */
    protected CallHistoryInfo(Parcel in) {
        idx = in.readString();
        call_start_time = in.readString();
        call_connect_time = in.readString();
        call_end_time = in.readString();

        call_type = in.readString();

        local_device_id = in.readString();
        remote_device_id = in.readString();
        transferred_device_id = in.readString();
        call_duration = in.readString();
        CallerName = in.readString();
        TransferringName = in.readString();
        avatar_url = in.readString();

        av_type = in.readInt();

        call_record_filename = in.readString();
        call_record_path = in.readString();

        call_sequence = in.readString();

        memo = in.readString();

        randomBG = in.readInt();
    }

    /**
     * Android calls this to rebuild single records and arrays of them when unparcelling, for
     * example from an Intent extra.
     */
    public static final Creator<CallHistoryInfo> CREATOR = new Creator<CallHistoryInfo>() {
        @Override
        public CallHistoryInfo createFromParcel(Parcel in) {
            return new CallHistoryInfo(in);
        }

        @Override
        public CallHistoryInfo[] newArray(int size) {
            return new CallHistoryInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idx);
        dest.writeString(call_start_time);
        dest.writeString(call_connect_time);
        dest.writeString(call_end_time);

        dest.writeString(call_type);

        dest.writeString(local_device_id);
        dest.writeString(remote_device_id);
        dest.writeString(transferred_device_id);
        dest.writeString(call_duration);
        dest.writeString(CallerName);
        dest.writeString(TransferringName);
        dest.writeString(avatar_url);

        dest.writeInt(av_type);

        dest.writeString(call_record_filename);
        dest.writeString(call_record_path);

        dest.writeString(call_sequence);

        dest.writeString(memo);

        dest.writeInt(randomBG);
    }
}
