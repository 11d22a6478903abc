/*
 * Checks the pure rules behind the app's online services. These cover parsing Openverse and
 * Wikimedia photo replies, merging result lists, and reading Firebase settings from
 * google-services.json text. They also cover turning sign-in exceptions into message keys and
 * short descriptions. The account screen, profile chip and language helpers are tested as well.
 */
package com.dalnetra.app

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.firebase.auth.FirebaseAuthException
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServicesRulesTest {
    /**
     * Copies of this result differ only in the fields a test changes, so merge is compared on
     * imageUrl alone.
     */
    private val photo = PhotoSearch.PhotoResult("u", "t", "", "")

    @Test fun photoSearchParsersKeepDirectImagesOnly() {
        val ov = PhotoSearch.parseOpenverse("""{"results":[{"url":"https://x/a.JPG?w=1","title":"Daal","provider":"flickr"},
            {"url":"https://x/b.gif"},{"title":"no url"},{"url":"https://x/c.webp#top"}]}""")
        // Extension checks ignore case, query and fragment, so the gif and the entry with no url
        // are dropped; without a thumbnail, the thumb repeats the image URL.
        assertEquals(listOf(PhotoSearch.PhotoResult("https://x/a.JPG?w=1", "https://x/a.JPG?w=1", "Daal", "flickr")), ov.take(1))
        assertEquals(listOf("https://x/c.webp#top"), ov.drop(1).map { it.imageUrl })
        val wm = PhotoSearch.parseWikimedia("""{"query":{"pages":{
            "1":{"title":"File:Nasi_goreng.v2.jpeg","imageinfo":[{"url":"https://w/n.jpeg","thumburl":" "}]},
            "2":{"title":"File:Logo.svg","imageinfo":[{"url":"https://w/l.svg"}]},
            "3":{"title":"File:No info.png"},
            "4":{"title":"Plain","imageinfo":[{"url":"https://w/p.png","thumburl":"https://w/t.png"}]}}}}""")
        // The title loses File: and only its last extension, with underscores turned into spaces;
        // a blank thumburl falls back to url, and the svg and the page without imageinfo are
        // skipped.
        assertEquals(listOf(PhotoSearch.PhotoResult("https://w/n.jpeg", "https://w/n.jpeg", "Nasi goreng.v2", "wikimedia"),
            PhotoSearch.PhotoResult("https://w/p.png", "https://w/t.png", "Plain", "wikimedia")), wm)
        assertTrue(PhotoSearch.parseWikimedia("{\"batchcomplete\":\"\"}").isEmpty())
    }

    @Test fun mergeKeepsPrimaryFirstWithoutDuplicatesUpToMax() {
        val p = (1..4).map { photo.copy(imageUrl = "p$it") }
        val f = listOf(photo.copy(imageUrl = "p2", source = "fb")) + (1..4).map { photo.copy(imageUrl = "f$it") }
        val m = PhotoSearch.merge(p, f)
        // Primary entries come first and f's copy of p2 is dropped, so eight distinct URLs are cut
        // to the default maximum of six.
        assertEquals(listOf("p1", "p2", "p3", "p4", "f1", "f2"), m.map { it.imageUrl })
        assertEquals("", m[1].source)
        assertEquals(listOf("p1", "p2"), PhotoSearch.merge(p + p, emptyList(), 2).map { it.imageUrl })
        assertTrue(PhotoSearch.merge(p, f, 0).isEmpty())
    }

    /**
     * Builds google-services.json-shaped text with a decoy client for another package ahead of the
     * matching one; each parameter lets a test break one field.
     */
    private fun services(pkg: String = "com.dalnetra.app", appId: String = "1:2:android:3", number: String = "42",
                         oauth: String = """{"client_id":"android.apps","client_type":1},{"client_id":"web.apps","client_type":3}""") =
        """{"project_info":{"project_number":"$number","project_id":"dal","storage_bucket":"dal.app"},"client":[
        {"client_info":{"mobilesdk_app_id":"other","android_client_info":{"package_name":"com.other"}}},
        {"client_info":{"mobilesdk_app_id":"$appId","android_client_info":{"package_name":"$pkg"}},
         "oauth_client":[$oauth],"api_key":[{"x":1},{"current_key":"KEY"}]}]}"""

    @Test fun firebaseConfigFromGoogleServices() {
        // Values come from the client whose package_name matches: its app id, the api_key entry
        // that has current_key, and the type 3 oauth client as the web client id.
        assertEquals(FirebaseConfig("dal", "42", "dal.app", "1:2:android:3", "KEY", "web.apps"),
            FirebaseConfig.parse(services()))
        assertTrue(FirebaseConfig.parse(services())!!.configured)
        val noWeb = FirebaseConfig.parse(services(oauth = """{"client_id":"a","client_type":1}"""))!!
        assertEquals("", noWeb.webClientId)
        assertFalse(noWeb.configured)
        // Package names match case-sensitively, and a blank app id, an empty project number or no
        // client gives null.
        assertNull(FirebaseConfig.parse(services(pkg = "com.Dalnetra.app")))
        assertNull(FirebaseConfig.parse(services(appId = " ")))
        assertNull(FirebaseConfig.parse(services(number = "")))
        assertNull(FirebaseConfig.parse("{}"))
    }

    @Test fun signInFailuresMapToKeys() {
        fun api(code: Int) = ApiException(Status(code))
        // Status 7 maps to NETWORK, and 12501 maps to CANCELLED even when wrapped in another
        // exception.
        assertEquals(AuthErrors.NETWORK, AuthService.messageKeyFor(api(7)))
        assertEquals(AuthErrors.CANCELLED, AuthService.messageKeyFor(RuntimeException(api(12501))))
        // An ApiException found as the cause of a FirebaseAuthException decides the key ahead of
        // that exception's own code.
        assertEquals(AuthErrors.GOOGLE_FAILED,
            AuthService.messageKeyFor(FirebaseAuthException("ERROR_WEAK_PASSWORD", "w").apply { initCause(api(10)) }))
        // Otherwise the Firebase code, found through the cause chain, beats words in the message:
        // Network down still gives the weak-password key.
        assertEquals("auth_err_weak_password",
            AuthService.messageKeyFor(Exception("x", FirebaseAuthException("ERROR_WEAK_PASSWORD", "Network down"))))
        assertEquals("auth_err_wrong_password", AuthService.messageKeyFor(FirebaseAuthException("ERROR_INVALID_LOGIN_CREDENTIALS", "")))
        // An unknown Firebase code gives GENERIC even with a message saying timeout; message words
        // count only when no code is found.
        assertEquals(AuthErrors.GENERIC, AuthService.messageKeyFor(FirebaseAuthException("ERROR_NEW_THING", "timeout")))
        assertEquals(AuthErrors.NETWORK, AuthService.messageKeyFor(IOException("Unable to resolve host \"x\"")))
        // Without any code, host-resolution and timeout messages map to NETWORK, and an exception
        // with no message is GENERIC.
        assertEquals(AuthErrors.NETWORK, AuthService.messageKeyFor(RuntimeException("Timeout after 10s")))
        assertEquals(AuthErrors.GENERIC, AuthService.messageKeyFor(RuntimeException()))
        assertEquals("auth_err_generic", AuthErrors.keyForCode(null))
    }

    @Test fun describeErrorNamesCodeStatusOrRootCause() {
        // describeError searches the whole chain. A Firebase code under an ApiException wins, then
        // an ApiException status name with its number, then the root cause's trimmed message.
        assertEquals("FirebaseAuthException: ERROR_INVALID_CLIENT", AuthService.describeError(
            RuntimeException(ApiException(Status(10)).apply { initCause(FirebaseAuthException("ERROR_INVALID_CLIENT", "m")) })))
        assertEquals("ApiException: NETWORK_ERROR (7)", AuthService.describeError(Exception(ApiException(Status(7)))))
        assertEquals("IOException: disk full", AuthService.describeError(RuntimeException("outer", IOException("  disk full "))))
        // A blank message leaves only the class name, and a message over 120 characters is cut to
        // 120 plus an ellipsis.
        assertEquals("IllegalStateException", AuthService.describeError(IllegalStateException("   ")))
        val long = AuthService.describeError(Exception("m".repeat(200)))
        assertEquals("Exception: " + "m".repeat(120) + "…", long)
        assertEquals("ApiException: status 10", AuthErrors.describe("ApiException", null, null, " ", 10))
        assertEquals("Exception: x", AuthErrors.describe(" ", "x", "", null, null))
    }

    @Test fun accountScreenState() {
        val pw = AccountUser("a@b.c", providers = setOf("password", "google.com"))
        assertEquals(AccountState.NOT_CONFIGURED, AccountGate.state(false, pw.copy(emailVerified = true)))
        assertEquals(AccountState.SIGNED_OUT, AccountGate.state(true, null))
        // An unverified user must verify while a password provider is listed or none is; a
        // Google-only or verified user is SIGNED_IN.
        assertEquals(AccountState.VERIFY_EMAIL, AccountGate.state(true, pw))
        assertEquals(AccountState.VERIFY_EMAIL, AccountGate.state(true, pw.copy(providers = emptySet())))
        assertEquals(AccountState.SIGNED_IN, AccountGate.state(true, pw.copy(providers = setOf("google.com"))))
        assertEquals(AccountState.SIGNED_IN, AccountGate.state(true, pw.copy(emailVerified = true)))
        assertEquals("Signed in as a@b.c.", AccountGate.stateBody(AccountState.SIGNED_IN, pw))
        assertTrue(AccountGate.stateBody(AccountState.VERIFY_EMAIL, pw, "ur").startsWith("ہم نے a@b.c پر"))
        // Of the four states, only the second one declared enables the controls.
        assertEquals(listOf(false, true, false, false), AccountState.values().map { AccountGate.controlsEnabled(it) })
    }

    @Test fun profileChipLabelInitialAvatar() {
        val u = AccountUser("zara@x.com")
        // The label takes the trimmed display name, then the email before @, then the whole email
        // when that part is empty, then Guest or its Urdu form.
        assertEquals(listOf("Amina", "zara", "@x.com", "Guest", "مہمان"), listOf(
            ProfileChip.label(u.copy(displayName = " Amina ")), ProfileChip.label(u.copy(displayName = " ")),
            ProfileChip.label(u.copy(email = "@x.com")), ProfileChip.label(u.copy(email = " ")), ProfileChip.label(null, "ur")))
        assertEquals(listOf("Z", "X", "G", "م"), listOf(ProfileChip.initial(u), ProfileChip.initial(u.copy(email = "@x.com")),
            ProfileChip.initial(null), ProfileChip.initial(null, "ur")))
        assertEquals(listOf(ChipAvatar.GUEST, ChipAvatar.INITIAL, ChipAvatar.PHOTO),
            listOf(ProfileChip.avatar(null), ProfileChip.avatar(u.copy(photoUrl = " ")), ProfileChip.avatar(u.copy(photoUrl = "p"))))
    }

    @Test fun languagesAndStringFallbacks() {
        // str uses Urdu only for the exact code ur, falls back to English for ur-PK, and returns
        // an unknown key as itself.
        assertEquals("METHOD", I18n.str("ur-PK", "share_method"))
        assertEquals("ترکیب", I18n.str("ur", "share_method"))
        assertEquals("no_such_key", I18n.str("ur", "no_such_key"))
        assertEquals(listOf("اب بولیں…", "اب بولیں…", "Speak now…", "Speak now…"),
            listOf("ur", "ur-PK", "UR-PK", "en-US").map { I18n.speechPrompt(it) })
        assertFalse(I18n.isRtl("ur-PK"))
        assertEquals(listOf("ur", "hi", "en", "en"), listOf(" UR ", "Hi", "fr", null).map { ReadingLangs.normalize(it) })
        assertEquals(listOf("ur", "hi", "ar"), ReadingLangs.TRANSLATABLE)
        assertEquals(listOf(true, false, false), listOf("ar", "UR", "hi").map { ReadingLangs.isRtl(it) })
        assertEquals(listOf("हिन्दी", "Hindi", "Arabic", "English"), listOf(ReadingLangs.displayName("hi", "ur"),
            ReadingLangs.displayName("hi", "en"), ReadingLangs.displayName("ar", "UR"), ReadingLangs.displayName("xx", "ur")))
        assertEquals("", ReadingLangs.scriptNote("EN"))
    }
}
