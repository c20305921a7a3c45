package com.evnezo.network

/**
 * Groups an assignment with its questions; answers default to an empty list.
 */
data class HumanReviewPayload(val assignment: HumanReviewAssignment, val questions: List<HumanReviewQuestion>, val answers: List<HumanReviewStoredAnswer> = emptyList())
