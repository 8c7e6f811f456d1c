/*
 * Holds an Android image format code and size together with the matching ON output format value,
 * all set once by the constructor and only read afterwards.
 */
package com.seltaren.on1mobile;

import android.util.Size;

public class OutputFormatInfo {

    private int mAndroidFormat;
    private Size mSize;
    private int mONOutputFormat;

    public OutputFormatInfo(int androidFormat, Size size, int onOutputFormat) {
        mAndroidFormat = androidFormat;
        mSize = size;
        mONOutputFormat = onOutputFormat;
    }

    public int androidFormat() {
        return mAndroidFormat;
    }

    public Size size() {
        return mSize;
    }

    public int outputFormat() {
        return mONOutputFormat;
    }
}
