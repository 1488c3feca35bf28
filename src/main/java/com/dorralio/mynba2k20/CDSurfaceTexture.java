/*
 * SurfaceTexture that listens to its own frames and forwards each frame-available callback, with
 * itself, to native code.
 */
package com.dorralio.mynba2k20;

import android.graphics.SurfaceTexture;

public class CDSurfaceTexture extends SurfaceTexture implements SurfaceTexture.OnFrameAvailableListener
{
    public static final boolean    DEBUG = false;
    public static final String     TAG = "CDSurfaceTexture";

    public CDSurfaceTexture(int fTexName)
    {
        super(fTexName);

        // Registered in the constructor, so every instance reports frames with no further setup.
        setOnFrameAvailableListener(this);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture fSurface)
    {
        // 58: surface frame available
        CDAndroidNativeCalls.deliverObject(CDAndroidNativeCalls.ANDROID_DELIVER_SURFACE_TEXTURE_FRAME_AVAILABLE, fSurface);
    }
}
