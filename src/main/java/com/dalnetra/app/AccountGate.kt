/*
 * Derives one of four account states from whether Firebase is configured and who is signed in,
 * then maps a state to localized title and body text and to whether the sign-in controls are
 * enabled.
 */
package com.dalnetra.app

/**
 * Pure account-screen state logic.
 */
object AccountGate {
    fun state(firebaseConfigured: Boolean, user: AccountUser?): AccountState {
        if (!firebaseConfigured) return AccountState.NOT_CONFIGURED
        if (user == null) return AccountState.SIGNED_OUT
        // Verification is demanded only of password accounts or of users with no recorded
        // provider, so an unverified user with providers {"phone"} still counts as signed in.
        if (!user.emailVerified && (user.hasPasswordProvider || user.providers.isEmpty())) {
            return AccountState.VERIFY_EMAIL
        }
        return AccountState.SIGNED_IN
    }

    fun stateTitle(state: AccountState, lang: String = "en"): String = when (state) {
        AccountState.NOT_CONFIGURED -> I18n.str(lang, "account_not_configured_title")
        AccountState.SIGNED_OUT -> I18n.str(lang, "account_signed_out_title")
        AccountState.VERIFY_EMAIL -> I18n.str(lang, "account_verify_title")
        AccountState.SIGNED_IN -> I18n.str(lang, "account_signed_in_title")
    }

    fun stateBody(
        state: AccountState,
        user: AccountUser?,
        lang: String = "en",
    ): String = when (state) {
        AccountState.NOT_CONFIGURED -> I18n.str(lang, "account_not_configured_body")
        AccountState.SIGNED_OUT -> I18n.str(lang, "account_signed_out_body")
        // The %s in the localized text becomes the user's email, or nothing when user is null.
        AccountState.VERIFY_EMAIL -> I18n.str(
            lang,
            "account_verify_body",
        ).replace("%s", user?.email.orEmpty())
        AccountState.SIGNED_IN -> I18n.str(
            lang,
            "account_signed_in_body",
        ).replace("%s", user?.email.orEmpty())
    }

    fun controlsEnabled(state: AccountState): Boolean = state == AccountState.SIGNED_OUT
}
