/*
 * Forwards each SurfaceTexture frame-available event to native frameAvailable along with the
 * handle given to the constructor.
 */
package com.seltaren.on1mobile;

import android.graphics.SurfaceTexture;

public class SurfaceTextureListener implements SurfaceTexture.OnFrameAvailableListener {

    private long mContext = 0;
    public SurfaceTextureListener(long context) {
        mContext = context;
    }

    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        frameAvailable(mContext, surfaceTexture);
    }

    public native void frameAvailable(long obj, SurfaceTexture surfaceTexture);
}
