/*
 * Reports to native code whether a network offering internet access without restrictions is
 * available. One static instance owns a callback, built in the constructor, that sets mReachable
 * and passes it to native doEmit along with the handle stored by startListening. startListening
 * records that handle and registers the callback, and stopListening unregisters the same callback.
 * isReachable returns whatever the callback last set, which is false before any event.
 */
package com.seltaren.on1mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

public class ONQtNetworkAndroid {

    private static ONQtNetworkAndroid mInstance = new ONQtNetworkAndroid();

    private ConnectivityManager.NetworkCallback mNetworkCallback = null;
    /**
     * Opaque native handle echoed back on each doEmit; it stays 0 until startListening stores one.
     */
    private long mContext = 0;
    private boolean mReachable = false;

    public ONQtNetworkAndroid() {
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                mReachable = true;
                doEmit(mContext, mReachable);
            }

            @Override
            public void onLost(Network network) {
                mReachable = false;
                doEmit(mContext, mReachable);
            }

            @Override
            public void onUnavailable() {
                mReachable = false;
                doEmit(mContext, mReachable);
            }
        };
    }

    /**
     * Returns 0 even when there is no application context or ConnectivityManager; in that case
     * nothing is registered and no events ever arrive.
     */
    public static int startListening(long context) {
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .build();
        Context ctx = MBApplication.getContext();
        ConnectivityManager connectivityManager = ctx == null ? null : (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Stored before registering so the first callback already carries the new handle.
        mInstance.mContext = context;
        if(connectivityManager != null)
            connectivityManager.registerNetworkCallback(networkRequest,mInstance.mNetworkCallback);
        return 0;
    }
    public static boolean isReachable(){
        return mInstance.mReachable;
    }
    public static void stopListening(long context) {
        Context ctx = MBApplication.getContext();
        ConnectivityManager connectivityManager = ctx == null ? null : (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(connectivityManager != null)
            connectivityManager.unregisterNetworkCallback(mInstance.mNetworkCallback);
    }

    public native void doEmit(long obj, boolean connectionAvailable);

}
