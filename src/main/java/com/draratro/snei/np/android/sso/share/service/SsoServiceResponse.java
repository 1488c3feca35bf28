/*
 * Lets a response callback travel inside a Parcel as a strong binder and be rebuilt on the other
 * side, where it becomes a Proxy or, in the same process, the original object.
 */
package com.draratro.snei.np.android.sso.share.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Utility class for remote result callback.
 */
public class SsoServiceResponse implements Parcelable {
	public final ISsoServiceResponse response;

	public SsoServiceResponse(final ISsoServiceResponse response) {
		this.response = response;
	}

	public SsoServiceResponse(final Parcel in) {
		// A null binder gives a null response, matching the null case in writeToParcel.
		response = ISsoServiceResponse.Stub.asInterface(in.readStrongBinder());
	}

	public static final Parcelable.Creator<SsoServiceResponse> CREATOR = new Parcelable.Creator<SsoServiceResponse>() {
		@Override
		public SsoServiceResponse createFromParcel(final Parcel in) {
			return new SsoServiceResponse(in);
		}

		@Override
		public SsoServiceResponse[] newArray(final int size) {
			return new SsoServiceResponse[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		if (response != null) {
			dest.writeStrongBinder(response.asBinder());
		} else {
			dest.writeStrongBinder(null);
		}
	}
}
