package com.dalnetra.app

import android.app.Application

/** Application entry; initializes [AuthService] on startup. */
class RecipeBookApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any activity, service or receiver starts, so auth is ready first.
        AuthService.ensureInit(this)
    }
}
