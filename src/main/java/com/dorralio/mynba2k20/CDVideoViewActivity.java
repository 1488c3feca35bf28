/*
 * Plays one video from a URL in a full-screen VideoView, with optional chapter navigation. Callers
 * fill the static chapter lists with clearChapters and addChapter, then call playVideo, which
 * starts this activity with ACTION_PLAY and a bundle of extras. onCreate shows a blocking progress
 * dialog. onStart loads the URL, wires the MediaController's previous and next buttons to chapter
 * seeks, and starts playback. The prepared and error listeners dismiss that dialog, and the
 * prepared listener seeks to the start position. onPause, onResume and onSaveInstanceState carry
 * the playback position in mSavedPosition across pauses and activity recreation.
 */
package com.dorralio.mynba2k20;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

public class CDVideoViewActivity extends Activity
{
	public static final boolean DEBUG = false;
	public static final String TAG = CDVideoViewActivity.class.getSimpleName();
	
	public static final String ACTION_PLAY = "com.dorralio.mynba2k20.video.PLAY";
	public static final String EXTRAS = "com.dorralio.mynba2k20.video.EXTRAS";
    /**
     * These three lists are parallel, so index i in each describes one chapter. They are static,
     * so they are shared by every instance and outlive the activity. Start times and durations are
     * stored in milliseconds, and start times must ascend for getCurrentChapter to work.
     */
    public static List<String> chapterTitles = new ArrayList<String>();
    public static List<Integer> chapterStartTimes = new ArrayList<Integer>();
    public static List<Integer> chapterDurations = new ArrayList<Integer>();

