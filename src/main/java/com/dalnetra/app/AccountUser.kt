package com.dalnetra.app

/** Small pure description of the signed-in user, independent of Firebase. */
data class AccountUser(
    val email: String,
    val displayName: String? = null,
    val photoUrl: String? = null,
    val emailVerified: Boolean = false,
    val providers: Set<String> = emptySet(),
) {
    /**
     * Exact, case-sensitive match on the provider id "password".
     */
    val hasPasswordProvider: Boolean get() = providers.contains("password")
}
