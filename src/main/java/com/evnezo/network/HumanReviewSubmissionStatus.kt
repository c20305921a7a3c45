package com.evnezo.network

/**
 * Readable form of a review submission status as the server sends it: underscores become spaces
 * and the first letter is capitalised, so "client_rejected" shows as "Client rejected". An unknown
 * status is shown the same way.
 */
fun mnSubmissionStatusLabel(status: String): String = status.replace('_', ' ').replaceFirstChar { it.uppercase() }
