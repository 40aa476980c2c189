/*
 * Holds a DNDInfo record of ten integer fields (an index, always, use_time_dnd and one per
 * weekday) plus start_time, end_time and time_zone strings, and lets Android pass it between
 * components as a Parcelable.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.os.Parcel;
import android.os.Parcelable;

public class DNDInfo implements Parcelable {
	public int idx;
	public int always;
	public int use_time_dnd;
	public int sunday;
	public int monday;
	public int tuesday;
	public int wednesday;
	public int thurday;
	public int friday;
	public int saturday;
	public String start_time;
	public String end_time;
	public String time_zone;

	public DNDInfo() {
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them: ten ints, then three
	 * strings. Any change to one method must be matched in the other.
	 */
	protected DNDInfo(Parcel in) {
		idx = in.readInt();
		always = in.readInt();
		use_time_dnd = in.readInt();
		sunday= in.readInt();
		monday= in.readInt();
		tuesday= in.readInt();
		wednesday= in.readInt();
		thurday= in.readInt();
		friday= in.readInt();
		saturday= in.readInt();
		start_time= in.readString();
		end_time= in.readString();
		time_zone= in.readString();
	}

	/**
	 * Android uses CREATOR to rebuild DNDInfo objects and arrays from a Parcel.
	 */
	public static final Creator<DNDInfo> CREATOR = new Creator<DNDInfo>() {
		@Override
		public DNDInfo createFromParcel(Parcel in) {
			return new DNDInfo(in);
		}

		@Override
		public DNDInfo[] newArray(int size) {
			return new DNDInfo[size];
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written to the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(idx);
		dest.writeInt(always);
		dest.writeInt(use_time_dnd);
		dest.writeInt(sunday);
		dest.writeInt(monday);
		dest.writeInt(tuesday);
		dest.writeInt(wednesday);
		dest.writeInt(thurday);
		dest.writeInt(friday);
		dest.writeInt(saturday);
		dest.writeString(start_time);
		dest.writeString(end_time);
		dest.writeString(time_zone);
  	}
}
