package com.dorralio.mynba2k20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CDGoogleExpansionGlueTest {
	@Test
	public void missingFilesEndUnlicensedAndPresentOnesNeedNoDownload() throws Exception {
		Application phone = RuntimeEnvironment.getApplication();
		StaticLibLoader activity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		CDGoogleExpansionGlue glue = new CDGoogleExpansionGlue();
		glue.onCreate(activity, null, "a Play public key");
		ComponentName downloader = new ComponentName(phone, CDGoogleExpansionDownloaderService.class);
		ServiceController<CDGoogleExpansionDownloaderService> service = Robolectric.buildService(CDGoogleExpansionDownloaderService.class).create();
		shadowOf(phone).setComponentNameAndServiceForBindService(downloader, service.get().onBind(null));

		glue.startDownload();
		Intent started = shadowOf(phone).getNextStartedService();
		assertEquals(downloader, started.getComponent());
		service.withIntent(started).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CDGoogleExpansionGlue.GOOGLE_EXPANSION_DOWNLOAD_FAILED, glue.getDownloadState());
		assertEquals(15, glue.getDownloadError());
		assertEquals(0, glue.getCurFileSizeBytes());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals("", glue.getExpansionFilePath(true, 1));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Android/obb/" + phone.getPackageName()).mkdirs());
		String main = glue.getExpansionFilePath(true, BuildConfig.VERSION_CODE);
		assertTrue(main.endsWith("/Android/obb/com.dorralio.mynba2k20/main.429018.com.dorralio.mynba2k20.obb"));
		assertTrue(glue.getExpansionFilePath(false, BuildConfig.VERSION_CODE).endsWith("/patch.429018.com.dorralio.mynba2k20.obb"));
		assertTrue(new File(main).createNewFile());
		int starts = shadowOf(phone).getAllStartedServices().size();
		glue.startDownload();
		assertEquals(starts, shadowOf(phone).getAllStartedServices().size());
		assertEquals(CDGoogleExpansionGlue.GOOGLE_EXPANSION_DOWNLOAD_COMPLETE, glue.getDownloadState());
	}
}
