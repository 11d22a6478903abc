package com.dalnetra.app

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.GoogleAuthProvider
import java.net.URL
import kotlin.concurrent.thread

/**
 * Account page.
 *
 * The screen state is resolved from the current auth configuration and
 * session through [AuthService] and [AccountGate].
 *
 * Two sign-in doors:
 *  - Google: classic `startActivityForResult` + `google-signin`. The returned
 *    ID token is exchanged for a Firebase session via
 *    `GoogleAuthProvider.getCredential`.
 *  - Email + password: one form that branches on the error code. It signs in
 *    first, and only when the provider reports that the account does not
 *    exist is the account created. A created account immediately gets a
 *    verification email and an "account created" note.
 *
 * Every sign-in/verify call is wrapped in try/catch(Throwable) and funnelled
 * through [showError]. User-visible strings resolve through [I18n] with the
 * per-app language.
 */
class AccountActivity : BaseActivity() {

    companion object {
        /**
         * Identifies the Google result in onActivityResult.
         */
        private const val RC_GOOGLE = 1101
    }

    // Views bound in onCreate.
    private lateinit var tvStateTitle: TextView; private lateinit var tvStateName: TextView
    private lateinit var tvStateBody: TextView; private lateinit var tvStatus: TextView
    private lateinit var ivPhoto: ImageView
    private lateinit var btnGoogle: Button; private lateinit var btnEmail: Button
    private lateinit var btnResend: Button; private lateinit var btnCheckVerified: Button
    private lateinit var btnSignOut: Button
    private lateinit var tvOrEmail: TextView
    private lateinit var etEmail: EditText; private lateinit var etPassword: EditText

    /** App-language override read at create. */
    private var lang: String = "en"

    /** True while a flow is in flight. */
    private var busy: Boolean = false

