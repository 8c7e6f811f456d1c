/*
 * Drives the Play Core in-app review flow against a fake store service bound in-process.
 * Robolectric routes the library's bind intent to ReviewService, which answers each request with a
 * confirmation PendingIntent. awaitDialog then pumps the main looper while the library's worker
 * thread finishes, until the review activity is started. The test checks that repeated requests
 * while a flow is open reach the service once, and that reporting the dialog's result lets a new
 * request through.
 */
package com.seltaren.on1mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** In-app review through the real Play Core library, the test playing the Play Store. */
@RunWith(RobolectricTestRunner.class)
public class InAppStoreTest {
    /**
     * Interface token the library writes on each request; the reply uses the same name with a
     * Callback suffix.
     */
    static final String SERVICE = "com.google.android.play.core.inappreview.protocol.IInAppReviewService";

    /** The store's review service: it answers each request with the flow's confirmation intent. */
    static class ReviewService extends Binder {
        /**
         * Counts transactions, which the test compares with the number of flows it expects.
         */
        int mRequests = 0;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The request parcel must be read in the order it was written: token, a string, a
            // presence flag with its optional Bundle, then the callback binder. Skipping the
            // Bundle would misplace the binder read.
            data.enforceInterface(SERVICE);
            data.readString();
            if (data.readInt() != 0)
                Bundle.CREATOR.createFromParcel(data);
            IBinder callback = data.readStrongBinder();
            mRequests++;
            Bundle info = new Bundle();
            // The flow's intent travels under this key; the activity it names is what awaitDialog
            // later sees started.
            info.putParcelable("confirmation_intent", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("review"), PendingIntent.FLAG_IMMUTABLE));
            Parcel answer = Parcel.obtain();
            answer.writeInterfaceToken(SERVICE + "Callback");
            // 1 marks the Bundle that follows as present, the same kind of flag the request puts
            // before its own Bundle.
            answer.writeInt(1);
            info.writeToParcel(answer, 0);
            // Sent one-way, so the fake does not block waiting on the library's callback.
            callback.transact(2, answer, null, IBinder.FLAG_ONEWAY);
            answer.recycle();
            return true;
        }
    }

    /** Runs the main looper while the library's own thread works, until the review dialog starts. */
    static Intent awaitDialog(ShadowActivity activity) throws InterruptedException {
        Intent dialog = null;
        // Up to 300 rounds of 10 ms, about 3 s. On timeout null is returned, which the test uses
        // to prove no second dialog appears.
        for (int i = 0; i < 300 && dialog == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = activity.getNextStartedActivity();
            if (dialog == null)
                Thread.sleep(10);
        }
        return dialog;
    }

    @Test
    public void reviewRequestLaunchesTheFlowOnceAndEnds() throws Exception {
        Activity activity = Robolectric.buildActivity(MBActivity.class).setup().get();
        ReviewService service = new ReviewService();
        // Robolectric answers bindService for this package-scoped intent with the in-process
        // binder, so the library reaches ReviewService without a store installed.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.google.android.finsky.inappreviewservice.InAppReviewService"),
                service);
        AndroidInAppStore store = new AndroidInAppStore();
        store.requestReview(activity);
        store.requestReview(activity);
        // These are two repeats and a null activity while the first flow is still open. Together
        // they must yield one dialog and one service call.
        store.requestReview(null);

        Intent dialog = awaitDialog(shadowOf(activity));
        assertNotNull(dialog);
        // Waits the full timeout to be sure no later dialog follows.
        assertNull(awaitDialog(shadowOf(activity)));
        assertEquals(1, service.mRequests);

        // The dialog reports back; the flow ends and the next request goes through
        ResultReceiver result = dialog.getParcelableExtra("result_receiver");
        result.send(0, null);
        // Runs what the result posted to the main thread, so the flow is closed before the next
        // request.
        shadowOf(Looper.getMainLooper()).idle();
        store.requestReview(activity);
        assertNotNull(awaitDialog(shadowOf(activity)));
        assertEquals(2, service.mRequests);
    }
}
