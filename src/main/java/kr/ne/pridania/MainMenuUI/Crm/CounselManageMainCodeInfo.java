/*
 * Holds one top-level counsel code and makes it Parcelable, which is how the counsel viewer dialog
 * receives its two code lists through a Bundle. Fields are set through the setters or restored
 * from a Parcel by CREATOR.
 */
package kr.ne.pridania.MainMenuUI.Crm;

import android.os.Parcel;
import android.os.Parcelable;

public class CounselManageMainCodeInfo implements Parcelable {
    String idx;
    /**
     * The counsel viewer uses this as a prefix: a stored select value that starts with it is
     * looked up as a sub-code.
     */
    String codes;
    String user_code;
    /**
     * Shown as the row label in the counsel viewer.
     */
    String user_code_name;
    int orders;
    String company;
    String userid;

    public String getIdx() {
        return idx;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public String getCodes() {
        return codes;
    }

    public void setCodes(String codes) {
        this.codes = codes;
    }

    public String getUser_code() {
        return user_code;
    }

    public void setUser_code(String user_code) {
        this.user_code = user_code;
    }

    public String getUser_code_name() {
        return user_code_name;
    }

    public void setUser_code_name(String user_code_name) {
        this.user_code_name = user_code_name;
    }

    public int getOrders() {
        return orders;
    }

    public void setOrders(int orders) {
        this.orders = orders;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in a fixed order that the Parcel constructor reads back one for one. Adding,
     * removing or reordering a field here without the same change there shifts every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idx);
        dest.writeString(codes);
        dest.writeString(user_code);
        dest.writeString(user_code_name);
        dest.writeInt(orders);
        dest.writeString(company);
        dest.writeString(userid);
    }

    /**
     * Android rebuilds Parcelable objects through a public static field named CREATOR, so renaming
     * or removing it breaks getParcelableArrayList on the receiving side.
     */
    public static final Parcelable.Creator<CounselManageMainCodeInfo> CREATOR = new Parcelable.Creator<CounselManageMainCodeInfo>() {
        @Override
        public CounselManageMainCodeInfo createFromParcel(Parcel parcel) {
            return new CounselManageMainCodeInfo(parcel);
        }

        @Override
        public CounselManageMainCodeInfo[] newArray(int i) {
            return new CounselManageMainCodeInfo[i];
        }
    };

    /**
     * Must read in exactly the order writeToParcel writes, with orders as the single int between
     * the strings.
     */
    protected CounselManageMainCodeInfo(Parcel in) {
        idx = in.readString();
        codes = in.readString();
        user_code = in.readString();
        user_code_name = in.readString();
        orders = in.readInt();
        company = in.readString();
        userid = in.readString();
    }

    /**
     * Empty object for filling in with the setters; all strings start null and orders starts at 0.
     */
    public CounselManageMainCodeInfo() {

    }
}
