package com.dalnetra.app

import android.content.Context
import android.util.Log
import androidx.annotation.StringRes
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseUser

/**
 * Thin, defensive wrapper around Firebase Auth (email/password + Google).
 *
 * Every Firebase touch is isolated in try/catch so a missing or broken
 * Firebase setup yields null / a logged warning instead of a crash.
 */
object AuthService {

    private const val TAG = "RecipeBook.Auth"

    /**
     * Ensure FirebaseApp is initialised, building it manually from the
     * google-services string resources when no app exists yet. Does nothing
     * when an app is already initialised. All throwables swallowed.
     */
    fun ensureInit(ctx: Context) {
        try {
            // Already initialised (normal path) → nothing to do.
            if (FirebaseApp.getApps(ctx).isNotEmpty()) return
            // resString returns null for blank values, so an empty resource counts as missing here
            // too.
            val appId = resString(ctx, R.string.google_app_id)
            val apiKey = resString(ctx, R.string.google_api_key)
            val projectId = resString(ctx, R.string.project_id)
            // Without these three, init is skipped and no default app exists.
            // FirebaseAuth.getInstance() then throws, which the accessors below catch.
            if (appId == null || apiKey == null || projectId == null) {
                Log.w(TAG, "Firebase resources missing; leaving uninitialised")
                return
            }
            val opts = FirebaseOptions.Builder()
                .setApplicationId(appId)
                .setApiKey(apiKey)
                .setProjectId(projectId)
                .also { b ->
                    resString(ctx, R.string.gcm_defaultSenderId)?.let { b.setGcmSenderId(it) }
                    // The sender id and storage bucket are optional and are set only when their
                    // resources are non-blank.
                    resString(ctx, R.string.google_storage_bucket)?.let { b.setStorageBucket(it) }
                }
                .build()
            // This registers the default app, which FirebaseAuth.getInstance() resolves.
            FirebaseApp.initializeApp(ctx, opts)
            Log.i(TAG, "Firebase initialised manually from resources")
        } catch (e: Throwable) {
            // Any init failure leaves the app uninitialised.
            Log.w(TAG, "Firebase manual init failed", e)
        }
    }

    /** A string resource, trimmed; null when absent/blank. */
    private fun resString(ctx: Context, @StringRes id: Int): String? =
        try { ctx.getString(id).trim().takeIf { it.isNotEmpty() } } catch (_: Throwable) { null }

    /**
     * True only when the app id, API key, project id and web client id
     * resources are all present. Checks resources only; never touches
     * FirebaseApp.
     */
    fun isConfigured(ctx: Context): Boolean {
        // This also requires the web client id, which ensureInit does not need. It can return
        // false while Firebase itself initialised.
        val appId = resString(ctx, R.string.google_app_id)
        val apiKey = resString(ctx, R.string.google_api_key)
        val project = resString(ctx, R.string.project_id)
        val webClient = resString(ctx, R.string.default_web_client_id)
        return !appId.isNullOrBlank() && !apiKey.isNullOrBlank() &&
            !project.isNullOrBlank() && !webClient.isNullOrBlank()
    }

    /** Safe accessor — null instead of a crash if Firebase is unavailable. */
    fun authOrNull(): FirebaseAuth? = try {
        FirebaseAuth.getInstance()
    } catch (t: Throwable) {
        Log.w(TAG, "FirebaseAuth unavailable", t); null
    }

    /** Current signed-in user, or null when signed out / unavailable. */
    fun currentUser(): AccountUser? {
        // This catches getInstance() throwing when no default FirebaseApp exists, so "unavailable"
        // looks the same as "signed out".
        val user = try {
            FirebaseAuth.getInstance().currentUser
        } catch (_: Throwable) { null }
        return user?.toAccountUser()
    }

    /** The raw FirebaseUser, or null. */
    fun firebaseUser(): FirebaseUser? = try {
        FirebaseAuth.getInstance().currentUser
    } catch (_: Throwable) { null }

    /** Best-effort sign-out; never throws. */
    fun signOut() {
        try {
            FirebaseAuth.getInstance().signOut()
        } catch (t: Throwable) { Log.w(TAG, "signOut failed", t) }
    }

    /** Web client ID from Firebase config for Google sign-in, or "" if absent. */
    fun webClientId(ctx: Context): String =
        resString(ctx, R.string.default_web_client_id) ?: ""

