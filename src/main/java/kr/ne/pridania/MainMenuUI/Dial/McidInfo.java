/*
 * Holds one phone-book entry and makes it Parcelable, so search results can be passed to the
 * search dialog in a Bundle. writeToParcel and the Parcel constructor must handle the fields in
 * the same order. The natural order sorts entries by their types string, descending and ignoring
 * case.
 */
package kr.ne.pridania.MainMenuUI.Dial;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 전화번호부 정보를 저장하는 클래스
 */

public class McidInfo implements Comparable<McidInfo>, Parcelable {
    public String userid = "";
    public String username = "";
    public String company = "";
    public String grade = "";
    /**
     * FindContactDialogFragment recognises "callInfo", "ADDRESS" and "ORGAN" here, ignoring case;
     * any other value is shown as an error row.
     */
    public String types = "";
    public String avatar_url = "";
    public String company_name = "";
    /**
     * The number lists start as empty lists because the Parcel constructor reads directly into
     * these existing lists.
     */
    public ArrayList<String> number_mobile = new ArrayList<>();
    public ArrayList<String> number_work = new ArrayList<>();
    public ArrayList<String> number_home = new ArrayList<>();
    public ArrayList<String> number_fax = new ArrayList<>();
    public ArrayList<String> number_other = new ArrayList<>();

    public String primary_number_type = "";
    public String primary_number = "";

    public McidInfo() {
    }

    /**
     * Reads fields in the same order that writeToParcel writes them, so a change on one side must
     * be made on the other.
     */
    protected McidInfo(Parcel in) {
        userid = in.readString();
        username = in.readString();
        company = in.readString();
        grade = in.readString();
        types = in.readString();
        avatar_url = in.readString();
        company_name = in.readString();
        in.readStringList(number_mobile);
        in.readStringList(number_work);
        in.readStringList(number_home);
        in.readStringList(number_fax);
        in.readStringList(number_other);
        primary_number_type = in.readString();
        primary_number = in.readString();
    }

    public static final Creator<McidInfo> CREATOR = new Creator<McidInfo>() {
        @Override
        public McidInfo createFromParcel(Parcel in) {
            return new McidInfo(in);
        }

        @Override
        public McidInfo[] newArray(int size) {
            return new McidInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(userid);
        parcel.writeString(username);
        parcel.writeString(company);
        parcel.writeString(grade);
        parcel.writeString(types);
        parcel.writeString(avatar_url);
        parcel.writeString(company_name);
        parcel.writeStringList(number_mobile);
        parcel.writeStringList(number_work);
        parcel.writeStringList(number_home);
        parcel.writeStringList(number_fax);
        parcel.writeStringList(number_other);
        parcel.writeString(primary_number_type);
        parcel.writeString(primary_number);
    }

    @Override
    public int compareTo(McidInfo mcidInfo) {
        // Compares the other object's types with this one's, which reverses the usual order.
        // Sorting "ADDRESS", "callInfo" and "ORGAN" gives ORGAN, callInfo, ADDRESS.
        return mcidInfo.types.compareToIgnoreCase(this.types);
    }
}
