/*
 * Adapts libbox's CommandServer to SymetorCoreRuntime. start lazily creates one shared command
 * server, after one-time library setup, and then starts or reloads the service with the given
 * configuration. stop closes only the running service and keeps the server, while close detaches
 * the server and releases both the service and the server. The handler forwards core stop requests
 * to the supplied callback and refuses reload, system proxy changes, crash triggering and SSH
 * agent forwarding. The server reference is guarded by one lock, and once a hard close fails, the
 * recorded failure is rethrown by every later start, stop and close.
 */
package io.symetor.android.core.libbox

import android.content.Context
import android.util.Log
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.SystemProxyStatus
import io.symetor.android.core.SymetorCoreException
import io.symetor.android.core.SymetorCoreRuntime
import io.symetor.android.platform.SymetorPlatformBridge

class LibboxCoreRuntime(
    private val context: Context,
    private val platformBridge: SymetorPlatformBridge,
    private val onServiceStopRequested: () -> Unit,
) : SymetorCoreRuntime {

    /**
     * Guards commandServer and hardCloseFailure only; the libbox calls in stop and close run
     * outside it.
     */
    private val lock = Any()
    private var commandServer: CommandServer? = null
    /**
     * Set when close could not release the server; from then on the runtime refuses all use by
     * rethrowing it.
     */
    private var hardCloseFailure: SymetorCoreException? = null

    /**
     * Callbacks the command server invokes from the core; apart from stop, proxy status and debug
     * messages, each one throws SymetorCoreException.
     */
    private val serverHandler = object : CommandServerHandler {
        override fun serviceStop() {
            onServiceStopRequested()
        }

        @Throws(SymetorCoreException::class)
        override fun serviceReload() {
            throw SymetorCoreException("core requested reload is not supported by Symetor Android")
        }

        // Reports the system proxy as unavailable and off, consistent with setSystemProxyEnabled
        // refusing every request.
        override fun getSystemProxyStatus(): SystemProxyStatus =
            SystemProxyStatus().apply {
                available = false
                enabled = false
            }

        @Throws(SymetorCoreException::class)
        override fun setSystemProxyEnabled(enabled: Boolean) {
            throw SymetorCoreException("system proxy is not supported by Symetor Android")
        }

        @Throws(SymetorCoreException::class)
        override fun triggerNativeCrash() {
            throw SymetorCoreException("native crash trigger is disabled in Symetor Android")
        }

        @Throws(SymetorCoreException::class)
        override fun connectSSHAgent(): Int =
            throw SymetorCoreException("SSH agent forwarding is not supported by Symetor Android")

        override fun writeDebugMessage(message: String) {
            // Only records that a message arrived; the message text itself is never logged.
            Log.d(TAG, "core debug message received")
        }
    }

    @Throws(SymetorCoreException::class)
    override fun start(configJson: String) {
        // Reuses the existing server if there is one, so repeated starts share one server and
        // differ only in the configuration passed below.
        val server = ensureServer()
        try {
            server.startOrReloadService(configJson, OverrideOptions())
        } catch (exception: Exception) {
            // Tears down a partly started service but keeps the server for a later start; a
            // cleanup error is swallowed so the caller sees the start failure.
            runCatching { server.closeService() }
            throw SymetorCoreException("libbox could not start with the Symetor configuration", exception)
        }
    }

    @Throws(SymetorCoreException::class)
    override fun stop() {
        // Reads the reference under the lock and calls closeService outside it; with no server
        // created yet, stop does nothing.
        val server = synchronized(lock) {
            hardCloseFailure?.let { throw it }
            commandServer
        } ?: return
        try {
            server.closeService()
        } catch (exception: Exception) {
            throw SymetorCoreException("libbox could not stop the running service", exception)
        }
    }

    @Throws(SymetorCoreException::class)
    override fun close() {
        var server: CommandServer? = null
        // Detaching the reference under the lock makes a start arriving afterwards build a fresh
        // server instead of reusing the one being closed.
        synchronized(lock) {
            hardCloseFailure?.let { throw it }
            server = commandServer
            commandServer = null
        }
        server?.let { activeServer ->
            var closeFailure: Throwable? = null
            // Both release steps always run: a closeService failure is recorded and the server is
            // still closed afterwards.
            try {
                activeServer.closeService()
            } catch (closeServiceFailure: Throwable) {
                Log.w(
                    TAG,
                    "libbox closeService failed during hard close " +
                        "category=${closeServiceFailure.javaClass.simpleName}",
                )
                closeFailure = closeServiceFailure
            }
            try {
                activeServer.close()
            } catch (closeServerFailure: Throwable) {
                Log.w(
                    TAG,
                    "libbox command server close failed " +
                        "category=${closeServerFailure.javaClass.simpleName}",
                )
                // The first failure stays the cause; if closeService and close both throw, the
                // closeService error is the one wrapped.
                if (closeFailure == null) closeFailure = closeServerFailure
            }
            if (closeFailure != null) {
                val failure = SymetorCoreException(
                    "libbox command server could not be released",
                    closeFailure,
                )
                // Stored before throwing so later start, stop and close calls rethrow this same
                // exception instead of touching libbox again.
                synchronized(lock) {
                    hardCloseFailure = failure
                }
                throw failure
            }
        }
    }

    /**
     * Runs entirely under the lock, so concurrent first starts create at most one server, and
     * library setup always precedes construction.
     */
    private fun ensureServer(): CommandServer = synchronized(lock) {
        hardCloseFailure?.let { throw it }
        commandServer?.let { return it }
        SymetorLibboxSetup.ensureInitialized(context)
        val server = CommandServer(serverHandler, platformBridge)
        try {
            server.start()
        } catch (exception: Exception) {
            // A server that failed to start is closed and never stored, so the next call retries
            // from scratch.
            runCatching { server.close() }
            throw SymetorCoreException("libbox command server could not start", exception)
        }
        commandServer = server
        server
    }

    companion object {
        private const val TAG = "LibboxCoreRuntime"
    }
}
