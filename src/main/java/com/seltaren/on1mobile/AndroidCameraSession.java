/*
 * Wraps a camera2 device for a native host. It opens the device, builds a capture session from the
 * caller's preview surfaces plus ImageReader outputs, turns a key/value settings map into
 * CaptureRequest fields, and runs still captures through a small state machine. Settings arrive as
 * native map pointers wrapped in QVariantMapAdaptor. Preview results drive the one-shot auto focus
 * and auto exposure modes, and the changes are reported back through emitSettingsChanged. Camera,
 * session and image callbacks all run on one background handler thread, shared state is guarded by
 * mMutex, and finished captures go to a single-thread executor for saving.
 */
package com.seltaren.on1mobile;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.RggbChannelVector;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import com.on1.onmobile.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AndroidCameraSession
{
    /**
     * Receives the native context pointer stored by open and a pointer to a map of the settings
     * that changed. The preview result processing calls it after every processed result, even when
     * the map is empty.
     */
    public native void emitSettingsChanged(long context, long settings);

    /**
     * Null until open has created the camera wrapper.
     */
    public AndroidCamera camera() { return mCamera; }

    /**
     * Keys of the settings map. setRequestProperty dispatches on them, and several of them
     * (exposure mode, flash mode, shutter speed, ISO, GPS fields) are also read back from
     * mSettings as combined state.
     */
    static final String kONCameraSessionFlashModeKey        = "flashMode";
    static final String kONCameraSessionFlashFired          = "flashFired";
    static final String kONCameraSessionFocusModeKey        = "focusMode";
    static final String kONCameraSessionFocusDistanceKey    = "focusDistance";
    static final String kONCameraSessionFocusRectKey        = "focusRect";
    static final String kONCameraSessionExposureModeKey     = "exposureMode";
    static final String kONCameraSessionExposureKey         = "exposure";
    static final String kONCameraSessionShutterSpeedKey     = "shutterSpeed";
    static final String kONCameraSessionISOKey              = "iso";
    static final String kONCameraSessionExposureRectKey     = "exposureRect";
    static final String kONCameraSessionWhiteBalanceModeKey = "whiteBalanceMode";
    static final String kONCameraSessionTemperatureKey      = "temperature";
    static final String kONCameraSessionTorchKey            = "torch";
    static final String kONCameraSessionJPEGOrientation     = "jpegOrientation";
    static final String kONCameraSessionGPSLocationLatitude = "gpsLocationLatitude";
    static final String kONCameraSessionGPSLocationLongitude = "gpsLocationLongitude";
    static final String kONCameraSessionGPSLocationAltitude = "gpsLocationAltitude";
    static final String kONCameraSessionGPSLocationBearing  = "gpsLocationBearing";
    static final String kONCameraSessionGPSLocationSpeed    = "gpsLocationSpeed";
    static final String kONCameraSessionGPSLocationTime     = "gpsLocationTime";
    static final String kONCameraSessionZoomFactorKey       = "zoomFactor";

    /**
     * Blocks the calling thread until the device reports opened, disconnected or error. It holds
     * mMutex the whole time. The device callbacks synchronize only on the local mutex, so they can
     * run on the background thread while open still owns mMutex. It also creates one ImageReader
     * for each pair of physical camera id and output format and keys it as "id@format".
     */
    public void open(String cameraId, long settings, long context) {
        Object mutex = new Object();
        CameraManager cameraManager = (CameraManager)MBApplication.getCurrentActivity().getSystemService(Context.CAMERA_SERVICE);
        // When the service is unavailable, open returns without setting anything, and camera()
        // stays null.
        if (cameraManager == null) return;

        synchronized(mMutex) {
            mCamera = new AndroidCamera(cameraManager, cameraId);
            mContext = context;
            // This wrapper becomes the session's stored settings. Combined keys are read from it
            // and process writes the one-shot mode changes into it.
            mSettings = new QVariantMapAdaptor(settings);

            // Every device, session and image-available callback is posted to this thread's
            // looper, so those callbacks run one after another.
            mBackgroundThread = new HandlerThread("CameraBackground");
            mBackgroundThread.start();

            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

            mImageReaders = new HashMap<>();
            ArrayList<OutputFormatInfo> outputFormats = mCamera.outputFormats();
            for (String physicalCameraId : mCamera.physicalCameraIds()) {
                for (OutputFormatInfo formatInfo : outputFormats) {
                    Size size = formatInfo.size();
                    // maxImages is kMAX_PENDING_SAVE, so each reader can hold that many unclosed
                    // images. Asking for one more makes acquireNextImage throw
                    // IllegalStateException, which the image listener turns into a failed capture.
                    ImageReader reader = ImageReader.newInstance(size.getWidth(), size.getHeight(),
                            formatInfo.androidFormat(), kMAX_PENDING_SAVE);
                    reader.setOnImageAvailableListener(mImageAvailableListener, mBackgroundHandler);
                    // Example: physical camera "2" with output format 4 gives the key "2@4".
                    // capture and createFinalCaptureRequestLocked build the same string to find
                    // the reader.
                    String key = physicalCameraId + "@" + formatInfo.outputFormat();
                    mImageReaders.put(key, new ImageReaderHolder(reader,
                            physicalCameraId, formatInfo.outputFormat()));
                }
            }

            try {
                cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(CameraDevice camera) {
                        synchronized (mutex) {
                            mDevice = camera;
                            mutex.notifyAll();
                        }
                    }

                    @Override
                    public void onDisconnected(CameraDevice camera) {
                        synchronized (mutex) {
                            mDevice = null;
                            mutex.notifyAll();
                        }
                    }

                    @Override
                    public void onError(CameraDevice camera, int error) {
                        synchronized (mutex) {
                            mDevice = null;
                            mutex.notifyAll();
                        }
                    }
                }, mBackgroundHandler);
            } catch (SecurityException e) {
                // Any exception while opening returns before the wait. mDevice keeps its previous
                // value, which is null on a first open, so start then returns 0.
                e.printStackTrace();
                return;
            } catch (CameraAccessException e) {
                e.printStackTrace();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // mDevice is checked under the same lock the callbacks use to notify, so a callback
            // that ran before this point is not missed. Whichever callback fires wakes the wait.
            // After a disconnect or error mDevice stays null. An interrupt is only logged.
            try {
                synchronized (mutex) {
                    if (mDevice == null)
                        mutex.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requires a device from open. Both request builders target only surfaces[0], but the session
     * is created over all of the given surfaces plus the reader surfaces whose format bits lie
     * fully inside outputMask. Session creation is asynchronous: the returned mask only says which
     * reader formats were added, and preview starts later in onConfigured.
     */
    public int start(Surface[] surfaces, double switchOverFactor, int outputMask) {
        synchronized(mMutex) {
            if (mDevice == null) return 0;

            // Clears AE convergence so that derived manual exposure values wait for fresh AE
            // readings from the new session.
            mAEConverged = false;
            mState = kSTATE_PREVIEWING;
            mSwitchOverfactor = switchOverFactor;

            int formatMask = 0;
            try {
                mPreviewRequestBuilder = mDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                mPreviewRequestBuilder.addTarget(surfaces[0]);

                // A second builder, also from the preview template. It is used for one-shot torch
                // captures and for the AE precapture sent from the auto-lock state, so those
                // changes never stay on the repeating preview request.
                mCaptureRequestBuilder = mDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                mCaptureRequestBuilder.addTarget(surfaces[0]);

                CameraCaptureSession.StateCallback stateCallback = new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        synchronized(mMutex) {
                            mSession = session;
                            // updateSettingsLocked does nothing while mSession is null. Calling it
                            // here applies the settings given to open once the session exists,
                            // using mSettings as both the incoming and the stored map.
                            updateSettingsLocked(mSettings);
                            try {
                                mSession.setRepeatingRequest(mPreviewRequestBuilder.build(),
                                        mPreviewCallback, mBackgroundHandler);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        // A failed configuration leaves the session null, so updateSettingsLocked
                        // and stop return early.
                        mSession = null;
                    }
                };
                ArrayList<Surface> surfaceList = new ArrayList<>(Arrays.asList(surfaces));

                // Example: with outputMask 0b0110, a reader with format 0b0010 is added and one
                // with 0b1000 is not. There is one reader per physical camera for each format, so
                // the same bit can add several surfaces, and the OR keeps it a single bit.
                for(ImageReaderHolder holder : mImageReaders.values()) {
                    int outputFormat = holder.outputFormat();
                    if ((outputMask & outputFormat) == outputFormat) {
                        formatMask |= outputFormat;
                        surfaceList.add(holder.getSurface());
                    }
                }
                mDevice.createCaptureSession(surfaceList,stateCallback,mBackgroundHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The zoom handling reads this value to skip the crop region when the RAW output is
            // part of the session.
            mConfiguredOutputs = formatMask;
            return formatMask;
        }
    }

    /**
     * Applies a delta map from native code under mMutex. Errors are logged and not rethrown.
     */
    public void updateSettings(long settingsPtr) {
        try {
            synchronized(mMutex) {
                QVariantMapAdaptor settings = new QVariantMapAdaptor(settingsPtr);
                updateSettingsLocked(settings);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caller must hold mMutex. The first pass writes every incoming key into the preview builder.
     * Combined keys such as exposure mode read their values from mSettings, not from the incoming
     * map. The second pass handles one-shot actions: it starts the auto exposure and auto focus
     * timers, sends an AF trigger, and sets the torch. Finally it resets the triggers and
     * resubmits the repeating preview request.
     */
    public void updateSettingsLocked(QVariantMapAdaptor settings) {
        if (mSession == null || mPreviewRequestBuilder == null || mCaptureRequestBuilder == null)
            return;

        for(String key :  settings.keySet()) {
            Object value = settings.get(key);
            // mAEConverged is passed so that the shutter-only and ISO-only manual modes derive the
            // other value only from converged AE readings.
            setRequestProperty(mSettings, key, value, mPreviewRequestBuilder, mAEConverged);
        }

        try {
            for(String key : settings.keySet()) {
                Object value = settings.get(key);

                if (key.equals(kONCameraSessionExposureModeKey) &&
                        value instanceof Integer &&
                        ((Integer)value) == AndroidCamera.ExposureModeAuto) {
                    // process treats AE as completed once more than kAUTO_EXPOSURE_TIMEOUT_MS has
                    // passed since this time.
                    mAutoExposureStartTime = SystemClock.elapsedRealtime();
                } else if (key.equals(kONCameraSessionFocusModeKey) &&
                        value instanceof Integer &&
                        ((Integer)value) == AndroidCamera.FocusModeAuto) {
                    mAutoFocusStartTime = SystemClock.elapsedRealtime();

                    if (!mCamera.isFixedFocus()) {
                        // The START trigger goes out in a single capture. The repeating request
                        // submitted below has the trigger set back to IDLE, so autofocus is
                        // triggered once and not on every frame.
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                        mSession.capture(mPreviewRequestBuilder.build(), mPreviewCallback, mBackgroundHandler);
                    }
                } else if (key.equals(kONCameraSessionTorchKey) &&
                        value instanceof Boolean) {
                    // The torch is set on the capture builder and sent once through the preview
                    // callback. The repeating preview builder gets its FLASH_MODE cleared below.
                    mCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE, ((Boolean)value) ?
                            CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
                    mSession.capture(mCaptureRequestBuilder.build(), mPreviewCallback, mBackgroundHandler);
                }
            }
            // Resets the flash and both triggers before resubmitting, so the one-shot values set
            // above do not repeat on every preview frame.
            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, null);
            if (!mCamera.isFixedFocus()) {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureResult.CONTROL_AF_TRIGGER_IDLE);
            }
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            mSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCallback, mBackgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works only from the previewing state. It stops the repeating preview, queues outputs under
     * its image number, and binds each output to the reader keyed by the camera id and the
     * output's format. It then sends either the final still request or an AE precapture; later
     * steps continue in mCaptureCallback. It returns true once a request is submitted. On an
     * exception the lock has already been released, and captureFailed removes the entry and
     * restores preview.
     */
    public boolean capture(CaptureOutputs outputs) {
        try {
            synchronized(mMutex) {
                if (mState != kSTATE_PREVIEWING) return false;

                mSession.stopRepeating();

                String cameraId = mCamera.id();
                outputs.setCameraInfo(mCamera.id(), mCamera.cameraCharacteristics());

                mCaptureQueue.put(outputs.imageNumber(), outputs);

                for(CaptureOutput output : outputs.outputs()) {
                    String imageKey = cameraId + "@" + output.outputFormat();
                    ImageReaderHolder holder = mImageReaders.get(imageKey);
                    output.setImageReader(holder);
                }

                Object focusMode = mSettings.get(kONCameraSessionFocusModeKey);
                // Focus counts as pending when focus mode is missing or continuous. A fixed-focus
                // lens never waits.
                boolean focusPending = !(focusMode instanceof Integer) ||
                        ((Integer)focusMode) == AndroidCamera.FocusModeContinuousAuto;
                if (mCamera.isFixedFocus()) {
                    focusPending = false;
                }
                Object exposureModeObj = mSettings.get(kONCameraSessionExposureModeKey);
                int exposureMode = 0;
                // Exposure counts as pending when no exposure mode is stored, or when neither
                // manual bit is set. Example: a mode with only the manual shutter bit gives not
                // pending.
                boolean exposurePending = false;

                if (exposureModeObj instanceof Integer) {
                    exposureMode = (Integer) exposureModeObj;

                    // bit 1: manual shutter, bit 2: manual ISO
                    boolean isManualShutter = (exposureMode & AndroidCamera.ExposureModeManualShutter) == AndroidCamera.ExposureModeManualShutter;
                    boolean isManualISO = (exposureMode & AndroidCamera.ExposureModeManualISO) == AndroidCamera.ExposureModeManualISO;
                    exposurePending = !isManualShutter && !isManualISO;
                } else {
                    exposurePending = true;
                }

                CaptureRequest request;

                // Example: a fixed-focus lens with manual shutter has nothing pending and captures
                // at once. A device that reports no AE precapture need also captures at once,
                // whatever the modes.
                if ((!focusPending && !exposurePending) ||
                        !mCamera.needsAEPreCapture()) {

                    mState = kSTATE_FINAL_CAPTURE;
                    // The shutter sound and captureStarted mark the moment the still request is
                    // sent.
                    playShutterSound();
                    outputs.captureStarted();

                    request = createFinalCaptureRequestLocked(outputs.imageNumber());
                } else {
                    // The precapture request carries the image number as its tag so that its
                    // result can find the queued outputs. The START trigger is set only for this
                    // one built request and then put back to IDLE, so later builds from the
                    // preview builder do not trigger again.
                    mState = kSTATE_AE_PRE_CAPTURE;

                    mPreviewRequestBuilder.setTag(outputs.imageNumber());
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                            CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                    request = mPreviewRequestBuilder.build();
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                            CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                }

                // Both kinds of request report to mCaptureCallback. Its state switch moves from AE
                // precapture to final capture, and from final capture to completion.
                mSession.capture(request, mCaptureCallback, mBackgroundHandler);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Runs after the synchronized block has exited, and captureFailed takes mMutex itself.
            captureFailed(outputs.imageNumber());
        }
        return false;
    }

    /**
     * Once the session and builders are null, updateSettingsLocked and the preview result
     * processing return early. If stopRepeating throws, the fields keep their values.
     */
    public void stop() {
        synchronized(mMutex) {
            if (mSession == null) return;
            try {
                mSession.stopRepeating();
                mSession.close();
                mSession = null;
                mPreviewRequestBuilder = null;
                mCaptureRequestBuilder = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends the lifetime started by open: it stops the session, releases every reader, closes the
     * device and stops the handler thread. mImageReaders is null afterwards, so open must run
     * again before another start.
     */
    public void close() {
        try {
            stop();

            synchronized (mMutex) {
                for (String key : mImageReaders.keySet()) {
                    ImageReaderHolder imageReader = mImageReaders.get(key);
                    if (imageReader == null) continue;
                    imageReader.release();
                }
                mImageReaders = null;

                if (mDevice != null) mDevice.close();
                mDevice = null;
                // quitSafely lets messages already due run, then ends the looper.
                mBackgroundThread.quitSafely();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the queued entry and restores the repeating preview under the lock.
     * outputs.captureFailed is then called with the lock released. An unknown number only restores
     * preview.
     */
    private void captureFailed(int imageNumber) {
        CaptureOutputs outputs;
        synchronized(mMutex) {
            outputs = mCaptureQueue.get(imageNumber);
            mCaptureQueue.remove(imageNumber);
            captureCleanupLocked();
        }
        if (outputs != null) {
            outputs.captureFailed();
        }
    }

    /**
     * Caller must hold mMutex. It throws IllegalArgumentException when the image number is not
     * queued or when no reader exists for a requested format; callers treat that as a failed
     * capture. The request is tagged with the image number so its result can be matched in
     * mCaptureCallback.
     */
    private CaptureRequest createFinalCaptureRequestLocked(int imageNumber)
            throws CameraAccessException, IllegalArgumentException {
        CaptureOutputs outputs = mCaptureQueue.get(imageNumber);
        if (outputs == null) {
            throw new IllegalArgumentException();
        }

        CaptureRequest.Builder requestBuilder = mDevice.createCaptureRequest(
                CameraDevice.TEMPLATE_STILL_CAPTURE);

        for(CaptureOutput output : outputs.outputs()) {
            String imageKey = outputs.cameraId() + "@" + output.outputFormat();
            ImageReaderHolder holder = mImageReaders.get(imageKey);
            if (holder == null) throw new IllegalArgumentException();
            requestBuilder.addTarget(holder.getSurface());
        }
        requestBuilder.setTag(imageNumber);

        for(String key : mSettings.keySet()) {
            // Passing true lets the shutter-only and ISO-only manual modes derive the other value
            // from the last AE readings recorded by the preview results.
            setRequestProperty(mSettings, key, mSettings.get(key), requestBuilder, true);
        }

        Integer aeMode = (Integer)mSettings.get(kONCameraSessionExposureModeKey);
        Integer flashMode = (Integer)mSettings.get(kONCameraSessionFlashModeKey);

        // When a manual bit is set, setRequestProperty sets the AE mode to OFF or ON (on a camera
        // with manual exposure support), so the flash is requested here directly as a single
        // flash. Example: flash on with manual ISO gives FLASH_MODE_SINGLE, while flash on in auto
        // exposure adds nothing here.
        if (aeMode != null && flashMode != null && flashMode == AndroidCamera.FlashModeOn) {
            boolean isManualShutter = (aeMode & AndroidCamera.ExposureModeManualShutter) == AndroidCamera.ExposureModeManualShutter;
            boolean isManualISO = (aeMode & AndroidCamera.ExposureModeManualISO) == AndroidCamera.ExposureModeManualISO;

            if (isManualShutter || isManualISO) {
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
            }
        }

        return requestBuilder.build();
    }

    /**
     * Either the final capture result or the last image can complete a capture, so both paths call
     * this. The executor is static and single-threaded, so saves from every session run one at a
     * time, in submission order.
     */
    private void captureCompletedLocked(CaptureOutputs outputs) {
        if (outputs == null) return;
        mCaptureQueue.remove(outputs.imageNumber());

        mSaveService.submit(new CaptureSaveTask(outputs, mSwitchOverfactor));
    }

    /**
     * For failures that have no image number, so there is no queued entry to remove.
     */
    private void captureCleanup() {
        synchronized(mMutex) {
            captureCleanupLocked();
        }
    }

    /**
     * capture stopped the repeating request, so this puts the state back to previewing and
     * restarts preview with the flash cleared and both triggers idle. It needs mSession and the
     * preview builder to be non-null.
     */
    private void captureCleanupLocked() {
        try {
            mState = kSTATE_PREVIEWING;

            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, null);
            if (!mCamera.isFixedFocus()) {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            }
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            mSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the queued capture with the lowest image number (TreeMap order) that still wants an
     * image of this format, or null. Example: with captures 3 and 5 both waiting for the same
     * format, the next image goes to 3. This relies on images arriving in request order. The keys
     * are copied first, so the loop does not iterate the live key set.
     */
    private CaptureOutputs captureOutputsNeedingOutputLocked(int outputFormat) {
        int[] keys = new int[mCaptureQueue.keySet().size()];
        int idx = 0;
        for(Integer i : mCaptureQueue.keySet()) {
            keys[idx++] = i;
        }

        for(int i : keys) {
            CaptureOutputs outputs = mCaptureQueue.get(i);
            if (outputs == null) continue;
            if (!outputs.needsOutputImage(outputFormat)) continue;
            return outputs;
        }
        return null;
    }

    /**
     * Runs on the background handler and advances mState for requests tagged with an image number.
     * A request without an Integer tag throws, and the catch then only restores preview.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            Integer captureNumber = null;

            try {
                captureNumber = (Integer)request.getTag();

                if (captureNumber == null) throw new IllegalArgumentException();

                CaptureOutputs outputs = mCaptureQueue.get(captureNumber);

                CaptureRequest preCaptureRequest = null;

                synchronized (mMutex) {
                    switch(mState) {
                        // In this state, a device that needs an AE precapture and has AE running
                        // gets a precapture sent through the capture builder with the trigger
                        // reset to IDLE afterwards. Otherwise it moves straight to the final still
                        // request.
                        case kSTATE_AUTO_LOCK: {
                            Integer autoExposureMode = result.get(CaptureResult.CONTROL_AE_MODE);
                            if (mCamera.needsAEPreCapture() &&
                                    autoExposureMode != null && autoExposureMode != CaptureRequest.CONTROL_AE_MODE_OFF) {
                                mState = kSTATE_AE_PRE_CAPTURE;

                                mCaptureRequestBuilder.setTag(captureNumber);

                                mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                                        CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                                preCaptureRequest = mCaptureRequestBuilder.build();
                                mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                                        CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                            } else {
                                mState = kSTATE_FINAL_CAPTURE;

                                if (outputs != null) {
                                    playShutterSound();
                                    outputs.captureStarted();
                                }

                                preCaptureRequest = createFinalCaptureRequestLocked(captureNumber);
                            }
                            break;
                        }
                        // The precapture result means AE has been primed, so the final still
                        // request is built and sent.
                        case kSTATE_AE_PRE_CAPTURE: {
                            mState = kSTATE_FINAL_CAPTURE;

                            if (outputs != null) {
                                playShutterSound();
                                outputs.captureStarted();
                            }

                            preCaptureRequest = createFinalCaptureRequestLocked(captureNumber);
                            break;
                        }

                        // The final result is attached and the capture is marked finalized. It
                        // completes here only if all its images have already arrived; otherwise
                        // the image listener completes it. Preview is restarted in either case.
                        case kSTATE_FINAL_CAPTURE: {
                            if (outputs != null) {
                                outputs.setTotalCaptureResult(result);
                                outputs.captureFinalized();

                                if (outputs.isComplete()) {

                                    captureCompletedLocked(outputs);
                                }
                            }
                            captureCleanupLocked();
                            break;
                        }
                    }
                }

                // The next request is submitted after mMutex has been released.
                if (preCaptureRequest != null) {
                    mSession.capture(preCaptureRequest, mCaptureCallback, mBackgroundHandler);
                }
            } catch (CameraAccessException|IllegalArgumentException e) {
                e.printStackTrace();
                if (captureNumber != null) {
                    captureFailed(captureNumber);
                } else {
                    captureCleanup();
                }
            }
        }

        // A failed capture or a lost buffer is handled the same way as an error in the completion
        // handler.
        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            Object tag = request.getTag();
            if (tag instanceof Integer) {
                captureFailed((Integer)tag);
            } else {
                captureCleanup();
            }
        }

        @Override
        public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
            Object tag = request.getTag();
            if (tag instanceof Integer) {
                captureFailed((Integer)tag);
            } else {
                captureCleanup();
            }
        }
    };

    /**
     * Registered on every reader in open, so it runs on the background handler. An image that no
     * capture wants, or that addOutputImage rejects, is closed at once so the reader's limited
     * slots are freed. When acquireNextImage throws IllegalStateException, the oldest capture
     * still waiting for that format is failed.
     */
    private ImageReader.OnImageAvailableListener mImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            int outputFormat = reader.getImageFormat();
            try {
                Image image = reader.acquireNextImage();

                boolean failed = true;
                synchronized (mMutex) {
                    CaptureOutputs outputs = captureOutputsNeedingOutputLocked(outputFormat);

                    if (outputs != null && outputs.addOutputImage(image)) {
                        failed = false;

                        if (outputs.isComplete()) {
                            captureCompletedLocked(outputs);
                        }
                    }

                    if (failed) {
                        image.close();
                    }
                }
            } catch (IllegalStateException e) {
                int captureNumber = -1;
                synchronized(mMutex) {
                    CaptureOutputs outputs = captureOutputsNeedingOutputLocked(outputFormat);
                    if (outputs != null) {
                        captureNumber = outputs.imageNumber();
                    }
                }
                if (captureNumber >= 0) {
                    captureFailed(captureNumber);
                }
            }
        }
    };

    /**
     * Maps one settings key onto builder fields. Combined keys (exposure mode, shutter, ISO,
     * flash, GPS) ignore value and read all their parts from previousSettings. It also updates
     * mManualISO, mManualShutter and, in automatic exposure, mAEConverged. A key it does not
     * recognise changes nothing.
     */
    private void setRequestProperty(QVariantMapAdaptor previousSettings,
                                    String key, Object value,
                                    CaptureRequest.Builder builder,
                                    boolean AEConverged) {

        if (key.equals(kONCameraSessionFocusModeKey)) {
            if (value instanceof Integer) {
                int focusMode = (Integer) value;
                // The locked focus mode leaves CONTROL_AF_MODE as it was set before.
                if (focusMode != AndroidCamera.FocusModeLocked) {
                    builder.set(CaptureRequest.CONTROL_AF_MODE, mCamera.convertFocusMode(focusMode));
                }
            }
        } else if (key.equals(kONCameraSessionFocusRectKey) &&
                mCamera.isFocusRectSupported()) {
            if (value instanceof RectF) {
                RectF rect = (RectF) value;

                // The rectangle is in JPEG pixel coordinates and is scaled to the sensor array by
                // proportion. Example: a JPEG of 4000x3000 on an array of 4032x3024 maps left 2000
                // to 2016. The weight 999 is just below the metering maximum of 1000. Any value
                // that is not a RectF clears the regions.
                Size jpegSize = mCamera.jpegSize();
                Rect arraySize = mCamera.sensorArraySize();

                MeteringRectangle meteringRectangle = new MeteringRectangle(
                        (int)((rect.left / jpegSize.getWidth()) * arraySize.width()),
                        (int)((rect.top / jpegSize.getHeight()) * arraySize.height()),
                        (int)((rect.width() / jpegSize.getWidth()) * arraySize.width()),
                        (int)((rect.height() / jpegSize.getHeight()) * arraySize.height()),
                        999);
                builder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle [] { meteringRectangle });
            } else {
                builder.set(CaptureRequest.CONTROL_AF_REGIONS, null);
            }
        } else if (key.equals(kONCameraSessionFocusDistanceKey) &&
                mCamera.isFocusDistanceSupported()) {
            if (value instanceof Double) {
                float distance = ((Double) value).floatValue();

                // For a diopter-calibrated lens, the value is inverted unless it is zero. Example:
                // 0.5 becomes 2.0.
                if (mCamera.isDistanceIsDiopter()) {
                    if (distance != 0.0f) {
                        distance = 1.0f / distance;
                    }
                } else {
                    // Otherwise the value is a percentage of the lens range. Example: min 0, max
                    // 10 and 25 gives 2.5.
                    distance = (mCamera.maxFocusDistance() - mCamera.minFocusDistance()) *
                            distance / 100.0f + mCamera.minFocusDistance();
                }

                distance = Math.max(Math.min(distance, mCamera.minFocusDistance()), mCamera.maxFocusDistance());

                builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance);
            }
        } else if (key.equals(kONCameraSessionExposureRectKey) &&
                mCamera.isExposureRectSupported()) {
            if (value instanceof RectF) {
                RectF rect = (RectF)value;
                Size jpegSize = mCamera.jpegSize();
                Rect arraySize = mCamera.sensorArraySize();

                MeteringRectangle meteringRectangle = new MeteringRectangle(
                        (int)((rect.left / jpegSize.getWidth()) * arraySize.width()),
                        (int)((rect.top / jpegSize.getHeight()) * arraySize.height()),
                        (int)((rect.width() / jpegSize.getWidth()) * arraySize.width()),
                        (int)((rect.height() / jpegSize.getHeight()) * arraySize.height()),
                        999);
                builder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[] { meteringRectangle });
            } else {
                builder.set(CaptureRequest.CONTROL_AE_REGIONS, null);
            }
        } else if (key.equals(kONCameraSessionExposureKey)) {
            // A missing value counts as 0. The EV value is clamped and then divided by the step,
            // truncating toward zero. Example: a step of 1/3 and 1.0 EV give 3 steps; 0.5 EV gives
            // 1.
            double exposure = (value instanceof Double) ? ((Double)value) : 0.0;
            exposure = Math.min(Math.max(exposure, mCamera.minExposure()), mCamera.maxExposure());
            Rational step = mCamera.exposureStep();
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                    (int)(step.getDenominator() * exposure / step.getNumerator()));
        } else if (key.equals(kONCameraSessionExposureModeKey) ||
                key.equals(kONCameraSessionShutterSpeedKey) ||
                key.equals(kONCameraSessionISOKey) ||
                key.equals(kONCameraSessionFlashModeKey)) {

            // Both keys must be present as integers in previousSettings, because the casts unbox
            // them directly.
            int exposureMode = (int)previousSettings.get(kONCameraSessionExposureModeKey);
            int flashMode = (int)previousSettings.get(kONCameraSessionFlashModeKey);

            // bit 1: manual shutter, bit 2: manual ISO
            boolean isManualShutter = (exposureMode & AndroidCamera.ExposureModeManualShutter) == AndroidCamera.ExposureModeManualShutter;
            boolean isManualISO = (exposureMode & AndroidCamera.ExposureModeManualISO) == AndroidCamera.ExposureModeManualISO;

            // Both manual: shutter and ISO are each clamped to the camera's range and AE is turned
            // off. Nothing is set unless both values are Doubles.
            if (isManualShutter && isManualISO && mCamera.isManualExposureSupported()) {
                Object shutterSpeedObj = previousSettings.get(kONCameraSessionShutterSpeedKey);
                Object isoObj = previousSettings.get(kONCameraSessionISOKey);

                if (isoObj instanceof Double && shutterSpeedObj instanceof Double) {
                    mManualISO = (double)isoObj;
                    mManualISO = Math.max(mManualISO, mCamera.minISO());
                    mManualISO = Math.min(mManualISO, mCamera.maxISO());

                    // The Double shutter value is truncated to a long, in the units of
                    // SENSOR_EXPOSURE_TIME (nanoseconds).
                    mManualShutter = (long)((double)shutterSpeedObj);
                    mManualShutter = Math.max(mManualShutter, mCamera.minShutterSpeed());
                    mManualShutter = Math.min(mManualShutter, mCamera.maxShutterSpeed());

                    builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mManualShutter);
                    builder.set(CaptureRequest.SENSOR_SENSITIVITY, (int) mManualISO);
                    builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                }
            } else if (isManualShutter && mCamera.isManualExposureSupported()) {
                Object shutterSpeedObj = previousSettings.get(kONCameraSessionShutterSpeedKey);
                boolean isShutterSpeedSet = (shutterSpeedObj instanceof Double);
                if (isShutterSpeedSet) {
                    mManualShutter = (long) ((double) shutterSpeedObj);
                    mManualShutter = Math.max(mManualShutter, mCamera.minShutterSpeed());
                    mManualShutter = Math.min(mManualShutter, mCamera.maxShutterSpeed());
                }

                // Shutter priority keeps the exposure product of the last converged AE reading.
                // Example: the last reading was 10,000,000 ns at ISO 200; a manual 20,000,000 ns
                // gives ISO 100. Until AE has converged, AE stays on so that it can supply those
                // readings.
                if (AEConverged && isShutterSpeedSet) {
                    int iso = (int)(mLastShutterSpeed * mLastISO / mManualShutter);
                    iso = Math.max(iso, mCamera.minISO());
                    iso = Math.min(iso, mCamera.maxISO());

                    builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mManualShutter);
                    builder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
                    builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                } else {
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                }
            } else if (isManualISO && mCamera.isManualExposureSupported()) {
                Object isoObj = previousSettings.get(kONCameraSessionISOKey);
                boolean isISOSet = (isoObj instanceof Double);
                if (isISOSet) {
                    mManualISO = (double) isoObj;
                    mManualISO = Math.max(mManualISO, mCamera.minISO());
                    mManualISO = Math.min(mManualISO, mCamera.maxISO());
                }

                // ISO priority works the same way. Example: the last reading was ISO 200 at
                // 10,000,000 ns; manual ISO 400 gives 5,000,000 ns, clamped to the shutter range.
                if (AEConverged && isISOSet) {
                    long shutterSpeed = (long)((mLastISO * mLastShutterSpeed) / mManualISO);
                    shutterSpeed = Math.max(shutterSpeed, mCamera.minShutterSpeed());
                    shutterSpeed = Math.min(shutterSpeed, mCamera.maxShutterSpeed());
                    builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, shutterSpeed);
                    builder.set(CaptureRequest.SENSOR_SENSITIVITY, (int) mManualISO);
                    builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                } else {
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                }
            } else {
                // Automatic exposure clears convergence so that derived manual values wait for
                // fresh AE results. The locked mode locks AE.
                mAEConverged = false;

                if (exposureMode == AndroidCamera.ExposureModeLocked) {
                    builder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                } else {
                    builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
                }
                builder.set(CaptureRequest.CONTROL_AE_MODE,
                        mCamera.convertExposureMode(exposureMode, flashMode));
            }
        } else if (key.equals(kONCameraSessionWhiteBalanceModeKey)) {
            // With AWB off, colour correction switches to the transform-matrix mode, which is the
            // mode in which the COLOR_CORRECTION_GAINS from the temperature key apply. Any AWB
            // mode uses the fast mode.
            if (value instanceof Integer) {
                int whiteBalanceMode = (int) value;
                whiteBalanceMode = mCamera.convertWhiteBalanceMode(whiteBalanceMode);
                if (whiteBalanceMode == CaptureRequest.CONTROL_AWB_MODE_OFF) {
                    builder.set(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);
                } else {
                    builder.set(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_FAST);
                }
                builder.set(CaptureRequest.CONTROL_AWB_MODE, whiteBalanceMode);
            }
        } else if (key.equals(kONCameraSessionTemperatureKey) && mCamera.isManualWhiteBalanceSupportd()) {
            // The temperature, with zero tint, becomes XYZ, which is multiplied by the row-major
            // 3x3 XYZToCamera matrix. Each channel is then divided by the largest and inverted, so
            // the largest channel gets gain 1. Example: R 0.5, G 1.0, B 0.25 give gains 2, 1, 1,
            // 4. A non-positive or non-Double value clears the gains.
            if (value instanceof Double) {
                double temperature = (double) value;
                if (temperature > 0) {
                    double [] xyz = Utils.ONTempTintToXYZ(temperature, 0.0);
                    double [] XYZToCam = mCamera.XYZToCamera();
                    double xyzCamR = XYZToCam[0 /*kONMat_0_0*/] * xyz[0] + XYZToCam[1 /*kONMat_0_1*/] * xyz[1] + XYZToCam[2 /*kONMat_0_2*/] * xyz[2];
                    double xyzCamG = XYZToCam[3 /*kONMat_1_0*/] * xyz[0] + XYZToCam[4 /*kONMat_1_1*/] * xyz[1] + XYZToCam[5 /*kONMat_1_2*/] * xyz[2];
                    double xyzCamB = XYZToCam[6 /*kONMat_2_0*/] * xyz[0] + XYZToCam[7 /*kONMat_2_1*/] * xyz[1] + XYZToCam[8 /*kONMat_2_2*/] * xyz[2];

                    double normalizationFactor = Math.max(xyzCamR, Math.max(xyzCamG, xyzCamB));
                    xyz = new double[] {
                            1.0 / (xyzCamR / normalizationFactor), // R
                            1.0 / (xyzCamG / normalizationFactor), // G0
                            1.0 / (xyzCamG / normalizationFactor), // G1 taken equal to G0
                            1.0 / (xyzCamB / normalizationFactor), // B
                    };
                    builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, new RggbChannelVector((float)xyz[0], (float)xyz[1],
                            (float)xyz[2], (float)xyz[3]));
                } else {
                    builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, null);
                }
            } else {
                builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, null);
            }
        } else if (key.equals(kONCameraSessionJPEGOrientation)) {
            if (value instanceof Integer) {
                builder.set(CaptureRequest.JPEG_ORIENTATION, (Integer)value);
            }
        } else if (key.equals(kONCameraSessionGPSLocationLatitude) ||
                key.equals(kONCameraSessionGPSLocationLongitude) ||
                key.equals(kONCameraSessionGPSLocationAltitude) ||
                key.equals(kONCameraSessionGPSLocationBearing) ||
                key.equals(kONCameraSessionGPSLocationSpeed) ||
                key.equals(kONCameraSessionGPSLocationTime)) {
            // Any GPS key rebuilds the whole location from previousSettings. Nothing is set unless
            // latitude and longitude are both Doubles. Altitude, bearing and speed are optional
            // Doubles, and time must be a Long.
            Object latitude = previousSettings.get(kONCameraSessionGPSLocationLatitude);
            Object longitude = previousSettings.get(kONCameraSessionGPSLocationLongitude);
            Object altitude = previousSettings.get(kONCameraSessionGPSLocationAltitude);
            Object bearing = previousSettings.get(kONCameraSessionGPSLocationBearing);
            Object speed = previousSettings.get(kONCameraSessionGPSLocationSpeed);
            Object time = previousSettings.get(kONCameraSessionGPSLocationTime);

            if (latitude instanceof Double && longitude instanceof Double) {
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude((Double)latitude);
                location.setLongitude((Double)longitude);
                if (altitude instanceof Double) {
                    location.setAltitude((Double)altitude);
                }
                if (bearing instanceof  Double) {
                    location.setBearing(((Double)bearing).floatValue());
                }
                if (speed instanceof Double) {
                    location.setSpeed(((Double)speed).floatValue());
                }
                if (time instanceof Long) {
                    location.setTime((Long)time);
                }

                builder.set(CaptureRequest.JPEG_GPS_LOCATION, location);

            }
        } else if (key.equals(kONCameraSessionZoomFactorKey)) {
            // no crop zoom when the RAW output is configured
            if ((mConfiguredOutputs & AndroidCamera.OutputFormatRAW) == 0) {
                Rect arraySize = mCamera.sensorArraySize();

                // The zoom is taken relative to the switch-over factor. Example: zoom 4 with
                // switch-over 2 gives 2, so a 4000x3000 array crops to (1000,750)-(3000,2250),
                // centred. A factor of 1 or less, or a non-Double value, selects the full array.
                double factor = (value instanceof Double) ? ((Double)value) / mSwitchOverfactor : 1.0;

                if (factor > 1.0) {
                    double zoomWidth = arraySize.width() / factor;
                    double zoomHeight = arraySize.height() / factor;

                    double offsetX = (arraySize.width() - zoomWidth) / 2.0;
                    double offsetY = (arraySize.height() - zoomHeight) / 2.0;

                    builder.set(CaptureRequest.SCALER_CROP_REGION, new Rect((int)offsetX, (int)offsetY,
                            (int)(offsetX+zoomWidth), (int)(offsetY+zoomHeight)));
                } else {
                    builder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(0, 0, arraySize.width(), arraySize.height()));
                }
            }
        }
    }

    /**
     * Receives the repeating preview results and the one-shot trigger and torch captures. Both
     * partial and total results go through process.
     */
    private CameraCaptureSession.CaptureCallback mPreviewCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            try {
                process(partialResult);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            try {
                process(result);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        // Under mMutex, it returns early once stop has cleared the session. Each call reads the AF
        // and AE state and the sensor values, updates convergence, turns finished one-shot auto
        // modes into locked modes, and reports the changes to native code before releasing the
        // changes map.
        private void process(CaptureResult result) throws CameraAccessException {
            synchronized (mMutex) {
                if (mSession == null || mPreviewRequestBuilder == null) return;
                QVariantMapAdaptor outputChanges = QVariantMapAdaptor.create();

                Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                Integer aeMode = result.get(CaptureResult.CONTROL_AE_MODE);
                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                Long shutterSpeed = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);

                Object focusModeObj = mSettings.get(kONCameraSessionFocusModeKey);
                boolean fixedFocus = mCamera.isFixedFocus();
                Object exposureModeObj = mSettings.get(kONCameraSessionExposureModeKey);

                boolean aeCompleted = false;

                // Only while AE is running: a converged or flash-required state that comes with
                // shutter and ISO values records them for the priority modes. With AE off,
                // mAEConverged keeps its previous value.
                if (aeMode != null && aeMode != CaptureRequest.CONTROL_AE_MODE_OFF) {

                    if (aeState != null && iso != null && shutterSpeed != null &&
                            ((aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) || (aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED))) {
                        aeCompleted = true;
                        mAEConverged = true;
                        mLastShutterSpeed = shutterSpeed;
                        mLastISO = iso;
                    } else {
                        mAEConverged = false;
                    }
                }

                // The timer starts only when the one-shot auto exposure mode is requested. With the start time
                // still 0, or more than 1000 ms old, every result counts as AE completed.
                if ((SystemClock.elapsedRealtime() - mAutoExposureStartTime) > kAUTO_EXPOSURE_TIMEOUT_MS)
                {
                    aeCompleted = true;
                }

                // The auto exposure mode is a one-shot. Once AE settles or times out, it becomes the
                // locked mode, and that change is reported back through emitSettingsChanged.
                if (aeCompleted) {
                    if (exposureModeObj instanceof Integer && (Integer)exposureModeObj == AndroidCamera.ExposureModeAuto) {
                        mSettings.put(kONCameraSessionExposureModeKey, AndroidCamera.ExposureModeLocked);
                        outputChanges.put(kONCameraSessionExposureModeKey, AndroidCamera.ExposureModeLocked);
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                    } else if (mAEConverged) {
                        if (mSettings.get(kONCameraSessionShutterSpeedKey) != null) {
                            setRequestProperty(mSettings, kONCameraSessionShutterSpeedKey,
                                    mSettings.get(kONCameraSessionShutterSpeedKey),
                                    mPreviewRequestBuilder, mAEConverged);
                        }
                        if (mSettings.get(kONCameraSessionISOKey) != null) {
                            setRequestProperty(mSettings, kONCameraSessionISOKey,
                                    mSettings.get(kONCameraSessionISOKey),
                                    mPreviewRequestBuilder, mAEConverged);
                        }
                        if (mSettings.get(kONCameraSessionExposureModeKey) != null) {
                            setRequestProperty(mSettings, kONCameraSessionExposureModeKey,
                                    mSettings.get(kONCameraSessionExposureModeKey),
                                    mPreviewRequestBuilder, mAEConverged);
                        }
                    }

                    // The flash and triggers are reset before resubmitting, so no one-shot value
                    // repeats on every frame.
                    mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, null);

                    if (!mCamera.isFixedFocus()) {
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureResult.CONTROL_AF_TRIGGER_IDLE);
                    }
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);

                    mSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCallback, mBackgroundHandler);
                }

                // A fixed-focus lens always counts as focused.
                boolean afCompleted = ((afState != null) && (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                        afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)) || fixedFocus;

                // Same 1000 ms timeout rule as exposure, measured from the last one-shot auto focus
                // request.
                if ((SystemClock.elapsedRealtime() - mAutoFocusStartTime) > kAUTO_FOCUS_TIMEOUT_MS)
                {
                    afCompleted = true;
                }

                if (afCompleted) {
                    // The auto focus mode is a one-shot autofocus. After lock or timeout it returns
                    // to the locked mode, and one capture with an idle trigger is sent.
                    if (focusModeObj instanceof Integer && (Integer)focusModeObj == AndroidCamera.FocusModeAuto) {
                        mSettings.put(kONCameraSessionFocusModeKey, AndroidCamera.FocusModeLocked);
                        outputChanges.put(kONCameraSessionFocusModeKey, AndroidCamera.FocusModeLocked);

                        if (!mCamera.isFixedFocus()) {
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureResult.CONTROL_AF_TRIGGER_IDLE);
                            // A single capture with the trigger set to IDLE is sent after the auto
                            // focus lock.
                            mSession.capture(mPreviewRequestBuilder.build(), mPreviewCallback, mBackgroundHandler);
                        }
                    }
                }

                // Called even when nothing changed, so native code receives a map for every
                // processed result.
                emitSettingsChanged(mContext, outputChanges.ptr());
                outputChanges.release();
            }
        }
    };

    /**
     * Guards the session, the builders, mState, mSettings and the capture queue across the
     * caller's thread, the background handler and the save path.
     */
    private final Object mMutex = new Object();
    private CameraDevice mDevice;
    private CameraCaptureSession mSession;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CaptureRequest.Builder mCaptureRequestBuilder;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    /**
     * One of the four kSTATE values. capture moves it out of previewing, and captureCleanupLocked
     * returns it there.
     */
    private int mState = kSTATE_PREVIEWING;
    private boolean mAEConverged = false;
    private AndroidCamera mCamera;
    private long mContext = 0;
    private QVariantMapAdaptor mSettings = null;
    private static final int kSTATE_PREVIEWING   = 0;
    private static final int kSTATE_AUTO_LOCK    = 1;
    private static final int kSTATE_AE_PRE_CAPTURE  = 2;
    private static final int kSTATE_FINAL_CAPTURE   = 3;
    /**
     * Static, so all sessions share one save thread and saves run in submission order.
     */
    private static ExecutorService mSaveService = Executors.newSingleThreadExecutor();

    private HashMap<String, ImageReaderHolder> mImageReaders = null;
    private double mSwitchOverfactor = 1.0;
    private int mConfiguredOutputs = 0;
    private long mAutoFocusStartTime   = 0;
    private long mAutoExposureStartTime = 0;
    private static final long kAUTO_FOCUS_TIMEOUT_MS     = 1000;
    private static final long kAUTO_EXPOSURE_TIMEOUT_MS  = 1000;
    /**
     * The last converged AE exposure time and ISO. The shutter-only and ISO-only manual modes
     * derive the other value from these.
     */
    private long mLastISO   = 0;
    private long mLastShutterSpeed = 0;
    /**
     * The last clamped manual values. They are kept between calls so that a priority mode can
     * reuse them when its key is absent.
     */
    private double mManualISO = 0.0;
    private long mManualShutter = 0L;

    /**
     * Used as maxImages for every reader created in open. A change affects only readers created
     * afterwards.
     */
    public static int kMAX_PENDING_SAVE = 5;
    private MediaPlayer mMediaPlayer = null;

    /**
     * Sorted by image number, so the oldest pending capture is found first when images are
     * matched.
     */
    private TreeMap<Integer, CaptureOutputs> mCaptureQueue = new TreeMap<>();

    /**
     * Plays nothing when the notification stream is muted. The player is created once at 0.3
     * volume per channel and reused for later shots.
     */
    private void playShutterSound() {
        AudioManager audio = (AudioManager) MBApplication.getCurrentActivity().
                getSystemService(Context.AUDIO_SERVICE);

        if (audio == null) return;
        if (audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) return;

        if (mMediaPlayer == null) {
            mMediaPlayer = MediaPlayer.create(MBApplication.getCurrentActivity(), R.raw.shutter_sound);
            if (mMediaPlayer != null)
                mMediaPlayer.setVolume(0.3f, 0.3f);
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }
}
