// Stand-in for the IntelliJ Platform: only what the framework and the LSP-library replacement call.
package com.intellij.util

import java.util.concurrent.ThreadFactory

object ConcurrencyUtil {
    fun newNamedThreadFactory(name: String): ThreadFactory = ThreadFactory { Thread(it, name).apply { isDaemon = true } }
}
