/*
 * Qt activity that registers itself as the application's current activity on create and resume. On
 * pause and destroy it unregisters only if it is still the registered one, so a newer activity is
 * not cleared. onCreate also paints the status and navigation bars with the same fixed color.
 */
package com.seltaren.on1mobile;

import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;

public class MBActivity extends org.qtproject.qt5.android.bindings.QtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MBApplication.setCurrentActivity(this);
        super.onCreate(savedInstanceState);
        // Drawing the system bar backgrounds and dropping translucent status are needed for the
        // bar colors set below to take effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setNavigationBarColor(Color.parseColor("#1E1E1E"));
        getWindow().setStatusBarColor(Color.parseColor("#1E1E1E"));
    }

    @Override
    protected void onResume() {
        MBApplication.setCurrentActivity(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clear();
    }

    private void clear() {
        if (this.equals(MBApplication.getCurrentActivity()))
            MBApplication.setCurrentActivity(null);
    }
}
