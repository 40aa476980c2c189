/*
 * Holds one CRM customer record as a flat set of public String fields and lets it travel between
 * Android components as a Parcelable. writeToParcel writes every field in a fixed order, and the
 * Parcel constructor reads them back in that same order. Parcel strings carry no names, so the two
 * lists must stay in step. CREATOR is the hook the framework calls to rebuild single records and
 * arrays. toString summarizes only the name, mobile and telephone fields.
 */
package kr.ne.pridania.MainMenuUI.Settings.CRM;

import android.os.Parcel;
import android.os.Parcelable;

public class CRMUserInfo implements Parcelable {
    /**
     * Every field is public and may be null; Parcel.writeString accepts null and readString gives
     * null back, so unset fields survive a round trip as null.
     */
    public String addr_address1;
    public String addr_address2;
    public String addr_birth;
    public String addr_birthday;
    public String addr_category1;
    public String addr_category2;
    public String addr_company_no;
    public String addr_corporate_no;
    public String addr_create_date;
    public String addr_custom1;
    public String addr_custom2;
    public String addr_custom3;
    public String addr_custom4;
    public String addr_custom5;
    public String addr_custom6;
    public String addr_custom7;
    public String addr_custom8;
    public String addr_custom9;
    public String addr_custom10;
    public String addr_custom11;
    public String addr_custom12;
    public String addr_custom13;
    public String addr_custom14;
    public String addr_custom15;
    public String addr_email;
    public String addr_email_yn;
    public String addr_fax;
    public String addr_gubun;
    public String addr_manager;
    public String addr_manager_name;
    public String addr_marketing_yn;
    public String addr_marry;
    public String addr_member_agent;
    public String addr_member_agent_name;
    public String addr_member_company;
    public String addr_member_grade;
    public String addr_member_grade_name;
    public String addr_member_group;
    public String addr_member_group_name;
    public String addr_member_gubun;
    public String addr_member_name;
    public String addr_member_no;
    public String addr_member_status;
    public String addr_member_status_name;
    public String addr_memo;
    public String addr_mobile;
    public String addr_modify_date;
    public String addr_modify_username;
    public String addr_select1;
    public String addr_select2;
    public String addr_select3;
    public String addr_select4;
    public String addr_select5;
    public String addr_select6;
    public String addr_select7;
    public String addr_select8;
    public String addr_select9;
    public String addr_sex;
    public String addr_sms_yn;
    public String addr_tel;
    public String addr_tel1;
    public String addr_tel2;
    public String addr_username;
    public String company;
    public String customer_key;
    public String idx;
    public String modify_userid;
    public String radio_birthday;
    public String radio_marry;
    public String userid;
    public String zip_code;

    /**
     * Leaves every field null; callers fill the record by assigning the public fields directly.
     */
    public CRMUserInfo(){

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. For example, one extra write
     * after addr_email with no matching read here puts that value into addr_email_yn and shifts
     * every later field by one. The last field, zip_code, would then get the value meant for the
     * field before it.
     */
    protected CRMUserInfo(Parcel in) {
        addr_address1 = in.readString();
        addr_address2 = in.readString();
        addr_birth = in.readString();
        addr_birthday = in.readString();
        addr_category1 = in.readString();
        addr_category2 = in.readString();
        addr_company_no = in.readString();
        addr_corporate_no = in.readString();
        addr_create_date = in.readString();
        addr_custom1 = in.readString();
        addr_custom2 = in.readString();
        addr_custom3 = in.readString();
        addr_custom4 = in.readString();
        addr_custom5 = in.readString();
        addr_custom6 = in.readString();
        addr_custom7 = in.readString();
        addr_custom8 = in.readString();
        addr_custom9 = in.readString();
        addr_custom10 = in.readString();
        addr_custom11 = in.readString();
        addr_custom12 = in.readString();
        addr_custom13 = in.readString();
        addr_custom14 = in.readString();
        addr_custom15 = in.readString();
        addr_email = in.readString();
        addr_email_yn = in.readString();
        addr_fax = in.readString();
        addr_gubun = in.readString();
        addr_manager = in.readString();
        addr_manager_name = in.readString();
        addr_marketing_yn = in.readString();
        addr_marry = in.readString();
        addr_member_agent = in.readString();
        addr_member_agent_name = in.readString();
        addr_member_company = in.readString();
        addr_member_grade = in.readString();
        addr_member_grade_name = in.readString();
        addr_member_group = in.readString();
        addr_member_group_name = in.readString();
        addr_member_gubun = in.readString();
        addr_member_name = in.readString();
        addr_member_no = in.readString();
        addr_member_status = in.readString();
        addr_member_status_name = in.readString();
        addr_memo = in.readString();
        addr_mobile = in.readString();
        addr_modify_date = in.readString();
        addr_modify_username = in.readString();
        addr_select1 = in.readString();
        addr_select2 = in.readString();
        addr_select3 = in.readString();
        addr_select4 = in.readString();
        addr_select5 = in.readString();
        addr_select6 = in.readString();
        addr_select7 = in.readString();
        addr_select8 = in.readString();
        addr_select9 = in.readString();
        addr_sex = in.readString();
        addr_sms_yn = in.readString();
        addr_tel = in.readString();
        addr_tel1 = in.readString();
        addr_tel2 = in.readString();
        addr_username = in.readString();
        // The fields without the addr_ prefix come after the addr_ block, in both this reader and
        // the writer.
        company = in.readString();
        customer_key = in.readString();
        idx = in.readString();
        modify_userid = in.readString();
        radio_birthday = in.readString();
        radio_marry = in.readString();
        userid = in.readString();
        zip_code = in.readString();
    }

    /**
     * Android looks up this static CREATOR field by name when unparcelling, so it must stay
     * public, static and final with this name.
     */
    public static final Creator<CRMUserInfo> CREATOR = new Creator<CRMUserInfo>() {
        @Override
        public CRMUserInfo createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, so field order is defined in one place for
            // reading.
            return new CRMUserInfo(in);
        }

        @Override
        public CRMUserInfo[] newArray(int size) {
            // Returns an array of the requested size holding only nulls; the framework fills its
            // slots.
            return new CRMUserInfo[size];
        }
    };

