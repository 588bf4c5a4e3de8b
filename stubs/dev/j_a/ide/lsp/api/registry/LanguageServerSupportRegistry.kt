// Small working replacement of the LSP client library that the framework tests: only what the framework calls.
package dev.j_a.ide.lsp.api.registry

import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.impl.registry.DefaultLanguageServerSupportRegistry

interface LanguageServerSupportRegistry {
    fun remove(support: LanguageServerSupport)

    companion object {
        fun getInstance(): LanguageServerSupportRegistry = DefaultLanguageServerSupportRegistry.getInstance()
    }
}
