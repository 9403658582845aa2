/*
 * Holds an image's MIME type and its pixel width and height together.
 */
package io.symetor.android.ui.shortcuts

data class SymetorSiteIconImageInfo(val mimeType: String, val width: Int, val height: Int)
