/*
 * Drives AndroidCameraSession the way the native side does. Each test opens camera 0, built by
 * TestCameras.fullCamera, with a settings map and a context map. It then changes one setting at a
 * time through update, which writes the settings map and passes a separate one-key change map to
 * updateSettings. Outcomes are read from the session's private preview and capture request
 * builders. Capture results are played by invoking the session's private preview callback with a
 * host-made TotalCaptureResult. One-shot modes report back through the context map, and Utils'
 * temperature-to-XYZ conversion is checked on its own.
 */
package com.seltaren.on1mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.RggbChannelVector;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/** Camera session, preview frames, colour temperature. */
@RunWith(RobolectricTestRunner.class)
public class CameraSessionTest {
    /**
     * The output formats are bit flags, which tests OR together to ask for several outputs at
     * once.
     */
    static final int JPEG = AndroidCamera.OutputFormatJPEG;
    static final int RAW = AndroidCamera.OutputFormatRAW;

    QVariantMapAdaptor mSettings;
    QVariantMapAdaptor mContext;
    AndroidCameraSession mSession;

    @Before
    public void openCamera() {
        Robolectric.buildActivity(MBActivity.class).setup();
        TestCameras.add("0", TestCameras.fullCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL));
        mSettings = QVariantMapAdaptor.create();
        // These start values reach the first preview as AE on, continuous-picture AF and auto AWB.
        mSettings.put("exposureMode", 0);
        mSettings.put("flashMode", AndroidCamera.FlashModeOff);
        mSettings.put("focusMode", 2);
        mSettings.put("whiteBalanceMode", 1);
        mContext = QVariantMapAdaptor.create();
        mSession = new AndroidCameraSession();
        mSession.open("0", mSettings.ptr(), mContext.ptr());
    }

    /**
     * The session is closed before its maps are released. A test that has already closed its
     * session sets mSession to null so it isn't closed twice.
     */
    @After
    public void closeCamera() {
        if (mSession != null)
            mSession.close();
        mSettings.release();
        mContext.release();
    }

    /**
     * Reads one key from the session's private repeating-preview builder, which is what the next
     * preview request will carry.
     */
    static <T> T preview(AndroidCameraSession session, CaptureRequest.Key<T> key) {
        CaptureRequest.Builder builder = ReflectionHelpers.getField(session, "mPreviewRequestBuilder");
        return builder.get(key);
    }

    /** The host's preview result, delivered where the device would. */
    void deliverPreview(Integer aeState, Integer afState) {
        TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
        ShadowCaptureResult r = shadowOf(result);
        r.set(CaptureResult.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE_ON);
        r.set(CaptureResult.CONTROL_AE_STATE, aeState);
        r.set(CaptureResult.CONTROL_AF_STATE, afState);
        // Reports a 10 ms exposure at ISO 400. exposureRules derives its manual values from this
        // product.
        r.set(CaptureResult.SENSOR_EXPOSURE_TIME, 10_000_000L);
        r.set(CaptureResult.SENSOR_SENSITIVITY, 400);
        // The session's own preview callback is called on the test thread, with no session or
        // request.
        CameraCaptureSession.CaptureCallback callback = ReflectionHelpers.getField(mSession, "mPreviewCallback");
        callback.onCaptureCompleted(null, null, result);
    }

    /** As the native side does: its settings map takes the change, then the change is applied. */
    void update(String key, Object value) {
        // Only the one-key change map reaches updateSettings. The session therefore reads any
        // companion value it needs from the settings map, which the GPS check below relies on.
        TestCameras.put(mSettings, key, value);
        QVariantMapAdaptor change = QVariantMapAdaptor.create();
        TestCameras.put(change, key, value);
        mSession.updateSettings(change.ptr());
        change.release();
    }

    @Test
    public void sessionPreviewsAppliesSettingsReportsOneShotsAndStops() throws Exception {
        // A session that was never opened has no device, so start returns 0.
        assertEquals(0, new AndroidCameraSession().start(new Surface[0], 1.0, JPEG));
        // For this camera, the returned flags keep JPEG and drop DNG.
        assertEquals(JPEG, TestCameras.start(mSession, JPEG | AndroidCamera.OutputFormatDNG));
        // The stored settings reach the repeating preview once the session is configured
        assertEquals((Integer) CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, preview(mSession, CaptureRequest.CONTROL_AF_MODE));
        assertEquals((Integer) CaptureRequest.CONTROL_AE_MODE_ON, preview(mSession, CaptureRequest.CONTROL_AE_MODE));
        assertEquals((Integer) CaptureRequest.CONTROL_AWB_MODE_AUTO, preview(mSession, CaptureRequest.CONTROL_AWB_MODE));

        update("focusRect", new Rect(1000, 750, 2000, 1500));
        // The rect 1000,750 to 2000,1500 becomes a metering rectangle at 1000,750, sized 1000x750,
        // with weight 999.
        assertArrayEquals(new MeteringRectangle[] { new MeteringRectangle(1000, 750, 1000, 750, 999) },
                preview(mSession, CaptureRequest.CONTROL_AF_REGIONS));
        update("zoomFactor", 4.0);
        // zoomFactor 4.0 yields a 2000x1500 crop centred on (2000, 1500).
        assertEquals(new Rect(1000, 750, 3000, 2250), preview(mSession, CaptureRequest.SCALER_CROP_REGION));
        update("torch", true);
        // Torch is checked on the capture builder, not on the preview builder.
        CaptureRequest.Builder torch = ReflectionHelpers.getField(mSession, "mCaptureRequestBuilder");
        assertEquals((Integer) CaptureRequest.FLASH_MODE_TORCH, torch.get(CaptureRequest.FLASH_MODE));
        update("jpegOrientation", 90);
        assertEquals((Integer) 90, preview(mSession, CaptureRequest.JPEG_ORIENTATION));
        // Longitude is only put into the settings map, yet the latitude update produces a location
        // carrying both values.
        mSettings.put("gpsLocationLongitude", 2.5);
        update("gpsLocationLatitude", 45.0);
        assertEquals(45.0, preview(mSession, CaptureRequest.JPEG_GPS_LOCATION).getLatitude(), 0.0);
        assertEquals(2.5, preview(mSession, CaptureRequest.JPEG_GPS_LOCATION).getLongitude(), 0.0);

        // One-shot AE (8) locks (4) once AE converges; one-shot AF (1) returns to 0 once focus locks
        update("exposureMode", 8);
        // Nothing is reported while AE is still searching. The converged result then writes 4 to
        // both maps and turns on AE lock in the preview.
        deliverPreview(CaptureResult.CONTROL_AE_STATE_SEARCHING, CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN);
        assertNull(mContext.get("exposureMode"));
        deliverPreview(CaptureResult.CONTROL_AE_STATE_CONVERGED, CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN);
        assertEquals(4, mContext.get("exposureMode"));
        assertEquals(4, mSettings.get("exposureMode"));
        assertEquals(true, preview(mSession, CaptureRequest.CONTROL_AE_LOCK));
        update("focusMode", 1);
        // Focus mode 1 maps to AF auto. A FOCUSED_LOCKED result then reports focusMode 0.
        assertEquals((Integer) CaptureRequest.CONTROL_AF_MODE_AUTO, preview(mSession, CaptureRequest.CONTROL_AF_MODE));
        deliverPreview(CaptureResult.CONTROL_AE_STATE_CONVERGED, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
        assertEquals(0, mContext.get("focusMode"));

        // After stop, a pending one-shot AE is no longer resolved. Even 2 s later, past the
        // one-second timeout, a searching result leaves the context's 8 in place.
        mSession.stop();
        mContext.put("exposureMode", 8);
        update("exposureMode", 8);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        deliverPreview(CaptureResult.CONTROL_AE_STATE_SEARCHING, null);
        assertEquals(8, mContext.get("exposureMode"));
        mSession.close();
        // Once the session is closed, start returns 0 again.
        assertEquals(0, mSession.start(new Surface[0], 2.0, JPEG));
        mSession = null;
    }

    /** The host's camera service, where the app lacks the permission for camera 1. */
    @Implements(CameraManager.class)
    public static class NoPermissionForCamera1 extends ShadowCameraManager {
        /**
         * Makes opening camera 1 throw SecurityException and defers to Robolectric's manager for
         * any other id.
         */
        @Implementation
        @Override
        protected CameraDevice openCameraDeviceUserAsync(String cameraId, CameraDevice.StateCallback callback,
                Executor executor, int uid, int oomScoreOffset, int rotationOverride) {
            if (cameraId.equals("1")) throw new SecurityException("no camera permission");
            return super.openCameraDeviceUserAsync(cameraId, callback, executor, uid, oomScoreOffset, rotationOverride);
        }
    }

    @Test
    @Config(shadows = NoPermissionForCamera1.class)
    public void openReturnsWithoutADeviceWhenTheCameraCannotBeOpened() throws Exception {
        TestCameras.add("1", TestCameras.fullCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL));
        AndroidCameraSession session = new AndroidCameraSession();
        // open runs on its own daemon thread, so a hang shows up as a live thread after 5 s
        // instead of blocking the run. The failed open leaves no device, so start returns 0.
        Thread opener = new Thread(() -> session.open("1", mSettings.ptr(), mContext.ptr()));
        opener.setDaemon(true);
        opener.start();
        opener.join(5000);
        assertFalse(opener.isAlive());
        assertEquals(0, session.start(new Surface[0], 1.0, JPEG));
        session.close();
    }

    @Test
    public void oneShotsTimeOutAfterOneSecond() throws Exception {
        TestCameras.start(mSession, JPEG);
        update("exposureMode", 8);
        update("focusMode", 1);
        deliverPreview(CaptureResult.CONTROL_AE_STATE_SEARCHING, CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN);
        assertNull(mContext.get("exposureMode"));
        assertNull(mContext.get("focusMode"));
        // After 1001 ms both one-shots resolve even though they are still scanning: exposure
        // reports the locked 4 and focus reports 0.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
        deliverPreview(CaptureResult.CONTROL_AE_STATE_SEARCHING, CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN);
        assertEquals(4, mContext.get("exposureMode"));
        assertEquals(0, mContext.get("focusMode"));
    }

    @Test
    public void exposureRules() throws Exception {
        TestCameras.start(mSession, JPEG | RAW);
        // Compensation in steps of 1/3 EV, truncated, within -2..+2 EV
        update("exposure", 1.0);
        // 1.0 EV is 3 steps. 0.5 EV is 1.5 steps, truncated to 1. 5.0 EV is held at +2 EV, which
        // is 6 steps.
        assertEquals((Integer) 3, preview(mSession, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        update("exposure", 0.5);
        assertEquals((Integer) 1, preview(mSession, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        update("exposure", 5.0);
        assertEquals((Integer) 6, preview(mSession, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        // Flash rides on the AE mode
        update("flashMode", AndroidCamera.FlashModeAuto);
        assertEquals((Integer) CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH, preview(mSession, CaptureRequest.CONTROL_AE_MODE));
        // Flash goes back off so that the later AE mode checks see plain ON or OFF.
        update("flashMode", AndroidCamera.FlashModeOff);

        // Manual shutter before AE has converged: AE stays on
        mSettings.put("shutterSpeed", 20_000_000.0);
        update("exposureMode", AndroidCamera.ExposureModeManualShutter);
        assertEquals((Integer) CaptureRequest.CONTROL_AE_MODE_ON, preview(mSession, CaptureRequest.CONTROL_AE_MODE));
        // After AE converged at 10 ms and ISO 400, ISO keeps the product
        deliverPreview(CaptureResult.CONTROL_AE_STATE_CONVERGED, null);
        update("exposureMode", AndroidCamera.ExposureModeManualShutter);
        // The converged product is 10 ms times ISO 400, which is 4000. A 20 ms shutter therefore
        // gets ISO 200.
        assertEquals((Integer) CaptureRequest.CONTROL_AE_MODE_OFF, preview(mSession, CaptureRequest.CONTROL_AE_MODE));
        assertEquals((Long) 20_000_000L, preview(mSession, CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals((Integer) 200, preview(mSession, CaptureRequest.SENSOR_SENSITIVITY));
        update("shutterSpeed", 2e9);
        // 2 s is clamped to the 1 s maximum. 4000 / 1000 ms gives ISO 4, which is raised to the
        // minimum of 100.
        assertEquals((Long) 1_000_000_000L, preview(mSession, CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals((Integer) 100, preview(mSession, CaptureRequest.SENSOR_SENSITIVITY));
        // Manual ISO: the shutter keeps the product
        mSettings.put("iso", 800.0);
        update("exposureMode", AndroidCamera.ExposureModeManualISO);
        // ISO 800 keeps the product at 4000 with a 5 ms shutter (5,000,000 ns).
        assertEquals((Long) 5_000_000L, preview(mSession, CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals((Integer) 800, preview(mSession, CaptureRequest.SENSOR_SENSITIVITY));
        // Both manual: each clamped to the camera's range
        mSettings.put("shutterSpeed", 50.0);
        mSettings.put("iso", 5000.0);
        update("exposureMode", AndroidCamera.ExposureModeManual);
        // 50 ns is raised to this camera's 100,000 ns, and ISO 5000 is lowered to 3200.
        assertEquals((Long) 100_000L, preview(mSession, CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals((Integer) 3200, preview(mSession, CaptureRequest.SENSOR_SENSITIVITY));

        // Focus distance in diopters, kept between the hyperfocal and the minimum distance
        update("focusDistance", 2.0);
        // Diopters are 1 / distance in metres, so 2 m gives 0.5. At 0.05 m the value would be 20,
        // but it stops at 10.
        assertEquals(0.5f, preview(mSession, CaptureRequest.LENS_FOCUS_DISTANCE), 0.0f);
        update("focusDistance", 0.05);
        assertEquals(10.0f, preview(mSession, CaptureRequest.LENS_FOCUS_DISTANCE), 0.0f);
        // No crop zoom while RAW is configured
        update("zoomFactor", 4.0);
        assertNull(preview(mSession, CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void temperatureBecomesColourGainsThroughTheCameraMatrix() throws Exception {
        TestCameras.start(mSession, JPEG);
        update("whiteBalanceMode", AndroidCamera.WhiteBalanceModeManual);
        // Manual white balance turns AWB off, so the gains below are what set the colour.
        assertEquals((Integer) CaptureRequest.CONTROL_AWB_MODE_OFF, preview(mSession, CaptureRequest.CONTROL_AWB_MODE));
        update("temperature", 5000.0);
        // XYZ (0.98146, 1, 0.86250) through diag(2, 1, 4): camera RGB (1.96292, 1, 3.44999)
        RggbChannelVector gains = preview(mSession, CaptureRequest.COLOR_CORRECTION_GAINS);
        // The gains divide the largest channel (blue, 3.44999) by each channel: red gets 3.44999 /
        // 1.96292, both greens get 3.44999 / 1, and blue gets 1.
        assertEquals(3.44999 / 1.96292, gains.getRed(), 1e-4);
        assertEquals(3.44999, gains.getGreenEven(), 1e-4);
        assertEquals(3.44999, gains.getGreenOdd(), 1e-4);
        assertEquals(1.0, gains.getBlue(), 1e-6);
        update("temperature", 0.0);
        // A temperature of 0 leaves the preview request with no gains at all.
        assertNull(preview(mSession, CaptureRequest.COLOR_CORRECTION_GAINS));
    }

    @Test
    public void modeConversionsFallBackToWhatTheCameraHas() {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        AndroidCamera camera = new AndroidCamera(manager, "0");
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, camera.convertFocusMode(AndroidCamera.FocusModeManual));
        // FocusModeLocked maps to AF auto. ManualISO keeps AE off even with auto flash. A FULL
        // camera meets LIMITED but not LEVEL_3.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, camera.convertFocusMode(AndroidCamera.FocusModeLocked));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, camera.convertExposureMode(AndroidCamera.ExposureModeAuto, AndroidCamera.FlashModeOn));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, camera.convertExposureMode(AndroidCamera.ExposureModeManualISO, AndroidCamera.FlashModeAuto));
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_AUTO, camera.convertWhiteBalanceMode(AndroidCamera.WhiteBalanceModeContinuousAuto));
        assertTrue(camera.isHardwareLevelSupported(AndroidCamera.kONCameraHardwareLevelLimited));
        assertFalse(camera.isHardwareLevelSupported(AndroidCamera.kONCameraHardwareLevel3));
        assertEquals(3, camera.outputFormats().size());

        TestCameras.add("1", TestCameras.fullCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3));
        AndroidCamera level3 = new AndroidCamera(manager, "1");
        // A LEVEL_3 camera also counts as FULL.
        assertTrue(level3.isHardwareLevelSupported(AndroidCamera.kONCameraHardwareLevelFull));
        CameraCharacteristics legacy = TestCameras.fullCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        // EDOF is this legacy camera's only AF mode. Continuous auto falls back to it, FULL is not
        // met, and no AE precapture is needed.
        shadowOf(legacy).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] { CameraCharacteristics.CONTROL_AF_MODE_EDOF });
        TestCameras.add("2", legacy);
        AndroidCamera legacyCamera = new AndroidCamera(manager, "2");
        assertEquals(CaptureRequest.CONTROL_AF_MODE_EDOF, legacyCamera.convertFocusMode(AndroidCamera.FocusModeContinuousAuto));
        assertFalse(legacyCamera.isHardwareLevelSupported(AndroidCamera.kONCameraHardwareLevelFull));
        assertFalse(legacyCamera.needsAEPreCapture());
    }

    @Test
    public void previewFramesReachNativeWithTheirHandle() {
        QVariantMapAdaptor frames = QVariantMapAdaptor.create();
        SurfaceTexture texture = new SurfaceTexture(0);
        SurfaceTextureListener listener = new SurfaceTextureListener(frames.ptr());
        texture.setOnFrameAvailableListener(listener);
        // Each frame is counted in the map whose handle the listener was built with, so two calls
        // give 2.
        listener.onFrameAvailable(texture);
        listener.onFrameAvailable(texture);
        assertEquals(2, frames.get("frames"));
        frames.release();
    }

    @Test
    public void temperatureAndTintToXYZ() {
        // Y is 1 in every case. A tint of 30 at 5000 K lowers both X and Z.
        assertArrayEquals(new double[] { 0.981462, 1.0, 0.862497 }, Utils.ONTempTintToXYZ(5000, 0), 1e-6);
        assertArrayEquals(new double[] { 0.928434, 1.0, 0.746457 }, Utils.ONTempTintToXYZ(5000, 30), 1e-6);
        assertArrayEquals(new double[] { 0.969072, 1.0, 1.121792 }, Utils.ONTempTintToXYZ(6500, 0), 1e-6);
        // Below the table's last row (about 1667 K) the last segment is extrapolated
        assertArrayEquals(new double[] { 1.489733, 1.0, 0.045789 }, Utils.ONTempTintToXYZ(1500, 0), 1e-6);
    }
}