    // ===================== Error classification / forensics =======================
    // Turns a thrown throwable into: (a) a user-facing string KEY the login
    // screens resolve in the active language, and (b) a short diagnostic for
    // the Settings status line.
    //
    // Classification uses:
    //   - FirebaseAuthException.getErrorCode() → e.g. "ERROR_INVALID_CLIENT".
    //   - ApiException Google status code / name → e.g. SIGN_IN_FAILED (10).

    /**
     * Walk the throwable's cause chain for the first [FirebaseAuthException] and
     * return its error code (e.g. `ERROR_INVALID_CLIENT`), or null.
     */
    fun errorCodeOf(e: Throwable?): String? {
        // Wrapped failures are unwrapped. The outermost FirebaseAuthException wins, and a chain
        // without one returns null.
        var t: Throwable? = e
        while (t != null) {
            if (t is FirebaseAuthException) return t.errorCode
            t = t.cause
        }
        return null
    }

    /** First [ApiException] in the cause chain (Google Sign-In failures), or null. */
    fun apiExceptionOf(e: Throwable?): ApiException? {
        var t: Throwable? = e
        while (t != null) {
            if (t is ApiException) return t
            t = t.cause
        }
        return null
    }

    /**
     * A user-facing string KEY for a login/sign-up failure. Priority:
     *   1. Google `ApiException` → network / cancelled / generic Google failure.
     *   2. `FirebaseAuthException` → the specific auth key ([AuthErrors.keyForCode]).
     *   3. message-shape fallback (network vs generic).
     * Never a raw SDK string.
     */
    fun messageKeyFor(e: Throwable): String {
        // Google ApiException takes priority, so a Google Sign-In failure never reaches the
        // Firebase code mapping, even when both appear in the chain.
        apiExceptionOf(e)?.let { api ->
            return when (api.statusCode) {
                CommonStatusCodes.NETWORK_ERROR -> AuthErrors.NETWORK
                GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> AuthErrors.CANCELLED
                else -> AuthErrors.GOOGLE_FAILED
            }
        }
        errorCodeOf(e)?.let { return AuthErrors.keyForCode(it) }
        // A null message becomes "", which yields GENERIC. Lowercasing lets "Network" or "Timeout"
        // match too.
        val msg = (e.message ?: "").lowercase()
        return when {
            "network" in msg || "unavailable" in msg || "timeout" in msg ||
                "failed to connect" in msg || "unable to resolve host" in msg -> AuthErrors.NETWORK
            else -> AuthErrors.GENERIC
        }
    }

    /**
     * The "status" one-liner for the Settings diagnostic line, carrying the
     * Firebase error code / Google status of the failure, e.g.
     * `"FirebaseAuthException: ERROR_INVALID_CLIENT"` or
     * `"ApiException: SIGN_IN_FAILED (10)"`.
     */
    fun describeError(e: Throwable): String {
        val api = apiExceptionOf(e)
        val name = api?.let {
            // The Google Sign-In names are tried first. The common status names are used only if
            // that lookup throws, and null leaves "status N" output.
            try { GoogleSignInStatusCodes.getStatusCodeString(it.statusCode) }
            catch (_: Throwable) {
                try { CommonStatusCodes.getStatusCodeString(it.statusCode) }
                catch (_: Throwable) { null }
            }
        }
        // The deepest cause supplies the class and message only when no ApiException was found.
        var root: Throwable = e
        while (root.cause != null) root = root.cause!!
        // describe checks firebaseCode first, so a FirebaseAuthException anywhere in the chain
        // outranks an ApiException.
        return AuthErrors.describe(
            className = (api ?: root).javaClass.simpleName,
            message = (api ?: root).message,
            firebaseCode = errorCodeOf(e),
            apiStatusName = name,
            apiStatusCode = api?.statusCode,
        )
    }
}

// ===================== FirebaseUser mapping ==================================

fun FirebaseUser.toAccountUser() = AccountUser(
    email = email.orEmpty(),
    displayName = displayName?.takeIf { it.isNotBlank() },
    photoUrl = photoUrl?.toString(),
    emailVerified = isEmailVerified,
    providers = providerData.mapNotNull { it.providerId }.toSet(),
)
