/*
 * Holds one contact as flat string fields plus five typed number lists and the chosen primary
 * number, and can be passed between Android components as a Parcelable. The parcel constructor
 * reads 18 strings and then the five lists, in exactly the order writeToParcel writes them, so any
 * field added to one must be added to the other at the same position. Fields declared after
 * writeToParcel (groupNameList, randomBG, lookup_key, isSelected, grade) are not written, so a
 * copy read from a parcel has their defaults. The ContactUtil helpers read and change these public
 * fields directly.
 */
package kr.ne.pridania.MainMenuUI.Contact;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ContactsInfo implements Parcelable, Cloneable{

    public String idx = "";
    public String p_idx = "";
    public String username = "";
    public String company_name = "";
    public String email = "";
    public String addr = "";
    public String comments = "";
    public String types = "";
    public String userid = "";
    public String company = "";
    public String record_id = "";
    public String groups = "";
    /**
     * Read through isFavoriteContact, where only "Y" (any case) means favorite.
     */
    public String favorite = "N";
    public String avatar_url = "";
    public String video_yn = "";
    /**
     * The lists are created here, so code can iterate them without null checks. The parcel
     * constructor also fills these existing instances.
     */
    public ArrayList<ContactsNumInfo> number_mobile = new ArrayList<>(); //휴대전화
    public ArrayList<ContactsNumInfo> number_work = new ArrayList<>(); //직장전화
    public ArrayList<ContactsNumInfo> number_home = new ArrayList<>(); //집전화
    public ArrayList<ContactsNumInfo> number_fax = new ArrayList<>(); //팩스번호
    public ArrayList<ContactsNumInfo> number_other = new ArrayList<>(); //기타전화
    public String primary_number_type = "";
    public String primary_number = "";
    public String customer_key = "";

    /**
     * Object.clone is shallow, so a clone shares the same number lists and ContactsNumInfo entries
     * as the original.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * The read order must mirror writeToParcel.
     */
    protected ContactsInfo (Parcel in) {
        idx = in.readString();
        p_idx = in.readString();
        username = in.readString();
        company_name = in.readString();
        email = in.readString();
        addr = in.readString();
        comments = in.readString();
        types = in.readString();
        userid = in.readString();
        company = in.readString();
        record_id = in.readString();
        groups = in.readString();
        favorite = in.readString();
        avatar_url = in.readString();
        video_yn = in.readString();
        primary_number_type = in.readString();
        primary_number = in.readString();
        customer_key = in.readString();
        
        // Lists are read after all strings, matching the write order.
        in.readTypedList(this.number_mobile, ContactsNumInfo.CREATOR);
        in.readTypedList(this.number_work, ContactsNumInfo.CREATOR);
        in.readTypedList(this.number_home, ContactsNumInfo.CREATOR);
        in.readTypedList(this.number_fax, ContactsNumInfo.CREATOR);
        in.readTypedList(this.number_other, ContactsNumInfo.CREATOR);
    }

    /**
     * Parcelable needs this public static CREATOR field to rebuild instances.
     */
    public static final Creator<ContactsInfo> CREATOR = new Creator<ContactsInfo>() {
        @Override
        public ContactsInfo createFromParcel(Parcel in) {
            return new ContactsInfo(in);
        }

        @Override
        public ContactsInfo[] newArray(int size) {
            return new ContactsInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idx);
        dest.writeString(p_idx);
        dest.writeString(username);
        dest.writeString(company_name);
        dest.writeString(email);
        dest.writeString(addr);
        dest.writeString(comments);
        dest.writeString(types);
        dest.writeString(userid);
        dest.writeString(company);
        dest.writeString(record_id);
        dest.writeString(groups);
        dest.writeString(favorite);
        dest.writeString(avatar_url);
        dest.writeString(video_yn);
        dest.writeString(primary_number_type);
        dest.writeString(primary_number);
        dest.writeString(customer_key);

        dest.writeTypedList(number_mobile);
        dest.writeTypedList(number_work);
        dest.writeTypedList(number_home);
        dest.writeTypedList(number_fax);
        dest.writeTypedList(number_other);
    }

    /**
     * These fields are outside the parcel format.
     */
    public ArrayList<String> groupNameList;
    public int randomBG;
    public String lookup_key;

    /**
     * Keeps the field defaults above, including empty, non-null lists.
     */
    public ContactsInfo (){
    	
    }

    public boolean isSelected = false;
    public String grade = "";

    public boolean isFavoriteContact() {
        return favorite.equalsIgnoreCase("Y");
    }
}
