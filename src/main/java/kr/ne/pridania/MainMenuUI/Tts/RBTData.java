/*
 * Holds one RBT entry (idx, title, ment, file_path, scenario_idx) and passes it between Android
 * components as a Parcelable, with CREATOR rebuilding each instance through the Parcel
 * constructor.
 */
package kr.ne.pridania.MainMenuUI.Tts;

import android.os.Parcel;
import android.os.Parcelable;

public class RBTData implements Parcelable {

    public int idx;
    public String title;
    public String ment;
    public String file_path;
    public int scenario_idx;

    public RBTData() {

    }


    /**
     * Reads the fields in the same order writeToParcel writes them; reordering either side shifts
     * every later value into the wrong field.
     */
    protected RBTData(Parcel in) {
        idx = in.readInt();
        title = in.readString();
        ment = in.readString();
        file_path = in.readString();
        scenario_idx = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(idx);
        dest.writeString(title);
        dest.writeString(ment);
        dest.writeString(file_path);
        dest.writeInt(scenario_idx);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RBTData> CREATOR = new Creator<RBTData>() {
        @Override
        public RBTData createFromParcel(Parcel in) {
            return new RBTData(in);
        }

        @Override
        public RBTData[] newArray(int size) {
            return new RBTData[size];
        }
    };
}
