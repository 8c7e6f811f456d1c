/*
 * Plays the camera device around AndroidCameraSession's still capture. open builds the activity,
 * registers camera 0 at the given hardware level, opens it with no context map, and starts a JPEG
 * plus RAW session. Each capture is a CaptureOutputs built on fresh QVariantMapAdaptor handles,
 * and what the session reports is read back from those maps. Results tagged with an image number
 * go through the session's private capture callback. Images are pushed into its ImageReaders by
 * posting to their surfaces and idling the session's camera thread.
 */
package com.seltaren.on1mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.view.Surface;

import com.on1.onmobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/** Still capture, the test playing the camera device (results and images). */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    static final int JPEG = AndroidCamera.OutputFormatJPEG;
    static final int RAW = AndroidCamera.OutputFormatRAW;

    QVariantMapAdaptor mSettings = null;
    /**
     * Every test calls open, so mSettings is always set by the time close releases it.
     */
    AndroidCameraSession mSession = new AndroidCameraSession();

    void open(int level, int exposureMode, int focusMode) throws InterruptedException {
        Robolectric.buildActivity(MBActivity.class).setup();
        TestCameras.add("0", TestCameras.fullCamera(level));
        mSettings = QVariantMapAdaptor.create();
        mSettings.put("exposureMode", exposureMode);
        mSettings.put("flashMode", AndroidCamera.FlashModeOff);
        mSettings.put("focusMode", focusMode);
        // A context pointer of 0 means no context map.
        mSession.open("0", mSettings.ptr(), 0);
        TestCameras.start(mSession, JPEG | RAW);
    }

    @After
    public void close() {
        mSession.close();
        mSettings.release();
    }

    /** A capture as the native side makes it: a map stands for each native object. */
    static CaptureOutputs outputs(int imageNumber, int... formats) {
        // The outputs object and each CaptureOutput get a fresh map handle, which then receives
        // whatever the session reports for that object.
        CaptureOutputs outputs = new CaptureOutputs(QVariantMapAdaptor.create().ptr());
        outputs.setImageNumber(imageNumber);
        for (int format : formats)
            outputs.addOutput(new CaptureOutput(QVariantMapAdaptor.create().ptr(), format));
        return outputs;
    }

    static Object nativeSide(long handle, String key) {
        return QVariantMapAdaptor.get(handle, key);
    }

    /** A request of the capture's, as the device hands it back: tagged with its image number. */
    CaptureRequest request(int imageNumber) throws Exception {
        CameraDevice device = ReflectionHelpers.getField(mSession, "mDevice");
        CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
        // The image number goes in the tag, which is what ties a callback to the outputs built
        // with that number.
        builder.setTag(imageNumber);
        return builder.build();
    }

    void deliverResult(int imageNumber) throws Exception {
        TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
        // ISO 400 here is what later shows up as the capture's iso on the native side.
        shadowOf(result).set(CaptureResult.SENSOR_SENSITIVITY, 400);
        shadowOf(result).set(CaptureResult.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE_ON);
        captureCallback().onCaptureCompleted(null, request(imageNumber), result);
    }

    CameraCaptureSession.CaptureCallback captureCallback() {
        return ReflectionHelpers.getField(mSession, "mCaptureCallback");
    }

    ImageReader reader(int format) {
        Map<String, ImageReaderHolder> readers = ReflectionHelpers.getField(mSession, "mImageReaders");
        // The readers are keyed by camera id, then "@", then the format flag.
        return ReflectionHelpers.getField(readers.get("0@" + format), "mReader");
    }

    /** The device fills one buffer of the format's reader; the reader's listener takes it. */
    void deliverImage(int format) {
        Surface surface = reader(format).getSurface();
        // Posting an empty canvas queues one buffer. The reader's listener runs on the session's
        // background handler, so that looper is idled to let it take the image before this method
        // returns.
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
        android.os.Handler cameraThread = ReflectionHelpers.getField(mSession, "mBackgroundHandler");
        shadowOf(cameraThread.getLooper()).idle();
    }

    /** Robolectric's images have no pixel planes: the device's plane goes in here. */
    static void fillPlane(Image image, ByteBuffer buffer, int pixelStride, int rowStride) throws Exception {
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        // The private constructor takes, in order, the image, the row stride, the pixel stride and
        // the buffer. The new plane becomes the image's only one.
        Object plane = ReflectionHelpers.callConstructor(planeClass,
                ClassParameter.from(image.getClass(), image), ClassParameter.from(int.class, rowStride),
                ClassParameter.from(int.class, pixelStride), ClassParameter.from(ByteBuffer.class, buffer));
        Object planes = java.lang.reflect.Array.newInstance(planeClass, 1);
        java.lang.reflect.Array.set(planes, 0, plane);
        ReflectionHelpers.setField(image, "mPlanes", planes);
    }

    static void awaitCompleted(CaptureOutputs outputs) throws InterruptedException {
        // Polls every 10 ms up to 500 times, about 5 s, because completion arrives off the test
        // thread. If it never comes, the asserts below fail.
        for (int i = 0; i < 500 && nativeSide(outputs.self(), "captureCompleted") == null; i++)
            Thread.sleep(10);
    }

    @Test
    public void captureHandsMetadataJpegAndRawToNative() throws Exception {
        // Registers the shutter sound as 150 ms of media so that the session's player can be
        // created.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.on1.onmobile/" + R.raw.shutter_sound),
                new ShadowMediaPlayer.MediaInfo(150, 0));
        open(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 0, 2);
        notificationVolume(5);
        CaptureOutputs outputs = outputs(1, JPEG, RAW);
        // A second capture while the first is still in flight is refused.
        assertTrue(mSession.capture(outputs));
        assertFalse(mSession.capture(outputs(2, JPEG)));

        // Precapture first: the shutter sounds and the capture starts once its result is in
        assertNull(nativeSide(outputs.self(), "captureStarted"));
        // With auto exposure and continuous focus, this first result completes the precapture.
        // Only then does captureStarted turn true and the shutter play.
        deliverResult(1);
        assertEquals(true, nativeSide(outputs.self(), "captureStarted"));
        MediaPlayer player = ReflectionHelpers.getField(mSession, "mMediaPlayer");
        assertTrue(player.isPlaying());
        assertEquals(0.3f, shadowOf(player).getLeftVolume(), 0.0f);

        deliverImage(JPEG);
        deliverImage(RAW);
        CaptureOutput jpeg = outputs.outputs().get(0);
        CaptureOutput raw = outputs.outputs().get(1);
        byte[] jpegBytes = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
        // Images arrive before their planes are filled. RAW uses 2 bytes per pixel, so a
        // 4000-pixel row is 8000 bytes.
        fillPlane(jpeg.image(), ByteBuffer.wrap(jpegBytes), 1, 0);
        ByteBuffer rawPlane = ByteBuffer.allocateDirect(16);
        rawPlane.put(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }).rewind();
        fillPlane(raw.image(), rawPlane, 2, 8000);
        // A second result for image 1, arriving after both images, lets the capture finalize and
        // complete.
        deliverResult(1);
        awaitCompleted(outputs);

        assertEquals(true, nativeSide(outputs.self(), "captureFinalized"));
        assertEquals(true, nativeSide(outputs.self(), "captureCompleted"));
        assertEquals(400, nativeSide(outputs.self(), "iso"));
        assertEquals(2.0, nativeSide(outputs.self(), "switchOverZoomFactor"));
        assertEquals(1, nativeSide(outputs.self(), "hardwareLevel"));
        assertArrayEquals(jpegBytes, (byte[]) nativeSide(selfOf(jpeg), "compressedData"));
        // All 16 bytes of the given plane reach the native side, along with its size and strides.
        assertEquals(16, ((byte[]) nativeSide(selfOf(raw), "imageData")).length);
        assertEquals(4000, nativeSide(selfOf(raw), "width"));
        assertEquals(3000, nativeSide(selfOf(raw), "height"));
        assertEquals(2, nativeSide(selfOf(raw), "pixelStride"));
        assertEquals(8000, nativeSide(selfOf(raw), "rowStride"));
        // The JPEG image has been taken from the output, and the session accepts a new capture.
        assertNull(jpeg.image());
        assertTrue(mSession.capture(outputs(3, JPEG)));
    }

    static void notificationVolume(int volume) {
        AudioManager audio = (AudioManager) MBApplication.getCurrentActivity().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
    }

    static long selfOf(CaptureOutput output) {
        return ReflectionHelpers.getField(output, "mSelf");
    }

    @Test
    public void failedRequestReportsFailureAndReturnsToPreview() throws Exception {
        open(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 0, 2);
        CaptureOutputs outputs = outputs(1, JPEG);
        assertTrue(mSession.capture(outputs));
        // Losing a buffer of image 1's request marks that capture failed and frees the session for
        // the next one.
        captureCallback().onCaptureBufferLost(null, request(1), null, 0);
        assertEquals(true, nativeSide(outputs.self(), "captureFailed"));
        assertTrue(mSession.capture(outputs(2, JPEG)));
    }

    @Test
    public void precaptureIsSkippedWhenNothingIsPendingEvenWithoutASound() throws Exception {
        // Manual exposure and focus: nothing pending. No media info: the player can't be created
        open(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, AndroidCamera.ExposureModeManual, 0);
        notificationVolume(5);
        CaptureOutputs outputs = outputs(1, JPEG);
        assertTrue(mSession.capture(outputs));
        // Started at once, with no precapture, and no media player was created.
        assertEquals(true, nativeSide(outputs.self(), "captureStarted"));
        assertNull(ReflectionHelpers.getField(mSession, "mMediaPlayer"));
    }

    @Test
    public void precaptureIsSkippedOnALegacyCamera() throws Exception {
        open(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY, 0, 2);
        CaptureOutputs outputs = outputs(1, JPEG);
        assertTrue(mSession.capture(outputs));
        // On a legacy camera, capture starts at once, without waiting for a precapture result.
        assertEquals(true, nativeSide(outputs.self(), "captureStarted"));
    }

    @Test
    public void imagesGoToTheOldestCaptureNeedingThemAndUnclaimedOnesAreClosed() throws Exception {
        open(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, AndroidCamera.ExposureModeManual, 0);
        deliverImage(JPEG);
        List<?> acquired = ReflectionHelpers.getField(reader(JPEG), "mAcquiredImages");
        // An image that arrives with no capture waiting is closed at once, so none stays acquired.
        assertTrue(acquired.isEmpty());

        CaptureOutputs first = outputs(1, JPEG);
        assertTrue(mSession.capture(first));
        deliverResult(1);
        CaptureOutputs second = outputs(2, JPEG);
        assertTrue(mSession.capture(second));
        // With the first capture's result in, the single JPEG goes to the older capture; the
        // second capture keeps waiting.
        deliverImage(JPEG);
        assertTrue(first.outputs().get(0).isComplete());
        assertFalse(second.outputs().get(0).isComplete());
    }
}
