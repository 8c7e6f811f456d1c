/*
 * Asks the Play in-app review API for review info and, if that succeeds, launches the review flow
 * over the given activity. A single flag guards the sequence, so a call made while a request or
 * flow is pending does nothing. The flag is cleared when the info request fails or when the
 * launched flow completes. The ReviewManager is created lazily from the application context and
 * then reused.
 */
package com.seltaren.on1mobile;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

public class AndroidInAppStore {

  public void requestReview(final Activity activity) {
    if (activity == null) {
      return;
    }

    Context context = activity.getApplicationContext();
    if (context == null) {
      return;
    }

    if (mReviewManager == null) {
      mReviewManager = ReviewManagerFactory.create(context);
    }

    // Set before the asynchronous request starts, so repeated taps cannot queue a second flow.
    if (!mRequestingReview) {
      mRequestingReview = true;

      mReviewManager.requestReviewFlow()
      .addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
        @Override
        public void onComplete(Task<ReviewInfo> request) {
          if (request.isSuccessful()) {
            ReviewInfo reviewInfo = request.getResult();
            mReviewManager.launchReviewFlow(activity, reviewInfo)
                          .addOnCompleteListener(new OnCompleteListener<Void>() {
              @Override
              public void onComplete(Task<Void> flow) {
                // Cleared on any completion, successful or not, so a later call can try again.
                mRequestingReview = false;
              }
            });
          } else {
            mRequestingReview = false;
          }
        }
      });
    }
  }
    private ReviewManager mReviewManager = null;
    private boolean mRequestingReview = false;
}
