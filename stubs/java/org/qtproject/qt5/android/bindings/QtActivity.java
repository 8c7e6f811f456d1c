// Stand-in for Qt for Android's QtActivity binding (no registry serves it): a plain Activity
// which, as Qt's loader does, makes sure the native library that the manifest names is loaded.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;

public class QtActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QtApplication.loadNativeLibrary(this);
    }
}
