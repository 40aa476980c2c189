/*
 * Holds one voice message record as public fields and is parcelable, so single records and lists
 * of them can travel in intent extras between the list, delete and player screens. The Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them. Adding or
 * reordering a field means changing both, or every later field is read from the wrong position.
 */
package kr.ne.pridania.MainMenuUI.Vms;

import android.os.Parcel;
import android.os.Parcelable;

public class VMSMessageInfo implements Parcelable
{
	public int sq;
	public String user_e164;
	public String other_e164;
	public String msg_stime;
	public String msg_etime;
	public String msg_file_nm;
	public String msg_file_path;
	public int msg_file_size;
	public String save_box_yn;
	public String vm_enc_yn;
	public String del_yn;
	public boolean isSelected;

	public VMSMessageInfo() {

	}

	protected VMSMessageInfo(Parcel in)
	{
		sq = in.readInt();
		user_e164 = in.readString();
		other_e164 = in.readString();
		msg_stime = in.readString();
		msg_etime = in.readString();
		msg_file_nm = in.readString();
		msg_file_path = in.readString();
		msg_file_size = in.readInt();
		save_box_yn = in.readString();
		vm_enc_yn = in.readString();
		del_yn = in.readString();
		isSelected = in.readByte() != 0;
	}

	/**
	 * Used by Parcel readers such as getParcelableExtra and getParcelableArrayListExtra to rebuild
	 * instances.
	 */
	public static final Creator<VMSMessageInfo> CREATOR = new Creator<VMSMessageInfo>() {
		@Override
		public VMSMessageInfo createFromParcel(Parcel in) {
			return new VMSMessageInfo(in);
		}

		@Override
		public VMSMessageInfo[] newArray(int size) {
			return new VMSMessageInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(sq);
		dest.writeString(user_e164);
		dest.writeString(other_e164);
		dest.writeString(msg_stime);
		dest.writeString(msg_etime);
		dest.writeString(msg_file_nm);
		dest.writeString(msg_file_path);
		dest.writeInt(msg_file_size);
		dest.writeString(save_box_yn);
		dest.writeString(vm_enc_yn);
		dest.writeString(del_yn);
		// The flag travels as one byte, 1 or 0, and the constructor treats any nonzero byte as
		// true.
		dest.writeByte((byte) (isSelected ? 1 : 0));
	}
}
