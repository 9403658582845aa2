/*
 * Formats diagnostics as one line of the form "LEVEL stage=... key=value ..." and passes it with
 * its tag to a replaceable sink. event writes INFO, while warn and failure write WARN. failure
 * puts details taken from the error ahead of the caller's fields.
 */
package io.symetor.android.product

import android.util.Log
import io.symetor.android.core.SymetorFailureDescriptor
import io.symetor.android.product.api.SymetorProductException

/**
 * Product-safe diagnostics written through a replaceable sink.
 */
internal object SymetorSafeLog {
    /**
     * The level is only text inside the line; the default sink logs every line through Log.i. The
     * field is volatile so a sink swapped on one thread is used by loggers on other threads.
     */
    @Volatile
    var sink: (String, String) -> Unit = { tag, line -> Log.i(tag, line) }

    fun event(tag: String, stage: String, vararg fields: Pair<String, Any?>) {
        emit(tag, "stage=$stage", fields)
    }

    fun warn(tag: String, stage: String, vararg fields: Pair<String, Any?>) {
        emit(tag, "stage=$stage", fields, level = "WARN")
    }

    fun failure(
        tag: String,
        stage: String,
        error: Throwable,
        vararg fields: Pair<String, Any?>
    ) {
        val fixed = buildList {
            add("category" to error::class.java.simpleName)
            if (error is SymetorFailureDescriptor) {
                add("stage" to error.failureStage)
                add("code" to error.failureCode)
            }
            if (error is SymetorProductException && error.httpStatus != 0) {
                add("status" to error.httpStatus)
            }
        }
        // The error-derived fields come first, so an IOException with a caller field ("id" to 3)
        // renders as "WARN stage=load category=IOException id=3".
        emit(tag, "stage=$stage", (fixed + fields).toTypedArray(), level = "WARN")
    }

    private fun emit(
        tag: String,
        prefix: String,
        fields: Array<out Pair<String, Any?>>,
        level: String = "INFO"
    ) {
        // A field whose value is null is dropped along with its key: (a to 1, b to null) gives
        // "INFO stage=s a=1".
        val line = buildString {
            append(level).append(' ').append(prefix)
            fields.forEach { (key, value) ->
                if (value != null) append(' ').append(key).append('=').append(value)
            }
        }
        sink(tag, line)
    }
}
