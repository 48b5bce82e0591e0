/*
 * Result of an authentication probe with subscription state; error defaults to empty.
 */
package com.gallador.journalthis.auth

data class AuthSnapshot(
    val authenticated: Boolean,
    val hasSessionCookie: Boolean,
    val subscriptionBlocked: Boolean,
    val subscriptionDetail: String,
    val error: String = "",
)
