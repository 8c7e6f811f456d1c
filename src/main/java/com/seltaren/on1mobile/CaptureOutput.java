/*
 * Holds one requested output of a capture: the caller's format code, the matching ImageFormat, the
 * ImageReader it shares and the Image that arrives for it. An output counts as complete once an
 * image is attached, and close then releases both the image and the reader reference. Image bytes
 * go to native code through the handle given at construction, using the direct-buffer or array
 * entry point according to the buffer's kind.
 */
package com.seltaren.on1mobile;

import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Build;

import java.nio.ByteBuffer;

public class CaptureOutput {
    private ImageReaderHolder mImageReader = null;
    private int mOutputFormat;
    private int mAndroidFormat;
    /**
     * Native-side handle passed back as the first argument of every native call.
     */
    private long mSelf;
    private Image mImage = null;

    public CaptureOutput(long self, int outputFormat)
    {
        mSelf  = self;
        mOutputFormat = outputFormat;
        // Maps the caller's format code to an ImageFormat. HEIC falls back to JPEG before Q, and
        // DNG and RAW both map to RAW_SENSOR. Any other code leaves mAndroidFormat at 0.
        switch (outputFormat) {
            case AndroidCamera.OutputFormatJPEG:
                mAndroidFormat = ImageFormat.JPEG;
                break;
            case AndroidCamera.OutputFormatHEIC:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    mAndroidFormat = ImageFormat.HEIC;
                else
                    mAndroidFormat = ImageFormat.JPEG;
                break;
            case AndroidCamera.OutputFormatDNG:
                mAndroidFormat = ImageFormat.RAW_SENSOR;
                break;
            case AndroidCamera.OutputFormatRAW:
                mAndroidFormat = ImageFormat.RAW_SENSOR;
                break;
            case AndroidCamera.OutputFormatYUVPreview:
                mAndroidFormat = ImageFormat.YUV_420_888;
                break;
        }
    }

    public int outputFormat() {
        return mOutputFormat;
    }

    public int androidFormat() {
        return mAndroidFormat;
    }

    /**
     * Retains the new holder before releasing the old one, so passing the holder already held
     * leaves its count unchanged instead of dropping it to zero and closing the reader. Passing
     * null only drops the current reference.
     */
    public void setImageReader(ImageReaderHolder imageReader) {
        if(imageReader != null)
            imageReader.retain();
        if(mImageReader != null)
            mImageReader.release();
        mImageReader = imageReader;
    }

    public ImageReaderHolder imageReader() {
        return mImageReader;
    }

    public void setImage(Image image) {
        mImage = image;
    }

    public Image image() {
        return mImage;
    }

    public boolean isComplete() {
        return mImage != null;
    }

    public void close() {
        mImage.close();
        mImage = null;
        setImageReader(null);
    }

    /**
     * A direct buffer is passed as is and a heap buffer passes its whole backing array; a buffer
     * with neither, such as a read-only heap buffer, sends nothing.
     */
    public void setCompressedData(ByteBuffer compressedData)
    {
        if(compressedData.isDirect())
            setCompressedByteBuffer(mSelf, compressedData);
        else if(compressedData.hasArray())
            setCompressedArray(mSelf, compressedData.array());
    }

    /**
     * Width, height and the two strides describe the pixel layout for native code; the same
     * direct-or-array choice as in setCompressedData applies.
     */
    public void setImageData(ByteBuffer imageData, int width, int height, int pixelStride, int rowStride)
    {
        if(imageData.isDirect())
            setImageByteBuffer(mSelf, imageData, width, height, pixelStride, rowStride);
        else if (imageData.hasArray())
            setImageArray(mSelf, imageData.array(), width, height, pixelStride, rowStride);
    }

    private native void setCompressedArray(long self, byte[] compressedData);
    private native void setCompressedByteBuffer(long self, ByteBuffer compressedData);
    private native void setImageArray(long self, byte[] imageData, int width, int height, int pixelStride, int rowStride);
    private native void setImageByteBuffer(long self, ByteBuffer imageData, int width, int height, int pixelStride, int rowStride);
}
