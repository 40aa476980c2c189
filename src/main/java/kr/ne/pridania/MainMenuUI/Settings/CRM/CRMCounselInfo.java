/*
 * Holds one counselling record as a flat set of public fields (member contact details, counsel
 * categories, selections and custom values, processing and return details, and who updated it and
 * when) so it can be passed between Android components as a Parcelable. The Parcel constructor and
 * writeToParcel work as a pair: writeToParcel writes all 52 fields as strings or longs in a fixed
 * sequence, and the constructor reads them back in that same sequence. CREATOR is the entry point
 * the framework uses to rebuild instances. The getters and setters each touch only their own field
 * and do no checks.
 */
package kr.ne.pridania.MainMenuUI.Settings.CRM;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Every field is public, so callers may bypass the accessors. Some fields, such as addr_tel1,
 * pre_idx, counsel_gdn_name and pre_proc_code, have no getter or setter at all and are reached
 * only directly.
 */
public class CRMCounselInfo implements Parcelable {

    /**
     * counsel_select1 through counsel_select9 are nine independent string slots. Nothing here ties
     * them to each other or limits their values, and each may be null.
     */
    public String counsel_select1;
    public String counsel_select2;
    public String counsel_select3;
    public String counsel_select4;
    public String counsel_select5;
    public String counsel_select6;
    public String counsel_select7;
    public String counsel_select8;
    public String counsel_select9;
    /**
     * proc_userid is declared apart from the other proc_ fields. Declaration position has no
     * effect on the parcel layout, which is fixed only by the read and write sequences.
     */
    public String proc_userid;

    /**
     * The no-argument constructor leaves every String field null and every long field 0. An
     * instance built this way and then parcelled comes back with the same nulls and zeros.
     */
    public CRMCounselInfo() {
    }

    /**
     * Five fields are long: return_time, proc_time, counsel_upd_time, counsel_start_time and
     * proc_upd_time. They travel with writeLong and readLong. counsel_end_time is a String and
     * travels with writeString, unlike counsel_start_time.
     */
    public long return_time;
    public String counsel_category1;
    public String counsel_custom5;
    public String proc_code;
    public String counsel_upd_userid;
    public String counsel_custom3;
    public String counsel_name;
    public String counsel_gdn_number;
    public String addr_mobile;
    public long proc_time;
    public String counsel_upd_username;
    public String counsel_category2;
    public String return_yn;
    public long counsel_upd_time;
    public String addr_member_no;
    public String pre_proc_code;
    public String addr_tel;
    public String counsel_gdn_name;
    public String counsel_userid;
    public String proc_desc;
    public String addr_member_company;
    public String counsel_custom6;
    public String counsel_desc;
    public String types;
    public long counsel_start_time;
    public String counsel_username;
    public String pre_idx;
    public String addr_tel1;
    public String idx;
    public String proc_upd_username;
    public String proc_upd_userid;
    public String addr_tel2;
    public String counsel_end_time;
    public long proc_upd_time;
    public String addr_member_name;
    public String counsel_custom1;
    public String return_username;
    public String counsel_custom4;
    public String counsel_custom2;
    public String proc_name;
    public String counsel_code;

