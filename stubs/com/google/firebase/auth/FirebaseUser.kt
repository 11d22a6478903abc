// Stand-in for Firebase Auth's user (a sign-in service, not served): a view of an in-memory account
// of standin.SignInStandIn. Not the real SDK.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import standin.SignInStandIn

/** One sign-in provider linked to a user. */
class UserInfo(val providerId: String)

/** The signed-in user; [isEmailVerified] is as of sign-in or the last [reload]. */
class FirebaseUser internal constructor(private val account: SignInStandIn.Account) {
    val email: String? get() = account.email
    val displayName: String? get() = account.displayName
    val photoUrl: Uri? get() = account.photoUrl?.let { Uri.parse(it) }
    var isEmailVerified: Boolean = account.verified
        private set
    val providerData: List<UserInfo> get() = account.providers.map { UserInfo(it) }

    /** Records a verification mail to the account's address. */
    fun sendEmailVerification(): Task<Void> {
        SignInStandIn.mails += account.email
        return Tasks.forResult(null)
    }

    /** Refreshes the user from the account store. */
    fun reload(): Task<Void> {
        isEmailVerified = account.verified
        return Tasks.forResult(null)
    }
}
