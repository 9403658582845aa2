/*
 * Builds the runtime once per process as Android creates the application, handing it this
 * application.
 */
package io.symetor.android.app

import android.app.Application

class SymetorApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        SymetorRuntime.create(this)
    }
}
