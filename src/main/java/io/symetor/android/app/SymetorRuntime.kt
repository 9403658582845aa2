/*
 * Builds and holds one process-wide object graph for the VPN app: platform networking and DNS,
 * keystore-backed storage, the server API and session, connection provider, readiness verifier,
 * core runtime and controller. Property initializers run top to bottom, so each collaborator must
 * be declared after everything it receives. The core runtime's stop callback reaches the
 * controller through an atomic reference, because the controller is built afterwards. Connect and
 * disconnect commands are launched on the shared scope, and an init block logs every controller
 * state. The companion object keeps the most recently created runtime.
 */
package io.symetor.android.app

import android.content.Context
import io.symetor.android.config.SymetorConfigAdapter
import io.symetor.android.core.SymetorConnectionCommands
import io.symetor.android.core.SymetorConnectionMode
import io.symetor.android.core.SymetorCoreController
import io.symetor.android.core.SymetorCoreRuntime
import io.symetor.android.core.libbox.LibboxCoreRuntime
import io.symetor.android.notification.SymetorForegroundNotification
import io.symetor.android.platform.SymetorAndroidVpnGateway
import io.symetor.android.platform.SymetorDataPlaneTelemetry
import io.symetor.android.platform.SymetorLocalDnsTransport
import io.symetor.android.platform.SymetorNetworkMonitor
import io.symetor.android.platform.SymetorPlatformBridge
import io.symetor.android.platform.SymetorTunnelRegistry
import io.symetor.android.platform.SymetorUnderlyingLocalDnsReadinessProbe
import io.symetor.android.platform.SymetorUnderlyingNetworkDnsResolver
import io.symetor.android.platform.SymetorVpnNetworkFinder
import io.symetor.android.product.SymetorAndroidDeviceMetadata
import io.symetor.android.product.SymetorLogSanitizer
import io.symetor.android.product.SymetorProductConnectionProvider
import io.symetor.android.product.SymetorProductSession
import io.symetor.android.product.SymetorSafeLog
import io.symetor.android.product.SymetorSessionCoordinator
import io.symetor.android.product.api.SymetorHttpsTransport
import io.symetor.android.product.api.SymetorServerAApi
import io.symetor.android.product.policy.SymetorAndroidPolicyAssets
import io.symetor.android.product.policy.SymetorSmartPolicyLoader
import io.symetor.android.product.profile.SymetorProfileRepository
import io.symetor.android.product.readiness.SymetorDataPlaneReadinessVerifier
import io.symetor.android.product.security.AndroidKeystoreSecretStore
import io.symetor.android.product.security.SymetorInstallationIdentity
import io.symetor.android.product.security.SymetorSessionStore
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Process-scoped Android composition root.
 */
