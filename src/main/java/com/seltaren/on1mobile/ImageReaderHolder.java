/*
 * Reference-counts an ImageReader shared by capture outputs. The count starts at 1 for the
 * creator, retain adds one, and the release that brings the count to zero closes the reader. The
 * accessors must be used only while a reference is held, since the reader is gone afterward.
 */
package com.seltaren.on1mobile;

import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicInteger;

public class ImageReaderHolder {
    private ImageReader mReader;
    private String mCameraId;
    private int mOutputFormat;
    private AtomicInteger mCount = new AtomicInteger(1);

    public ImageReaderHolder(ImageReader reader, String cameraId, int outputFormat) {
        mReader = reader;
        mCameraId = cameraId;
        mOutputFormat = outputFormat;
    }

    public String cameraId() {
        return mCameraId;
    }

    public void retain() {
        mCount.incrementAndGet();
    }

    public void release() {
        if(mCount.decrementAndGet() == 0) {
            mReader.close();
            mReader = null;
        }
    }

    public Surface getSurface() {
        return mReader.getSurface();
    }

    public int format() {
        return mReader.getImageFormat();
    }

    public int outputFormat() {
        return mOutputFormat;
    }

    public Image acquireNextImage() {
        return mReader.acquireNextImage();
    }
}
