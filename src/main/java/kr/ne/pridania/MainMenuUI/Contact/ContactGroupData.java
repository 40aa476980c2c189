/*
 * Holds one contact group's fields and carries them between activities as a Parcelable, for
 * example as the group editor's edit target and its result.
 */
package kr.ne.pridania.MainMenuUI.Contact;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactGroupData implements Parcelable
{
    /**
     * Each string starts empty rather than null.
     */
    public String group_id = "", user_id = "", types = "", ordernum = "", group_name = "", insert_date = "", update_date = "";

    public int memberCnt = 0;
    /**
     * It is not written to the parcel, so an unparceled copy always has it false.
     */
    public boolean isSelected = false;

    public ContactGroupData()
    {
    }

    /**
     * Reads the seven strings and then memberCnt in exactly the order writeToParcel writes them,
     * so the two methods must change together.
     */
    protected ContactGroupData(Parcel in)
    {
        group_id = in.readString();
        user_id = in.readString();
        types = in.readString();
        ordernum = in.readString();
        group_name = in.readString();
        insert_date = in.readString();
        update_date = in.readString();
        memberCnt = in.readInt();
    }

    public static final Creator<ContactGroupData> CREATOR = new Creator<ContactGroupData>()
    {
        @Override
        public ContactGroupData createFromParcel(Parcel in)
        {
            return new ContactGroupData(in);
        }

        @Override
        public ContactGroupData[] newArray(int size)
        {
            return new ContactGroupData[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeString(group_id);
        parcel.writeString(user_id);
        parcel.writeString(types);
        parcel.writeString(ordernum);
        parcel.writeString(group_name);
        parcel.writeString(insert_date);
        parcel.writeString(update_date);
        parcel.writeInt(memberCnt);
    }
}
