package com.lanvaria.tornv2301860.data

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * What a TornDialog shows: title, message, optional feedback and number fields, a composable slot
 * and up to three buttons (positive, neutral, negative); a section with an empty title is left out.
 * The secondary constructors take the shapes the confirmation and voting dialogs are built in.
 */
class DialogContent(
    val title: String = "",
    val message: String = "",
    val feedback: Boolean = false,
    val feedbackLabel: String = "",
    val feedbackMinLength: Int = 0,
    val feedbackMaxLength: Int = 0,
    val enterNumber: Int? = 0,
    val iconResourceID: Int? = null,
    val content: @Composable () -> Unit = {},
    val positiveButtonTitle: String = "",
    val positiveButtonClick: () -> Unit = {},
    val positiveButtonIcon: Int? = null,
    val positiveButtonColor: Color = Color(0xFF29CC29),
    val positiveButtonBolded: Boolean = true,
    val positiveButtonFontSize: Int = 16,
    val neutralButtonTitle: String = "",
    val neutralButtonClick: () -> Unit = {},
    val neutralButtonIcon: Int? = null,
    val neutralButtonColor: Color = Color(0xFF6265ED),
    val neutralButtonBolded: Boolean = true,
    val neutralButtonFontSize: Int = 16,
    val negativeButtonTitle: String = "",
    val negativeButtonClick: () -> Unit = {},
    val negativeButtonIcon: Int? = null,
    val negativeButtonColor: Color = Color.Red,
    val negativeButtonBolded: Boolean = true,
    val negativeButtonFontSize: Int = 16,
) {
    /** A confirmation: [buttonConfirm] runs [onConfirmEvent], [buttonCancel] runs [onCancelEvent]. */
    constructor(
        title: String,
        text: String,
        buttonConfirm: String,
        onConfirmEvent: () -> Unit,
        onCancelEvent: () -> Unit,
        buttonCancel: String,
    ) : this(
        title = title,
        message = text,
        positiveButtonTitle = buttonConfirm,
        positiveButtonClick = onConfirmEvent,
        negativeButtonTitle = buttonCancel,
        negativeButtonClick = onCancelEvent,
    )

    /**
     * The voting shape: [positiveText], [neutralText] (the middle button) and [tertiaryText]
     * (the last one), and a feedback field hinted by [feedbackHint] when [hasFeedback].
     */
    constructor(
        header: String = "",
        message: String = "",
        positiveText: String = "",
        neutralText: String = "",
        tertiaryText: String = "",
        hasFeedback: Boolean = false,
        feedbackHint: String = "",
        positiveAction: () -> Unit = {},
        neutralAction: () -> Unit = {},
        tertiaryAction: () -> Unit = {},
    ) : this(
        title = header,
        message = message,
        feedback = hasFeedback,
        feedbackLabel = feedbackHint,
        positiveButtonTitle = positiveText,
        positiveButtonClick = positiveAction,
        neutralButtonTitle = neutralText,
        neutralButtonClick = neutralAction,
        negativeButtonTitle = tertiaryText,
        negativeButtonClick = tertiaryAction,
    )
}
