/*
 * Starts MBActivity through Robolectric and checks what start-up leaves behind: the application
 * context and current activity that MBApplication records, and the asset files it writes under the
 * files directory's ON1 folder.
 */
package com.seltaren.on1mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startMakesTheActivityCurrentAndCopiesTheAssets() throws Exception {
        Activity activity = Robolectric.buildActivity(MBActivity.class).setup().get();
        assertSame(RuntimeEnvironment.getApplication(), MBApplication.getContext());
        assertSame(activity, MBApplication.getCurrentActivity());

        File root = new File(MBApplication.getContext().getFilesDir(), "ON1");
        assertEquals("top\n", new String(Files.readAllBytes(new File(root, "top.txt").toPath())));
        assertEquals("nested\n", new String(Files.readAllBytes(new File(root, "sub/nested.txt").toPath())));
        // Copied files keep their relative paths, as sub/nested.txt shows, while this marker entry
        // is expected to be left out of the copy.
        assertFalse(new File(root, "--Added-by-androiddeployqt--").exists());
    }
}
