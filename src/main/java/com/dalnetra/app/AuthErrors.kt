package com.dalnetra.app

/**
 * Turns a Firebase Auth failure into a short, user-readable message.
 *
 * Firebase throws [com.google.firebase.auth.FirebaseAuthException] whose
 * errorCode is a token such as `ERROR_WRONG_PASSWORD`; the mapping keys off
 * that code.
 *
 * This object returns **string keys** instead of literal English, so the
 * screens can resolve them in the active language.
 *
 * [describe] returns literal English text for the Settings status diagnostic.
 *
 * [keyForCode] keys off plain strings, so it needs no Firebase types.
 */
object AuthErrors {

    /** Keys used by the login/signup screens. */
    const val NETWORK = "auth_err_network"
    const val CANCELLED = "auth_err_cancelled"
    const val GOOGLE_FAILED = "auth_err_google"
    /** keyForCode's fallback for an unknown code, as NETWORK is its key for ERROR_NETWORK_REQUEST_FAILED. */
    const val GENERIC = "auth_err_generic"

    /**
     * Map a Firebase error code (e.g. `ERROR_WRONG_PASSWORD`) to a
     * user-readable string KEY. Unknown codes fall back to a generic message
     * rather than leaking raw SDK text.
     */
    fun keyForCode(code: String?): String = when (code) {
        "ERROR_INVALID_EMAIL", "ERROR_INVALID_EMAIL_ADDRESS" -> "auth_err_invalid_email"
        "ERROR_WRONG_PASSWORD", "ERROR_INVALID_LOGIN_CREDENTIALS", "ERROR_INVALID_CREDENTIAL" ->
            "auth_err_wrong_password"
        "ERROR_USER_NOT_FOUND" -> "auth_err_no_account"
        "ERROR_EMAIL_ALREADY_IN_USE" -> "auth_err_email_in_use"
        "ERROR_WEAK_PASSWORD" -> "auth_err_weak_password"
        "ERROR_TOO_MANY_REQUESTS" -> "auth_err_too_many"
        "ERROR_USER_DISABLED" -> "auth_err_disabled"
        "ERROR_OPERATION_NOT_ALLOWED" -> "auth_err_not_allowed"
        "ERROR_NETWORK_REQUEST_FAILED" -> NETWORK
        "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL" -> "auth_err_diff_credential"
        else -> GENERIC
    }

    /**
     * A short one-liner describing a failure for the Settings diagnostic line
     * (e.g. `"FirebaseAuthException: ERROR_INVALID_CLIENT"`,
     * `"ApiException: SIGN_IN_FAILED (10)"`). The message part is cut to 120
     * characters so it fits a single status line.
     */
    fun describe(
        className: String?,
        message: String?,
        firebaseCode: String?,
        apiStatusName: String?,
        apiStatusCode: Int?,
    ): String = when {
        // A FirebaseAuthException carrying an error code.
        !firebaseCode.isNullOrBlank() -> "FirebaseAuthException: $firebaseCode"
        // A Google Sign-In ApiException carrying a named or numeric status.
        apiStatusCode != null -> {
            // A blank status name counts as absent, which gives "ApiException: status 10" instead
            // of an empty name before the code.
            val name = apiStatusName?.takeIf { it.isNotBlank() }
            if (name != null) "ApiException: $name ($apiStatusCode)"
            else "ApiException: status $apiStatusCode"
        }
        else -> {
            // A null or blank class name falls back to "Exception", so the line never starts with
            // ": ".
            val cls = className?.takeIf { it.isNotBlank() } ?: "Exception"
            // A message that trims to nothing is dropped, leaving only the class name, e.g.
            // "IOException".
            val msg = message?.trim()?.takeIf { it.isNotEmpty() }?.let {
                // A 200-character message keeps its first 120 characters plus "…", 121 in all.
                // Shorter ones pass unchanged.
                if (it.length > 120) it.substring(0, 120) + "…" else it
            }
            if (msg != null) "$cls: $msg" else cls
        }
    }
}
