package com.draratro.snei.np.android.sso.share.service;

import android.os.Bundle;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface of the SSO service of another app. invoke sends a request and returns its
 * acceptance at once; the answer comes later through the request's ISsoServiceResponse. cancel
 * drops an accepted request.
 */
public interface ISsoService extends IInterface {

	public Bundle invoke(Bundle request) throws RemoteException;

	public void cancel(Bundle acceptedResponse) throws RemoteException;

	/**
	 * Binder side. Incoming transactions are unpacked and passed to invoke and cancel.
	 */
	abstract class Stub extends android.os.Binder implements ISsoService {
		private static final String DESCRIPTOR = "com.draratro.snei.np.android.sso.share.service.ISsoService";
		static final int TRANSACTION_invoke = android.os.IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_cancel = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ISsoService asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ISsoService))) {
				return ((ISsoService) iin);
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
			case TRANSACTION_invoke: {
				data.enforceInterface(DESCRIPTOR);
				final Bundle result = invoke(readBundle(data));
				reply.writeNoException();
				writeBundle(reply, result);
				return (true);
			}
			case TRANSACTION_cancel: {
				data.enforceInterface(DESCRIPTOR);
				cancel(readBundle(data));
				reply.writeNoException();
				return (true);
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Each bundle is preceded by a flag, 1 for present and 0 for null.
		 */
		static Bundle readBundle(Parcel parcel) {
			return 0 != parcel.readInt() ? Bundle.CREATOR.createFromParcel(parcel) : null;
		}

		static void writeBundle(Parcel parcel, Bundle bundle) {
			if (bundle != null) {
				parcel.writeInt(1);
				bundle.writeToParcel(parcel, 0);
			} else {
				parcel.writeInt(0);
			}
		}

		private static class Proxy implements ISsoService {
			public android.os.IBinder mRemote;

			public Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			@Override
			public Bundle invoke(Bundle request) throws RemoteException {
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					writeBundle(data, request);
					mRemote.transact(TRANSACTION_invoke, data, reply, 0);
					reply.readException();
					return readBundle(reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void cancel(Bundle acceptedResponse) throws RemoteException {
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					writeBundle(data, acceptedResponse);
					mRemote.transact(TRANSACTION_cancel, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
