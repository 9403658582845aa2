/*
 * Sends the client's auth and product calls to one resolved HTTPS origin through the supplied
 * transport, then checks and converts the JSON replies into typed results. Auth routes go through
 * requestEnvelope, which attaches a bearer key only when asked and maps refusals with
 * canonicalAuthFailure. Product routes go through requestData and requestEnvelopeAuthenticated,
 * which always attach the bearer key, can add the device fingerprint header, map refusals with
 * canonicalFailure and return the envelope's "data" object. Both paths take the session and its
 * rotation generation from requestSession, so discardIfSuperseded can turn a session failure
 * answered for a superseded generation into CONTROL_PLANE_UNAVAILABLE.
 */
package io.symetor.android.product.api

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Client for the Server A auth and product API. */
class SymetorServerAApi(
    origin: String,
    private val transport: SymetorHttpTransport,
    private val sessionProvider: () -> SymetorSessionMaterial?,
    private val fingerprintProvider: () -> String?,
    private val sessionRotation: SymetorSessionRotation? = null,
) {
    /**
     * The lazy message lambda throws its own exception, so an origin that
     * SymetorServerAOrigin.resolve rejects fails construction with SERVER_A_SCHEMA_REJECTED
     * instead of requireNotNull's IllegalArgumentException.
     */
    private val origin = requireNotNull(SymetorServerAOrigin.resolve(origin)) {
        throw SymetorProductException(SymetorProductError.SERVER_A_SCHEMA_REJECTED, "Server A origin must be an exact HTTPS origin", STAGE)
    }

    @Throws(SymetorProductException::class)
    fun login(email: String, password: String, installationId: String): SymetorAuthSession {
        // Login sends credentials without a bearer key; parseSession reads accessKey, expiresAt
        // and the optional user from the top level of the returned envelope.
        val body = buildJsonObject {
            put("email", email)
            put("password", password)
            put("installationId", installationId)
        }
        return parseSession(requestEnvelope("POST", PATH_LOGIN, false, body, "auth_login"), "auth_login")
    }

    @Throws(SymetorProductException::class)
    fun me(): SymetorAuthUser {
        // Authenticated but without a fingerprint header, because auth routes use requestEnvelope.
        val data = requestEnvelope("GET", PATH_ME, true, null, "auth_me")
        return parseUser(SymetorJson.objectAt(data, "user", "auth_me"), "auth_me")
    }

    /**
     * rotationOwner makes requestSession read the current generation instead of awaiting a stable
     * one, so the refresh records the generation it was sent with.
     */
    @Throws(SymetorProductException::class)
    fun refresh(): SymetorAuthSession =
        parseSession(requestEnvelope("POST", PATH_REFRESH, true, null, "auth_refresh", rotationOwner = true), "auth_refresh")

    @Throws(SymetorProductException::class)
    fun logout() {
        // The empty object body still sets the content-type header, because only a null body omits
        // it.
        requestEnvelope("POST", PATH_LOGOUT, true, buildJsonObject {}, "auth_logout")
    }

    fun productSnapshot(): SymetorProductSnapshot {
        // The snapshot request is sent without the device fingerprint header; account and
        // subscription objects are required, the device object is optional.
        val data = requestData("GET", PATH_PRODUCT_SNAPSHOT, null, false, "product_snapshot")
        val snapshot = SymetorJson.objectAt(data, "snapshot", "product_snapshot")
        val account = SymetorJson.objectAt(snapshot, "account", "product_snapshot")
        val subscription = SymetorJson.objectAt(snapshot, "subscription", "product_snapshot")
        // With no device object the snapshot reports device state "UNKNOWN", a null access state
        // and zero active devices and zero device limit.
        val device = SymetorJson.optionalObject(snapshot, "device", "product_snapshot")
        return SymetorProductSnapshot(
            accountDisplayName = SymetorJson.string(account, "displayName", "product_snapshot", min = 0, max = 128),
            accountState = SymetorJson.enumValue(account, "accountState", "product_snapshot", ACCOUNT_STATES),
            hasSubscription = SymetorJson.boolean(account, "hasSubscription", "product_snapshot"),
            subscriptionState = SymetorJson.enumValue(subscription, "subscriptionState", "product_snapshot", SUBSCRIPTION_STATES),
            planDisplayName = SymetorJson.string(subscription, "planDisplayName", "product_snapshot", min = 0, max = 128),
            subscriptionExpiresAt = SymetorJson.optionalLong(subscription, "expiresAt", "product_snapshot"),
            currentDeviceState = device?.let { SymetorJson.enumValue(it, "currentDeviceState", "product_snapshot", DEVICE_STATES) } ?: "UNKNOWN",
            currentDeviceAccessState = device?.let { optionalEnum(it, "currentDeviceAccessState", "product_snapshot", DEVICE_ACCESS_STATES) },
            activeDeviceCount = device?.let { SymetorJson.int(it, "activeDeviceCount", "product_snapshot", min = 0, max = 64) } ?: 0,
            accountDeviceLimit = device?.let { SymetorJson.int(it, "accountDeviceLimit", "product_snapshot", min = 0, max = 64) } ?: 0,
        )
    }

    @Throws(SymetorProductException::class)
    fun ensureCurrentDeviceRegistered(metadata: SymetorDeviceMetadata): SymetorRegisteredDevice {
        // Null metadata fields are left out of the body entirely rather than sent as JSON null.
        val body = buildJsonObject {
            metadata.deviceName?.let { put("deviceName", it) }
            metadata.platform?.let { put("platform", it) }
            metadata.deviceFamily?.let { put("deviceFamily", it) }
            metadata.manufacturer?.let { put("manufacturer", it) }
            metadata.model?.let { put("model", it) }
            metadata.osName?.let { put("osName", it) }
            metadata.osVersion?.let { put("osVersion", it) }
            metadata.clientVersion?.let { put("clientVersion", it) }
        }
        // Registration sends the fingerprint header, so a null fingerprint fails with
        // DEVICE_IDENTITY_UNAVAILABLE before any request is made.
        val data = requestData("POST", PATH_DEVICE_REGISTRATIONS, body, true, "device_registration")
        val device = SymetorJson.objectAt(data, "device", "device_registration")
        // idempotent is read from the data object, while the other fields come from the nested
        // device object.
        return SymetorRegisteredDevice(
            deviceId = SymetorJson.string(device, "deviceId", "device_registration", min = 1, max = 128),
            deviceName = SymetorJson.string(device, "deviceName", "device_registration", min = 0, max = 120),
            status = SymetorJson.string(device, "status", "device_registration", min = 1, max = 32),
            createdAt = SymetorJson.string(device, "createdAt", "device_registration", min = 1, max = 64),
            replacedAt = SymetorJson.optionalString(device, "replacedAt", "device_registration", max = 64),
            idempotent = SymetorJson.boolean(data, "idempotent", "device_registration"),
        )
    }

    @Throws(SymetorProductException::class)
    fun assignedProfile(): SymetorCandidateProfile {
        val data = requestData("GET", PATH_ASSIGNED_PROFILE, null, true, "assigned_profile")
        return parseCandidateProfile(SymetorJson.objectAt(data, "candidateProfile", "assigned_profile"), "assigned_profile")
    }

    @Throws(SymetorProductException::class)
    fun acknowledgeProfile(profileId: String, generation: Long): SymetorProfileAcknowledgement {
        val body = buildJsonObject {
            put("profileId", profileId)
            put("generation", generation)
        }
        // Acknowledgement is sent without the fingerprint header.
        val data = requestData("POST", PATH_PROFILE_ACKNOWLEDGEMENTS, body, false, "profile_acknowledgement")
        // A reply with ok true but acknowledged false still fails, so a returned acknowledgement
        // always carries acknowledged = true.
        if (!SymetorJson.boolean(data, "acknowledged", "profile_acknowledgement")) {
            throw SymetorProductException(SymetorProductError.PROFILE_ACKNOWLEDGEMENT_FAILED, "Server A did not confirm the profile acknowledgement", "profile_acknowledgement")
        }
        return SymetorProfileAcknowledgement(acknowledged = true, idempotent = SymetorJson.boolean(data, "idempotent", "profile_acknowledgement"))
    }

    fun revokeSession() {
        // Revocation goes through the product path, so its refusals are mapped by
        // canonicalFailure, unlike logout which uses canonicalAuthFailure.
        requestData("POST", PATH_SESSIONS_REVOKE, buildJsonObject {}, true, "session_revoke")
    }

    private fun requestData(
        method: String,
        path: String,
        body: JsonObject?,
        includeFingerprint: Boolean,
        stage: String,
    ): JsonObject {
        // Any refusal or schema fault is thrown inside requestEnvelopeAuthenticated; a successful
        // envelope without a "data" object fails in objectAt.
        val envelope = requestEnvelopeAuthenticated(method, path, body, includeFingerprint, stage)
        return SymetorJson.objectAt(envelope, "data", stage)
    }

    @Throws(SymetorProductException::class)
    private fun requestEnvelope(
        method: String,
        path: String,
        authenticated: Boolean,
        body: JsonObject?,
        stage: String,
        rotationOwner: Boolean = false,
    ): JsonObject {
        // Header names are lowercase and the map is built fresh for each call, so headers never
        // leak between requests.
        val headers = mutableMapOf("accept" to "application/json")
        var usedGeneration: Long? = null
        if (authenticated) {
            // A missing local session throws AUTH_REQUIRED here, before the transport is called;
            // the generation is kept for discardIfSuperseded.
            val (material, generation) = requestSession(stage, rotationOwner)
            usedGeneration = generation
            headers["authorization"] = "Bearer ${material.accessKey}"
        }
        if (body != null) {
            headers["content-type"] = "application/json"
        }
        // Exceptions raised by the transport are converted by asProductException; the envelope
        // checks below run only on a response that came back.
        val response = try {
            transport.request(SymetorHttpRequest(origin, method, path, headers, body?.toString()))
        } catch (error: Throwable) {
            // A SymetorProductException thrown by the transport passes through unchanged. Any other
            // Throwable is wrapped as SERVER_A_TRANSPORT_FAILED.
            throw error.asProductException(stage)
        }
        val envelope = SymetorJson.parseObject(response.text, stage)
        val ok = SymetorJson.strictBoolean(envelope, "ok", stage)
        // A refusal is classified whenever ok is false, whatever the status; for example status
        // 200 with an unnamed code reaches the status-below-500 branch of canonicalAuthFailure and
        // becomes INVALID_REQUEST.
        if (!ok) {
            throw discardIfSuperseded(
                envelope.canonicalAuthFailure(response.status, stage),
                usedGeneration,
                stage,
            )
        }
        // The reverse case, ok true with a status such as 500, is treated as a schema
        // contradiction instead of success.
        if (response.status !in 200..299) {
            throw SymetorJson.schema(stage, "Server A envelope contradicts the transport status")
        }
        return envelope
    }

    private fun requestEnvelopeAuthenticated(
        method: String,
        path: String,
        body: JsonObject?,
        includeFingerprint: Boolean,
        stage: String,
    ): JsonObject {
        // Product calls are never rotation owners, so they await a stable generation when rotation
        // is configured.
        val (material, usedGeneration) = requestSession(stage, rotationOwner = false)
        val headers = mutableMapOf(
            "accept" to "application/json",
            "authorization" to "Bearer ${material.accessKey}",
        )
        if (includeFingerprint) {
            // The fingerprint is read per request; null throws DEVICE_IDENTITY_UNAVAILABLE before
            // any network traffic.
            headers["x-symetor-device-fingerprint"] = fingerprintProvider()
                ?: throw SymetorProductException(
                    SymetorProductError.DEVICE_IDENTITY_UNAVAILABLE,
                    "device identity is not available",
                    stage,
                )
        }
        if (body != null) {
            headers["content-type"] = "application/json"
        }
        // Same transport wrapping as requestEnvelope.
        val response = try {
            transport.request(SymetorHttpRequest(origin, method, path, headers, body?.toString()))
        } catch (error: Throwable) {
            throw error.asProductException(stage)
        }
        val envelope = SymetorJson.parseObject(response.text, stage)
        val ok = SymetorJson.strictBoolean(envelope, "ok", stage)
        // Refusals use canonicalFailure, which knows the product error codes and falls back on
        // HTTP status.
        if (!ok) {
            throw discardIfSuperseded(
                envelope.canonicalFailure(response.status, stage),
                usedGeneration,
                stage,
            )
        }
        if (response.status !in 200..299) {
            throw SymetorJson.schema(stage, "Server A envelope contradicts the transport status")
        }
        return envelope
    }

    /**
     * Returns the local session material together with the session generation:
     * the current one for the rotation owner, otherwise a stable one once any
     * rotation in progress has settled.
     */
    @Throws(SymetorProductException::class)
    private fun requestSession(stage: String, rotationOwner: Boolean): Pair<SymetorSessionMaterial, Long?> {
        // Without rotation the generation is null, which disables the superseded check for every
        // failure of this request.
        val generation = when {
            sessionRotation == null -> null
            rotationOwner -> sessionRotation.currentGeneration()
            else -> sessionRotation.awaitStableGeneration()
        }
        // The session is read after the generation is settled, so the material matches the
        // generation being recorded.
        val material = sessionProvider()
            ?: throw SymetorProductException(SymetorProductError.AUTH_REQUIRED, "local session is not available", stage)
        return material to generation
    }

    /**
     * A session failure answered for a generation that rotation has since
     * superseded is reported as control-plane-unavailable instead of a
     * session outcome.
     */
    private fun discardIfSuperseded(
        failure: SymetorProductException,
        generationUsed: Long?,
        stage: String,
    ): SymetorProductException {
        // Unauthenticated calls such as login record no generation and so always keep their
        // original failure.
        val rotation = sessionRotation ?: return failure
        if (generationUsed == null) return failure
        // Only failures that speak about the session are candidates; for example
        // SUBSCRIPTION_REQUIRED is returned unchanged even for a superseded generation.
        val isSessionStatement = when (failure.code) {
            SymetorProductError.AUTH_REQUIRED,
            SymetorProductError.UNAUTHORIZED,
            SymetorProductError.SESSION_INVALID,
            SymetorProductError.SESSION_REVOKED,
            SymetorProductError.DEVICE_AUTO_REPLACED,
            -> true
            else -> false
        }
        // For example a request sent with generation 3 that gets SESSION_REVOKED, when rotation
        // reports 3 as superseded, becomes CONTROL_PLANE_UNAVAILABLE with the same HTTP status and
        // the original failure as its cause.
        if (isSessionStatement && rotation.isSuperseded(generationUsed)) {
            return SymetorProductException(
                SymetorProductError.CONTROL_PLANE_UNAVAILABLE,
                "a superseded session generation answered",
                stage,
                failure.httpStatus,
                failure,
            )
        }
        return failure
    }

    @Throws(SymetorProductException::class)
    private fun parseSession(data: JsonObject, stage: String): SymetorAuthSession {
        // A missing or null-less absent user yields a session with user = null; a present user
        // must pass parseUser's checks.
        val user = SymetorJson.optionalObject(data, "user", stage)?.let { parseUser(it, stage) }
        // expiresAt must be at least 1; accessKey must be 1 to 8192 characters.
        return SymetorAuthSession(
            accessKey = SymetorJson.string(data, "accessKey", stage, min = 1, max = 8192),
            expiresAt = SymetorJson.long(data, "expiresAt", stage, min = 1, max = Long.MAX_VALUE),
            user = user,
        )
    }

    /**
     * accountState here is a free string of 1 to 64 characters, not checked against ACCOUNT_STATES
     * as in the snapshot.
     */
    private fun parseUser(value: JsonObject, stage: String) = SymetorAuthUser(
        id = SymetorJson.string(value, "id", stage, min = 1, max = 128),
        email = SymetorJson.string(value, "email", stage, min = 1, max = 255),
        displayName = SymetorJson.string(value, "displayName", stage, min = 0, max = 128),
        accountState = SymetorJson.string(value, "accountState", stage, min = 1, max = 64),
    )

    @Throws(SymetorProductException::class)
    private fun parseCandidateProfile(value: JsonObject, stage: String): SymetorCandidateProfile {
        val assignment = SymetorJson.objectAt(value, "serverAssignment", stage)
        // The reference list must hold 1 to 64 entries, and each entry a non-empty JSON string of
        // at most 256 characters; order is kept as received.
        val references = SymetorJson.arrayAt(assignment, "orderedServerReferences", stage).also {
            if (it.isEmpty() || it.size > 64) throw SymetorJson.schema(stage, "orderedServerReferences is out of range")
        }.map {
            // Numbers, booleans, nulls, objects and arrays in the list all fail the check below.
            val primitive = it as? JsonPrimitive
            if (primitive == null || !primitive.isString || primitive.content.isEmpty() || primitive.content.length > 256) {
                throw SymetorJson.schema(stage, "server reference is invalid")
            }
            primitive.content
        }
        val payload = SymetorJson.objectAt(value, "transportSecretPayload", stage)
        val lifecycle = SymetorJson.objectAt(value, "serverLifecycle", stage)
        // All field checks run while building the profile; the cross-field checks follow once
        // every field has parsed.
        val profile = SymetorCandidateProfile(
            profileId = SymetorJson.string(value, "profileId", stage, min = 1, max = 128),
            generation = SymetorJson.long(value, "generation", stage, min = 1, max = Long.MAX_VALUE),
            issuedAt = SymetorJson.long(value, "issuedAt", stage, min = 1, max = Long.MAX_VALUE),
            expiresAt = SymetorJson.long(value, "expiresAt", stage, min = 1, max = Long.MAX_VALUE),
            revoked = SymetorJson.boolean(value, "revoked", stage),
            transport = SymetorJson.enumValue(value, "transport", stage, TRANSPORTS),
            serverAssignment = SymetorServerAssignment(
                assignmentId = SymetorJson.string(assignment, "assignmentId", stage, min = 1, max = 128),
                orderedServerReferences = references,
            ),
            transportSecretPayload = SymetorTransportSecretPayload(
                format = SymetorJson.enumValue(payload, "format", stage, DELIVERY_FORMATS),
                payloadBase64 = SymetorJson.string(payload, "payloadBase64", stage, min = 1, max = 65_536),
            ),
            lifecycleSchemaVersion = SymetorJson.enumValue(lifecycle, "schemaVersion", stage, LIFECYCLE_SCHEMA_VERSIONS),
            lifecycleRoutingOwner = SymetorJson.enumValue(lifecycle, "routingOwner", stage, ROUTING_OWNERS),
            lifecycleModeNeutral = SymetorJson.boolean(lifecycle, "modeNeutral", stage),
        )
        // Equal times are rejected too, so issuedAt 100 with expiresAt 100 fails.
        if (profile.expiresAt <= profile.issuedAt) throw SymetorJson.schema(stage, "profile lifetime is invalid")
        // modeNeutral must be true, so a parsed false is a schema failure rather than a returned
        // profile.
        if (!profile.lifecycleModeNeutral) throw SymetorJson.schema(stage, "Server A profile must be mode-neutral")
        // The pattern admits only the base64 alphabet followed by at most two padding characters,
        // so "ab==" passes while "ab=c" or a string containing '-' fails.
        if (!BASE64_PATTERN.matches(profile.transportSecretPayload.payloadBase64)) {
            throw SymetorJson.schema(stage, "transport secret payload is not valid base64")
        }
        return profile
    }

    /**
     * A SymetorProductException passes through unchanged; any other Throwable becomes
     * SERVER_A_TRANSPORT_FAILED with the original as cause.
     */
    private fun Throwable.asProductException(stage: String): SymetorProductException =
        this as? SymetorProductException ?: SymetorProductException(SymetorProductError.SERVER_A_TRANSPORT_FAILED, "Server A request failed", stage, cause = this)

    /** Maps a refused auth-route envelope to a product error. */
    private fun JsonObject.canonicalAuthFailure(status: Int, stage: String): SymetorProductException {
        // A missing code becomes the empty string, which matches no named code and leaves the
        // status to decide.
        val code = (this["code"] as? JsonPrimitive)?.content.orEmpty()
        // Device replacement and disable outcomes win over every code and status check below.
        classifyDeviceOutcome(code, deviceDetail(), status, stage)?.let { return it }
        return when {
            // SESSION_REVOKED is honoured at any status.
            code == "SESSION_REVOKED" -> failure(SymetorProductError.SESSION_REVOKED, status, stage)
            // Outside 401 and 403 only two codes are named; other statuses below 500 except 0
            // become INVALID_REQUEST, and 0 or 500 and above become CONTROL_PLANE_UNAVAILABLE.
            status != 401 && status != 403 -> when {
                code == "ACCOUNT_NOT_ACTIVE" -> failure(SymetorProductError.ACCOUNT_NOT_ACTIVE, status, stage)
                code == "INVALID_REQUEST" -> failure(SymetorProductError.INVALID_REQUEST, status, stage)
                status < 500 && status != 0 -> failure(SymetorProductError.INVALID_REQUEST, status, stage)
                else -> failure(SymetorProductError.CONTROL_PLANE_UNAVAILABLE, status, stage)
            }
            // INVALID_CREDENTIALS counts only with status 401 or 403; the same code with status
            // 400 becomes INVALID_REQUEST through the branch above.
            code == "INVALID_CREDENTIALS" -> failure(SymetorProductError.INVALID_CREDENTIALS, status, stage)
            // A 401 with an unnamed code becomes AUTH_REQUIRED, while a 403 with an unnamed code
            // falls to UNAUTHORIZED.
            code == "AUTH_REQUIRED" || status == 401 -> failure(SymetorProductError.AUTH_REQUIRED, status, stage)
            else -> failure(SymetorProductError.UNAUTHORIZED, status, stage)
        }
    }

    /**
     * Maps a refused product-route envelope to a product error, falling back to
     * the HTTP status for codes it does not name.
     */
    private fun JsonObject.canonicalFailure(status: Int, stage: String): SymetorProductException {
        // Missing codes are empty, as in canonicalAuthFailure.
        val code = (this["code"] as? JsonPrimitive)?.content.orEmpty()
        classifyDeviceOutcome(code, deviceDetail(), status, stage)?.let { return it }
        // Order matters: session codes are checked before status 401, and status 401 is checked
        // before the account and subscription codes, so a 401 carrying SUBSCRIPTION_REQUIRED
        // becomes UNAUTHORIZED.
        return when {
            code == "SESSION_REVOKED" -> failure(SymetorProductError.SESSION_REVOKED, status, stage)
            code == "SESSION_INVALID" -> failure(SymetorProductError.SESSION_INVALID, status, stage)
            status == 401 || code == "UNAUTHORIZED" -> failure(SymetorProductError.UNAUTHORIZED, status, stage)
            code == "ACCOUNT_NOT_ACTIVE" -> failure(SymetorProductError.ACCOUNT_NOT_ACTIVE, status, stage)
            code == "SUBSCRIPTION_REQUIRED" -> failure(SymetorProductError.SUBSCRIPTION_REQUIRED, status, stage)
            code == "SUBSCRIPTION_NOT_ELIGIBLE" -> failure(SymetorProductError.SUBSCRIPTION_NOT_ELIGIBLE, status, stage)
            code == "ENTITLEMENT_LIMIT_UNAVAILABLE" -> failure(SymetorProductError.ENTITLEMENT_LIMIT_UNAVAILABLE, status, stage)
            code == "SERVER_ASSIGNMENT_UNAVAILABLE" -> failure(SymetorProductError.SERVER_ASSIGNMENT_UNAVAILABLE, status, stage)
            code == "SECRET_PROVIDER_UNAVAILABLE" -> failure(SymetorProductError.SECRET_PROVIDER_UNAVAILABLE, status, stage)
            code == "PROFILE_REVOKED" -> failure(SymetorProductError.PROFILE_REVOKED, status, stage)
            code == "PROFILE_EXPIRED" -> failure(SymetorProductError.PROFILE_EXPIRED, status, stage)
            // Both device-missing codes map to AUTH_REQUIRED, which discardIfSuperseded treats as
            // a session statement.
            code == "CURRENT_DEVICE_REQUIRED" || code == "DEVICE_NOT_REGISTERED" -> failure(SymetorProductError.AUTH_REQUIRED, status, stage)
            code == "TERMINAL_REVOKED" -> failure(SymetorProductError.SESSION_REVOKED, status, stage)
            code == "INVALID_REQUEST" -> failure(SymetorProductError.INVALID_REQUEST, status, stage)
            // Status fallbacks apply only when no code above matched: 403 becomes
            // ACCOUNT_NOT_ACTIVE, 400 INVALID_REQUEST and 410 PROFILE_EXPIRED.
            status == 403 -> failure(SymetorProductError.ACCOUNT_NOT_ACTIVE, status, stage)
            status == 400 -> failure(SymetorProductError.INVALID_REQUEST, status, stage)
            status == 410 -> failure(SymetorProductError.PROFILE_EXPIRED, status, stage)
            else -> failure(SymetorProductError.CONTROL_PLANE_UNAVAILABLE, status, stage)
        }
    }

    /**
     * Maps device replacement and device disable outcomes, which take precedence
     * over the other failure codes; returns null when the envelope names neither.
     */
    private fun classifyDeviceOutcome(
        code: String,
        detail: DeviceDetail,
        status: Int,
        stage: String,
    ): SymetorProductException? {
        // Any one of the five signals is enough, so a DEVICE_DISABLED code with replacementReason
        // DEVICE_AUTO_REPLACED is reported as DEVICE_AUTO_REPLACED.
        if (code == "DEVICE_AUTO_REPLACED" || code == "DEVICE_INACTIVE_REPLACED" ||
            detail.reason == REASON_DEVICE_LIMIT_REPLACED ||
            detail.replacementReason == REPLACEMENT_REASON_AUTO ||
            detail.deviceState == "AUTO_REPLACED"
        ) {
            return failure(SymetorProductError.DEVICE_AUTO_REPLACED, status, stage, detail)
        }
        // Disable codes are looked at only once no replacement signal is present.
        if (code == "DEVICE_DISABLED" || code == "DEVICE_ACCESS_ADMIN_LOCKED") {
            // deviceState is preferred over reason; with no deviceState, reason ADMIN_DISABLED
            // gives DEVICE_ADMIN_DISABLED, and any other value or null gives the generic
            // DEVICE_DISABLED.
            val state = detail.deviceState ?: detail.reason
            return failure(
                when (state) {
                    "USER_DISABLED" -> SymetorProductError.DEVICE_USER_DISABLED
                    "ADMIN_DISABLED" -> SymetorProductError.DEVICE_ADMIN_DISABLED
                    else -> SymetorProductError.DEVICE_DISABLED
                },
                status,
                stage,
                detail,
            )
        }
        // Null tells both mappers to continue with their own code and status rules.
        return null
    }

    /**
     * The details are read from the top level of the failure envelope and are copied onto the
     * exception by failure.
     */
    private fun JsonObject.deviceDetail(): DeviceDetail = DeviceDetail(
        reason = boundedEnvelopeString("reason", 64),
        replacementReason = boundedEnvelopeString("replacementReason", 64),
        deviceState = boundedEnvelopeString("deviceState", 32),
    )

    /**
     * Non-string primitives, objects, empty strings and over-long strings all give null; for
     * example a 40-character deviceState exceeds its limit of 32 and is dropped.
     */
    private fun JsonObject.boundedEnvelopeString(key: String, maxLength: Int): String? =
        (this[key] as? JsonPrimitive)
            ?.takeIf { it.isString }
            ?.content
            ?.takeIf { it.isNotEmpty() && it.length <= maxLength }

    /**
     * Only an absent key or JSON null gives null; any other value must be one of the allowed
     * strings or enumValue fails.
     */
    private fun optionalEnum(parent: JsonObject, key: String, stage: String, allowed: Set<String>): String? =
        when (val value = parent[key]) {
            null, JsonNull -> null
            else -> SymetorJson.enumValue(parent, key, stage, allowed)
        }

    /**
     * Every mapped refusal carries the same message, so callers tell them apart by code, status
     * and the optional device details.
     */
    private fun failure(
        code: SymetorProductError,
        status: Int,
        stage: String,
        detail: DeviceDetail? = null,
    ): SymetorProductException = SymetorProductException(
        code,
        "Server A request was not accepted",
        stage,
        status,
        reason = detail?.reason,
        replacementReason = detail?.replacementReason,
        deviceState = detail?.deviceState,
    )

    /** Device details read from a failure envelope. */
    private data class DeviceDetail(
        val reason: String?,
        val replacementReason: String?,
        val deviceState: String?,
    )

    /**
     * Paths are relative to the resolved origin; STAGE labels only the constructor's origin
     * failure, while each request passes its own stage name.
     */
    private companion object {
        const val STAGE = "server_a"
        const val PATH_LOGIN = "/auth/login"
        const val PATH_REFRESH = "/auth/refresh"
        const val PATH_LOGOUT = "/auth/logout"
        const val PATH_ME = "/me"
        const val PATH_PRODUCT_SNAPSHOT = "/client/v1/product-snapshot"
        const val PATH_DEVICE_REGISTRATIONS = "/client/v1/device-registrations"
        const val PATH_ASSIGNED_PROFILE = "/client/v1/assigned-profile"
        const val PATH_PROFILE_ACKNOWLEDGEMENTS = "/client/v1/profile-acknowledgements"
        const val PATH_SESSIONS_REVOKE = "/client/v1/sessions/revoke"
        const val REASON_DEVICE_LIMIT_REPLACED = "DEVICE_LIMIT_REPLACED"
        const val REPLACEMENT_REASON_AUTO = "DEVICE_AUTO_REPLACED"
        val ACCOUNT_STATES = setOf("ACTIVE", "SUSPENDED", "CLOSED", "UNVERIFIED")
        val SUBSCRIPTION_STATES = setOf("ACTIVE", "GRACE", "EXPIRED", "CANCELED", "UNKNOWN")
        val DEVICE_STATES = setOf(
            "REGISTERED",
            "NOT_REGISTERED",
            "CONFLICT",
            "UNKNOWN",
            "AUTO_REPLACED",
            "USER_DISABLED",
            "ADMIN_DISABLED",
        )
        // These values are lowercase, unlike the uppercase values in DEVICE_STATES, so the two
        // snapshot fields accept different spellings.
        val DEVICE_ACCESS_STATES = setOf("allowed", "user_disabled", "admin_disabled")
        val TRANSPORTS = setOf("HYSTERIA2")
        val DELIVERY_FORMATS = setOf("OPAQUE_ENVELOPE_V1")
        val LIFECYCLE_SCHEMA_VERSIONS = setOf("SYMETOR_SERVER_A_CLIENT_V1_ASSIGNMENT_V1")
        val ROUTING_OWNERS = setOf("CLIENT")
        // Anchored at both ends, so the whole payload must match; an empty string also matches,
        // but the string check before it requires at least one character.
        val BASE64_PATTERN = Regex("^[A-Za-z0-9+/]*={0,2}$")
    }
}
