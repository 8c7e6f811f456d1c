/*
 * Exercises AndroidCameraManager as the native side calls it. Cameras are registered through
 * TestCameras. getCameraMap then fills a QVariantMapAdaptor with lists of camera ids keyed by lens
 * facing, and getDeviceData fills a map with one camera's characteristics. getPreviewSize picks a
 * preview size against the current screen qualifiers. The activity is built before each test so
 * the manager runs inside a started application.
 */
package com.seltaren.on1mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Camera discovery, as the native side calls it. */
@RunWith(RobolectricTestRunner.class)
public class CameraDiscoveryTest {
    /**
     * Android's facing constants: back is 1 and front is 0, and the camera map uses their string
     * forms as keys.
     */
    private static final int BACK = CameraCharacteristics.LENS_FACING_BACK;
    private static final int FRONT = CameraCharacteristics.LENS_FACING_FRONT;

    @Before
    public void startApp() {
        Robolectric.buildActivity(MBActivity.class).setup();
    }

    /**
     * Builds a camera from its facing, still JPEG size and focal length, and registers it under
     * id. It returns the shadow so a test can null out one characteristic afterwards.
     */
    private static ShadowCameraCharacteristics add(String id, int facing, Size jpeg, float focalLength) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = TestCameras.camera(c, facing, jpeg, focalLength);
        TestCameras.add(id, c);
        return s;
    }

    @Test
    public void discoveryListsDumpsAndSizesTheCameras() {
        TestCameras.add("0", TestCameras.fullCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL));
        add("1", FRONT, new Size(1600, 1200), 2.0f);

        QVariantMapAdaptor cameraMap = QVariantMapAdaptor.create();
        AndroidCameraManager.getCameraMap(cameraMap.ptr());
        // Camera 0 lands under key "1" (back), and the front camera 1 lands under key "0".
        assertEquals(Arrays.asList("0"), cameraMap.get("1"));
        assertEquals(Arrays.asList("1"), cameraMap.get("0"));
        cameraMap.release();
        // 4000x3000 is the full camera's still size, larger than the front camera's 1600x1200.
        assertEquals(new Size(4000, 3000), AndroidCameraManager.getCameraMaxStillImageResolution());

        QVariantMapAdaptor data = QVariantMapAdaptor.create();
        // Returns 0 for a camera it can read. The asserts show the map's value types: counts and
        // levels as Integer, focal lengths, exposure and focus distance as Double, and the shutter
        // limit as a Long of nanoseconds.
        assertEquals(0, AndroidCameraManager.getDeviceData("0", data.ptr()));
        assertEquals("0", data.get("uniqueID"));
        assertEquals(1, data.get("hardwareLevel"));
        assertEquals(1, data.get("cfaPattern"));
        assertEquals(1, data.get("direction"));
        assertEquals(Arrays.asList(4.0), data.get("lensFocalLengths"));
        assertEquals(100, data.get("minISO"));
        assertEquals(1_000_000_000L, data.get("maxShutterSpeed"));
        assertEquals(-2.0, data.get("minExposure"));
        // Compared with a tolerance, since a float-derived 0.1 differs from the double 0.1 in its
        // last bits.
        assertEquals(0.1, (Double) data.get("minFocusDistance"), 1e-6);
        assertEquals(1, data.get("maxExposurePointCount"));
        assertEquals(0, data.get("maxWhiteBalancePointCount"));
        // A row-major 3x3 list. This diagonal of 2, 1 and 4 is the matrix CameraSessionTest traces
        // its white-balance gains through.
        assertEquals(Arrays.asList(2.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 4.0), data.get("colorMatrix1"));

        List<?> formats = (List<?>) data.get("supportedOutputFormats");
        // Three output formats are listed; only the JPEG entry's still and preview sizes are
        // checked.
        assertEquals(3, formats.size());
        for (Object f : formats) {
            Map<?, ?> format = (Map<?, ?>) f;
            if ("JPEG".equals(format.get("display"))) {
                assertEquals(new Size(4000, 3000), format.get("size"));
                assertEquals(new Size(1440, 1080), format.get("previewSize"));
            }
        }
        data.release();
    }

    @Test
    public void probeRejectsUnusableCamerasAndKeepsTheLargerOfOneFocalLength() {
        add("0", BACK, new Size(3000, 2000), 4.0f);
        add("1", BACK, new Size(4000, 3000), 4.0f);   // same 35 mm focal length, more pixels: replaces "0"
        add("2", BACK, new Size(2000, 1500), 4.0f);   // same focal length, fewer pixels: dropped
        add("3", BACK, new Size(4000, 3000), 2.0f);   // another focal length: kept
        add("4", FRONT, new Size(1600, 1200), 4.0f);  // another facing: its own list
        // External-facing cameras get no list of their own, so the keys stay just "0" and "1".
        add("5", CameraCharacteristics.LENS_FACING_EXTERNAL, new Size(4000, 3000), 6.0f);
        // Cameras 6 through 9 each lack one characteristic: hardware level, still format, focal
        // lengths or sensor physical size. None of them appears in any list.
        add("6", BACK, new Size(4000, 3000), 7.0f).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, null);
        add("7", BACK, null, 8.0f);                   // no still format
        add("8", BACK, new Size(4000, 3000), 9.0f).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, null);
        add("9", BACK, new Size(4000, 3000), 10.0f).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, null);

        QVariantMapAdaptor cameraMap = QVariantMapAdaptor.create();
        AndroidCameraManager.getCameraMap(cameraMap.ptr());
        List<?> back = (List<?>) cameraMap.get("1");
        // Order within a facing's list is not asserted, so the ids are sorted before comparing.
        assertEquals(Arrays.asList("1", "3"), back.stream().sorted().collect(java.util.stream.Collectors.toList()));
        assertEquals(Arrays.asList("4"), cameraMap.get("0"));
        // keySet yields an array, here front then back, with no key for the external camera.
        assertEquals(Arrays.asList("0", "1"), Arrays.asList(cameraMap.keySet()));
        cameraMap.release();

        // A 0 map pointer writes nothing (handle 0 is the stand-in's app-wide map)
        AndroidCameraManager.getCameraMap(0);
        assertNull(QVariantMapAdaptor.get(0, "1"));
    }

    @Test
    public void previewSizeIsTheClosestAspectThatFitsOrElseTheSmallest() {
        Size[] sizes = { new Size(1920, 1080), new Size(1440, 1080), new Size(640, 480), new Size(320, 240) };
        // The default screen, 320x470, admits 320x240 alone
        assertEquals(new Size(320, 240), AndroidCameraManager.getPreviewSize(90, new Size(4000, 3000), sizes));
        // An mdpi 1080x1920 dp screen is 1080x1920 pixels. The 3000x4000 still takes the 4:3 size
        // 1440x1080, and the 3840x2160 still takes the 16:9 size 1920x1080.
        RuntimeEnvironment.setQualifiers("w1080dp-h1920dp-mdpi");
        assertEquals(new Size(1440, 1080), AndroidCameraManager.getPreviewSize(90, new Size(3000, 4000), sizes));
        assertEquals(new Size(1920, 1080), AndroidCameraManager.getPreviewSize(90, new Size(3840, 2160), sizes));
        Size[] tooLarge = { new Size(3840, 2160), new Size(2560, 1440) };
        // Neither size fits the screen, so the smaller one, 2560x1440, is returned.
        assertEquals(new Size(2560, 1440), AndroidCameraManager.getPreviewSize(90, new Size(4000, 3000), tooLarge));
    }
}
