package io.symetor.android.ui.shortcuts

/** Site-icon evidence: state, origin, stage and result of a load. */
data class SymetorSiteIconEvidence(
    val state: String,
    val origin: String,
    val stage: String,
    val result: String,
) {
    companion object {
        /**
         * PENDING is only a state string, unlike IDLE, which is a full evidence value.
         */
        const val PENDING: String = "PENDING"
        /**
         * Shared starting value before any load, with stage and result both NONE.
         */
        val IDLE: SymetorSiteIconEvidence = SymetorSiteIconEvidence(
            state = "IDLE",
            origin = "",
            stage = "NONE",
            result = "NONE",
        )
    }
}
