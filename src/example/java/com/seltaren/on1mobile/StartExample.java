package com.seltaren.on1mobile;

import android.hardware.camera2.CameraCharacteristics;
import android.provider.Settings;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * The README's start: Robolectric, the host, creates MBApplication and MBActivity from the
 * manifest; then this plays the native side's first calls and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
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
        TestCameras.camera(characteristics, CameraCharacteristics.LENS_FACING_BACK, new Size(4032, 3024), 4.0f);
        TestCameras.add("0", characteristics);

        QVariantMapAdaptor cameraMap = QVariantMapAdaptor.create();
        AndroidCameraManager.getCameraMap(cameraMap.ptr());
        for (String facing : cameraMap.keySet()) {
            System.out.println("camera map: facing " + facing + " -> " + cameraMap.get(facing));
        }
        cameraMap.release();
        System.out.println("max still resolution: " + AndroidCameraManager.getCameraMaxStillImageResolution());
    }
}
