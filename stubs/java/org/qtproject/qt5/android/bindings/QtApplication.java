// Stand-in for Qt for Android's QtApplication binding (no registry serves it). Like Qt's own
// loader, it loads the native library that the manifest names in the activity's
// "android.app.lib_name" meta-data; a missing library does not stop the start.
package org.qtproject.qt5.android.bindings;

import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public class QtApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        loadNativeLibrary(this);
    }

    static void loadNativeLibrary(Context context) {
        try {
            ActivityInfo[] activities = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA).activities;
            for (ActivityInfo activity : activities) {
                String libName = activity.metaData == null ? null : activity.metaData.getString("android.app.lib_name");
                if (libName != null) {
                    System.loadLibrary(libName);
                    return;
                }
            }
        } catch (PackageManager.NameNotFoundException | UnsatisfiedLinkError e) {
            System.out.println("Native library not loaded: " + e);
        }
    }
}
