/*
 * Parcelable record of one country: ISO code, display name, dialling code and flag image path, so
 * it can travel in intents and bundles.
 */
package kr.ne.pridania.MainMenuUI.Settings.OverSeaBridge;

import android.os.Parcel;
import android.os.Parcelable;

public class OverSeaBridgeCountryInfo implements Parcelable {
    public String iso_code;        // ISO Code
    public String country_name;    // 국가명
    public String phonecode;       // 국제전화번호
    public String flag_url;        // 국가flag 주소

    public OverSeaBridgeCountryInfo() {

    }

    /**
     * Reads the fields in the same order writeToParcel writes them. Adding or reordering a field
     * means changing both methods together, or the values shift into the wrong fields.
     */
    protected OverSeaBridgeCountryInfo(Parcel in) {
        this.iso_code = in.readString();
        this.country_name = in.readString();
        this.phonecode = in.readString();
        this.flag_url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(iso_code);
        dest.writeString(country_name);
        dest.writeString(phonecode);
        dest.writeString(flag_url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by the Parcelable contract; Android uses it to rebuild instances and arrays from a
     * parcel.
     */
    public static final Creator<OverSeaBridgeCountryInfo> CREATOR = new Creator<OverSeaBridgeCountryInfo>() {
        @Override
        public OverSeaBridgeCountryInfo createFromParcel(Parcel in) {
            return new OverSeaBridgeCountryInfo(in);
        }

        @Override
        public OverSeaBridgeCountryInfo[] newArray(int size) {
            return new OverSeaBridgeCountryInfo[size];
        }
    };
}
