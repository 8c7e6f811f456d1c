/*
 * Wraps the address of a native string-keyed map so Java code can fill it and read it. create
 * allocates the map, and the constructor wraps an existing address. Each put overload splits its
 * value into primitives and passes them, with the stored address and key, to a static native call,
 * while keySet and get read entries back. release frees the map and zeroes the address.
 */
package com.seltaren.on1mobile;

import android.graphics.Rect;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

public class QVariantMapAdaptor {
    private long mPtr = 0;

    private static native long createMap();
    private static native void releaseMap(long ptr);

    public QVariantMapAdaptor(long ptr){
        mPtr = ptr;
    }

    public static QVariantMapAdaptor create() {
        return new QVariantMapAdaptor(createMap());
    }

    public long ptr() {
        return mPtr;
    }

    public static native String[] keySet(long ptr);

    public String[] keySet() {
        return keySet(mPtr);
    }

    public static native Object get(long ptr, String key);

    public Object get(String key) {
        return get(mPtr, key);
    }

    public static native void putBool(long ptr, String key, boolean value);

    public void put(String key, boolean value) {
        putBool(mPtr, key, value);
    }

    public static native void putInt(long ptr, String key, int value);

    public void put(String key, int value) {
        putInt(mPtr, key, value);
    }

    public static native void putLong(long ptr, String key, long value);

    public void put(String key, long value) {
        putLong(mPtr, key, value);
    }

    public static native void putDouble(long ptr, String key, double value);

    public void put(String key, double value) {
        putDouble(mPtr, key, value);
    }

    public static native void putString(long ptr, String key, String value);

    public void put(String key, String value) {
        putString(mPtr, key, value);
    }

    public static native void putSize(long ptr, String key, int width, int height);

    public void put(String key, Size value) {
        putSize(mPtr, key, value.getWidth(), value.getHeight());
    }

    public static native void putSizeF(long ptr, String key, float width, float height);

    public void put(String key, SizeF value) {
        putSizeF(mPtr, key, value.getWidth(), value.getHeight());
    }

    public static native void putRational(long ptr, String key, int n, int d);

    public void put(String key, Rational value) {
        // The Rational goes as numerator and denominator, so a value such as 1/3 reaches native
        // code exactly instead of as a rounded double.
        putRational(mPtr, key, value.getNumerator(), value.getDenominator());
    }

    public static native void putRect(long ptr, String key, int x, int y, int width, int height);

    public void put(String key, Rect value) {
        // Sent as left, top, width and height, not right and bottom: a Rect from (10, 20) to (50,
        // 80) becomes 10, 20, 40, 60.
        putRect(mPtr, key, value.left, value.top, value.width(), value.height());
    }

    public static native void putList(long ptr, String key, long listptr);

    public void put(String key, QVariantListAdaptor value) {
        // Only the list's address is passed, so the list must not have been released first, or 0
        // is passed.
        putList(mPtr, key, value.ptr());
    }
    public void release() {
        releaseMap(mPtr);
        mPtr = 0;
    }

}