    /**
     * Rebuilds an instance from a Parcel written by writeToParcel. A Parcel carries no field
     * names, so each read must match the type and position of the corresponding write. Reading a
     * long where a String was written, or skipping one entry, shifts every later field onto the
     * wrong value.
     */
    protected CRMCounselInfo(Parcel in) {
        addr_member_name = in.readString();
        addr_member_no = in.readString();
        addr_mobile = in.readString();
        addr_tel = in.readString();
        addr_tel1 = in.readString();
        addr_tel2 = in.readString();
        counsel_category1 = in.readString();
        counsel_category2 = in.readString();
        counsel_code = in.readString();
        // addr_member_company comes after counsel_code here, not next to the other addr_ fields.
        // Moving it in only one of the two methods would swap values between fields after a round
        // trip.
        addr_member_company = in.readString();
        counsel_custom1 = in.readString();
        counsel_custom2 = in.readString();
        counsel_custom3 = in.readString();
        counsel_custom4 = in.readString();
        counsel_custom5 = in.readString();
        counsel_custom6 = in.readString();
        counsel_desc = in.readString();
        counsel_end_time = in.readString();
        counsel_gdn_name = in.readString();
        counsel_gdn_number = in.readString();
        counsel_name = in.readString();
        counsel_select1 = in.readString();
        counsel_select2 = in.readString();
        counsel_select3 = in.readString();
        counsel_select4 = in.readString();
        counsel_select5 = in.readString();
        counsel_select6 = in.readString();
        counsel_select7 = in.readString();
        counsel_select8 = in.readString();
        counsel_select9 = in.readString();
        // The first two long reads sit between counsel_select9 and counsel_upd_userid. They must
        // stay readLong to match the writeLong calls at the same position on the write side.
        counsel_start_time = in.readLong();
        counsel_upd_time = in.readLong();
        counsel_upd_userid = in.readString();
        counsel_upd_username = in.readString();
        counsel_userid = in.readString();
        counsel_username = in.readString();
        idx = in.readString();
        pre_idx = in.readString();
        proc_code = in.readString();
        proc_desc = in.readString();
        proc_name = in.readString();
        proc_time = in.readLong();
        proc_upd_time = in.readLong();
        proc_upd_userid = in.readString();
        proc_upd_username = in.readString();
        proc_userid = in.readString();
        // proc_username is declared far below the other fields but still has its slot here, right
        // after proc_userid.
        proc_username = in.readString();
        return_time = in.readLong();
        return_username = in.readString();
        return_yn = in.readString();
        types = in.readString();
        // pre_proc_code is the last entry in the sequence. Any new field must be added at the same
        // position in both this constructor and writeToParcel, with matching read and write types.
        pre_proc_code = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(addr_member_name);
        dest.writeString(addr_member_no);
        dest.writeString(addr_mobile);
        dest.writeString(addr_tel);
        dest.writeString(addr_tel1);
        dest.writeString(addr_tel2);
        dest.writeString(counsel_category1);
        dest.writeString(counsel_category2);
        dest.writeString(counsel_code);
        dest.writeString(addr_member_company);
        dest.writeString(counsel_custom1);
        dest.writeString(counsel_custom2);
        dest.writeString(counsel_custom3);
        dest.writeString(counsel_custom4);
        dest.writeString(counsel_custom5);
        dest.writeString(counsel_custom6);
        dest.writeString(counsel_desc);
        dest.writeString(counsel_end_time);
        dest.writeString(counsel_gdn_name);
        dest.writeString(counsel_gdn_number);
        dest.writeString(counsel_name);
        dest.writeString(counsel_select1);
        dest.writeString(counsel_select2);
        dest.writeString(counsel_select3);
        dest.writeString(counsel_select4);
        dest.writeString(counsel_select5);
        dest.writeString(counsel_select6);
        dest.writeString(counsel_select7);
        dest.writeString(counsel_select8);
        dest.writeString(counsel_select9);
        // counsel_start_time and counsel_upd_time are written as longs. Changing either field's
        // type also requires changing the matching readLong in the constructor.
        dest.writeLong(counsel_start_time);
        dest.writeLong(counsel_upd_time);
        dest.writeString(counsel_upd_userid);
        dest.writeString(counsel_upd_username);
        dest.writeString(counsel_userid);
        dest.writeString(counsel_username);
        dest.writeString(idx);
        dest.writeString(pre_idx);
        dest.writeString(proc_code);
        dest.writeString(proc_desc);
        dest.writeString(proc_name);
        dest.writeLong(proc_time);
        dest.writeLong(proc_upd_time);
        dest.writeString(proc_upd_userid);
        dest.writeString(proc_upd_username);
        dest.writeString(proc_userid);
        dest.writeString(proc_username);
        dest.writeLong(return_time);
        dest.writeString(return_username);
        dest.writeString(return_yn);
        dest.writeString(types);
        dest.writeString(pre_proc_code);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor or other special object that would need
        // CONTENTS_FILE_DESCRIPTOR.
        return 0;
    }

