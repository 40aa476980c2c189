/*
 * Holds one weekly RBT schedule and passes it between Android components as a Parcelable. It
 * carries an idx, one int flag per weekday, start and end times as strings, and the scenario_idx
 * the schedule plays. CREATOR rebuilds instances through the Parcel constructor, which mirrors
 * writeToParcel.
 */
package kr.ne.pridania.MainMenuUI.Tts;

import android.os.Parcel;
import android.os.Parcelable;

public class RBTScheduleData implements Parcelable{

    public int idx;
    /**
     * The settings screen treats each day as 1 when the schedule runs on it and 0 otherwise.
     */
    public int sunday,monday,tuesday,wednesday,thursday,friday,saturday;
    /**
     * The settings screen stores both times as zero-padded 24-hour "HH:mm" strings.
     */
    public String start_time;
    public String end_time;
    public int scenario_idx;

    public RBTScheduleData() {

    }

    /**
     * Reads sunday through saturday, then the two times, then scenario_idx, in writeToParcel's
     * exact order; the two methods must change together.
     */
    protected RBTScheduleData(Parcel in) {
        idx = in.readInt();
        sunday = in.readInt();
        monday = in.readInt();
        tuesday = in.readInt();
        wednesday = in.readInt();
        thursday = in.readInt();
        friday = in.readInt();
        saturday = in.readInt();
        start_time = in.readString();
        end_time = in.readString();
        scenario_idx = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(idx);
        dest.writeInt(sunday);
        dest.writeInt(monday);
        dest.writeInt(tuesday);
        dest.writeInt(wednesday);
        dest.writeInt(thursday);
        dest.writeInt(friday);
        dest.writeInt(saturday);
        dest.writeString(start_time);
        dest.writeString(end_time);
        dest.writeInt(scenario_idx);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RBTScheduleData> CREATOR = new Creator<RBTScheduleData>() {
        @Override
        public RBTScheduleData createFromParcel(Parcel in) {
            return new RBTScheduleData(in);
        }

        @Override
        public RBTScheduleData[] newArray(int size) {
            return new RBTScheduleData[size];
        }
    };
}
