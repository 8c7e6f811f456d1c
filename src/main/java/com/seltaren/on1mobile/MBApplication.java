/*
 * Qt application that keeps a static reference to itself, so static helpers can reach the context,
 * the current activity and display settings. On create it copies the bundled ON1 asset tree into
 * internal storage before the base class's onCreate. While an activity is current, it forwards
 * memory trim events of moderate level or worse to native code. The static helpers dereference
 * that reference, so they require onCreate to have run.
 */
package com.seltaren.on1mobile;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MBApplication extends org.qtproject.qt5.android.bindings.QtApplication {
    private Activity mCurrentActivity = null;
    private static MBApplication m_instance;

    /**
     * Walks the asset tree recursively: an entry whose listing is empty is copied as a file, and
     * any other entry is entered as a directory. Separators are added only to non-empty paths, so
     * an empty source lists the asset root. Paths containing the marker string are skipped, and a
     * destination folder that can't be created stops that branch.
     */
    private void copyAssetsDir(String sourcePath, String destPath) throws IOException {
        if(sourcePath.contains("--Added-by-androiddeployqt--"))
            return;
        AssetManager assetManager = getApplicationContext().getAssets();
        String[] files = assetManager.list(sourcePath);
        if (!createDir(destPath))
            return;
        if (sourcePath.length() != 0)
            sourcePath += "/";
        if (destPath.length() != 0)
            destPath += "/";
        if (files != null) {
            for (String file : files) {
                String fromPath = sourcePath + file;
                String toPath = destPath + file;
                String[] subAssetNames = assetManager.list(fromPath);
                if (subAssetNames != null && subAssetNames.length == 0) {
                    copyFile(fromPath, toPath);
                } else {
                    copyAssetsDir(fromPath, toPath);
                }
            }
        }
    }

    public boolean createDir(String dir) {
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            return dirFile.mkdirs();
        }
        return true;
    }

    /**
     * Errors while opening or copying are printed and swallowed; the streams are closed afterward,
     * and only a failing close throws.
     */
    public void copyFile(String filePath, String destinationPath) throws IOException {
        Exception exception = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getApplicationContext().getAssets().open(filePath);
            out = new FileOutputStream(destinationPath);
            Utils.copyStream(in, out);
        } catch (Exception e) {
            exception = e;
        }
        if (exception != null)
            exception.printStackTrace();
        if(in != null)
            in.close();
        if(out != null)
            out.close();
    }

    @Override
    public void onCreate() {
        m_instance = this;
        try {
            // Copying runs before super.onCreate, so the files are in place before the Qt base
            // class's startup runs.
            copyAssetsDir("ON1", getApplicationContext().getFilesDir().getAbsolutePath() + "/ON1");
        } catch (IOException e) {
            System.out.println("Failed to copy application assets.");
        }
        super.onCreate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if(m_instance != null && m_instance.mCurrentActivity != null) {
            if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) {
                applicationDidReceiveMemoryWarning();
            }
        }
    }

    /**
     * Uses the real display size in pixels, system bars included; 1920 is returned only when no
     * window manager is available.
     */
    static public int getScreenWidth() {
        int width = 1920;
        WindowManager wm = (WindowManager) m_instance.getSystemService(Context.WINDOW_SERVICE);
        if(wm == null)
            return width;
        Display disp = wm.getDefaultDisplay();
        Point p = new Point();
        disp.getRealSize(p);
        width = p.x;
        return width;
    }

    /**
     * Works like getScreenWidth, with 1080 as the fallback.
     */
    static public int getScreenHeight() {
        int height = 1080;
        WindowManager wm = (WindowManager) m_instance.getSystemService(Context.WINDOW_SERVICE);
        if(wm == null)
            return height;
        Display disp = wm.getDefaultDisplay();
        Point p = new Point();
        disp.getRealSize(p);
        height = p.y;
        return height;
    }

    static public double getScreenDensity() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        return metrics.density;
    }

    static public Context getContext() {
        return m_instance.getApplicationContext();
    }

    static public Activity getCurrentActivity() {
        return m_instance.mCurrentActivity;
    }

    static public void setCurrentActivity(Activity activity) {
        m_instance.mCurrentActivity = activity;
    }

    /**
     * The base size of 15 is scaled by the user's font scale, so a scale of 1.3 gives 19.5; 14 is
     * returned when no context or resolver is available.
     */
    static public float systemFontSize() {
        Context context = getContext();
        if(context == null)
            return 14.0f;
        ContentResolver resolver = context.getContentResolver();
        if(resolver == null)
            return 14.0f;
        return 15.0f * Settings.System.getFloat(resolver, Settings.System.FONT_SCALE, 1);
    }

    /**
     * Compares the shorter side in density-independent units with 600. For example, 1080 by 2400
     * pixels at density 2.75 gives about 393, so not a tablet, while 1600 by 2560 at density 2.0
     * gives 800, a tablet.
     */
    static public boolean isTablet() {
        double density = getScreenDensity();
        double min = Math.min(getScreenWidth() / density, getScreenHeight() / density);
        return min > 600;
    }

    /**
     * On API 25 and later it reads the user-set device name from global settings, and on older
     * versions it returns the model name; it returns null when no context or resolver exists.
     */
    static public String deviceName() {
        String name = null;
        Context context = getContext();
        if(context == null)
            return name;
        ContentResolver resolver = context.getContentResolver();
        if(resolver == null)
            return name;
        if (android.os.Build.VERSION.SDK_INT >= 25) {
            name = Settings.Global.getString(resolver, Settings.Global.DEVICE_NAME);
        } else {
            name = android.os.Build.MODEL;
        }
        return name;
    }

    /**
     * Returns the secure ANDROID_ID setting, or an empty string when there is no context or
     * resolver.
     */
    static public String deviceIdentifier() {
        String deviceIdentifier = "";
        Context context = getContext();
        if(context == null)
            return deviceIdentifier;
        ContentResolver resolver = context.getContentResolver();
        if(resolver == null)
            return deviceIdentifier;
        deviceIdentifier = Settings.Secure.getString(resolver,Settings.Secure.ANDROID_ID);
        return deviceIdentifier;
    }

    static native public void applicationDidReceiveMemoryWarning();
}
