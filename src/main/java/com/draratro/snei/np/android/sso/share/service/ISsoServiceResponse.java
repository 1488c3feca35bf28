/*
 * Binder interface for passing a response of two Bundles back to a caller in another process. Stub
 * runs on the receiving side: it answers the interface query with its descriptor and turns an
 * incoming onResponse transaction back into a call. Proxy runs on the sending side and packs the
 * same call into a Parcel; both must handle fields in the same order, each Bundle preceded by an
 * int flag, 1 when present and 0 for null. asInterface returns the local object when caller and
 * callee share a process, skipping the Parcel path.
 */
package com.draratro.snei.np.android.sso.share.service;

import android.os.Bundle;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface class for service response.
 */
public interface ISsoServiceResponse extends IInterface {
	/**
	 * Called with the bundles of a response.
	 * 
	 * @throws RemoteException
	 *             Communication failure.
	 */
	public void onResponse(Bundle dataBundle, Bundle resultBundle) throws RemoteException;

	abstract class Stub extends android.os.Binder implements ISsoServiceResponse {
		private static final String DESCRIPTOR = "com.draratro.snei.np.android.sso.share.service.ISsoServiceResponse";
		/**
		 * Transaction code that Proxy sends and Stub matches for onResponse.
		 */
		static final int TRANSACTION_onResponse = android.os.IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ISsoServiceResponse asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A local object in the same process is called directly.
			if (((iin != null) && (iin instanceof ISsoServiceResponse))) {
				return ((ISsoServiceResponse) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return (this);
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return (true);
			}
			case TRANSACTION_onResponse: {
				// Rejects a Parcel whose interface token is not this descriptor.
				data.enforceInterface(DESCRIPTOR);
				final android.os.Bundle dataBundle;
				if (0 != data.readInt()) {
					dataBundle = android.os.Bundle.CREATOR.createFromParcel(data);
				} else {
					dataBundle = null;
				}
				final android.os.Bundle resultBundle;
				if (0 != data.readInt()) {
					resultBundle = android.os.Bundle.CREATOR.createFromParcel(data);
				} else {
					resultBundle = null;
				}
				onResponse(dataBundle, resultBundle);
				// Tells the caller no exception happened, which Proxy checks with readException.
				reply.writeNoException();
				return (true);
			}
			}
			// Unknown codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ISsoServiceResponse {
			public android.os.IBinder mRemote;

			public Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onResponse(Bundle dataBundle, Bundle resultBundle) throws RemoteException {
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (dataBundle != null) {
						data.writeInt(1);
						dataBundle.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					if (resultBundle != null) {
						data.writeInt(1);
						resultBundle.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// Flags 0 makes this a two-way call that blocks until the remote onResponse
					// returns.
					mRemote.transact(TRANSACTION_onResponse, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
