/*
 * Holds one message string and carries it through a Parcel: writeToParcel writes it and CREATOR
 * reads it back into a new instance, so both must handle the fields in the same order.
 */
package com.milerio.android.activity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The message a screen's current dialog shows, kept across configuration changes in the saved
 * state.
 */
public class DialogInfo implements Parcelable {

	/**
	 * Null until setMessage is called; Parcel's writeString and readString carry a null through
	 * unchanged.
	 */
	private String message;

	public DialogInfo() {
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(message);
	}

	public static final Parcelable.Creator<DialogInfo> CREATOR = new Parcelable.Creator<DialogInfo>() {
		@Override
		public DialogInfo createFromParcel(Parcel in) {
			DialogInfo info = new DialogInfo();
			// Reads the field in the position writeToParcel wrote it; a second field would need
			// the same place in both methods.
			info.message = in.readString();
			return info;
		}

		@Override
		public DialogInfo[] newArray(int size) {
			return new DialogInfo[size];
		}
	};
}
