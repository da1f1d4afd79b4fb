// Stand-in for Anko's logging (AnkoLogger and its info): logs through android.util.Log under the
// class's simple name.
package org.jetbrains.anko

import android.util.Log

interface AnkoLogger {
    /**
     * Never truncated, unlike Anko's 23-character tag.
     */
    val loggerTag: String
        get() = javaClass.simpleName
}

fun AnkoLogger.info(message: Any?) {
    Log.i(loggerTag, message?.toString() ?: "null")
}
