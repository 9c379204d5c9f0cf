/*
 * Turns each host-pairing failure into a localized string through the given Context, with one
 * exhaustive when per failure type. Some strings are shared across types: the redeem limit and the
 * remove disconnect cases reuse the invite texts. UpdateRequired is matched by type because it
 * carries the names it reads.
 */
package com.pritevo.app.ui

import android.content.Context
import com.pritevo.app.R
import com.pritevo.app.net.HostInviteFailure
import com.pritevo.app.net.HostRedeemFailure
import com.pritevo.app.net.HostRemoveFailure

/**
 * Maps host-pairing failures to display strings.
 */

fun HostInviteFailure.message(ctx: Context): String = when (this) {
    HostInviteFailure.LimitReached -> ctx.getString(R.string.host_invite_err_limit)
    HostInviteFailure.RateLimited -> ctx.getString(R.string.host_invite_err_rate)
    HostInviteFailure.NotAllowed -> ctx.getString(R.string.host_invite_err_not_allowed)
    HostInviteFailure.Disconnected -> ctx.getString(R.string.host_invite_err_disconnected)
    HostInviteFailure.TryAgain -> ctx.getString(R.string.host_invite_err_try_again)
    is HostInviteFailure.UpdateRequired ->
        // An empty name list falls back to the "unknown" text.
        ctx.getString(
            R.string.host_invite_err_update_required,
            names.joinToString(", ").ifEmpty {
                // For example, names [] join to an empty string and are replaced by the unknown
                // text, while ["A", "B"] become "A, B".
                ctx.getString(R.string.host_invite_err_update_unknown)
            },
        )
    // Other maps to the generic invite text.
    HostInviteFailure.Other -> ctx.getString(R.string.host_invite_err_generic)
}

fun HostRedeemFailure.message(ctx: Context): String = when (this) {
    HostRedeemFailure.INVALID_CODE -> ctx.getString(R.string.host_join_err_invalid)
    // Shares the invite limit wording instead of a join-specific string.
    HostRedeemFailure.LIMIT_REACHED -> ctx.getString(R.string.host_invite_err_limit)
    HostRedeemFailure.RATE_LIMITED -> ctx.getString(R.string.host_join_err_rate)
    HostRedeemFailure.OTHER -> ctx.getString(R.string.host_join_err_generic)
}

fun HostRemoveFailure.message(ctx: Context): String = when (this) {
    HostRemoveFailure.NOT_ALLOWED -> ctx.getString(R.string.host_remove_err_not_allowed)
    HostRemoveFailure.NOT_FOUND -> ctx.getString(R.string.host_remove_err_not_found)
    // Reuses the invite disconnection string.
    HostRemoveFailure.DISCONNECTED -> ctx.getString(R.string.host_invite_err_disconnected)
    // OTHER falls back to the generic remove text.
    HostRemoveFailure.OTHER -> ctx.getString(R.string.host_remove_err_generic)
}
