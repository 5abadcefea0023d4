/*
 * Completion callback for Play in-app review tasks that reports each result back to its
 * ReviewPrompt owner. Type 0 handles the review-info request and only stores the ReviewInfo on
 * success. Any other type handles the launched review flow, updating the vote button, the stored
 * second choice, the dialog and analytics.
 */
package app.core

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.data.DialogContent

class ReviewCompleteListener<T>
    (val owner: ReviewPrompt, val type: Int)
    : OnCompleteListener<T> {

    override fun onComplete(task: Task<T>) {
        when (type) {
            0 -> {
                if (task.isSuccessful) {
                    // Assumes a type-0 listener sits on a task whose result is a ReviewInfo; any
                    // other result type throws here.
                    val result = task.result as ReviewInfo
                    owner.reviewInfo = result
                }
            }
            else -> {
                owner.analytics.logEvent("Rate_Review_Show", owner.analyticsParams)
                if (task.isSuccessful) {
                    owner.resetVoteButton()
                    // 3 matches the rate choice of step 2 in ReviewPrompt.onVoteChosen; a failed
                    // flow resets it to 0 below.
                    owner.systemRepository.setSecondChosenValue(3)
                    owner.viewModel.showTornDialog(
                        DialogContent(
                            message = owner.activity.applicationContext.getString(R.string.review_rated_thankyou),
                            positiveText = owner.activity.applicationContext.getString(R.string.review_close),
                            positiveAction = RateDialogAction(owner, 3)
                        )
                    )
                    owner.analytics.logEvent("Rate_Review_Success", owner.analyticsParams)
                } else {
                    owner.systemRepository.setSecondChosenValue(0)
                    owner.analytics.logEvent("Rate_Review_Fail", owner.analyticsParams)
                }
            }
        }
    }

}
