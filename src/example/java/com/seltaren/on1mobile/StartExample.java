package com.seltaren.on1mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.provider.Settings;
import android.util.Size;
import android.util.SizeF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The README's start: Robolectric, the host, creates MBApplication and MBActivity from the
 * manifest; then this plays the native side's first calls and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    // StreamConfigurationMapBuilder takes the HAL format: JPEG is stored as BLOB
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;

    @Test
    public void start() throws Exception {
        MBActivity activity = Robolectric.buildActivity(MBActivity.class).setup().get();
        System.out.println("current activity: " + MBApplication.getCurrentActivity().getClass().getName()
                + (MBApplication.getCurrentActivity() == activity ? " (started)" : ""));
        System.out.println("screen: " + MBApplication.getScreenWidth() + "x" + MBApplication.getScreenHeight()
                + " density " + MBApplication.getScreenDensity());
        // The host's own device name setting
        Settings.Global.putString(activity.getContentResolver(), Settings.Global.DEVICE_NAME, "Robolectric host");
        System.out.println("device name: " + MBApplication.deviceName());

        // One back camera, registered with the host's camera manager
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT, CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] { CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE });
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] { 4.0f });
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(HAL_PIXEL_FORMAT_BLOB, new Size(4032, 3024))
                .addOutputSize(new Size(1440, 1080)).build());
        CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", characteristics);

        QVariantMapAdaptor cameraMap = QVariantMapAdaptor.create();
        AndroidCameraManager.getCameraMap(cameraMap.ptr());
        for (String facing : cameraMap.keySet()) {
            System.out.println("camera map: facing " + facing + " -> " + cameraMap.get(facing));
        }
        cameraMap.release();
        System.out.println("max still resolution: " + AndroidCameraManager.getCameraMaxStillImageResolution());
    }
}