    /** One-shot note from the last successful operation ("account created",
     * "verification email sent", "still not verified"). */
    private var pendingStatus: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        fixBackArrow()
        NavChrome.attach(this, null)
        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }
        lang = Prefs.appLang(this)

        tvStateTitle = findViewById(R.id.tvStateTitle)
        tvStateName = findViewById(R.id.tvStateName)
        tvStateBody = findViewById(R.id.tvStateBody)
        tvStatus = findViewById(R.id.tvStatus)
        ivPhoto = findViewById(R.id.ivPhoto)
        btnGoogle = findViewById(R.id.btnGoogle)
        btnEmail = findViewById(R.id.btnEmail)
        btnResend = findViewById(R.id.btnResend)
        btnCheckVerified = findViewById(R.id.btnCheckVerified)
        btnSignOut = findViewById(R.id.btnSignOut)
        tvOrEmail = findViewById(R.id.tvOrEmail)
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)

        btnGoogle.setOnClickListener { startGoogleSignIn() }
        btnEmail.setOnClickListener { startEmailFlow() }
        btnResend.setOnClickListener { resendVerification() }
        btnCheckVerified.setOnClickListener { checkVerified() }
        // Sign out clears both Firebase and the Google client, so the Google
        // door shows the account chooser again.
        btnSignOut.setOnClickListener {
            try {
                AuthService.signOut()
                try {
                    // The Google sign-out is fire-and-forget. Its failure is ignored so that the
                    // Firebase sign-out still takes effect.
                    GoogleSignIn.getClient(this,
                        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()
                    ).signOut()
                } catch (_: Throwable) {}
                // The password is cleared so it is not left in the form for the next sign-in.
                etPassword.text.clear()
                pendingStatus = null
                render()
            } catch (t: Throwable) {
                showError(t)
            }
        }
        // Init runs before the first render because render asks AuthService whether it is
        // configured.
        AuthService.ensureInit(this)
        render()
    }

    /**
     * Resolve state from the current config + session and paint the screen.
     */
    private fun render() {
        val configured = AuthService.isConfigured(this)
        val user = if (configured) AuthService.currentUser() else null
        val state = AccountGate.state(configured, user)

        tvStateTitle.text = AccountGate.stateTitle(state, lang)
        tvStateBody.text = AccountGate.stateBody(state, user, lang)

        // The name is shown only when signed in and not blank. An unverified account never shows
        // its name or photo.
        val name = user?.displayName?.takeIf { it.isNotBlank() && state == AccountState.SIGNED_IN }
        tvStateName.text = name ?: ""
        tvStateName.visibility = if (name != null) View.VISIBLE else View.GONE

        val photo = user?.photoUrl?.takeIf { state == AccountState.SIGNED_IN }
        ivPhoto.visibility = if (photo != null) View.VISIBLE else View.GONE
        if (photo != null) loadPhoto(photo) else ivPhoto.setImageDrawable(null)

        // A missing configuration still shows the sign-in form. Whether it can be used is decided
        // by controlsEnabled.
        val signedOut = state == AccountState.SIGNED_OUT || state == AccountState.NOT_CONFIGURED
        listOf<View>(btnGoogle, tvOrEmail, etEmail, etPassword, btnEmail)
            .forEach { it.visibility = if (signedOut) View.VISIBLE else View.GONE }
        btnResend.visibility = if (state == AccountState.VERIFY_EMAIL) View.VISIBLE else View.GONE
        btnCheckVerified.visibility = if (state == AccountState.VERIFY_EMAIL) View.VISIBLE else View.GONE
        btnSignOut.visibility = if (state == AccountState.SIGNED_IN ||
            state == AccountState.VERIFY_EMAIL) View.VISIBLE else View.GONE

        // Whether the sign-in controls are enabled comes from AccountGate.
        val enabled = AccountGate.controlsEnabled(state)
        listOf<View>(btnGoogle, btnEmail, etEmail, etPassword).forEach {
            it.isEnabled = enabled
            it.alpha = if (enabled) 1f else 0.45f
        }
        // In NOT_CONFIGURED both doors get a toast handler in place of the handlers set in
        // onCreate, and render never sets those back within this activity.
        if (state == AccountState.NOT_CONFIGURED) {
            val note: (View?) -> Unit = {
                Toast.makeText(this, getString(R.string.account_toast), Toast.LENGTH_LONG).show()
            }
            btnGoogle.setOnClickListener(note)
            btnEmail.setOnClickListener(note)
        }

        // A status set by setBusy stays visible while a flow is running; otherwise, with no
        // pending note, the next render hides it, including any error text from showError.
        pendingStatus?.let { tvStatus.text = it; tvStatus.visibility = View.VISIBLE }
            ?: run { if (tvStatus.visibility == View.VISIBLE && !busy) tvStatus.visibility = View.GONE }
    }

    private fun setBusy(value: Boolean, message: String? = null) {
        busy = value
        listOf<View>(btnGoogle, btnEmail, btnResend, btnCheckVerified, btnSignOut)
            .forEach { it.isEnabled = !value; it.alpha = if (value) 0.45f else 1f }
        if (message != null) { tvStatus.text = message; tvStatus.visibility = View.VISIBLE }
    }

    /** Log + explain the failure in the status line; if updating the screen
     * itself throws, fall back to a toast. */
    private fun showError(t: Throwable) {
        Log.w("RecipeBook.Account", "auth failure", t)
        try {
            // Clearing busy and pendingStatus keeps the error text from being overwritten by a
            // stale success note.
            setBusy(false)
            pendingStatus = null
            tvStatus.text = I18n.str(lang, AuthService.messageKeyFor(t)) +
                "\nSign-in problem: " + AuthService.describeError(t)
            tvStatus.visibility = View.VISIBLE
        } catch (_: Throwable) {
            try {
                Toast.makeText(this, "Sign-in problem: " + AuthService.describeError(t),
                    Toast.LENGTH_LONG).show()
            } catch (_: Throwable) {}
        }
    }

    /** Profile photo off the main thread; results for a photo URL that is no
     * longer the current user's are dropped. A failed load leaves the avatar empty. */
    private fun loadPhoto(url: String) {
        ivPhoto.setImageDrawable(null)
        thread {
            val bitmap = try {
                // decodeStream yields null for undecodable data. Then nothing is posted, and the
                // avatar stays cleared by the line above.
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (_: Throwable) { null }
            if (bitmap != null) runOnUiThread {
                // The bitmap is applied only if the current user's photo URL still equals the one
                // requested, so a sign-out or account switch during the download does not show a
                // stale avatar.
                if (AuthService.currentUser()?.photoUrl == url) ivPhoto.setImageBitmap(bitmap)
            }
        }
    }

    // ── Google: classic startActivityForResult ──────────────────────────────

    private fun startGoogleSignIn() {
        try {
            val clientId = AuthService.webClientId(this)
            if (clientId.isEmpty()) {
                tvStatus.text = I18n.str(lang, AuthErrors.GOOGLE_FAILED)
                tvStatus.visibility = View.VISIBLE
                return
            }
            setBusy(true, I18n.str(lang, "account_working"))
            // Sign out first so the account chooser shows; the sign-in intent
            // is launched only once that sign-out has completed.
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .requestEmail()
                .build()
            val googleClient = GoogleSignIn.getClient(this, gso)
            // The chooser intent is launched only after the Google sign-out completes. Launching
            // earlier could silently reuse the last account.
            googleClient.signOut().addOnCompleteListener {
                try {
                    // The activity may be gone by the time sign-out completes. Busy is cleared and
                    // nothing is launched.
                    if (isFinishing || isDestroyed) { setBusy(false); return@addOnCompleteListener }
                    @Suppress("DEPRECATION")
                    startActivityForResult(googleClient.signInIntent, RC_GOOGLE)
                } catch (t: Throwable) { showError(t) }
            }
        } catch (t: Throwable) {
            showError(t)
        }
    }

    @Deprecated("Classic result flow, consistent with the rest of the app")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are ignored here and handled by super.
        if (requestCode != RC_GOOGLE) return
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        // The whole body is guarded, not just the parse: it also runs the
        // credential exchange and the Firebase sign-in.
        try {
            val account = task.getResult(ApiException::class.java)
            val idToken = account.idToken
            // An empty token cannot be exchanged for a Firebase credential, so the Google error is
            // shown instead.
            if (idToken.isNullOrEmpty()) {
                setBusy(false)
                tvStatus.text = I18n.str(lang, AuthErrors.GOOGLE_FAILED)
                tvStatus.visibility = View.VISIBLE
                return
            }
            // showError also clears the busy state, though none was set yet at this point.
            val auth = AuthService.authOrNull() ?: run { showError(Exception("auth unavailable")); return }
            // Only the ID token is passed; the access token is null.
            val credential = GoogleAuthProvider.getCredential(idToken, null)
            // Activity-scoped listener: it is removed when the activity stops, so the callback
            // does not touch views of a stopped screen.
            auth.signInWithCredential(credential).addOnCompleteListener(this) { authTask ->
                try {
                    setBusy(false)
                    if (authTask.isSuccessful) { pendingStatus = null; render() }
                    else showError(authTask.exception ?: Exception("sign-in failed"))
                } catch (t: Throwable) { showError(t) }
            }
        } catch (t: Throwable) {
            showError(t)
        }
    }

    // ── Email + password: one form, silent sign-in/create branch ────────────

    private fun startEmailFlow() {
        // Every part of the handler is guarded so a synchronous throw ends in
        // showError rather than an uncaught exception.
        try {
            val email = etEmail.text.toString().trim()
            val password = etPassword.text.toString()
            // Email is trimmed but the password is not, so spaces count toward its minimum of 6
            // characters.
            if (email.isEmpty() || password.length < 6) {
                tvStatus.text = I18n.str(lang, "auth_err_need_fields")
                tvStatus.visibility = View.VISIBLE
                return
            }
            val auth = AuthService.authOrNull() ?: run { showError(Exception("auth unavailable")); return }
            setBusy(true, I18n.str(lang, "account_working"))
            auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this) { task ->
                try {
                    if (task.isSuccessful) { setBusy(false); pendingStatus = null; render(); return@addOnCompleteListener }
                    val code = AuthService.errorCodeOf(task.exception ?: Exception("sign-in failed"))
                    // Only a missing account falls through to creation. Busy stays set across into
                    // createAccount, which clears it on success or through showError.
                    if (code == "ERROR_USER_NOT_FOUND") {
                        createAccount(email, password)
                    } else {
                        showError(task.exception ?: Exception("sign-in failed"))
                    }
                } catch (t: Throwable) {
                    showError(t)
                }
            }
        } catch (t: Throwable) {
            showError(t)
        }
    }

    private fun createAccount(email: String, password: String) {
        try {
            val auth = AuthService.authOrNull() ?: run { showError(Exception("auth unavailable")); return }
            auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(this) { task ->
                try {
                    if (!task.isSuccessful) { showError(task.exception ?: Exception("create failed")); return@addOnCompleteListener }
                    try {
                        // The verification send is not awaited. Only a synchronous throw is caught
                        // here, and the created note is shown either way.
                        auth.currentUser?.sendEmailVerification()
                    } catch (_: Throwable) { /* the note below still tells the user to verify */ }
                    setBusy(false)
                    etPassword.text.clear()
                    pendingStatus = I18n.str(lang, "account_created").replace("%s", email)
                    render()
                } catch (t: Throwable) {
                    showError(t)
                }
            }
        } catch (t: Throwable) {
            showError(t)
        }
    }

    // ── Email-verification actions (verify-email screen) ────────────────────

    private fun resendVerification() {
        try {
            // With no user there is nothing to resend, so the screen is re-rendered to match the
            // session.
            val user = AuthService.firebaseUser() ?: run { render(); return }
            setBusy(true, I18n.str(lang, "account_working"))
            user.sendEmailVerification()
                .addOnSuccessListener {
                    try { setBusy(false); pendingStatus = I18n.str(lang, "account_resent"); render() }
                    catch (t: Throwable) { showError(t) }
                }
                .addOnFailureListener { showError(it) }
        } catch (t: Throwable) {
            showError(t)
        }
    }

    private fun checkVerified() {
        try {
            val user = AuthService.firebaseUser() ?: run { render(); return }
            setBusy(true, I18n.str(lang, "account_working"))
            // isEmailVerified is read only after reload succeeds, since the flag on the user
            // object does not change until it is refreshed.
            user.reload()
                .addOnSuccessListener {
                    try {
                        setBusy(false)
                        pendingStatus = if (user.isEmailVerified) I18n.str(lang, "account_verified_ok")
                            else I18n.str(lang, "account_not_yet")
                        render()
                    } catch (t: Throwable) { showError(t) }
                }
                .addOnFailureListener { showError(it) }
        } catch (t: Throwable) {
            showError(t)
        }
    }
}
