/*
 * Stand-in for the factory of Play's in-app review (review, which needs Google Play; the library's own
 * factory is left out of the build): it hands out the library's own FakeReviewManager, whose review
 * flow shows no card and completes at once, as Play's does once its card is closed.
 */
package com.google.android.play.core.review

import android.content.Context
import com.google.android.play.core.review.testing.FakeReviewManager

object ReviewManagerFactory {
    @JvmStatic
    fun create(context: Context): ReviewManager = FakeReviewManager(context)
}
