/*
 * Wraps the address of a native list so Java code can fill it. create allocates the list natively,
 * and each add overload passes the stored address plus its value to a static native call, a Size
 * going as width and height and a map by its own address. release frees the list.
 */
package com.seltaren.on1mobile;

import android.util.Size;

public class QVariantListAdaptor {
    private long mPtr = 0;

    private static native long createList();
    private static native void releaseList(long ptr);

    public QVariantListAdaptor(long ptr) {
        mPtr = ptr;
    }

    public long ptr() {
        return mPtr;
    }

    public static QVariantListAdaptor create() {
        return new QVariantListAdaptor(createList());
    }

    public static native void addInt(long listptr, int value);

    public void add(int value) {
        addInt(mPtr, value);
    }

    public static native void addDouble(long listptr, double value);

    public void add(double value) {
        addDouble(mPtr, value);
    }

    public static native void addString(long listptr, String value);

    public void add(String value) {
        addString(mPtr, value);
    }

    public static native void addSize(long listptr, int width, int height);

    public void add(Size value) {
        addSize(mPtr, value.getWidth(), value.getHeight());
    }

    public static native void addMap(long listptr, long mapptr);

    public void add(QVariantMapAdaptor value) {
        addMap(mPtr, value.ptr());
    }

    public void release() {
        releaseList(mPtr);
        // Zeroed so later calls pass 0 rather than a freed address.
        mPtr = 0;
    }
}
