// Small working replacement of the LSP client library that the framework tests: only what the framework calls.
package dev.j_a.ide.lsp4j.jsonrpc

import org.eclipse.lsp4j.jsonrpc.Launcher

/** A launcher that can release what it holds. */
interface ShutdownAwareLauncher<T> : Launcher<T> {
    fun shutdown()
}