public class SymetorRuntime private constructor(
    private val appContext: Context,
) : SymetorConnectionCommands {
    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the scope, so later commands
     * and the state logger keep running after one launch throws.
     */
    public val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    public val tunnelRegistry: SymetorTunnelRegistry = SymetorTunnelRegistry()
    public val dataPlaneTelemetry: SymetorDataPlaneTelemetry = SymetorDataPlaneTelemetry()
    public val networkMonitor: SymetorNetworkMonitor = SymetorNetworkMonitor(
        appContext,
        dataPlaneTelemetry,
    )
    /**
     * A single resolver instance is shared by the DNS transport and the readiness probe.
     */
    public val localDnsResolver: SymetorUnderlyingNetworkDnsResolver =
        SymetorUnderlyingNetworkDnsResolver(networkMonitor)
    public val localDnsTransport: SymetorLocalDnsTransport =
        SymetorLocalDnsTransport(localDnsResolver, dataPlaneTelemetry)
    public val localDnsReadiness: SymetorUnderlyingLocalDnsReadinessProbe =
        SymetorUnderlyingLocalDnsReadinessProbe(localDnsResolver, dataPlaneTelemetry)
    /**
     * The bridge and the VPN gateway receive the same tunnel registry and telemetry instances.
     */
    public val platformBridge: SymetorPlatformBridge = SymetorPlatformBridge(
        context = appContext,
        tunnelRegistry = tunnelRegistry,
        networkMonitor = networkMonitor,
        telemetry = dataPlaneTelemetry,
        localDnsTransport = localDnsTransport,
    )
    public val notifications: SymetorForegroundNotification = SymetorForegroundNotification(appContext)
    public val vpnNetworkFinder: SymetorVpnNetworkFinder = SymetorVpnNetworkFinder(
        appContext,
        dataPlaneTelemetry,
    )
    public val vpnGateway: SymetorAndroidVpnGateway = SymetorAndroidVpnGateway(
        context = appContext,
        tunnelRegistry = tunnelRegistry,
        telemetry = dataPlaneTelemetry,
        vpnNetworkProvider = vpnNetworkFinder,
    )

    private val sanitizer = SymetorLogSanitizer()
    /**
     * One secret store backs the installation identity, the session store and the profile
     * repository.
     */
    private val secretStore = AndroidKeystoreSecretStore(appContext)
    public val installationIdentity: SymetorInstallationIdentity =
        SymetorInstallationIdentity(secretStore)
    public val sessionStore: SymetorSessionStore = SymetorSessionStore(secretStore)
    public val profileRepository: SymetorProfileRepository = SymetorProfileRepository(secretStore)
    private val sessionCoordinator = SymetorSessionCoordinator(sessionStore)
    public val deviceMetadata: SymetorAndroidDeviceMetadata = SymetorAndroidDeviceMetadata(appContext)
    /**
     * The origin comes from the system property when it is set and falls back to the literal
     * otherwise.
     */
    public val serverApi: SymetorServerAApi = SymetorServerAApi(
        origin = System.getProperty("symetor.api.origin") ?: "https://api.server.example",
        transport = SymetorHttpsTransport(),
        sessionProvider = {
            runCatching { sessionStore.load() }
                .getOrNull()
                ?.also { sanitizer.registerSecret(it.accessKey) }
        },
        fingerprintProvider = {
            runCatching { installationIdentity.fingerprint() }.getOrNull()
        },
        sessionRotation = sessionCoordinator,
    )
    public val productSession: SymetorProductSession = SymetorProductSession(
        api = serverApi,
        sessionStore = sessionStore,
        installationIdentity = installationIdentity,
        profileRepository = profileRepository,
        sanitizer = sanitizer,
        coordinator = sessionCoordinator,
    )
    public val connectionProvider: SymetorProductConnectionProvider = SymetorProductConnectionProvider(
        api = serverApi,
        profileRepository = profileRepository,
        smartPolicyLoader = SymetorSmartPolicyLoader(SymetorAndroidPolicyAssets(appContext.assets)),
        telemetry = dataPlaneTelemetry,
    )
    public val readinessVerifier: SymetorDataPlaneReadinessVerifier =
        SymetorDataPlaneReadinessVerifier(
            networkProvider = vpnNetworkFinder,
            telemetry = dataPlaneTelemetry,
            localDnsReadiness = localDnsReadiness,
        )
    /**
     * The controller is constructed after coreRuntime, so the runtime's callback cannot name it
     * directly; the reference stays null until the also block below sets it.
     */
    private val controllerRef = AtomicReference<SymetorCoreController?>(null)
    public val coreRuntime: SymetorCoreRuntime = LibboxCoreRuntime(appContext, platformBridge) {
        // A stop request arriving before the controller is set is dropped; otherwise
        // onCoreStopRequested runs on appScope instead of on the caller's thread.
        controllerRef.get()?.let { controller ->
            appScope.launch { controller.onCoreStopRequested() }
        }
    }
    public val coreController: SymetorCoreController = SymetorCoreController(
        runtime = coreRuntime,
        configAdapter = SymetorConfigAdapter(),
        configProvider = connectionProvider,
        gateway = vpnGateway,
        readinessVerifier = readinessVerifier,
        observer = RuntimeObserver,
    ).also { controllerRef.set(it) }

    /**
     * Declared after every property, so coreController is already initialized when this block
     * runs; the collection lasts as long as appScope.
     */
    init {
        appScope.launch {
            coreController.state.collect { state ->
                SymetorSafeLog.event(TAG, "connection_state", "state" to state)
            }
        }
    }

    /**
     * Returns immediately; no ordering is enforced between successive connect and disconnect
     * calls, since each is a separate launch on the Default dispatcher.
     */
    override fun connect(mode: SymetorConnectionMode) {
        appScope.launch { coreController.connect(mode) }
    }

    override fun disconnect() {
        appScope.launch { coreController.disconnect() }
    }

    public companion object {
        private const val TAG: String = "SymetorRuntime"
        /**
         * Volatile makes a runtime stored by create visible to threads calling instanceOrNull or
         * requireInstance.
         */
        @Volatile private var instance: SymetorRuntime? = null

        /**
         * Uses the application context for the whole graph; each call builds a new graph and
         * overwrites the stored instance, leaving any earlier runtime and its scope as they were.
         */
        public fun create(context: Context): SymetorRuntime {
            val runtime = SymetorRuntime(context.applicationContext)
            instance = runtime
            return runtime
        }

        public fun instanceOrNull(): SymetorRuntime? = instance

        /**
         * Throws IllegalStateException when create has not yet been called in this process.
         */
        public fun requireInstance(): SymetorRuntime =
            instance ?: throw IllegalStateException("SymetorRuntime has not been created yet")
    }
}