    /**
     * The Parcelable contract requires this public static field named CREATOR. The framework calls
     * createFromParcel to rebuild one object from the stream and newArray to allocate typed arrays
     * of this class.
     */
    public static final Creator<CRMCounselInfo> CREATOR = new Creator<CRMCounselInfo>() {
        @Override
        public CRMCounselInfo createFromParcel(Parcel in) {
            return new CRMCounselInfo(in);
        }

        @Override
        public CRMCounselInfo[] newArray(int size) {
            // Returns an array of the given size with every slot null; the caller fills the slots
            // afterward.
            return new CRMCounselInfo[size];
        }
    };

    /**
     * Each accessor from here on reads or assigns one public field directly. Setters accept null
     * or any other value without validation and do not touch any other field.
     */
    public String getAddr_member_company() {
        return addr_member_company;
    }

    public void setAddr_member_company(String addr_member_company) {
        this.addr_member_company = addr_member_company;
    }

    public String getAddr_member_name() {
        return addr_member_name;
    }

    public void setAddr_member_name(String addr_member_name) {
        this.addr_member_name = addr_member_name;
    }

    public String getAddr_member_no() {
        return addr_member_no;
    }

    public void setAddr_member_no(String addr_member_no) {
        this.addr_member_no = addr_member_no;
    }

    public String getAddr_mobile() {
        return addr_mobile;
    }

    public void setAddr_mobile(String addr_mobile) {
        this.addr_mobile = addr_mobile;
    }

    public String getAddr_tel() {
        return addr_tel;
    }

    public void setAddr_tel(String addr_tel) {
        this.addr_tel = addr_tel;
    }

    public String getCounsel_code() {
        return counsel_code;
    }

    public void setCounsel_code(String counsel_code) {
        this.counsel_code = counsel_code;
    }

    public String getCounsel_desc() {
        return counsel_desc;
    }

    public void setCounsel_desc(String counsel_desc) {
        this.counsel_desc = counsel_desc;
    }

    public String getCounsel_name() {
        return counsel_name;
    }

    public void setCounsel_name(String counsel_name) {
        this.counsel_name = counsel_name;
    }

    /**
     * Returns the stored long as is. The class neither sets nor converts time values, so the unit
     * is whatever the code that filled the field supplied.
     */
    public long getCounsel_start_time() {
        return counsel_start_time;
    }

    public long getProc_time() {
        return proc_time;
    }

    public void setProc_time(long proc_time) {
        this.proc_time = proc_time;
    }

    public void setCounsel_start_time(long counsel_start_time) {
        this.counsel_start_time = counsel_start_time;
    }

    public String getCounsel_userid() {
        return counsel_userid;
    }

    public void setCounsel_userid(String counsel_userid) {
        this.counsel_userid = counsel_userid;
    }

    public String getCounsel_username() {
        return counsel_username;
    }

    public void setCounsel_username(String counsel_username) {
        this.counsel_username = counsel_username;
    }

