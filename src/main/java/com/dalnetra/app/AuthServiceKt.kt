@file:JvmName("AuthServiceKt")

package com.dalnetra.app

import com.google.firebase.auth.FirebaseUser

// ===================== FirebaseUser mapping ==================================

fun FirebaseUser.toAccountUser() = AccountUser(
    email = email.orEmpty(),
    displayName = displayName?.takeIf { it.isNotBlank() },
    photoUrl = photoUrl?.toString(),
    emailVerified = isEmailVerified,
    providers = providerData.mapNotNull { it.providerId }.toSet(),
)
