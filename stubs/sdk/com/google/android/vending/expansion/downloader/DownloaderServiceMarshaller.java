// Stand-in for the APK expansion downloader library's DownloaderServiceMarshaller (see
// IDownloaderClient): the client's side of the service, sending its calls as messages.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
	public static final int MSG_REQUEST_CLIENT_UPDATE = 6;
	public static final String PARAM_MESSENGER = "EMH";

	public static IDownloaderService CreateProxy(final Messenger msg) {
		return new IDownloaderService() {
			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				Message m = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
				m.getData().putParcelable(PARAM_MESSENGER, clientMessenger);
				try {
					msg.send(m);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
	}
}