    public VideoView videoView = null;
    /**
     * Set only once the media is prepared; before that hasDuration stays false and duration stays
     * 0.
     */
    public int duration = 0;
    public boolean hasDuration = false;
    public ProgressDialog progressDialog = null;
    public MediaController mediaController = null;
    public int position = 0;
    /**
     * Playback position in milliseconds. It is recorded in onPause, restored from the "Position"
     * key in onCreate, and cleared by onResume. A nonzero value overrides the "startAt" extra in
     * onStart.
     */
    public int mSavedPosition = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.video_activity);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
        	if (getActionBar() != null)
            {
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        
        videoView = (VideoView) findViewById(R.id.videoview);
        if (videoView == null)
        {
            Log.e(TAG, "DID NOT find videoView");
        }

    	if (savedInstanceState != null)
    	{
    		// Restore value of members from saved state
    	    mSavedPosition = savedInstanceState.getInt("Position", 0);
    	}
    	else
    	{
    		mSavedPosition = 0;
    	}
        
        Intent intent = getIntent();
        // The extras bundle is required here, because it supplies the dialog texts; onStart reads
        // the same bundle again for "url" and "startAt".
        Bundle extras = intent.getBundleExtra(EXTRAS);
        
        // The dialog stays up until the prepared or error listener set in onStart, or onDestroy,
        // dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(extras.getString("progressTitle"));
        progressDialog.setMessage(extras.getString("progressLoadingMsg"));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    
    /**
     * Returns the last chapter whose start is at or before the current position, or -1. The
     * loop stops at the first later start, so starts must ascend. Example: starts 0, 30000, 60000
     * at position 45000 give 1; position 0 gives 0.
     */
    private int getCurrentChapter()
    {
    	int chapter_index = -1;
    	
        if (videoView != null)
        {
	        int position = videoView.getCurrentPosition();
	
	        for (int i = 0; i < chapterStartTimes.size(); i++)
	        {
	       		if (position >= chapterStartTimes.get(i))
	       		{
	       			chapter_index = i;
	       		}
	       		else
	       		{
	       			break;
	       		}
	        }
        }

        return chapter_index;
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        if (videoView != null)
        {
	        Intent intent = getIntent();
	        String action = intent.getAction();
	        final Bundle extras = intent.getBundleExtra(EXTRAS);
	        
	        if (action.equals(ACTION_PLAY))
	        {
	            String url = extras.getString("url");
	            
            	// A recorded position wins. Only when it is 0 does the start come from "startAt"
            	// in seconds; for example, startAt 90 gives 90000 ms.
            	int videoStart = mSavedPosition;
            	if (videoStart == 0)
            	{
	            	// Convert start time to milliseconds.
	            	int startAt = extras.getInt("startAt");
	            	videoStart = startAt * 1000;
            	}
	            
	            videoView.setVideoPath(url);
	            
	            mediaController = new MediaController(this);
		        mediaController.setAnchorView(videoView);
		        
	    	    // With no chapters, the controller gets no previous or next listeners.
	    	    if (chapterStartTimes.size() > 0)
		        {
		            View.OnClickListener nextListener = new View.OnClickListener() 
		            {
		                public void onClick(View v) 
		                {
		                	int currentChapter = getCurrentChapter();
		                	// Only moves forward when a later chapter exists. With starts 0,
		                	// 30000, 60000 and the current chapter 1, it seeks to 60000 and toasts
		                	// title 2; in chapter 2, or at -1, nothing happens.
		                	if (currentChapter >= 0 && currentChapter < chapterStartTimes.size() - 1)
		                	{
			                	videoView.seekTo(chapterStartTimes.get(currentChapter + 1));
			                	Toast centeredToast = Toast.makeText(CDVideoViewActivity.this,
			    					chapterTitles.get(currentChapter + 1), Toast.LENGTH_SHORT);
			    				centeredToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			    				centeredToast.show();
		                	}
		                }
		            };

		            View.OnClickListener prevListener = new View.OnClickListener() 
		            {
		                public void onClick(View v) 
		                {
		                	int currentChapter = getCurrentChapter();
		                	// Goes to the chapter before the current one, not to the start of the
		                	// current one. In chapter 1 it seeks to start 0; in chapter 0 or at -1
		                	// nothing happens.
		                	if (currentChapter > 0)
		                	{
			                	videoView.seekTo(chapterStartTimes.get(currentChapter - 1));
			                	Toast centeredToast = Toast.makeText(CDVideoViewActivity.this,
			    					chapterTitles.get(currentChapter - 1), Toast.LENGTH_SHORT);
			    				centeredToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			    				centeredToast.show();
		                	}
		                }
		            };
		        
		            // MediaController takes the next listener first and the previous listener
		            // second.
		            mediaController.setPrevNextListeners(nextListener, prevListener);
		        }
		        
		        videoView.setMediaController(mediaController);
	            
		        final int seekPosition = videoStart;
		        // The dialog shown in onCreate is not cancelable, so it stays up until preparation
		        // finishes or fails. The seek waits until the duration is known.
		        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		        {
					@Override
					public void onPrepared(MediaPlayer mp)
					{
						if (progressDialog != null)
						{
							progressDialog.dismiss();
						}
						duration = videoView.getDuration();
						hasDuration = true;
						videoView.seekTo(seekPosition);
					}
		        	
		        });
		        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		        {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra)
					{
						if (progressDialog != null)
						{
							progressDialog.dismiss();
						}
						// Returning false leaves the error to VideoView's default handling after
						// the dialog is closed.
						return false;
					}
		        });
	            // Called before preparation finishes; VideoView records the request and begins
	            // playing once the media is prepared.
	            videoView.start();
	        }
        }
        else
        {
            Log.e(TAG, "DID NOT find videoView");
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        
        videoView.pause();
        // Recorded after pausing, so that onResume, a later onStart and onSaveInstanceState all
        // see the paused position.
        mSavedPosition = videoView.getCurrentPosition();
    }

	@Override
	public void onResume()
	{
		super.onResume();
		videoView.seekTo(mSavedPosition);
		// Clearing it means that a later onStart only uses a position recorded by a newer onPause,
		// and otherwise falls back to "startAt".
		mSavedPosition = 0;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The "Position" key matches the read in onCreate. The value is whatever onPause last
		// stored, unless onResume has cleared it since.
		super.onSaveInstanceState(savedInstanceState);
		
		// Save the current playback position
		savedInstanceState.putInt("Position", mSavedPosition);
	}

	@Override
	protected void onDestroy()
	{
		// The dialog may still be showing if the activity ends before preparation finishes, so it
		// is dismissed here before teardown.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Because the lists are static, chapters from an earlier video remain until this is called.
	 */
	public static void clearChapters()
	{
		chapterTitles.clear();
		chapterStartTimes.clear();
		chapterDurations.clear();
	}
	
	/**
	 * Converts seconds to milliseconds and appends all three values at the same index; for
	 * example, ("Intro", 30, 15) stores 30000 and 15000. The duration parameter shadows the
	 * instance field of the same name.
	 */
	public static void addChapter(String title, int startTime, int duration)
	{
		chapterTitles.add(title);
		chapterStartTimes.add(startTime * 1000);
		chapterDurations.add(duration * 1000);
	}
	
	public static void playVideo(final Activity activity, final Bundle bundle)
	{
	    // The bundle travels under EXTRAS; this activity reads "url", "startAt", "progressTitle"
	    // and "progressLoadingMsg" from it.
	    Intent playIntent = new Intent(activity, CDVideoViewActivity.class);
	    playIntent.setAction(CDVideoViewActivity.ACTION_PLAY);
	    playIntent.putExtra(CDVideoViewActivity.EXTRAS, bundle);
	    activity.startActivity(playIntent);
	}
}
