/*
 * Supplies the stage values a Failure outcome carries, including NONE.
 */
package io.symetor.android.ui.shortcuts

enum class SymetorSiteIconStage { NONE, DNS, PAGE_FETCH, CANDIDATE_PARSE, ICON_FETCH, FORMAT, DECODE, CACHE_WRITE, PUBLISH }
