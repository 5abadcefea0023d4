/*
 * Runs a two-stage in-app rating prompt. Each run() call counts a launch, and once enough launches
 * and days have passed it makes a vote button visible through the view model; tapping the button
 * opens a three-choice dialog. Any answer to the first dialog is stored and then leads to a
 * feedback dialog. A positive answer to the second dialog starts the Play in-app review flow, and
 * the flow's outcome is written back. All progress lives in SystemRepository: the choices and
 * their timestamps, the launch count, the first-launch time and a cancel flag.
 */
package com.lanvaria.tornv2301860.services

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.data.DialogContent
import com.lanvaria.tornv2301860.data.ToolbarItem
import com.lanvaria.tornv2301860.db.shared.repository.SystemRepository
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.enums.ToolbarItems
import com.lanvaria.tornv2301860.model.AppViewModel
import com.lanvaria.tornv2301860.ui.theme.TornColors
import java.util.Calendar

/**
 * The app screen's [AppViewModel] shows the vote button and the prompts; the view-based screen has
 * no place for them and passes none, so there only the launch count and the choices are kept.
 */
@Suppress("MemberVisibilityCanBePrivate")
class VotingService(
    private val activity: Activity,
    private val appViewModel: AppViewModel? = null
) {
    private var dialog: AlertDialog? = null

    /**
     * Set asynchronously by the request in init. It stays null while that request is pending or if
     * it failed, and in either case launchMarket does nothing.
     */
    private var reviewInfo: ReviewInfo? = null
    private val systemRepository = SystemRepository(activity)
    /**
     * run() makes its decisions from this value, read once at construction, while every write goes
     * through systemRepository.
     */
    private val systemData = systemRepository.read()
    private val manager: ReviewManager = ReviewManagerFactory.create(activity)
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(activity)

    /**
     * One bundle is passed with every analytics event, and it holds only the userId put in init.
     */
    private val analyticsParams = Bundle()

    /**
     * Template for the toolbar button, hidden and disabled here; each show or hide copies it with
     * new visibility and a new trailing click lambda.
     */
    private val voteButton = ToolbarItem(
        type = ToolbarItems.VOTING,
        icon = R.drawable.ic_icon_01,
        isEnabled = false,
        isVisible = false,
        color = TornColors.red,
        onClick = {}
    )

    init {
        // Start request for In-App Reviews and get ReviewInfo object
        val request = manager.requestReviewFlow()
        // Only a successful task sets reviewInfo; a failure leaves it null without any retry.
        request.addOnCompleteListener { task: Task<ReviewInfo?> ->
            if (task.isSuccessful) reviewInfo = task.result
        }

        // Additional parameters for Analytics
        val userRepository = UserRepository(activity)
        val userId = userRepository.id
        analyticsParams.putInt("userId", userId)
    }

    /**
     * Does nothing once the cancel flag is set. With no first answer it counts launches and may
     * show the first button. After a POSITIVE first answer it may show the second button. Any
     * other first answer falls through the when and does nothing.
     */
    fun run() {
        if (systemData.isCanceledVoting) return

        when (systemData.firstChosenValue) {
            DEFAULT -> {
                // Launches are counted only while the first question is unanswered. For example, a
                // stored count of 2 becomes 3 here.
                val appLaunchCount = systemData.appLaunchCount + 1
                systemRepository.appLaunchCount = appLaunchCount

                // If it is the first launch - remember it
                val appFirstLaunchTimestamp = systemData.appFirstLaunchTimestamp
                // A timestamp equal to DEFAULT (0) means none has been recorded yet. That launch
                // stores the current time and never prompts, even if the count has already reached
                // LAUNCHES_UNTIL_PROMPT.
                if (appFirstLaunchTimestamp == DEFAULT.toLong()) {
                    systemRepository.appFirstLaunchTimestamp = System.currentTimeMillis()
                } else {
                    // If TORN has been launched at least [LAUNCHES_UNTIL_PROMPT] times
                    // Show the first confirmation alert
                    if (appLaunchCount < LAUNCHES_UNTIL_PROMPT ||
                        !isDateHasCome(appFirstLaunchTimestamp, DAYS_UNTIL_PROMPT)
                    ) return
                    // Reached only when the count is at least 3 and more than 3 days have passed
                    // since the first launch.
                    processFirstPrompt()
                }
            }

            POSITIVE -> {
                val secondChosenValue = systemData.secondChosenValue
                // An unanswered second step waits 14 days after the first answer. A NEUTRAL
                // ("later") answer waits 3 days after the stored second-vote time. A NEGATIVE or
                // POSITIVE second answer returns without showing anything.
                if (secondChosenValue == DEFAULT) {
                    if (!isDateHasCome(systemData.firstChosenTimestamp, DAYS_UNTIL_SECOND_PROMPT))
                        return
                } else if (secondChosenValue == NEUTRAL) {
                    if (!isDateHasCome(systemData.secondVotedTimestamp, DAYS_UNTIL_PROMPT))
                        return
                } else return
                processSecondPrompt()
            }
        }
    }

    /**
     * Adds daysToAdd calendar days to startDate and returns true only when now is strictly later.
     * For example, noon on day 1 plus 3 days is true only from just after noon on day 4.
     */
    private fun isDateHasCome(startDate: Long, daysToAdd: Int): Boolean {
        val cal1 = Calendar.getInstance()
        cal1.timeInMillis = startDate
        cal1.add(Calendar.DATE, daysToAdd)

        val cal2 = Calendar.getInstance()
        cal2.timeInMillis = System.currentTimeMillis()

        return cal2.after(cal1)
    }

    /**
     * Only has an effect when a view model was passed; on the view-based screen no button appears.
     */
    private fun processFirstPrompt() {
        appViewModel?.updateVoteButton(
            voteButton.copy(isVisible = true, isEnabled = true) { showVotingFirstStepAlert() }
        )
    }

    private fun processSecondPrompt() {
        appViewModel?.updateVoteButton(
            voteButton.copy(isVisible = true, isEnabled = true) { showVotingSecondStepAlert() }
        )
    }

    private fun hideButton() {
        appViewModel?.updateVoteButton(
            voteButton.copy(isVisible = false, isEnabled = false) {}
        )
    }

    /**
     * These public entry points show a button directly, skipping run()'s launch-count, date and
     * cancel checks.
     */
    fun showFirstButton() {
        processFirstPrompt()
    }

    fun showSecondButton() {
        processSecondPrompt()
    }

    // The first voting
    private fun showVotingFirstStepAlert() {
        // The event is logged before the dialog is requested, so it is logged even when there is
        // no view model to show it.
        firebaseAnalytics.logEvent("Rate_First_Step_Show_Popup", analyticsParams)

        appViewModel?.showTornDialog(
            DialogContent(
                header = activity.applicationContext.getString(R.string.vote_title),
                message = activity.applicationContext.getString(R.string.vote_first_message),
                positiveText = activity.applicationContext.getString(R.string.vote_first_button_positive),
                neutralText = activity.applicationContext.getString(R.string.vote_first_button_neutral),
                tertiaryText = activity.applicationContext.getString(R.string.vote_first_button_negative),
                positiveAction = { processVotingButtons(STEP_FIRST, POSITIVE) },
                neutralAction = { processVotingButtons(STEP_FIRST, NEUTRAL) },
                tertiaryAction = { processVotingButtons(STEP_FIRST, NEGATIVE) }
            )
        )
    }

    // Asking how you find Torn
    private fun showHowYouFindingTorn() {
        // The send action reads the text typed into the dialog from the view model's
        // tornDialogFeedback and mails it; the skip action only closes the dialog.
        firebaseAnalytics.logEvent("Rate_Feedback_Show", analyticsParams)

        appViewModel?.showTornDialog(
            DialogContent(
                header = activity.applicationContext.getString(R.string.improve_torn_header),
                hasFeedback = true,
                positiveText = activity.applicationContext.getString(R.string.improve_torn_send_feedback),
                neutralText = activity.applicationContext.getString(R.string.improve_torn_skip),
                feedbackHint = activity.applicationContext.getString(R.string.improve_torn_tell_us),
                positiveAction = {
                    firebaseAnalytics.logEvent("Rate_Feedback_Sent", analyticsParams)

                    val message = appViewModel?.tornDialogFeedback?.value
                    sendFeedback(message)
                    appViewModel?.hideTornDialog()
                },
                neutralAction = {
                    firebaseAnalytics.logEvent("Rate_Feedback_Sent", analyticsParams)

                    appViewModel?.hideTornDialog()
                }
            )
        )
    }

    /**
     * Builds a SENDTO intent to a fixed address, and text may be null. If no installed app
     * resolves the intent, nothing happens and no error is shown.
     */
    private fun sendFeedback(text: String?) {
        val feedbackEmail = "feedback@mail.example"
        val subject = "Torn's user Feedback"

        val intent = Intent(Intent.ACTION_SENDTO)
        // Together with SENDTO, a bare mailto: URI limits the choice to mail apps; the recipient
        // goes in EXTRA_EMAIL as an array.
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, listOf(feedbackEmail).toTypedArray())
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        }
    }

    // The second voting
    private fun showVotingSecondStepAlert() {
        firebaseAnalytics.logEvent("Rate_Second_Step_Show_Popup", analyticsParams)

        appViewModel?.showTornDialog(
            DialogContent(
                header = activity.applicationContext.getString(R.string.vote_title),
                message=activity.applicationContext.getString(R.string.vote_second_message),
                positiveText = activity.applicationContext.getString(R.string.vote_second_button_positive),
                neutralText = activity.applicationContext.getString(R.string.vote_second_button_neutral),
                tertiaryText = activity.applicationContext.getString(R.string.vote_second_button_negative),
                positiveAction = { processVotingButtons(STEP_SECOND, POSITIVE) },
                neutralAction = { processVotingButtons(STEP_SECOND, NEUTRAL) },
                tertiaryAction = { processVotingButtons(STEP_SECOND, NEGATIVE) }
            )
        )
    }

    // Thank you alert
    private fun showVotingThanksAlert() {
        // The thanks dialog's only action closes it.
        appViewModel?.showTornDialog(
            DialogContent(
                message = activity.applicationContext.getString(R.string.vote_thanks_message),
                positiveText = activity.applicationContext.getString(R.string.vote_thanks_button),
                positiveAction = { appViewModel?.hideTornDialog() }
            )
        )
    }

    /**
     * Closes the dialog before storing the answer. Step values other than STEP_FIRST and
     * STEP_SECOND are ignored.
     */
    private fun processVotingButtons(step: Int, value: Int) {
        appViewModel?.hideTornDialog()

        when (step) {
            STEP_FIRST -> setFirstStepData(value)
            STEP_SECOND -> setSecondStepData(value)
        }
    }

    /**
     * Every first answer records its value and time and hides the button. NEGATIVE and NEUTRAL set
     * the cancel flag, which stops run() for good. POSITIVE leaves the flag alone, so run() offers
     * the second step 14 days later. The feedback dialog follows in all three cases.
     */
    private fun setFirstStepData(value: Int) {
        systemRepository.firstChosenValue = value
        systemRepository.firstChosenTimestamp = System.currentTimeMillis()

        hideButton()

        when (value) {
            POSITIVE -> {
                firebaseAnalytics.logEvent("Rate_First_Step_Click_Great", analyticsParams)
            }
            NEGATIVE -> {
                systemRepository.isCanceledVoting = true
                firebaseAnalytics.logEvent("Rate_First_Step_Click_Terrible", analyticsParams)
            }
            NEUTRAL -> {
                systemRepository.isCanceledVoting = true
                firebaseAnalytics.logEvent("Rate_First_Step_Click_NotBad", analyticsParams)
            }
        }
        showHowYouFindingTorn()
    }

    /**
     * NEGATIVE sets the cancel flag and ends prompting. NEUTRAL clears the flag so run() can offer
     * the second step again 3 days later. POSITIVE does not hide the button here; launchMarket
     * hides it only when the review flow succeeds.
     */
    private fun setSecondStepData(value: Int) {
        systemRepository.secondChosenValue = value
        systemRepository.secondChosenTimestamp = System.currentTimeMillis()

        when (value) {
            POSITIVE -> {
                launchMarket()
                // Set right after the asynchronous review flow is started, before its outcome is
                // known. It is set even when launchMarket did nothing because reviewInfo was null.
                systemRepository.isCanceledVoting = true
                firebaseAnalytics.logEvent("Rate_Second_Step_Click_RateTorn", analyticsParams)
            }
            NEGATIVE -> {
                hideButton()
                systemRepository.isCanceledVoting = true
                firebaseAnalytics.logEvent("Rate_Second_Step_Click_Never", analyticsParams)
            }
            NEUTRAL -> {
                hideButton()
                systemRepository.isCanceledVoting = false
                firebaseAnalytics.logEvent("Rate_Second_Step_Click_Later", analyticsParams)
            }
        }
    }

    /**
     * Starts the review flow only if init's request produced a ReviewInfo. The outcome arrives
     * later in a listener that overwrites secondChosenValue.
     */
    private fun launchMarket() {
        if (reviewInfo != null) {
            firebaseAnalytics.logEvent("Rate_Review_Launch", analyticsParams)

            // reviewInfo is non-null here because of the check above.
            val flow = manager.launchReviewFlow(activity, reviewInfo!!)
            flow.addOnCompleteListener { task: Task<Void?> ->
                firebaseAnalytics.logEvent("Rate_Review_Show", analyticsParams)

                if (task.isSuccessful) {
                    hideButton()
                    systemRepository.secondChosenValue = POSITIVE
                    showVotingThanksAlert()
                    firebaseAnalytics.logEvent("Rate_Review_Success", analyticsParams)
                } else {
                    // On failure the second answer goes back to DEFAULT, which run() treats as not
                    // yet answered.
                    systemRepository.secondChosenValue = DEFAULT
                    firebaseAnalytics.logEvent("Rate_Review_Fail", analyticsParams)
                }
            }
        }
    }

    companion object {
        private const val TAG = "AppVoteService"

        /**
         * DEFAULT (0) marks both an unset choice and an unset timestamp.
         */
        private const val DEFAULT = 0

        private const val STEP_FIRST = 1
        private const val STEP_SECOND = 2

        /**
         * The same answer codes are used for both steps; the STEP codes overlap these numbers but
         * are passed as a separate argument.
         */
        private const val NEGATIVE = 1
        private const val NEUTRAL = 2
        private const val POSITIVE = 3

        /**
         * Thresholds used by run(): 3 launches and 3 days before the first prompt, then 14 days
         * after a positive first answer.
         */
        private const val LAUNCHES_UNTIL_PROMPT = 3
        private const val DAYS_UNTIL_PROMPT = 3
        private const val DAYS_UNTIL_SECOND_PROMPT = 14
    }
}
