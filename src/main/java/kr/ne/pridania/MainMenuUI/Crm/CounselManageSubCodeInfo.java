/*
 * Holds one counsel sub-code and makes it Parcelable, so it can be stored in a Bundle under its
 * own key and read back into the counsel viewer's sub-code map. The viewer shows only
 * user_sub_code_name; the other fields travel through the Parcel unchanged.
 */
package kr.ne.pridania.MainMenuUI.Crm;

import android.os.Parcel;
import android.os.Parcelable;

public class CounselManageSubCodeInfo implements Parcelable {
    String codes;
    String user_code;
    String user_sub_code;
    /**
     * Display text that replaces a matching stored select value in the counsel viewer.
     */
    String user_sub_code_name;
    int orders;
    String company;
    String userid;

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

    public String getUser_sub_code() {
        return user_sub_code;
    }

    public void setUser_sub_code(String user_sub_code) {
        this.user_sub_code = user_sub_code;
    }

    public String getUser_sub_code_name() {
        return user_sub_code_name;
    }

    public void setUser_sub_code_name(String user_sub_code_name) {
        this.user_sub_code_name = user_sub_code_name;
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

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    //Parcel 내부 데이터 기록하기,  Parcellable 을 재구성하는데 필요한 데이터 비트를 매핑 해주는 역할
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel carries no field names, so this order must match the Parcel constructor
        // exactly. orders is the only int and sits between the strings, so it must keep its place
        // on both sides.
        dest.writeString(codes);
        dest.writeString(user_code);
        dest.writeString(user_sub_code);
        dest.writeString(user_sub_code_name);
        dest.writeInt(orders);
        dest.writeString(company);
        dest.writeString(userid);
    }

    //Parcel 을 class로 재구한다.
    public static final Creator<CounselManageSubCodeInfo> CREATOR = new Parcelable.Creator<CounselManageSubCodeInfo>() {
        @Override
        public CounselManageSubCodeInfo createFromParcel(Parcel parcel) {
            return new CounselManageSubCodeInfo(parcel);
        }

        @Override
        public CounselManageSubCodeInfo[] newArray(int i) {
            return new CounselManageSubCodeInfo[i];
        }
    };

    /*
    class를 parcel로 생성하는것이 아닌 다른 곳에서 만들어진 parcel 데이터를
    생서알 class형으로 재구성하기 위해 사용하는 생성자
    */ ///새로운 개체를 만들 때 parcelable에서 호출됨
    protected CounselManageSubCodeInfo(Parcel in) {
        codes = in.readString();
        user_code = in.readString();
        user_sub_code = in.readString();
        user_sub_code_name = in.readString();
        orders = in.readInt();
        company = in.readString();
        userid = in.readString();
    }

    /**
     * Used when building an object with the setters; strings start null and orders starts at 0.
     */
    public CounselManageSubCodeInfo() {

    }
}
