// Stand-in for the APK expansion downloader library's DownloaderClientMarshaller (see
// IDownloaderClient): starts the download service when the expansion files are missing, and
// carries the service's messages to a client.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller {
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	public static final int MSG_ONDOWNLOADPROGRESS = 11;

	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;
	public static final int DOWNLOAD_REQUIRED = 2;

	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) throws NameNotFoundException {
		return DownloaderService.startDownloadServiceIfRequired(context, notificationClient, serviceClass);
	}

	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass) throws NameNotFoundException {
		return DownloaderService.startDownloadServiceIfRequired(context, (PendingIntent) notificationClient.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT), serviceClass);
	}

	/** The service's side of a client: each call goes to the client's messenger. */
	public static IDownloaderClient CreateProxy(final Messenger msg) {
		return new IDownloaderClient() {
			@Override
			public void onServiceConnected(Messenger m) {
			}

			@Override
			public void onDownloadStateChanged(int newState) {
				send(Message.obtain(null, MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
			}

			@Override
			public void onDownloadProgress(DownloadProgressInfo progress) {
				Message m = Message.obtain(null, MSG_ONDOWNLOADPROGRESS);
				m.getData().putLongArray("progress", new long[] {progress.mOverallTotal, progress.mOverallProgress});
				send(m);
			}

			private void send(Message m) {
				try {
					msg.send(m);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
	}

	public static IStub CreateStub(final IDownloaderClient itf, final Class<?> downloaderService) {
		return new IStub() {
			private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message m) {
					if (m.what == MSG_ONDOWNLOADSTATE_CHANGED) {
						itf.onDownloadStateChanged(m.arg1);
					} else if (m.what == MSG_ONDOWNLOADPROGRESS) {
						long[] progress = m.getData().getLongArray("progress");
						itf.onDownloadProgress(new DownloadProgressInfo(progress[0], progress[1]));
					}
				}
			});
			private final ServiceConnection connection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					itf.onServiceConnected(new Messenger(service));
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};
			private boolean bound;

			@Override
			public Messenger getMessenger() {
				return messenger;
			}

			@Override
			public void connect(Context c) {
				bound = c.bindService(new Intent(c, downloaderService), connection, Context.BIND_DEBUG_UNBIND);
			}

			@Override
			public void disconnect(Context c) {
				if (bound)
					c.unbindService(connection);
				bound = false;
			}
		};
	}
}
