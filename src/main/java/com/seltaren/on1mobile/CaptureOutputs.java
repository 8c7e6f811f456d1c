/*
 * Groups the outputs of one capture request with its camera info, image number and final
 * TotalCaptureResult, and forwards lifecycle events to native code. Images arriving from readers
 * are matched by format to the first output still waiting. The capture is complete only when the
 * result is set and every output holds an image. The native handle and the context given by
 * setContext are passed on each callback.
 */
package com.seltaren.on1mobile;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;

import java.util.ArrayList;
import java.util.List;

public class CaptureOutputs {
    private long mSelf;
    private String mCameraId;
    private long mContext;
    private int mImageNumber;
    private CameraCharacteristics mCameraCharacteristics = null;
    private TotalCaptureResult mTotalCaptureResult;
    public ArrayList<CaptureOutput> mOutputs = new ArrayList<CaptureOutput>();

    public CaptureOutputs(long self)
    {
        mSelf = self;
        // Zero until setContext is called; captureStarted, captureFinalized, captureCompleted and
        // captureFailed pass whatever value it holds.
        mContext = 0;
    }

    void setCameraInfo(String cameraId, CameraCharacteristics cameraCharacteristics)
    {
        mCameraId = cameraId;
        mCameraCharacteristics = cameraCharacteristics;
    }

    String cameraId() {
        return mCameraId;
    }

    CameraCharacteristics cameraCharacteristics() {
        return mCameraCharacteristics;
    }

    public void setImageNumber(int imageNumber) {
        mImageNumber = imageNumber;
    }

    public int imageNumber() {
        return mImageNumber;
    }

    public long self() {
        return mSelf;
    }

    public void setContext(long context) {
        mContext = context;
    }

    public long context() {
        return mContext;
    }

    public void setTotalCaptureResult(TotalCaptureResult totalCaptureResult) {
        mTotalCaptureResult = totalCaptureResult;
    }

    public List<CaptureOutput> outputs() {
        return mOutputs;
    }

    public void addOutput(CaptureOutput out) {
        mOutputs.add(out);
    }

    /**
     * Lets a caller check, before taking an image, whether any output of that format is still
     * waiting for one.
     */
    public boolean needsOutputImage(int androidFormat) {
        for(CaptureOutput out: mOutputs) {
            if(!out.isComplete() && out.androidFormat() == androidFormat)
                return true;
        }
        return false;
    }

    /**
     * Fills outputs of one format in list order: with two JPEG outputs, the first JPEG image goes
     * to the first output and the second to the next; a third finds no waiting output and returns
     * false.
     */
    public boolean addOutputImage(Image image) {
        for(CaptureOutput out: mOutputs) {
            if(!out.isComplete() && out.androidFormat() == image.getFormat()) {
                out.setImage(image);
                return true;
            }
        }
        return false;
    }

    /**
     * With no outputs, the capture counts as complete as soon as the result is set.
     */
    public boolean isComplete() {
        if(mTotalCaptureResult == null)
            return false;
        for(CaptureOutput out: mOutputs) {
            if(!out.isComplete())
                return false;
        }
        return true;
    }

    public TotalCaptureResult totalCaptureResult() {
        return mTotalCaptureResult;
    }

    public void captureStarted() {
        captureStarted(mContext, mSelf);
    }

    public void setCaptureMetadata(QVariantMapAdaptor qvm) {
        setCaptureMetadata(mSelf, qvm.ptr());
    }

    public void captureFinalized() {
       captureFinalized(mContext, mSelf);
    }

    public void captureCompleted() {
        captureCompleted(mContext, mSelf);
    }

    public void captureFailed() {
        captureFailed(mContext, mSelf);
    }

    private native void captureStarted(long context, long self);
    private native void setCaptureMetadata(long self, long qvm);
    private native void captureFinalized(long context, long self);
    private native void captureCompleted(long context, long self);
    private native void captureFailed(long context, long self);
}
