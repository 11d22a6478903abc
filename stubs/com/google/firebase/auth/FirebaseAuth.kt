// Stand-in for Firebase Auth (a sign-in service, not served): in-memory accounts kept by
// standin.SignInStandIn. Not the real SDK.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import standin.SignInStandIn

/** The session: signs in by email and password or by a Google credential. */
class FirebaseAuth private constructor() {
    val currentUser: FirebaseUser? get() = SignInStandIn.current

    fun signInWithEmailAndPassword(email: String, password: String): Task<FirebaseUser> {
        if ("@" !in email) return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        val account = SignInStandIn.accounts[email]
            ?: return fail("ERROR_USER_NOT_FOUND", "There is no user record for this email.")
        if (account.password != password) return fail("ERROR_WRONG_PASSWORD", "The password is invalid.")
        return signIn(account)
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<FirebaseUser> {
        if ("@" !in email) return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        if (password.length < 6) return fail("ERROR_WEAK_PASSWORD", "Password should be at least 6 characters.")
        if (email in SignInStandIn.accounts) {
            return fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use.")
        }
        val account = SignInStandIn.Account(email, password).apply { providers += "password" }
        SignInStandIn.accounts[email] = account
        return signIn(account)
    }

    /** Signs in the Google account the credential's id token was issued for, creating it when new. */
    fun signInWithCredential(credential: AuthCredential): Task<FirebaseUser> {
        val profile = SignInStandIn.googleTokens[credential.idToken]
            ?: return fail("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is invalid.")
        val account = SignInStandIn.accounts.getOrPut(profile.email) { SignInStandIn.Account(profile.email, null) }
        account.displayName = account.displayName ?: profile.name
        account.photoUrl = account.photoUrl ?: profile.photoUrl
        account.verified = true
        account.providers += "google.com"
        return signIn(account)
    }

    fun signOut() {
        SignInStandIn.current = null
    }

    private fun signIn(account: SignInStandIn.Account): Task<FirebaseUser> {
        val user = FirebaseUser(account)
        SignInStandIn.current = user
        return Tasks.forResult(user)
    }

    private fun fail(code: String, message: String): Task<FirebaseUser> =
        Tasks.forException(FirebaseAuthException(code, message))

    companion object {
        private val instance = FirebaseAuth()

        /** Fails with IllegalStateException while no default FirebaseApp exists. */
        @JvmStatic
        fun getInstance(): FirebaseAuth {
            FirebaseApp.getInstance()
            return instance
        }
    }
}

/** A failed auth call; [errorCode] is a token such as `ERROR_WRONG_PASSWORD`. */
class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

/** Proof of a sign-in with another provider. */
class AuthCredential internal constructor(val provider: String, val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential("google.com", idToken)
}
