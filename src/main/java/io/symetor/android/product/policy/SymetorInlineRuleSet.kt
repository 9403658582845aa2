package io.symetor.android.product.policy

import kotlinx.serialization.json.JsonArray

/** A SMART rule set to be inlined: its tag, the source document's version and its rules. */
data class SymetorInlineRuleSet(
    val tag: String,
    val ruleSetVersion: Int,
    val rules: JsonArray,
)
