/*
 * A Parcelable holder for one forecast row: an icon resource id, a title, a code field that
 * receives the constructor's line argument, and temperature text. writeToParcel writes int,
 * string, string, string in that order.
 */
package edu.evvavio.searcy_info;

import android.os.Parcel;
import android.os.Parcelable;

public class Weather2 implements Parcelable{
	
	public int icon;
	public String title;
	public String code;
	public String temp;
	
	public Weather2(){
		super();
	}
	
	public Weather2(int icon, String title, String line, String temp){
		super();
		this.icon = icon;
		this.title = title;
		this.code = line;
		this.temp = temp;
	}
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(icon);
		out.writeString(title);
		out.writeString(code);
		out.writeString(temp);
	}
	
	public static final Parcelable.Creator<Weather2> CREATOR = new Parcelable.Creator<Weather2>() {
		public Weather2 createFromParcel(Parcel in) {
			// Reads back in the same order the fields were written, so the two must change
			// together.
			return new Weather2(in.readInt(), in.readString(), in.readString(), in.readString());
		}
		
		public Weather2[] newArray(int size) {
			return new Weather2[size];
		}
	};
	
}
