/*
 * Parcelable holder of the overseas bridge settings: a mode number, a dialling code and a phone
 * number, which can be passed between components.
 */
package kr.ne.pridania.MainMenuUI.Settings.OverSeaBridge;

import android.os.Parcel;
import android.os.Parcelable;

public class OverSeaBridgeInfo implements Parcelable {
    /**
     * Starts at 0 with both strings null until they are set or read from a parcel.
     */
    public int bridge_mode = 0;
    public String bridge_phonecode = null;
    public String bridge_phonenum = null;

    public OverSeaBridgeInfo() {

    }

    /**
     * Reads the int first and then the two strings, mirroring writeToParcel; the two methods must
     * keep the same order.
     */
    protected OverSeaBridgeInfo(Parcel in) {
        bridge_mode = in.readInt();
        bridge_phonecode = in.readString();
        bridge_phonenum = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bridge_mode);
        dest.writeString(bridge_phonecode);
        dest.writeString(bridge_phonenum);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OverSeaBridgeInfo> CREATOR = new Creator<OverSeaBridgeInfo>() {
        @Override
        public OverSeaBridgeInfo createFromParcel(Parcel in) {
            return new OverSeaBridgeInfo(in);
        }

        @Override
        public OverSeaBridgeInfo[] newArray(int size) {
            return new OverSeaBridgeInfo[size];
        }
    };
}
