// Stand-in for the IntelliJ Platform: only what the framework and the LSP-library replacement call.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

/** Logs through java.util.logging. */
class Logger private constructor(private val logger: java.util.logging.Logger) {
    fun warn(message: String, t: Throwable?) = logger.log(Level.WARNING, message, t)

    companion object {
        fun getInstance(category: String): Logger = Logger(java.util.logging.Logger.getLogger(category))
    }
}
