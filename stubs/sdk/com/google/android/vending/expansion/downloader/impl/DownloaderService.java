// Stand-in for the APK expansion downloader library's DownloaderService (see IDownloaderClient).
// When the app's main expansion file is missing it is started, asks the licence server for the
// file list with the app's public key, and tells its clients the outcome. The licence server's
// stand-in refuses every app, so such a download ends unlicensed; nothing is fetched.
package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;

import java.io.File;

public abstract class DownloaderService extends Service {
	public static final String EXTRA_PENDING_INTENT = "EPI";

	private int mState = IDownloaderClient.STATE_IDLE;
	private IDownloaderClient mClient;
	private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			if (m.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
				Messenger client = m.getData().getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER);
				mClient = DownloaderClientMarshaller.CreateProxy(client);
				mClient.onDownloadStateChanged(mState);
			}
		}
	});

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	public static int startDownloadServiceIfRequired(Context context, PendingIntent pendingIntent, Class<?> serviceClass) throws NameNotFoundException {
		int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		String name = "main." + versionCode + "." + context.getPackageName() + ".obb";
		File obb = new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + context.getPackageName(), name);
		if (obb.isFile())
			return DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED;
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(EXTRA_PENDING_INTENT, pendingIntent);
		context.startService(intent);
		return DownloaderClientMarshaller.LVL_CHECK_REQUIRED;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mServiceMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		setState(IDownloaderClient.STATE_FETCHING_URL);
		new LicenseChecker(this, getPublicKey(), getSALT()).checkAccess(new LicenseChecker.Callback() {
			@Override
			public void allow(int reason) {
				setState(IDownloaderClient.STATE_FAILED);
			}

			@Override
			public void dontAllow(int reason) {
				setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
			}
		});
		return START_NOT_STICKY;
	}

	private void setState(int state) {
		mState = state;
		if (mClient != null)
			mClient.onDownloadStateChanged(state);
	}
}
