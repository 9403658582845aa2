/*
 * Performs the process-wide, one-time libbox setup. It creates base and working directories under
 * the app's files storage and a temp directory under its cache, then builds SetupOptions pointing
 * at them and calls Libbox.setup. The flag is set only after setup succeeds, so a directory or
 * setup failure leaves the next call free to retry.
 */
package io.symetor.android.core.libbox

import android.content.Context
import android.util.Log
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import io.symetor.android.core.SymetorCoreException
import java.io.File

object SymetorLibboxSetup {
    private const val TAG = "SymetorLibboxSetup"
    private const val LOG_MAX_LINES = 200L

    @Volatile
    private var initialized = false

    @Synchronized
    @Throws(SymetorCoreException::class)
    fun ensureInitialized(context: Context) {
        // Because the method is synchronized, a concurrent caller waits for the first setup and
        // then returns here.
        if (initialized) return

        val baseDirectory = File(context.filesDir, "libbox")
        val workingDirectory = File(baseDirectory, "working")
        val tempDirectory = File(context.cacheDir, "libbox")
        // The exists check comes first because mkdirs reports false for a directory that is
        // already present.
        listOf(baseDirectory, workingDirectory, tempDirectory).forEach { directory ->
            if (!directory.exists() && !directory.mkdirs()) {
                throw SymetorCoreException("cannot create libbox directory: ${directory.absolutePath}")
            }
        }

        val options = SetupOptions().apply {
            basePath = baseDirectory.absolutePath
            workingPath = workingDirectory.absolutePath
            tempPath = tempDirectory.absolutePath
            fixAndroidStack = true
            commandServerListenPort = 0
            logMaxLines = LOG_MAX_LINES
            debug = false
            crashReportSource = "symetor-android"
            appVersion = "1.0.0"
            appMarketingVersion = "1.0.0"
            oomKillerEnabled = false
            oomMemoryLimit = 0L
            powerReportEnabled = false
        }

        try {
            Libbox.setup(options)
        } catch (exception: Exception) {
            throw SymetorCoreException("libbox setup failed", exception)
        }

        initialized = true
        // Logs the library version and base path only after a successful setup.
        Log.i(TAG, "libbox ${Libbox.version()} prepared (base=${baseDirectory.absolutePath})")
    }
}
