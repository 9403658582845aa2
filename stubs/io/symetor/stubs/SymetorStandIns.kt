// Installs the stand-ins for what can't be had here (the device's key store, Server A and the
// update server) and points the app's settings at them. Called by the start and the tests only.
package io.symetor.stubs

import java.io.File

object SymetorStandIns {
    @Volatile private var running: SymetorStandInServer? = null

    /** Starts the stand-in server once per process and returns it. */
    @Synchronized
    fun install(): SymetorStandInServer {
        AndroidKeyStoreStandIn.install()
        running?.let { return it }
        val server = SymetorStandInServer(
            accountsFile = File("stubs/server-a-accounts.json"),
            updateManifest = File("stubs/update-latest.json"),
            keyStoreFile = File(System.getProperty("javax.net.ssl.trustStore")),
            keyStorePassword = System.getProperty("javax.net.ssl.trustStorePassword"),
        )
        System.setProperty("symetor.api.origin", server.origin)
        System.setProperty("symetor.update.origin", server.origin)
        System.setProperty("symetor.readiness.origin", server.origin)
        System.setProperty("symetor.readiness.canaryHost", "localhost")
        System.setProperty("symetor.readiness.localCanaryHost", "localhost")
        running = server
        return server
    }
}
