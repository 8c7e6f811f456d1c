/*
 * Checks MBApplication's static facts and callbacks under Robolectric. Screen values are read
 * after changing the host's qualifiers, and device facts after writing the host's Settings tables.
 * Memory warnings are counted in map handle 0. Reachability is checked by calling, directly, the
 * one NetworkCallback that ONQtNetworkAndroid registers with the connectivity manager, and reading
 * back the context map passed to startListening.
 */
package com.seltaren.on1mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;

/** Start rules, memory warning, screen and device facts, network reachability. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void activitySetsBarColoursAndClearsItselfOnlyWhileCurrent() {
        ActivityController<MBActivity> older = Robolectric.buildActivity(MBActivity.class).setup();
        // setup() alone is enough for both bars to carry this fixed colour.
        int barColour = Color.parseColor("#1E1E1E");
        assertEquals(barColour, older.get().getWindow().getStatusBarColor());
        assertEquals(barColour, older.get().getWindow().getNavigationBarColor());

        ActivityController<MBActivity> newer = Robolectric.buildActivity(MBActivity.class).setup();
        // Destroying the older activity after the newer one has started leaves the newer one
        // current; only pausing the current activity clears it.
        older.pause().stop().destroy();
        assertSame(newer.get(), MBApplication.getCurrentActivity());
        newer.pause();
        assertNull(MBApplication.getCurrentActivity());
    }

    @Test
    public void memoryWarningReachesNativeAtModerateOrAboveWithACurrentActivity() {
        Robolectric.buildActivity(MBActivity.class).setup();
        MBApplication app = (MBApplication) RuntimeEnvironment.getApplication();
        int before = memoryWarnings();
        // Moderate is the threshold: this call counts once, the level just below adds nothing, and
        // COMPLETE adds nothing once no activity is current, so the count ends at before + 1.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertEquals(before + 1, memoryWarnings());
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE - 1);
        MBApplication.setCurrentActivity(null);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertEquals(before + 1, memoryWarnings());
    }

    private static int memoryWarnings() {
        // The count is absent until the first warning reaches native, so null reads as 0.
        Object count = QVariantMapAdaptor.get(0, "memoryWarnings");
        return count == null ? 0 : (Integer) count;
    }

    @Test
    public void screenAndDeviceFacts() {
        // At xhdpi the density is 2.0, so 600x1000 dp gives 1200x2000 pixels. A 600 dp width is
        // still not a tablet, while 601 dp is.
        RuntimeEnvironment.setQualifiers("w600dp-h1000dp-xhdpi");
        assertEquals(1200, MBApplication.getScreenWidth());
        assertEquals(2000, MBApplication.getScreenHeight());
        assertEquals(2.0, MBApplication.getScreenDensity(), 0.0);
        assertFalse(MBApplication.isTablet());
        RuntimeEnvironment.setQualifiers("w601dp-h1000dp-xhdpi");
        assertTrue(MBApplication.isTablet());

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putFloat(resolver, Settings.System.FONT_SCALE, 1.15f);
        // 17.25 is 1.15 times 15, the font scale written just above.
        assertEquals(17.25f, MBApplication.systemFontSize(), 0.001f);
        Settings.Global.putString(resolver, Settings.Global.DEVICE_NAME, "Test phone");
        assertEquals("Test phone", MBApplication.deviceName());
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", MBApplication.deviceIdentifier());
    }

    @Test
    public void reachabilityFollowsTheHostsNetworkCallbacks() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        QVariantMapAdaptor context = QVariantMapAdaptor.create();
        // Nothing is reachable before any listener is registered.
        assertFalse(ONQtNetworkAndroid.isReachable());
        ONQtNetworkAndroid.startListening(context.ptr());
        // startListening registers exactly one callback, which the test then calls as the host
        // would.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(1);

        callback.onAvailable(network);
        assertTrue(ONQtNetworkAndroid.isReachable());
        assertEquals(true, context.get("connectionAvailable"));
        callback.onLost(network);
        assertFalse(ONQtNetworkAndroid.isReachable());
        assertEquals(false, context.get("connectionAvailable"));
        callback.onAvailable(network);
        // onUnavailable after onAvailable also clears reachability. Each transition is mirrored
        // into the context map's connectionAvailable key.
        callback.onUnavailable();
        assertFalse(ONQtNetworkAndroid.isReachable());
        assertEquals(false, context.get("connectionAvailable"));

        // Stopping with the same context pointer unregisters the callback and leaves none with the
        // manager.
        ONQtNetworkAndroid.stopListening(context.ptr());
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        context.release();
    }
}