    @Override
    public String toString(){
        // String concatenation turns any null field into the text "null" rather than throwing.
        return "CRMUserInfo name = " + addr_member_name + ", mobile = " + addr_mobile + ", tel = " + addr_tel;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the record holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor field for field; add,
        // remove or move a field in both places together.
        dest.writeString(addr_address1);
        dest.writeString(addr_address2);
        dest.writeString(addr_birth);
        dest.writeString(addr_birthday);
        dest.writeString(addr_category1);
        dest.writeString(addr_category2);
        dest.writeString(addr_company_no);
        dest.writeString(addr_corporate_no);
        dest.writeString(addr_create_date);
        dest.writeString(addr_custom1);
        dest.writeString(addr_custom2);
        dest.writeString(addr_custom3);
        dest.writeString(addr_custom4);
        dest.writeString(addr_custom5);
        dest.writeString(addr_custom6);
        dest.writeString(addr_custom7);
        dest.writeString(addr_custom8);
        dest.writeString(addr_custom9);
        dest.writeString(addr_custom10);
        dest.writeString(addr_custom11);
        dest.writeString(addr_custom12);
        dest.writeString(addr_custom13);
        dest.writeString(addr_custom14);
        dest.writeString(addr_custom15);
        dest.writeString(addr_email);
        dest.writeString(addr_email_yn);
        dest.writeString(addr_fax);
        dest.writeString(addr_gubun);
        dest.writeString(addr_manager);
        dest.writeString(addr_manager_name);
        dest.writeString(addr_marketing_yn);
        dest.writeString(addr_marry);
        dest.writeString(addr_member_agent);
        dest.writeString(addr_member_agent_name);
        dest.writeString(addr_member_company);
        dest.writeString(addr_member_grade);
        dest.writeString(addr_member_grade_name);
        dest.writeString(addr_member_group);
        dest.writeString(addr_member_group_name);
        dest.writeString(addr_member_gubun);
        dest.writeString(addr_member_name);
        dest.writeString(addr_member_no);
        dest.writeString(addr_member_status);
        dest.writeString(addr_member_status_name);
        dest.writeString(addr_memo);
        dest.writeString(addr_mobile);
        dest.writeString(addr_modify_date);
        dest.writeString(addr_modify_username);
        dest.writeString(addr_select1);
        dest.writeString(addr_select2);
        dest.writeString(addr_select3);
        dest.writeString(addr_select4);
        dest.writeString(addr_select5);
        dest.writeString(addr_select6);
        dest.writeString(addr_select7);
        dest.writeString(addr_select8);
        dest.writeString(addr_select9);
        dest.writeString(addr_sex);
        dest.writeString(addr_sms_yn);
        dest.writeString(addr_tel);
        dest.writeString(addr_tel1);
        dest.writeString(addr_tel2);
        dest.writeString(addr_username);
        dest.writeString(company);
        dest.writeString(customer_key);
        dest.writeString(idx);
        dest.writeString(modify_userid);
        dest.writeString(radio_birthday);
        dest.writeString(radio_marry);
        dest.writeString(userid);
        // zip_code is written last, so it must also be read last.
        dest.writeString(zip_code);
    }
}
