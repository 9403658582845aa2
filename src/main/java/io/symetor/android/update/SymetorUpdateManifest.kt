package io.symetor.android.update

/**
 * Instances returned by SymetorUpdateManifestParser have passed every field check there.
 */
data class SymetorUpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val publishedAt: String,
    val apkUrl: String,
    val sha256: String,
    val releaseNotes: List<String>,
)
