/*
 * Shows a video over part of the host activity's current view and lets native code drive the
 * single open player through static methods. createVideo closes any player already open, adds its
 * rectangle and a play action to the caller's bundle, and adds a new fragment in a transaction.
 * onCreateView then places a GLVideoView inside that rectangle, and onStart loads the URL, seeks
 * and reports isOpen 1 to CDAndroidNativeCalls. The parent activity, the current instance, the
 * surface texture and the chapter lists are static state shared by all calls, and mLock guards the
 * instance. setSurfaceTexture has to run before the fragment's view is created, because
 * onCreateView reads the texture at that moment.
 */
package com.dorralio.mynba2k20;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class CDEmbeddedVideoView extends Fragment {

    public static final String TAG = CDEmbeddedVideoView.class.getSimpleName();

    public static final boolean DEBUG = false;

    public static final String ACTION_PLAY = "com.dorralio.mynba2k20.video.PLAY";

    /**
     * Stays null until onCreateView runs, which happens after the add transaction commits; the
     * static controls check it for that reason.
     */
    public GLVideoView videoView = null;
    public int duration = 0;
    public boolean hasDuration = false;
    /**
     * Playback position in milliseconds, restored from saved state.
     */
    public int position = 0;

    /**
     * Shared by every instance and read only when a view is created, so a later change affects
     * only players created after it.
     */
    public static CDSurfaceTexture mSurfaceTexture;


    public static RelativeLayout mLayout = null;

    /**
     * Set by createVideo; closing needs it to reach the fragment manager.
     */
    public static StaticLibLoader mParentActivity = null;
    /**
     * The most recently added fragment, or null once closed; read and written under mLock.
     */
    public static CDEmbeddedVideoView mInstance = null;
    public static Object mLock = new Object();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Activity activity = getActivity();
        videoView = new GLVideoView(activity);
        videoView.setZOrderOnTop(true);
        videoView.setSurfaceTexture(mSurfaceTexture);

        Bundle arguments = getArguments();

        int posX = arguments.getInt("posX", -1);
        int posY = arguments.getInt("posY", -1);
        int width = arguments.getInt("width", -1);
        int height = arguments.getInt("height", -1);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, // or WRAP_CONTENT
            ViewGroup.LayoutParams.FILL_PARENT);
        rlp.leftMargin = posX;
        rlp.topMargin = posY;
        // The margins squeeze the fill-parent view into the rectangle: in a 1920 wide container
        // with posX 100 and width 800, rightMargin is 1920 - 900 = 1020, so the view spans x 100
        // to 900.
        rlp.rightMargin = container.getWidth() - (posX + width);
        rlp.bottomMargin = container.getHeight() - (posY + height);

        mLayout = new RelativeLayout(getActivity());

        mLayout.addView(videoView, rlp);

        return mLayout;
    }

    /**
     * Assumes chapterStartTimes is in ascending order. With starts 0, 10000 and 20000 and a
     * position of 15000, it returns 1. At position 0 it returns -1, because the comparison is
     * strict.
     */
    private int getCurrentChapter()
    {
        int ret = -1;
        if (videoView != null) {
            int currentPos = videoView.getCurrentPosition();
            // The last chapter whose start time has already been passed
            for (int i = 0; i < chapterStartTimes.size(); i++) {
                if (currentPos > chapterStartTimes.get(i)) {
                    ret = i;
                } else {
                    break;
                }
            }
        }
        return ret;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (videoView != null) {
            // And start streaming the video on play
            Bundle arguments = getArguments();
            // createVideo always puts ACTION_PLAY here, so this branch is the normal path.
            if (arguments.getString("ACTION").equals(ACTION_PLAY)) {
                String videoUrl = arguments.getString("url");
                // startAt is given in seconds, as for CDVideoViewActivity.
                int startAt = arguments.getInt("startAt");

                videoView.setVideoPath(videoUrl);
                // videoView takes milliseconds, so startAt 12 becomes 12000.
                videoView.seekTo(startAt * 1000);
                // Raises the overlay above its siblings, so the video is not hidden by views added
                // earlier.
                mLayout.bringToFront();
                Bundle result = new Bundle();
                result.putInt("isOpen", 1);
                CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_EMBEDDED_VIDEO_VIEW, result);
            }
        } else {
            Log.e(TAG, "DID NOT find videoView");
        }
    }
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Save the current playback position
        if (state != null) {
            // Saves the position in milliseconds and pauses, so playback does not keep going while
            // the state is stored.
            state.putInt("Position", videoView.getCurrentPosition());
            videoView.pause();
        }
    }
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("Position");
            videoView.seekTo(position);
        }
    }
    /**
     * Callers hold mLock. The removal commits asynchronously, but mInstance is cleared at once, so
     * the getters return -1 or false straight away.
     */
    public static void internalCloseEmbeddedVideoView()
    {
        if (mParentActivity == null || mInstance == null) { return; }
        FragmentManager fm = mParentActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.remove(mInstance);
        fragmentTransaction.commit();
        mInstance = null;
    }
    /**
     * Reports isOpen 0 when the posted task runs, even if no player was open.
     */
    public static void closeEmbeddedVideo() {
        synchronized(mLock) {
            if (mParentActivity == null) { return; }

            // The close is posted, so it happens after this method returns. The removal takes
            // the lock again when it runs.
            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized(mLock) {
                        internalCloseEmbeddedVideoView();
                    }

                    Bundle data = new Bundle();
                    data.putInt("isOpen", 0);

                    CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_EMBEDDED_VIDEO_VIEW, data);
                }
            });
        }
    }
    public static void clearChapters()
    {
        chapterTitles.clear();
        chapterStartTimes.clear();
        chapterDurations.clear();
    }
    /**
     * Times arrive in seconds and are stored in milliseconds to match videoView positions. A value
     * above 2147483 seconds overflows the int.
     */
    public static void addChapter(String title, int startTime, int duration)
    {
        chapterTitles.add(title);
        chapterStartTimes.add(startTime * 1000);
        chapterDurations.add(duration * 1000);
    }
    /**
     * Writes ACTION, posX, posY, width and height into the caller's args, overwriting any keys
     * with those names.
     */
    public static void createVideo(Activity parentActivity, Bundle args, int posX, int posY, int width, int height) {

        if (parentActivity instanceof StaticLibLoader == true) {
            // If another video is being played, close it and start the new one.
            StaticLibLoader activity = (StaticLibLoader)parentActivity;
            synchronized(mLock) {
                mParentActivity = activity;
                // Closing first keeps at most one player open at a time.
                internalCloseEmbeddedVideoView();
            }

            // The fragment goes into the current view if that view is a ViewGroup, and otherwise
            // into its parent.
            View currentView = activity.getCurrentView();
            ViewGroup parentView = null;
            if ((currentView instanceof ViewGroup) == true) {
                parentView = (ViewGroup)currentView;
            }
            else {
                Object parent = currentView.getParent();
                if ((parent instanceof ViewGroup) == true) {
                    parentView = (ViewGroup)parent;
                }
            }

            if (parentView == null) {
                Log.d(TAG, "playVideo() - no current view or its parent is a viewgroup");
                return;
            }

            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();

            CDEmbeddedVideoView embeddedVideoView = new CDEmbeddedVideoView();
            args.putString("ACTION", ACTION_PLAY);
            args.putInt("posX", posX);
            args.putInt("posY", posY);
            args.putInt("width", width);
            args.putInt("height", height);
            embeddedVideoView.setArguments(args);

            // The commit is asynchronous, so mInstance is set before onCreateView has built
            // videoView.
            fragmentTransaction.add(parentView.getId(), embeddedVideoView);
            fragmentTransaction.commit();

            synchronized(mLock) {
                mInstance = embeddedVideoView;
            }
        }
        else {
            Log.d(TAG, "playVideo() - parentActivity isn't a StaticLibLoader, this shouldn't be!");
        }
    }

    /**
     * The three lists are parallel: index i describes one chapter in each of them, and addChapter
     * and clearChapters keep their lengths equal.
     */
    public static List<String> chapterTitles = new ArrayList<String>();
    public static List<Integer> chapterStartTimes = new ArrayList<Integer>();
    public static List<Integer> chapterDurations = new ArrayList<Integer>();

    public static void setSurfaceTexture(CDSurfaceTexture surfaceTexture) {
        mSurfaceTexture = surfaceTexture;
    }

    public static CDSurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }
    public static boolean isPlaying() {
        synchronized(mLock) {
            if (mInstance != null && mInstance.videoView != null) {
                return mInstance.videoView.isPlaying();
            }
            else {
                return false;
            }
        }
    }
    public static int getPosition() {
        synchronized(mLock) {
            if (mInstance != null && mInstance.videoView != null) {
                return mInstance.videoView.getCurrentPosition();
            }
            else {
                // -1 means no player, or a player whose view is not yet created; getDuration uses
                // the same convention.
                return -1;
            }
        }
    }
    public static int getDuration() {
        synchronized(mLock) {
            if (mInstance != null && mInstance.videoView != null) {
                return mInstance.videoView.getDuration();
            }
            else {
                return -1;
            }
        }
    }
    /**
     * seekdur is in milliseconds and is passed straight to seekTo.
     */
    public static void seek(int seekdur) {
        synchronized(mLock) {
            if (mInstance != null && mInstance.videoView != null) {
                mInstance.videoView.seekTo(seekdur);
            }
        }
    }
    public static void play() {
        synchronized(mLock) {
            if (mInstance != null && mInstance.videoView != null) {
                mInstance.videoView.start();
            }
        }
    }
    public static void pause() {
        synchronized(mLock) {
            if (mInstance != null && mInstance.videoView != null) {
                mInstance.videoView.pause();
            }
        }
    }
}
