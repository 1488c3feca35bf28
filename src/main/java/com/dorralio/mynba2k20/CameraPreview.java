/*
 * A SurfaceView that relays its surface lifecycle to a CameraPreviewListener. It passes along a
 * CDSurfaceTexture that must be supplied separately through setSurfaceTexture. surfaceCreated,
 * onSizeChanged and surfaceDestroyed forward the texture together with the view's current size.
 * setAspectRatio stores a width-to-height ratio, and onMeasure uses it to shrink one dimension so
 * the view keeps that ratio inside the space offered. A transform matrix is also stored and handed
 * out as copies.
 */
package com.dorralio.mynba2k20;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	public static final boolean DEBUG = false;
	public static final String TAG = CameraPreview.class.getSimpleName();

	public SurfaceHolder mHolder;
	public int mPreviewWidth;
	public int mPreviewHeight;
	/**
	 * Updated by every surfaceChanged call; these hold the surface size, which can differ from the
	 * view size passed to the listener.
	 */
	public int mSurfaceWidth;
	public int mSurfaceHeight;
	/**
	 * When either value is 0, onMeasure applies no ratio and uses the full offered size.
	 */
	public int mRatioWidth;
	public int mRatioHeight;

    /**
     * Supplied from outside and forwarded unchanged on each surface event; it stays null until
     * setSurfaceTexture is called.
     */
    public CDSurfaceTexture mSurfaceTexture;
	
	public CameraPreview(Context context)
	{
		this(context, null);
	}
	
	public CameraPreview(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public CameraPreview(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
		
    @TargetApi(21)
    public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
	    super(context, attrs, defStyleAttr, defStyleRes);
	    init();
    }
	    
	private void init()
	{
		mPreviewWidth = 0;
		mPreviewHeight = 0;
		mSurfaceWidth = 0;
		mSurfaceHeight = 0;
		mRatioWidth = 0;
		mRatioHeight = 0;

    	mHolder = getHolder();
    	// Registering this view as the holder's callback is what makes the three surface methods
    	// below run.
    	mHolder.addCallback(this);
        // Legacy push-buffer surface type
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
    
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
		// Reports the view's width and height, not the surface size, and passes mSurfaceTexture
		// even if it is still null.
		if (mListener != null)
		{
			mListener.onSurfaceTextureAvailable(mSurfaceTexture, getWidth(), getHeight());
		}
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
		if (mListener != null)
		{
			mListener.onSurfaceTextureDestroyed(mSurfaceTexture);
		}
    }

	@Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
		// The size is recorded before the surface check, so it is kept even when the holder has no
		// surface yet.
		mSurfaceWidth = width;
		mSurfaceHeight = height;
		
        if (mHolder.getSurface() == null)
        {
          // preview surface does not exist
          return;
        }
   }
   
    @Override
    public void onSizeChanged (int w, int h, int oldw, int oldh)
    {
    	super.onSizeChanged(w, h, oldw, oldh);
    	
        // Without a texture, a resize updates neither buffer size nor listener.
        if (mSurfaceTexture != null)
        {
            mSurfaceTexture.setDefaultBufferSize(getWidth(), getHeight());
            
            if (mListener != null)
            {
                mListener.onSurfaceTextureSizeChanged(mSurfaceTexture, getWidth(), getHeight());
            }
        }
    }
	
    public void setSurfaceTexture(CDSurfaceTexture surfaceTexture)
    {
        mSurfaceTexture = surfaceTexture;
        if (mSurfaceTexture == null)
        {
        	Log.e(TAG, "setSurfaceTexture() mSurfaceTexture == null");
        }
    }

    public CDSurfaceTexture getSurfaceTexture()
    {
        return mSurfaceTexture;
    }

    public void setAspectRatio(int width, int height)
    {
       // Zero is accepted and turns the ratio constraint off in onMeasure.
       if (width < 0 || height < 0) {
           throw new IllegalArgumentException("Size cannot be negative.");
       }
       mRatioWidth = width;
       mRatioHeight = height;
       // Requesting layout makes onMeasure run again with the new ratio.
       requestLayout();
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int newWidth;
        int newHeight;
        if (0 == mRatioWidth || 0 == mRatioHeight)
        {
            setMeasuredDimension(width, height);
        }
        else
        {
            // The code fits the ratio inside the offered box using truncating integer math. With a
            // 4:3 ratio in 1080x1920, 1920*4/3 is 2560, and since 1080 is less, the result is
            // 1080x810. In 1920x1080, 1080*4/3 is 1440, and since 1920 is not less, the result is
            // 1440x1080.
            if (width < height * mRatioWidth / mRatioHeight)
            {
                newWidth = width;
                newHeight = newWidth * mRatioHeight / mRatioWidth;
                setMeasuredDimension(newWidth, newHeight);
            }
            else
            {
                newHeight = height;
                newWidth = newHeight * mRatioWidth / mRatioHeight;
                setMeasuredDimension(newWidth, newHeight);
            }
        }
    }

    public CameraPreviewListener mListener;

    public boolean isAvailable()
    {
        // Reflects only whether a texture has been set, not whether the surface currently exists.
        return mSurfaceTexture != null;
    }
    
    public CameraPreviewListener getCameraPreviewListener()
    {
        return mListener;
    }

    public void setCameraPreviewListener(CameraPreviewListener listener)
    {
        mListener = listener;
    }

    public final Matrix mMatrix = new Matrix();
    public boolean mMatrixChanged;

    /**
     * Copies the values into the view's own matrix, so later changes to the caller's matrix do not
     * affect it, and sets mMatrixChanged.
     */
    public void setTransform(Matrix transform)
    {
        mMatrix.set(transform);
        mMatrixChanged = true;
    }

    /**
     * Fills the caller's matrix when one is given, which avoids an allocation; with null it
     * returns a new copy.
     */
    public Matrix getTransform(Matrix transform)
    {
        if (transform == null) {
            transform = new Matrix();
        }
        transform.set(mMatrix);
        return transform;
    }

    public interface CameraPreviewListener
    {
        /**
         * Invoked when a {@link CDSurfaceTexture} is ready for use.
         *
         * @param surface The surface returned by
         *                {@link CameraPreview#getSurfaceTexture()}
         * @param width The width of the {@link CameraPreview}
         * @param height The height of the {@link CameraPreview}
         */
        void onSurfaceTextureAvailable(CDSurfaceTexture surface, int width, int height);

        /**
         * Invoked when the {@link CDSurfaceTexture}'s buffers size changed.
         *
         * @param surface The surface returned by
         *                {@link CameraPreview#getSurfaceTexture()}
         * @param width The new width of the {@link CameraPreview}
         * @param height The new height of the {@link CameraPreview}
         */
        void onSurfaceTextureSizeChanged(CDSurfaceTexture surface, int width, int height);

        /**
         * Invoked when the specified {@link CDSurfaceTexture} is about to be destroyed.
         *
         * @param surface The surface about to be destroyed
         */
        void onSurfaceTextureDestroyed(CDSurfaceTexture surface);

    }
}
