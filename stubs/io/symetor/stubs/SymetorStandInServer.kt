// Stand-in for the product backend ("Server A": sign-in, account snapshot, device registration,
// assigned profile) and the update server, neither of which can be had here. One small HTTPS server
// on 127.0.0.1 with the endpoints the client calls. Sign-in and billing are plain stand-ins:
// accounts come from a settings file, and every account answers unpaid unless code among the tests
// sets `paid`. Refusals go out as 403 with their code: the JVM's HttpURLConnection, unlike
// Android's, throws on a 401 to a request with a body.
package io.symetor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Serves Server A's routes from [accountsFile] and `GET /android/latest.json` from
 * [updateManifest], read on every request so a run or test can change it.
 */
class SymetorStandInServer(
    accountsFile: File,
    var updateManifest: File,
    keyStoreFile: File,
    keyStorePassword: String,
) : AutoCloseable {
    /** An account of the settings file; unpaid, its plan ended on `subscriptionEndedOn`. `paid` is never read from the file. */
    class Account(
        val email: String,
        val password: String,
        val displayName: String,
        val plan: String,
        val subscriptionEndedAt: Long,
        var deviceAccess: String,
        val server: JsonObject,
    ) {
        val id: String = "acct-" + sha256Hex(email).take(12)
        @Volatile var paid: Boolean = false
        var generation: Long = 0
        @Volatile var acknowledged: Long = 0
        var profile: JsonObject? = null
        val devices = ConcurrentHashMap<String, String>()
    }

    private class Key(val account: Account, val installationId: String, val expiresAt: Long)

    private val settings = Json.parseToJsonElement(accountsFile.readText()).jsonObject
    var accessKeyLifetimeMs: Long = settings.getValue("accessKeyLifetimeMs").jsonPrimitive.long
    val accounts: Map<String, Account> = settings.getValue("accounts").jsonArray.map { it.jsonObject }.associate {
        val email = it.text("email")
        val endedAt = LocalDate.parse(it.text("subscriptionEndedOn")).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        email to Account(email, it.text("password"), it.text("displayName"), it.text("plan"), endedAt, it.text("deviceAccess"), it.getValue("server").jsonObject)
    }
    private val deviceLimit = settings.getValue("deviceLimit").jsonPrimitive.int
    private val keys = ConcurrentHashMap<String, Key>()
    private val random = SecureRandom()
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val origin: String get() = "https://127.0.0.1:${server.address.port}"

    init {
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(keyStoreFile).use { load(it, keyStorePassword.toCharArray()) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, keyStorePassword.toCharArray()) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val route = exchange.requestMethod + " " + exchange.requestURI.path
        if (route == "GET /android/latest.json") {
            if (!updateManifest.isFile) return exchange.reply(404, fail("NOT_FOUND"))
            return exchange.reply(200, updateManifest.readText())
        }
        if (route == "GET /health") return exchange.reply(200, ok {})
        if (route == "POST /auth/login") return login(exchange)
        val bearer = exchange.requestHeaders.getFirst("authorization")?.removePrefix("Bearer ")
        val key = bearer?.let { keys[it] }?.takeIf { it.expiresAt > System.currentTimeMillis() }
        val authRoute = route in AUTH_ROUTES
        if (key == null) return exchange.reply(403, fail(if (authRoute) "AUTH_REQUIRED" else "UNAUTHORIZED"))
        val account = key.account
        when (account.deviceAccess) {
            "auto_replaced" -> return exchange.reply(403, fail("DEVICE_AUTO_REPLACED") { put("replacementReason", "DEVICE_AUTO_REPLACED") })
            "user_disabled", "admin_disabled" -> if (exchange.requestHeaders.containsKey(FINGERPRINT)) {
                return exchange.reply(403, fail("DEVICE_DISABLED") { put("deviceState", account.deviceAccess.uppercase()) })
            }
        }
        when (route) {
            "GET /me" -> exchange.reply(200, ok { put("user", user(account)) })
            "POST /auth/refresh" -> {
                keys.remove(bearer)
                exchange.reply(200, session(account, key.installationId))
            }
            "POST /auth/logout" -> {
                keys.remove(bearer)
                exchange.reply(200, ok {})
            }
            "GET /client/v1/product-snapshot" -> exchange.reply(200, data { put("snapshot", snapshot(account, key)) })
            "POST /client/v1/device-registrations" -> register(exchange, account)
            "GET /client/v1/assigned-profile" -> assignedProfile(exchange, account)
            "POST /client/v1/profile-acknowledgements" -> {
                val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
                val profile = account.profile?.getValue("candidateProfile")?.jsonObject
                val matches = profile != null && body["profileId"] == profile["profileId"] && body["generation"] == profile["generation"]
                if (matches) account.acknowledged = account.generation
                exchange.reply(200, data { put("acknowledged", matches); put("idempotent", false) })
            }
            else -> exchange.reply(404, fail("NOT_FOUND"))
        }
    }

    private fun login(exchange: HttpExchange) {
        val body = runCatching { Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject }.getOrNull()
        val email = body?.get("email")?.jsonPrimitive?.contentOrNull
        val password = body?.get("password")?.jsonPrimitive?.contentOrNull
        val installationId = body?.get("installationId")?.jsonPrimitive?.contentOrNull
        if (email.isNullOrEmpty() || password.isNullOrEmpty() || installationId.isNullOrEmpty()) {
            return exchange.reply(400, fail("INVALID_REQUEST"))
        }
        val account = accounts[email.lowercase()]
        if (account == null || account.password != password) return exchange.reply(403, fail("INVALID_CREDENTIALS"))
        exchange.reply(200, session(account, installationId))
    }

    private fun session(account: Account, installationId: String): String {
        val accessKey = ByteArray(32).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        val expiresAt = System.currentTimeMillis() + accessKeyLifetimeMs
        keys[accessKey] = Key(account, installationId, expiresAt)
        return ok {
            put("accessKey", accessKey)
            put("expiresAt", expiresAt)
            put("user", user(account))
        }
    }

    private fun user(account: Account) = buildJsonObject {
        put("id", account.id)
        put("email", account.email)
        put("displayName", account.displayName)
        put("accountState", "ACTIVE")
    }

    private fun snapshot(account: Account, key: Key) = buildJsonObject {
        put("account", buildJsonObject {
            put("displayName", account.displayName)
            put("accountState", "ACTIVE")
            put("hasSubscription", account.paid)
        })
        put("subscription", buildJsonObject {
            put("subscriptionState", if (account.paid) "ACTIVE" else "EXPIRED")
            put("planDisplayName", account.plan)
            put("expiresAt", if (account.paid) System.currentTimeMillis() + 30L * DAY_MS else account.subscriptionEndedAt)
        })
        put("device", buildJsonObject {
            put("currentDeviceState", if (account.devices.containsKey(fingerprintOf(key.installationId))) "REGISTERED" else "NOT_REGISTERED")
            put("currentDeviceAccessState", account.deviceAccess)
            put("activeDeviceCount", account.devices.size)
            put("accountDeviceLimit", deviceLimit)
        })
    }

    private fun register(exchange: HttpExchange, account: Account) {
        val fingerprint = exchange.requestHeaders.getFirst(FINGERPRINT)
            ?: return exchange.reply(400, fail("INVALID_REQUEST"))
        val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        val existing = account.devices[fingerprint]
        val createdAt = existing ?: Instant.now().toString()
        account.devices[fingerprint] = createdAt
        exchange.reply(200, data {
            put("device", buildJsonObject {
                put("deviceId", "dev-" + fingerprint.take(16))
                put("deviceName", body["deviceName"]?.jsonPrimitive?.contentOrNull.orEmpty().take(120))
                put("status", "ACTIVE")
                put("createdAt", createdAt)
                put("replacedAt", JsonNull)
            })
            put("idempotent", existing != null)
        })
    }

    /** Unpaid accounts are refused as the client expects; a paid one gets a profile built from its settings. */
    private fun assignedProfile(exchange: HttpExchange, account: Account) {
        if (!account.paid) return exchange.reply(403, fail("SUBSCRIPTION_REQUIRED"))
        val profile = synchronized(account) {
            val current = account.profile?.getValue("candidateProfile")?.jsonObject
            if (current == null || current.getValue("expiresAt").jsonPrimitive.long - System.currentTimeMillis() < PROFILE_RENEW_MS) {
                account.generation += 1
                account.profile = buildJsonObject { put("candidateProfile", candidate(account)) }
            }
            account.profile!!
        }
        exchange.reply(200, data { profile.forEach { (name, value) -> put(name, value) } })
    }

    private fun candidate(account: Account): JsonObject {
        val issuedAt = System.currentTimeMillis()
        val expiresAt = issuedAt + DAY_MS
        val profileId = "profile-" + account.id
        val assignmentId = "assignment-" + account.id
        val reference = "server-" + account.id
        val server = account.server
        val instruction = buildJsonObject {
            put("format", "SYMETOR_SERVER_A_RUNTIME_INSTRUCTION_V1")
            put("schemaVersion", 1)
            put("issuedAt", issuedAt)
            put("expiresAt", expiresAt)
            put("revoked", false)
            put("profile", buildJsonObject { put("profileId", profileId); put("generation", account.generation) })
            put("assignment", buildJsonObject { put("assignmentId", assignmentId); put("serverReference", reference) })
            put("runtime", buildJsonObject { put("transport", "HYSTERIA2"); put("host", server.text("host")); put("port", server.getValue("port").jsonPrimitive.int) })
            put("tls", buildJsonObject { put("serverName", server.text("tlsServerName")); put("insecure", false); put("spkiSha256", server.text("spkiSha256")) })
            put("auth", buildJsonObject { put("model", "SERVER_SCOPED_STATIC_SHARED_V1"); put("generation", 1); put("password", server.text("password")) })
            put("binding", buildJsonObject {
                put("routingOwner", "CLIENT")
                put("modeNeutral", true)
                put("profileId", profileId)
                put("assignmentId", assignmentId)
                put("profileGeneration", account.generation)
            })
        }
        return buildJsonObject {
            put("profileId", profileId)
            put("generation", account.generation)
            put("issuedAt", issuedAt)
            put("expiresAt", expiresAt)
            put("revoked", false)
            put("transport", "HYSTERIA2")
            put("serverAssignment", buildJsonObject {
                put("assignmentId", assignmentId)
                put("orderedServerReferences", buildJsonArray { add(JsonPrimitive(reference)) })
            })
            put("transportSecretPayload", buildJsonObject {
                put("format", "OPAQUE_ENVELOPE_V1")
                put("payloadBase64", Base64.getEncoder().encodeToString(instruction.toString().toByteArray()))
            })
            put("serverLifecycle", buildJsonObject {
                put("schemaVersion", "SYMETOR_SERVER_A_CLIENT_V1_ASSIGNMENT_V1")
                put("routingOwner", "CLIENT")
                put("modeNeutral", true)
            })
        }
    }

    private fun HttpExchange.reply(status: Int, body: String) {
        val bytes = body.toByteArray()
        responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    private fun ok(fields: JsonObjectBuilder.() -> Unit) = buildJsonObject { put("ok", true); fields() }.toString()

    private fun data(fields: JsonObjectBuilder.() -> Unit) = buildJsonObject { put("ok", true); put("data", buildJsonObject(fields)) }.toString()

    private fun fail(code: String, fields: JsonObjectBuilder.() -> Unit = {}) =
        buildJsonObject { put("ok", false); put("code", code); fields() }.toString()

    private companion object {
        const val FINGERPRINT = "x-symetor-device-fingerprint"
        const val DAY_MS = 24L * 60 * 60 * 1000
        const val PROFILE_RENEW_MS = 60L * 60 * 1000
        val AUTH_ROUTES = setOf("GET /me", "POST /auth/refresh", "POST /auth/logout")

        fun JsonObject.text(name: String): String = getValue(name).jsonPrimitive.content

        fun sha256Hex(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        /** The fingerprint the client sends for an installation id. */
        fun fingerprintOf(installationId: String): String =
            Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest("SYMETOR_DEVICE_FINGERPRINT_V1:$installationId".toByteArray()))
                .take(32)
    }
}
