// Stand-in for Google Sign-In (a sign-in service that needs Google Play services, not served): the
// account chooser's intent and its result, read through standin.SignInStandIn. Not the real SDK.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import standin.SignInStandIn

object GoogleSignIn {
    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient = GoogleSignInClient()

    /** The account picked in the chooser, or ApiException(SIGN_IN_CANCELLED) when it returned no data. */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra("email")
            ?: return Tasks.forException(ApiException(Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)))
        val profile = SignInStandIn.GoogleProfile(email, data.getStringExtra("name"), data.getStringExtra("photoUrl"))
        return Tasks.forResult(GoogleSignInAccount(
            SignInStandIn.issueToken(profile), email, profile.name, profile.photoUrl?.let { Uri.parse(it) }))
    }
}

/** What the sign-in asks for; the stand-in's chooser always gives email, profile and id token. */
class GoogleSignInOptions private constructor() {
    @Suppress("UNUSED_PARAMETER")
    class Builder(from: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String) = this
        fun requestEmail() = this
        fun build() = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInClient internal constructor() {
    /** The account chooser's intent. */
    val signInIntent: Intent get() = Intent(SignInStandIn.CHOOSER_ACTION)

    fun signOut(): Task<Void> = Tasks.forResult(null)
}

class GoogleSignInAccount internal constructor(
    val idToken: String?,
    val email: String?,
    val displayName: String?,
    val photoUrl: Uri?,
)

object GoogleSignInStatusCodes {
    const val SIGN_IN_CANCELLED = 12501

    @JvmStatic
    fun getStatusCodeString(code: Int): String =
        if (code == SIGN_IN_CANCELLED) "SIGN_IN_CANCELLED" else CommonStatusCodes.getStatusCodeString(code)
}
