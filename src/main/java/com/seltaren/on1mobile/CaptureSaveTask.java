/*
 * Expects a complete capture. It builds a metadata map from the camera characteristics, the
 * capture result and the switch-over zoom factor, hands the map to native code and releases it. It
 * then passes each output's image data on, closes the output and signals completion. Every output
 * must already hold an image; only JPEG and RAW_SENSOR outputs forward data, and the others are
 * just closed.
 */
package com.seltaren.on1mobile;

import android.graphics.ImageFormat;
import android.media.Image;

public class CaptureSaveTask implements Runnable {

    private CaptureOutputs mOutputs;
    private double mSwitchOverfactor = 1.0;

    CaptureSaveTask(CaptureOutputs outputs, double switchOverfactor)
    {
        mOutputs = outputs;
        mSwitchOverfactor = switchOverfactor;
    }

    @Override
    public void run() {
        QVariantMapAdaptor captureMetadata = QVariantMapAdaptor.create();
        AndroidCameraManager.dumpCameraCharacteristics(mOutputs.cameraId(), mOutputs.cameraCharacteristics(), captureMetadata);
        AndroidCameraManager.dumpTotalCaptureResult(mOutputs.cameraCharacteristics(), mOutputs.totalCaptureResult(), captureMetadata);
        captureMetadata.put(AndroidCameraManager.kONCameraSwitchOverZoomFactorKey, mSwitchOverfactor);
        mOutputs.setCaptureMetadata(captureMetadata);
        captureMetadata.release();
        for (CaptureOutput out: mOutputs.outputs()) {
            Image image = out.image();
            int format = out.androidFormat();
            switch (format) {
                case ImageFormat.JPEG:
                    // A JPEG image carries its compressed bytes in a single plane.
                    out.setCompressedData(image.getPlanes()[0].getBuffer());
                    break;
                case ImageFormat.RAW_SENSOR:
                    Image.Plane[] planes = image.getPlanes();
                    out.setImageData(planes[0].getBuffer(), image.getWidth(), image.getHeight(), planes[0].getPixelStride(), planes[0].getRowStride());
                    break;
            }
            out.close();
        }
        mOutputs.captureCompleted();
    }
}
