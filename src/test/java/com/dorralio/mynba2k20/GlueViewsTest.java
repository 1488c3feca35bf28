package com.dorralio.mynba2k20;

import static com.dorralio.mynba2k20.Glue.bundles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.dorralio.stubs.NativeGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** The browser, web and video views and the camera preview surface that the game opens. */
@RunWith(RobolectricTestRunner.class)
public class GlueViewsTest {
	private StaticLibLoader game;

	@Before
	public void start() {
		CDEmbeddedWebView.mEmbeddedWebView = null;
		CDEmbeddedVideoView.mInstance = null;
		game = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
	}

	private String videoFile(int durationMs) throws Exception {
		File file = new File(game.getFilesDir(), "intro.mp4");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[256]);
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		return file.getPath();
	}

	@Test
	public void openWebBrowserInTheSystemBrowserOrInCDWebViewActivity() {
		game.openWebBrowser("https://news.example/scores", false);
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://news.example/scores", view.getDataString());
		assertNull(view.getComponent());

		game.openWebBrowser("https://news.example/roster", true);
		Intent embedded = shadowOf(game).getNextStartedActivity();
		assertEquals(CDWebViewActivity.class.getName(), embedded.getComponent().getClassName());

		CDWebViewActivity page = Robolectric.buildActivity(CDWebViewActivity.class, embedded).setup().get();
		WebView webView = page.findViewById(R.id.webview);
		assertSame(page.webView, webView);
		assertEquals("https://news.example/roster", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		// A link stays in this view.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://news.example/next"));
		assertEquals("https://news.example/next", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void embeddedWebViewOpensOverTheGameAsksNativeGoesBackAndCloses() {
		assertTrue(CDEmbeddedWebView.openEmbeddedWebBrowser(game, "https://store.example/", "", "", 10, 20, 200, 100));
		ShadowLooper.idleMainLooper();
		CDEmbeddedWebView fragment = CDEmbeddedWebView.mEmbeddedWebView;
		WebView webView = fragment.mWebView;
		ViewGroup parent = (ViewGroup) game.getCurrentView().getParent();
		assertSame(parent, fragment.mLayout.getParent());
		assertEquals(View.GONE, fragment.mLayout.getVisibility());
		assertEquals(10, ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).leftMargin);
		assertEquals(parent.getHeight() - 120, ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin);
		assertEquals("https://store.example/", shadowOf(webView).getLastLoadedUrl());

		// The page loads.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://store.example/", null);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://store.example/");
		assertEquals(View.VISIBLE, fragment.mLayout.getVisibility());
		List<Bundle> sent = bundles(55);
		assertEquals(2, sent.size());
		assertFalse(sent.get(0).containsKey("isOpen"));
		assertEquals(1, sent.get(1).getInt("isOpen"));
		assertEquals(0, sent.get(1).getInt("canGoBack"));

		// Native decides whether a link loads.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://store.example/item"));
		NativeGame.browserEventAnswer = false;
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://elsewhere.example/"));
		assertEquals("https://store.example/item", shadowOf(webView).getLastLoadedUrl());
		NativeGame.Call asked = NativeGame.calls("onEmbeddedBrowserEvent").get(1);
		assertEquals(0, asked.args[0]);
		assertEquals("https://elsewhere.example/", asked.args[1]);

		shadowOf(webView).setCanGoBack(true);
		CDEmbeddedWebView.embeddedWebBrowserGoBack();
		ShadowLooper.idleMainLooper();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());

		CDEmbeddedWebView.closeEmbeddedWebBrowser();
		CDEmbeddedWebView.closeEmbeddedWebBrowser();
		ShadowLooper.idleMainLooper();
		assertNull(fragment.mLayout.getParent());
		assertTrue(game.getSupportFragmentManager().getFragments().isEmpty());
		sent = bundles(55);
		assertEquals(3, sent.size());
		assertEquals(0, sent.get(2).getInt("isOpen"));
	}

	@Test
	public void embeddedWebViewClosesOnAnHttpError() {
		CDEmbeddedWebView.openEmbeddedWebBrowser(game, "https://store.example/", "player", "secret", 0, 0, 320, 470);
		ShadowLooper.idleMainLooper();
		WebView webView = CDEmbeddedWebView.mEmbeddedWebView.mWebView;

		shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, null, null);
		ShadowLooper.idleMainLooper();

		assertNull(CDEmbeddedWebView.mEmbeddedWebView);
		assertTrue(game.getSupportFragmentManager().getFragments().isEmpty());
		Bundle sent = bundles(55).get(0);
		assertEquals(1, sent.getInt("authFailed"));
		assertEquals(0, sent.getInt("isOpen"));
	}

	@Test
	public void videoActivityPlaysAFileWithItsChaptersAndProgressTexts() throws Exception {
		CDVideoViewActivity.clearChapters();
		CDVideoViewActivity.addChapter("Tip-off", 0, 4);
		CDVideoViewActivity.addChapter("Second half", 4, 6);
		CDVideoViewActivity.addChapter("Final buzzer", 10, 5);
		Bundle extras = new Bundle();
		extras.putString("url", videoFile(15000));
		extras.putInt("startAt", 5);
		extras.putString("progressTitle", "Highlights");
		extras.putString("progressLoadingMsg", "Loading video");

		CDVideoViewActivity.playVideo(game, extras);
		Intent play = shadowOf(game).getNextStartedActivity();
		ResolveInfo target = game.getPackageManager().resolveActivity(new Intent(CDVideoViewActivity.ACTION_PLAY), 0);
		assertEquals(CDVideoViewActivity.class.getName(), target.activityInfo.name);

		CDVideoViewActivity player = Robolectric.buildActivity(CDVideoViewActivity.class, play).setup().get();
		ShadowProgressDialog loading = shadowOf(player.progressDialog);
		assertTrue(player.progressDialog.isShowing());
		assertEquals("Highlights", loading.getTitle().toString());
		assertEquals("Loading video", loading.getMessage().toString());
		VideoView video = player.findViewById(R.id.videoview);
		assertEquals(extras.getString("url"), shadowOf(video).getVideoPath());

		shadowOf(video).setDuration(15000);
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertFalse(player.progressDialog.isShowing());
		assertEquals(15000, player.duration);
		assertEquals(5000, video.getCurrentPosition());

		View.OnClickListener next = ReflectionHelpers.getField(player.mediaController, "mNextListener");
		View.OnClickListener previous = ReflectionHelpers.getField(player.mediaController, "mPrevListener");
		next.onClick(null);
		assertEquals(10000, video.getCurrentPosition());
		assertEquals("Final buzzer", ShadowToast.getTextOfLatestToast());
		next.onClick(null);
		assertEquals(10000, video.getCurrentPosition());
		video.seekTo(11000);
		previous.onClick(null);
		assertEquals(4000, video.getCurrentPosition());
		assertEquals("Second half", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void embeddedVideoPlaysAFileIntoTheSurfaceTexture() throws Exception {
		CDSurfaceTexture texture = new CDSurfaceTexture(7);
		CDEmbeddedVideoView.setSurfaceTexture(texture);
		Bundle args = new Bundle();
		args.putString("url", videoFile(60000));
		args.putInt("startAt", 12);

		CDEmbeddedVideoView.createVideo(game, args, 0, 0, 320, 180);
		assertEquals(-1, CDEmbeddedVideoView.getDuration());
		ShadowLooper.idleMainLooper();

		GLVideoView view = CDEmbeddedVideoView.mInstance.videoView;
		assertSame(game.getCurrentView().getParent(), CDEmbeddedVideoView.mLayout.getParent());
		assertSame(texture, ((ShadowSurface) org.robolectric.shadow.api.Shadow.extract(view.mSurface)).getSurfaceTexture());
		assertEquals(List.of(1), isOpen(bundles(56)));
		assertEquals(60000, CDEmbeddedVideoView.getDuration());
		assertEquals(12000, CDEmbeddedVideoView.getPosition());
		assertFalse(CDEmbeddedVideoView.isPlaying());

		CDEmbeddedVideoView.seek(30000);
		CDEmbeddedVideoView.play();
		ShadowLooper.idleMainLooper();
		assertTrue(CDEmbeddedVideoView.isPlaying());
		assertEquals(30000, CDEmbeddedVideoView.getPosition());
		CDEmbeddedVideoView.pause();
		assertFalse(CDEmbeddedVideoView.isPlaying());

		// A frame decoded into the texture reaches native as 58.
		ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
			ClassParameter.from(WeakReference.class, new WeakReference<SurfaceTexture>(texture)));
		ShadowLooper.idleMainLooper();
		assertEquals(List.of(texture), Glue.delivered("deliverObject", 58));

		CDEmbeddedVideoView.closeEmbeddedVideo();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of(1, 0), isOpen(bundles(56)));
		assertNull(CDEmbeddedVideoView.mInstance);
		assertNull(view.mMediaPlayer);
		assertEquals(-1, CDEmbeddedVideoView.getPosition());
	}

	@Test
	public void aStartOrSeekBeforeTheVideoIsPreparedWaitsForIt() throws Exception {
		String path = videoFile(20000);
		ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(path)).setPreparationDelay(500);
		CDEmbeddedVideoView.createVideo(game, new Bundle(args(path)), 0, 0, 320, 180);
		ShadowLooper.idleMainLooper();

		CDEmbeddedVideoView.seek(8000);
		CDEmbeddedVideoView.play();
		assertFalse(CDEmbeddedVideoView.isPlaying());
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(CDEmbeddedVideoView.isPlaying());
		assertEquals(8000, CDEmbeddedVideoView.getPosition());
		CDEmbeddedVideoView.closeEmbeddedVideo();
		ShadowLooper.idleMainLooper();
	}

	private static Bundle args(String path) {
		Bundle args = new Bundle();
		args.putString("url", path);
		return args;
	}

	private static List<Integer> isOpen(List<Bundle> bundles) {
		List<Integer> values = new ArrayList<>();
		for (Bundle bundle : bundles)
			values.add(bundle.getInt("isOpen"));
		return values;
	}

	@Test
	public void cameraPreviewSurfaceCallbacksReachItsListener() {
		List<String> heard = new ArrayList<>();
		CDSurfaceTexture texture = new CDSurfaceTexture(3);
		CameraPreview preview = new CameraPreview(game);
		preview.setSurfaceTexture(texture);
		preview.setCameraPreviewListener(new CameraPreview.CameraPreviewListener() {
			public void onSurfaceTextureAvailable(CDSurfaceTexture surface, int width, int height) {
				heard.add("available " + (surface == texture) + " " + width + "x" + height);
			}

			public void onSurfaceTextureSizeChanged(CDSurfaceTexture surface, int width, int height) {
				heard.add("size " + (surface == texture) + " " + width + "x" + height);
			}

			public void onSurfaceTextureDestroyed(CDSurfaceTexture surface) {
				heard.add("destroyed " + (surface == texture));
			}
		});
		preview.setAspectRatio(4, 3);
		((ViewGroup) game.getCurrentView().getParent()).addView(preview);
		ShadowLooper.idleMainLooper();

		SurfaceHolder holder = preview.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
		shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 240);
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceDestroyed(holder);

		assertEquals(List.of("size true 320x240", "available true 320x240", "destroyed true"), heard);
		assertEquals(320, preview.mSurfaceWidth);
		assertEquals(240, preview.mSurfaceHeight);
		assertNotNull(preview.getSurfaceTexture());
	}
}
