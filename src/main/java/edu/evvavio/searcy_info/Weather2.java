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
	
	/**
	 * Writes icon, title, code, temp in this order; any reader must read them back in the same
	 * order.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(icon);
		out.writeString(title);
		out.writeString(code);
		out.writeString(temp);
	}
	
}
