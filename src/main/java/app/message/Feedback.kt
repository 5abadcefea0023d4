/*
 * Immutable value that pairs a feedback id and rating with an optional comment.
 */
package app.message

import app.diagnostics.FeedbackRating

internal data class Feedback(val id: Long, val rating: FeedbackRating, val comment: String?)
