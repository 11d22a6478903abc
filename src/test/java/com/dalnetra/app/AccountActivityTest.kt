/*
 * Drives the account screen through email sign-up, verification, sign-out and refused sign-in, and
 * through the Google chooser's success and cancel paths. Each test resets SignInStandIn and then
 * builds a fresh activity. Each click idles the main looper, so posted UI updates land before the
 * state and status texts are read.
 */
package com.dalnetra.app

import android.app.Activity
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.SignInStandIn

@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {
    private lateinit var a: AccountActivity

    @Before fun open() {
        // The reset runs before the activity is built, so the mails list checked later holds only
        // mail sent during this test.
        SignInStandIn.reset()
        a = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
    }

    private fun click(id: Int) {
        a.findViewById<TextView>(id).performClick()
        // Idling runs the work the click posted; without it the title and status views could still
        // show the previous state.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun emailForm(email: String, password: String) {
        a.findViewById<EditText>(R.id.etEmail).setText(email)
        a.findViewById<EditText>(R.id.etPassword).setText(password)
        click(R.id.btnEmail)
    }

    /**
     * One account's life in order. The first verification check fails, and only after followMail
     * does the second one sign in. After sign-out, a wrong password gives the mapped message
     * followed by the raw error code. An empty password gets the form message and leaves the
     * screen signed out.
     */
    @Test fun emailAccountIsCreatedVerifiedSignedOutAndRefused() {
        assertEquals("You are not signed in", text(R.id.tvStateTitle))
        emailForm("cook@example.com", "secret1")
        assertTrue(text(R.id.tvStatus), text(R.id.tvStatus).startsWith("Account created for cook@example.com."))
        assertEquals("Verify your email", text(R.id.tvStateTitle))
        assertEquals(listOf("cook@example.com"), SignInStandIn.mails)

        click(R.id.btnCheckVerified)
        assertTrue(text(R.id.tvStatus).startsWith("Not verified yet"))
        assertTrue(SignInStandIn.followMail("cook@example.com"))
        click(R.id.btnCheckVerified)
        assertEquals("You are signed in", text(R.id.tvStateTitle))
        assertEquals("Signed in as cook@example.com.", text(R.id.tvStateBody))

        click(R.id.btnSignOut)
        assertEquals("You are not signed in", text(R.id.tvStateTitle))
        emailForm("cook@example.com", "wrong-one")
        assertEquals("Wrong password for this account. Check it and try again.\n" +
            "Sign-in problem: FirebaseAuthException: ERROR_WRONG_PASSWORD", text(R.id.tvStatus))
        emailForm("cook@example.com", "")
        assertEquals("Enter your email and a password (at least 6 characters).", text(R.id.tvStatus))
        assertEquals("You are not signed in", text(R.id.tvStateTitle))
    }

    @Test fun googleChooserSignsInOrIsCancelled() {
        click(R.id.btnGoogle)
        // The intent started for result is taken back, so the chooser result can be delivered
        // against that same request.
        var chooser = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(SignInStandIn.CHOOSER_ACTION, chooser.action)
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK,
            SignInStandIn.chooserResult("ana@example.com", "Ana Cook", null))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("You are signed in", text(R.id.tvStateTitle))
        assertEquals("Ana Cook", text(R.id.tvStateName))

        click(R.id.btnSignOut)
        click(R.id.btnGoogle)
        chooser = shadowOf(a).nextStartedActivityForResult.intent
        // A cancelled result with no data must leave the user signed out, with the cancel line
        // first in the status.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(text(R.id.tvStatus), text(R.id.tvStatus).startsWith("Sign-in was cancelled.\n"))
        assertEquals("You are not signed in", text(R.id.tvStateTitle))
    }
}
