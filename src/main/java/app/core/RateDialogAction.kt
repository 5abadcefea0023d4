/*
 * Drives a two-stage rating dialog through no-argument callbacks. Each instance is fixed to one
 * step number, and invoke() acts on that step using the owner's analytics, view model and
 * activity. Steps 0 and 4 show a popup whose three buttons are wired to new instances for steps
 * 8–10 and 5–7. Those button steps report a choice through owner.onVoteChosen. Steps 1–3 close the
 * dialog, and step 1 also hands the typed feedback to a mail app.
 */
package app.core

import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.data.DialogContent

/**
 * Implementing Function0<Unit> lets an instance be passed wherever a plain () -> Unit callback is
 * expected, which is how it is handed to DialogContent below.
 */
internal class RateDialogAction(
    private val owner: ReviewPrompt,
    private val step: Int
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        when (step) {
            0 -> {
                owner.analytics.logEvent("Rate_First_Step_Show_Popup", owner.analyticsParams)
                // The three actions are given in the same order as the left, second and right
                // labels, so those buttons lead to steps 8, 9 and 10.
                owner.viewModel.showTornDialog(
                    DialogContent(
                        owner.activity.applicationContext.getString(R.string.rate_dialog_header),
                        owner.activity.applicationContext.getString(R.string.rate_dialog_emote),
                        owner.activity.applicationContext.getString(R.string.rate_dialog_btn_left1),
                        owner.activity.applicationContext.getString(R.string.rate_dialog_btn_second1),
                        owner.activity.applicationContext.getString(R.string.rate_dialog_btn_right1),
                        RateDialogAction(owner, 8),
                        RateDialogAction(owner, 9),
                        RateDialogAction(owner, 10)
                    )
                )
            }

            1 -> {
                owner.analytics.logEvent("Rate_Feedback_Sent", owner.analyticsParams)
                // Reads whatever feedback text the view model holds at the moment of the tap; a
                // null value is still put into EXTRA_TEXT.
                val message: String? = owner.viewModel.tornDialogFeedback.value
                val intent = android.content.Intent(android.content.Intent.ACTION_SENDTO)
                intent.data = android.net.Uri.parse("mailto:")
                intent.putExtra(
                    android.content.Intent.EXTRA_EMAIL,
                    listOf("feedback@mail.example").toTypedArray()
                )
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Game's user Feedback")
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message)
                // Starting the activity only when some app resolves the mailto intent avoids an
                // ActivityNotFoundException on devices without a mail app; the dialog is hidden
                // either way.
                if (intent.resolveActivity(owner.activity.packageManager) != null) {
                    owner.activity.startActivity(intent)
                }
                owner.viewModel.hideTornDialog()
            }

            2 -> {
                owner.analytics.logEvent("Rate_Feedback_Sent", owner.analyticsParams)
                owner.viewModel.hideTornDialog()
            }

            3 -> owner.viewModel.hideTornDialog()
            4 -> {
                owner.analytics.logEvent("Rate_Second_Step_Show_Popup", owner.analyticsParams)
                // As in step 0, the actions follow the label order, so the left, second and right
                // buttons lead to steps 5, 6 and 7.
                owner.viewModel.showTornDialog(
                    DialogContent(
                        owner.activity.applicationContext.getString(R.string.rate_dialog_header),
                        owner.activity.applicationContext.getString(R.string.rate_dialog_bigger2),
                        owner.activity.applicationContext.getString(R.string.rate_dialog_btn_left2),
                        owner.activity.applicationContext.getString(R.string.rate_dialog_btn_second2),
                        owner.activity.applicationContext.getString(R.string.rate_dialog_btn_right2),
                        RateDialogAction(owner, 5),
                        RateDialogAction(owner, 6),
                        RateDialogAction(owner, 7)
                    )
                )
            }

            5 -> {
                // In the second stage the left button reports 3, the second 2 and the right 1,
                // mirroring steps 8–10 for stage 1.
                owner.onVoteChosen(2, 3)
            }

            6 -> {
                owner.onVoteChosen(2, 2)
            }

            7 -> {
                owner.onVoteChosen(2, 1)
            }

            8 -> {
                owner.onVoteChosen(1, 3)
            }

            9 -> {
                owner.onVoteChosen(1, 2)
            }

            else -> {
                // Reached by step 10 and by any step number not listed above; all of these count
                // as first-stage choice 1.
                owner.onVoteChosen(1, 1)
            }
        }
    }
}
