/*
 * Runs a two-step in-app rating flow tied to a vote button in the toolbar. Construction starts the
 * Play review-info request and stores the user id for analytics, and enableVoteButton shows the
 * button, whose click runs RateDialogAction with code 4. onVoteChosen receives both steps: it
 * records the choice and time in SystemRepository and logs analytics. It then either opens the
 * feedback dialog or handles the never, later and rate answers, the last launching the Play review
 * flow whose result ReviewCompleteListener handles. isReviewDelayElapsed compares a stored
 * timestamp plus a delay in days with the current time.
 */
package app.core

import android.app.Activity
import android.os.Bundle
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.data.DialogContent
import com.lanvaria.tornv2301860.data.ToolbarItem
import com.lanvaria.tornv2301860.db.shared.data.SystemData
import com.lanvaria.tornv2301860.db.shared.repository.SystemRepository
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.model.AppViewModel
import java.util.Calendar
import app.theme.TornColors
import ui.VisibilityTarget

class ReviewPrompt(val activity: Activity, val viewModel: AppViewModel) {

    val systemRepository = SystemRepository(activity)
    val systemData: SystemData = systemRepository.read()
    val reviewManager: ReviewManager = ReviewManagerFactory.create(activity)
    /**
     * Stays null until the request started in init succeeds. While it is null, step 2's rate
     * choice skips the review launch.
     */
    var reviewInfo: ReviewInfo? = null
    val analytics = FirebaseAnalytics.getInstance(activity)
    /**
     * One bundle shared by every analytics event here and in ReviewCompleteListener, holding only
     * the user id.
     */
    val analyticsParams = Bundle()
    /**
     * Template that starts hidden and disabled; the copies below change only enabled, visible and
     * onClick.
     */
    val voteToolbarItem = ToolbarItem(VisibilityTarget.VOTING, R.drawable.ic_vote, false, false,
        TornColors.voteColor, {})

    init {
        // Runs asynchronously at construction, and listener type 0 stores the result in
        // reviewInfo.
        reviewManager.requestReviewFlow()
            .addOnCompleteListener( ReviewCompleteListener(this, 0))
        analyticsParams.putInt("userId", UserRepository(activity).id)
    }


    fun resetVoteButton() {
        viewModel.updateVoteButton(voteToolbarItem.copy(enabled = false, visible = false, onClick = {}))
    }

    fun enableVoteButton() {
        viewModel.updateVoteButton(voteToolbarItem.copy(enabled = true, visible = true,
            onClick = RateDialogAction(this, 4)))
    }

    // step 1 is the first rating dialog, step 2 the follow-up dialog
    fun onVoteChosen(step: Int, choice: Int) {
        // Closes whichever dialog delivered the choice before either step records it or shows a
        // new one.
        viewModel.hideTornDialog()
        when (step) {
            1 -> {
                systemRepository.setFirstChosenValue(choice)
                systemRepository.setFirstChosenTimestamp(System.currentTimeMillis())
                resetVoteButton()
                // Choices 1 and 2 mark voting canceled and 3 does not. Any other value only skips
                // the click event, and the feedback dialog is shown for every choice.
                when (choice) {
                    1 -> { systemRepository.setCanceledVoting(true); analytics.logEvent("Rate_First_Step_Click_Terrible", analyticsParams) }
                    2 -> { systemRepository.setCanceledVoting(true); analytics.logEvent("Rate_First_Step_Click_NotBad", analyticsParams) }
                    3 -> analytics.logEvent("Rate_First_Step_Click_Great", analyticsParams)
                }
                analytics.logEvent("Rate_Feedback_Show", analyticsParams)
                viewModel.showTornDialog(
                    DialogContent(
                        title = activity.applicationContext.getString(R.string.review_feedback_title),
                        description = activity.applicationContext.getString(R.string.review_feedback_description),
                        positiveText = activity.applicationContext.getString(R.string.review_feedback_description_positive),
                        neutralText = activity.applicationContext.getString(R.string.review_feedback_description_negative),
                        positiveAction = RateDialogAction(this, 1),
                        neutralAction = RateDialogAction(this, 2),
                        cancelable = true
                    )
                )
            }
            2 -> {
                systemRepository.setSecondChosenValue(choice)
                systemRepository.setSecondChosenTimestamp(System.currentTimeMillis())
                // Never and later both hide the vote button and differ only in the canceled flag.
                // The rate choice leaves the button to ReviewCompleteListener, which hides it
                // after a successful flow.
                when (choice) {
                    1 -> { resetVoteButton(); systemRepository.setCanceledVoting(true); analytics.logEvent("Rate_Second_Step_Click_Never", analyticsParams) }
                    2 -> { resetVoteButton(); systemRepository.setCanceledVoting(false); analytics.logEvent("Rate_Second_Step_Click_Later", analyticsParams) }
                    3 -> {
                        if (reviewInfo != null) {
                            analytics.logEvent("Rate_Review_Launch", analyticsParams)
                            reviewManager.launchReviewFlow(activity, reviewInfo!!)
                                .addOnCompleteListener( ReviewCompleteListener(this, 1))
                        }
                        // Set even when reviewInfo is null and no review is launched.
                        systemRepository.setCanceledVoting(true)
                        analytics.logEvent("Rate_Second_Step_Click_RateTorn", analyticsParams)
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Adds the delay in days to the timestamp through Calendar and returns true only when now
         * is strictly later. For example, a timestamp at 09:00 with a delay of 2 gives true from
         * just after 09:00 two days later.
         */
        @JvmStatic
        fun isReviewDelayElapsed(delayInDays: Int, timestamp: Long) : Boolean {
            val date = Calendar.getInstance()
            date.timeInMillis = timestamp
            date.add(Calendar.DAY_OF_MONTH, delayInDays)
            val now = Calendar.getInstance()
            now.timeInMillis = System.currentTimeMillis()
            return now.after(date)
        }

    }

}
