// Small working replacement of the LSP client library that the framework tests: only what the framework calls.
package dev.j_a.ide.lsp4j

import dev.j_a.ide.lsp.lspCoreLogger

object RunSafely {
    /** Runs [block]; what it throws is logged and swallowed. */
    inline fun runSafely(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            lspCoreLogger.warn("Ignored: $e", e)
        }
    }
}
