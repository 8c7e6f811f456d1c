/*
 * Starts the crash and analytics services through CrashReportController with the device offline,
 * so the SDK stores its logs without sending them. It then waits for the minidump path to appear
 * in QVariantMapAdaptor. A second test pins the UTC text format of dataToString.
 */
package com.seltaren.ontoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.seltaren.on1mobile.MBActivity;
import com.seltaren.on1mobile.QVariantMapAdaptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** Crash reports and analytics through the real App Center SDK, offline. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportControllerTest {

    @Test
    public void servicesStartOnceConfiguredAndTheMinidumpPathReachesNative() throws Exception {
        Activity activity = Robolectric.buildActivity(MBActivity.class).setup().get();
        // The host is offline: App Center keeps its logs and sends nothing
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the networks and the active network info makes the SDK see no connection.
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        String secret = "00000000-0000-0000-0000-000000000001";
        // Checked first, so the later true comes from these two calls.
        assertFalse(AppCenter.isConfigured());
        CrashReportController.startCrashesService(activity, secret);
        CrashReportController.startAnalyticsService(activity, secret);
        assertTrue(AppCenter.isConfigured());
        assertTrue(Crashes.isEnabled().get());
        assertTrue(Analytics.isEnabled().get());

        Object crashPath = null;
        // The path arrives after main-looper work. Up to 300 rounds of 10 ms, about 3 s, leave
        // crashPath null on timeout.
        for (int i = 0; i < 300 && crashPath == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            crashPath = QVariantMapAdaptor.get(0, "crashPath");
            if (crashPath == null)
                Thread.sleep(10);
        }
        // The value doubles as the failure message. The path must sit under the app's files
        // directory and contain minidump.
        assertTrue(String.valueOf(crashPath), String.valueOf(crashPath).startsWith(activity.getFilesDir().getPath()));
        assertTrue(String.valueOf(crashPath).contains("minidump"));
    }

    @Test
    public void dateIsWrittenInUtc() {
        // Epoch zero and an instant with 123 ms: the milliseconds stay as three digits and the
        // zone is written as Z, not as a local offset.
        assertEquals("1970-01-01T00:00:00.000Z", CrashReportController.dataToString(new Date(0)));
        assertEquals("2023-11-14T22:13:20.123Z", CrashReportController.dataToString(new Date(1_700_000_000_123L)));
    }
}
