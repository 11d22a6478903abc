// Stand-in for Firebase Auth and Google Sign-In (sign-in services, not served): the in-memory account
// store both share, and the steps a run takes in the user's place. Not the real SDK.
package standin

import android.content.Intent
import com.google.firebase.auth.FirebaseUser
import java.util.UUID

object SignInStandIn {
    /** Action of the Google account chooser's intent. */
    const val CHOOSER_ACTION = "standin.signin.CHOOSE_GOOGLE_ACCOUNT"

    /** One stored account; [password] is null for an account made through Google. */
    class Account(val email: String, var password: String?) {
        var displayName: String? = null
        var photoUrl: String? = null
        var verified = false
        val providers = linkedSetOf<String>()
    }

    /** A Google account picked in the chooser, kept under the id token it was given. */
    class GoogleProfile(val email: String, val name: String?, val photoUrl: String?)

    internal val accounts = mutableMapOf<String, Account>()
    internal val googleTokens = mutableMapOf<String, GoogleProfile>()
    internal var current: FirebaseUser? = null

    /** Addresses a verification mail was sent to, oldest first. */
    val mails = mutableListOf<String>()

    /** The user opens the verification mail sent to [email] and follows its link; false when none was sent. */
    fun followMail(email: String): Boolean {
        if (email !in mails) return false
        accounts[email]?.verified = true
        return true
    }

    /** The result data the Google account chooser returns once the user picks this account. */
    fun chooserResult(email: String, name: String?, photoUrl: String?): Intent =
        Intent().putExtra("email", email).putExtra("name", name).putExtra("photoUrl", photoUrl)

    internal fun issueToken(profile: GoogleProfile): String {
        val token = "standin-" + UUID.randomUUID()
        googleTokens[token] = profile
        return token
    }

    /** Forgets every account, mail, token and the session (for tests). */
    fun reset() {
        accounts.clear(); googleTokens.clear(); mails.clear(); current = null
    }
}
