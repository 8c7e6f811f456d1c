/*
 * Builds CameraCharacteristics for Robolectric's camera manager and helps camera tests start a
 * session and fill a QVariantMapAdaptor. camera sets the keys a camera needs to be listed, and
 * fullCamera adds what a capture session reads. add registers the result and clears
 * AndroidCameraManager's cached probe so the new camera is seen. start then polls the session's
 * own field, since configuration completes asynchronously.
 */
package com.seltaren.on1mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/** The host's cameras, registered with Robolectric's camera manager. */
final class TestCameras {
    // StreamConfigurationMapBuilder takes HAL formats: JPEG is stored as BLOB
    static final int HAL_PIXEL_FORMAT_BLOB = 0x21;

    /** A usable camera: facing, FULL level, RGGB, one focal length, JPEG of the given size. */
    static ShadowCameraCharacteristics camera(CameraCharacteristics c, int facing, Size jpeg, float focalLength) {
        // Returns the shadow rather than the characteristics, so callers such as fullCamera can
        // override keys after these defaults.
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] { CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE });
        s.set(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT, CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB);
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] { focalLength });
        // 6.4 by 4.8 mm has the 4:3 shape of the 1440x1080 output and of fullCamera's 4000x3000
        // array.
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        // The size without a format uses the builder's default format and is always present. JPEG
        // is added only when a size is given, so null yields a camera with no JPEG output.
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1440, 1080));
        if (jpeg != null)
            map.addOutputSize(HAL_PIXEL_FORMAT_BLOB, jpeg);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return s;
    }

    /** A back camera with what a session uses: modes, ranges, regions, matrices, JPEG, YUV and RAW. */
    static CameraCharacteristics fullCamera(int level) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Passes null for JPEG, since the whole stream map is replaced below.
        ShadowCameraCharacteristics s = camera(c, CameraCharacteristics.LENS_FACING_BACK, null, 4.0f);
        // The caller's hardware level replaces the FULL level set by camera, so tests can try
        // other levels.
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW });
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1440, 1080))
                .addOutputSize(HAL_PIXEL_FORMAT_BLOB, new Size(4000, 3000))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .addOutputSize(ImageFormat.RAW_SENSOR, new Size(4000, 3000)).build());
        // Matches the 4000x3000 JPEG and RAW outputs.
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] { CameraCharacteristics.CONTROL_AF_MODE_OFF,
                CameraCharacteristics.CONTROL_AF_MODE_AUTO, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE });
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] { CameraCharacteristics.CONTROL_AE_MODE_OFF,
                CameraCharacteristics.CONTROL_AE_MODE_ON, CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH });
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] { CameraCharacteristics.CONTROL_AWB_MODE_OFF,
                CameraCharacteristics.CONTROL_AWB_MODE_AUTO });
        s.set(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION, CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_CALIBRATED);
        // With calibrated focus these are diopters: 10 means a closest focus of 0.1 m, and 0.5 a
        // hyperfocal distance of 2 m.
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10.0f);
        s.set(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, 0.5f);
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        // Steps of 1/3 EV over -6 to 6 give -2 to +2 EV.
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        // Exposure is in nanoseconds, from 0.1 ms to 1 s.
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 1_000_000_000L));
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        // Zero means AWB takes no metering region, while AF and AE take one each.
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 0);
        // Nine rationals given as numerator and denominator pairs in row order: a diagonal of 2, 1
        // and 4 with zeros elsewhere.
        s.set(CameraCharacteristics.SENSOR_COLOR_TRANSFORM1, new ColorSpaceTransform(new int[] {
                2, 1, 0, 1, 0, 1,  0, 1, 1, 1, 0, 1,  0, 1, 0, 1, 4, 1 }));
        return c;
    }

    static void add(String id, CameraCharacteristics c) {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(id, c);
        // The probe's result lives as long as the process: each test is a new process here
        ReflectionHelpers.setStaticField(AndroidCameraManager.class, "sLogicalCameraIds", null);
    }

    /** Starts the preview and waits until the host has configured the session. */
    static int start(AndroidCameraSession session, int outputMask) throws InterruptedException {
        // One output surface on an unattached SurfaceTexture. The returned mask comes from start
        // itself, before configuration ends.
        int mask = session.start(new Surface[] { new Surface(new SurfaceTexture(0)) }, 2.0, outputMask);
        // Polls up to 500 times at 10 ms, about 5 s. On timeout the mask is returned anyway, so
        // callers cannot assume a configured session.
        for (int i = 0; i < 500 && ReflectionHelpers.getField(session, "mSession") == null; i++)
            Thread.sleep(10);
        return mask;
    }

    static void put(QVariantMapAdaptor map, String key, Object value) {
        // Dispatches to the put overload for the value's runtime type. Anything else, null
        // included, is cast to Rect, so an unlisted type fails with ClassCastException.
        if (value instanceof Double) map.put(key, (Double) value);
        else if (value instanceof Integer) map.put(key, (Integer) value);
        else if (value instanceof Boolean) map.put(key, (Boolean) value);
        else map.put(key, (Rect) value);
    }

}
