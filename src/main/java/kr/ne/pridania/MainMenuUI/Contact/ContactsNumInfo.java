/*
 * Holds one phone number entry: the number text, its type tag from
 * ContactUtil.CONTACT_NUMBER_TYPES, and a "Y" main-number flag that setPrimaryNumber sets. It
 * parcels its four strings in a fixed order, and ContactsInfo uses its CREATOR to read typed lists
 * of these entries.
 */
package kr.ne.pridania.MainMenuUI.Contact;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactsNumInfo implements Parcelable {

    public String idx = "";
    public String nums = "";            //번호
    public String num_type = "";         //번호타입
    public String main_num = "";            //주번호 여부 ("Y")

    /**
     * Reads the four strings in the same order writeToParcel writes them.
     */
    protected ContactsNumInfo(Parcel in) {
        idx = in.readString();
        nums = in.readString();
        num_type =  in.readString();
        main_num =  in.readString();
    }

    public static final Creator<ContactsNumInfo> CREATOR = new Creator<ContactsNumInfo>() {
        @Override
        public ContactsNumInfo createFromParcel(Parcel in) {
            return new ContactsNumInfo(in);
        }

        @Override
        public ContactsNumInfo[] newArray(int size) {
            return new ContactsNumInfo[size];
        }
    };

    public ContactsNumInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(idx);
        parcel.writeString(nums);
        parcel.writeString(num_type);
        parcel.writeString(main_num);
    }
}
