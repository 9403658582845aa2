/*
 * Supplies the connection configuration input for each mode. It checks the product snapshot's
 * entitlement, fetches the assigned profile, resolves it with the injected clock and requires a
 * numeric endpoint. It then builds SMART or GLOBAL input. Both paths accept the candidate in the
 * repository and acknowledge it to the server only after these checks pass. SMART also loads its
 * policy before that acceptance, so a policy failure leaves the candidate neither stored nor
 * acknowledged. The clock is shared by resolution and acceptance.
 */
package io.symetor.android.product

import io.symetor.android.config.SymetorConfigInput
import io.symetor.android.config.SymetorConfigProvider
import io.symetor.android.core.SymetorConnectionMode
import io.symetor.android.platform.SymetorDataPlaneTelemetry
import io.symetor.android.product.api.SymetorCandidateProfile
import io.symetor.android.product.api.SymetorProductError
import io.symetor.android.product.api.SymetorProductException
import io.symetor.android.product.api.SymetorServerAApi
import io.symetor.android.product.policy.SymetorSmartPolicy
import io.symetor.android.product.policy.SymetorSmartPolicyLoader
import io.symetor.android.product.profile.SymetorProfileRepository
import io.symetor.android.product.profile.SymetorProfileResolver
import io.symetor.android.product.profile.SymetorResolvedRuntimeProfile

class SymetorProductConnectionProvider(
    private val api: SymetorServerAApi,
    private val profileRepository: SymetorProfileRepository,
    private val smartPolicyLoader: SymetorSmartPolicyLoader? = null,
    private val telemetry: SymetorDataPlaneTelemetry? = null,
    private val now: () -> Long = System::currentTimeMillis,
) : SymetorConfigProvider {
    override fun configInputFor(mode: SymetorConnectionMode): SymetorConfigInput =
        when (mode) {
            SymetorConnectionMode.SMART -> smartInput()
            SymetorConnectionMode.GLOBAL -> globalInput()
        }

    private fun globalInput(): SymetorConfigInput =
        SymetorGlobalNetworkPolicy.buildInput(resolveVerifiedProfile())

    private fun smartInput(): SymetorConfigInput {
        val candidate = fetchEligibleCandidate()
        val profile = SymetorProfileResolver.resolve(candidate, now)
        SymetorEndpointPolicy.requireNumericEndpoint(profile.host)
        // The policy is loaded after the host check and before acceptAndAcknowledge, so any load
        // failure throws before the profile is committed.
        val policy = loadSmartPolicy()
        acceptAndAcknowledge(candidate)
        // Only the generation and the mode label are logged, never host, password or key material
        // from the profile.
        SymetorSafeLog.event(TAG, "profile_accept", "generation" to profile.generation, "mode" to "SMART")
        return SymetorSmartNetworkPolicy.buildInput(profile, policy)
    }

    private fun resolveVerifiedProfile(): SymetorResolvedRuntimeProfile {
        val candidate = fetchEligibleCandidate()
        val profile = SymetorProfileResolver.resolve(candidate, now)
        SymetorEndpointPolicy.requireNumericEndpoint(profile.host)
        acceptAndAcknowledge(candidate)
        SymetorSafeLog.event(TAG, "profile_accept", "generation" to profile.generation)
        return profile
    }

    private fun fetchEligibleCandidate(): SymetorCandidateProfile {
        // Entitlement is checked before assignedProfile is called, so an ineligible account never
        // fetches a profile.
        SymetorEntitlementGate.requireEligible(api.productSnapshot())
        return api.assignedProfile()
    }

    private fun acceptAndAcknowledge(candidate: SymetorCandidateProfile) {
        // Repository acceptance is not wrapped, so its failure propagates and no acknowledgement
        // is sent. An acknowledgement failure is only logged, which leaves the profile accepted
        // locally and lets the connection proceed.
        profileRepository.accept(candidate, now)
        runCatching {
            api.acknowledgeProfile(candidate.profileId, candidate.generation)
        }.onFailure { error ->
            SymetorSafeLog.failure(
                TAG,
                "profile_acknowledgement",
                error,
                "generation" to candidate.generation,
            )
        }
    }

    private fun loadSmartPolicy(): SymetorSmartPolicy {
        // A provider built without a loader always fails SMART with SMART_POLICY_UNAVAILABLE, and
        // because this throw happens before the try block, no telemetry is recorded for it.
        val loader = smartPolicyLoader
            ?: throw SymetorProductException(
                SymetorProductError.SMART_POLICY_UNAVAILABLE,
                "SMART policy assets are not available",
                SymetorSmartPolicyLoader.STAGE,
            )
        // Only SymetorProductException is recorded as a failure, and it is rethrown unchanged. Other
        // exceptions propagate without a telemetry record.
        return try {
            // Success is recorded only after load returns, and telemetry is optional, so a null
            // telemetry skips both the success and the failure records.
            loader.load().also { telemetry?.recordSmartPolicy(true) }
        } catch (error: SymetorProductException) {
            telemetry?.recordSmartPolicy(false, error.code.name)
            throw error
        }
    }

    private companion object {
        const val TAG = "SymetorProduct"
    }
}