    public String getIdx() {
        return idx;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public long getReturn_time() {
        return return_time;
    }

    public void setReturn_time(long return_time) {
        this.return_time = return_time;
    }

    public String getReturn_username() {
        return return_username;
    }

    public void setReturn_username(String return_username) {
        this.return_username = return_username;
    }

    /**
     * return_yn is kept as a free-form String; no method here interprets it or restricts it to
     * particular values.
     */
    public String getReturn_yn() {
        return return_yn;
    }

    public void setReturn_yn(String return_yn) {
        this.return_yn = return_yn;
    }

    public String getTypes() {
        return types;
    }

    public void setTypes(String types) {
        this.types = types;
    }

    public String getProc_desc() {
        return proc_desc;
    }

    public void setProc_desc(String proc_desc) {
        this.proc_desc = proc_desc;
    }

    public String getProc_code() {
        return proc_code;
    }

    public void setProc_code(String proc_code) {
        this.proc_code = proc_code;
    }

    public String getProc_username() {
        return proc_username;
    }

    public void setProc_username(String proc_username) {
        this.proc_username = proc_username;
    }

    /**
     * proc_username is declared here among the methods, which Java allows anywhere in the class
     * body. It is still written and read in the parcel like every other field.
     */
    public String proc_username;

    /**
     * The nine select accessors follow one pattern: a getter returning the field and a setter
     * assigning it. No selector value depends on another.
     */
    public String getCounsel_select1() {
        return counsel_select1;
    }

    public void setCounsel_select1(String counsel_select1) {
        this.counsel_select1 = counsel_select1;
    }

    public String getCounsel_select2() {
        return counsel_select2;
    }

    public void setCounsel_select2(String counsel_select2) {
        this.counsel_select2 = counsel_select2;
    }

    public String getCounsel_select3() {
        return counsel_select3;
    }

    public void setCounsel_select3(String counsel_select3) {
        this.counsel_select3 = counsel_select3;
    }

    public String getCounsel_select4() {
        return counsel_select4;
    }

    public void setCounsel_select4(String counsel_select4) {
        this.counsel_select4 = counsel_select4;
    }

    public String getCounsel_select5() {
        return counsel_select5;
    }

    public void setCounsel_select5(String counsel_select5) {
        this.counsel_select5 = counsel_select5;
    }

    public String getCounsel_select6() {
        return counsel_select6;
    }

    public void setCounsel_select6(String counsel_select6) {
        this.counsel_select6 = counsel_select6;
    }

    public String getCounsel_select7() {
        return counsel_select7;
    }

    public void setCounsel_select7(String counsel_select7) {
        this.counsel_select7 = counsel_select7;
    }

    public String getCounsel_select8() {
        return counsel_select8;
    }

    public void setCounsel_select8(String counsel_select8) {
        this.counsel_select8 = counsel_select8;
    }

    public String getCounsel_select9() {
        return counsel_select9;
    }

    public void setCounsel_select9(String counsel_select9) {
        this.counsel_select9 = counsel_select9;
    }


    /**
     * counsel_custom1 to counsel_custom6 use the same plain getter and setter pattern. Each of the
     * six values is also carried through the parcel between counsel_code and counsel_desc.
     */
    public String getCounsel_custom1() {
        return counsel_custom1;
    }

    public void setCounsel_custom1(String counsel_custom1) {
        this.counsel_custom1 = counsel_custom1;
    }
    public String getCounsel_custom2() {
        return counsel_custom2;
    }

    public void setCounsel_custom2(String counsel_custom2) {
        this.counsel_custom2 = counsel_custom2;
    }
    public String getCounsel_custom3() {
        return counsel_custom3;
    }

    public void setCounsel_custom3(String counsel_custom3) {
        this.counsel_custom3 = counsel_custom3;
    }
    public String getCounsel_custom4() {
        return counsel_custom4;
    }

    public void setCounsel_custom4(String counsel_custom4) {
        this.counsel_custom4 = counsel_custom4;
    }
    public String getCounsel_custom5() {
        return counsel_custom5;
    }

    public void setCounsel_custom5(String counsel_custom5) {
        this.counsel_custom5 = counsel_custom5;
    }
    public String getCounsel_custom6() {
        return counsel_custom6;
    }

    public void setCounsel_custom6(String counsel_custom6) {
        this.counsel_custom6 = counsel_custom6;
    }


}
