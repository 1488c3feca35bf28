package com.dorralio.mynba2k20;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

/**
 * GLVideoView
 *
 * Holds the place of an embedded video over the game view and plays the video into the
 * CDSurfaceTexture it is given, whose frames the game draws with GL (58). It offers the
 * VideoView members that CDEmbeddedVideoView calls: a start or seek made before the video is
 * prepared is done once it is.
 */
public class GLVideoView extends SurfaceView implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
{
	public static final String TAG = GLVideoView.class.getSimpleName();

	public CDSurfaceTexture mSurfaceTexture = null;
	public MediaPlayer mMediaPlayer = null;
	public Surface mSurface = null;
	public boolean mPrepared = false;
	public boolean mStartWhenPrepared = false;
	public int mSeekWhenPrepared = 0;

	public GLVideoView(Context context)
	{
		super(context);
	}

	public void setSurfaceTexture(CDSurfaceTexture surfaceTexture)
	{
		mSurfaceTexture = surfaceTexture;
	}

	public void setVideoPath(String path)
	{
		release();
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnErrorListener(this);
			if (mSurfaceTexture != null) {
				mSurface = new Surface(mSurfaceTexture);
				mMediaPlayer.setSurface(mSurface);
			}
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "setVideoPath(" + path + ") failed: " + e.toString());
			release();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mPrepared = true;
		if (mSeekWhenPrepared != 0)
			mp.seekTo(mSeekWhenPrepared);
		mSeekWhenPrepared = 0;
		if (mStartWhenPrepared)
			mp.start();
		mStartWhenPrepared = false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Log.e(TAG, "MediaPlayer error " + what + ", " + extra);
		mPrepared = false;
		return true;
	}

	public void start()
	{
		if (mPrepared)
			mMediaPlayer.start();
		else
			mStartWhenPrepared = true;
	}

	public void pause()
	{
		if (mPrepared && mMediaPlayer.isPlaying())
			mMediaPlayer.pause();
		mStartWhenPrepared = false;
	}

	public void seekTo(int msec)
	{
		if (mPrepared)
			mMediaPlayer.seekTo(msec);
		else
			mSeekWhenPrepared = msec;
	}

	public boolean isPlaying()
	{
		return mPrepared && mMediaPlayer.isPlaying();
	}

	public int getCurrentPosition()
	{
		return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
	}

	public int getDuration()
	{
		return mPrepared ? mMediaPlayer.getDuration() : -1;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		release();
		super.onDetachedFromWindow();
	}

	private void release()
	{
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}
		mPrepared = false;
		mStartWhenPrepared = false;
		mSeekWhenPrepared = 0;
	}
}
