// Small working replacement of the LSP client library that the framework tests: only what the framework calls.
package dev.j_a.ide.lsp.impl.registry

import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.registry.LanguageServerSupportRegistry
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

class DefaultLanguageServerSupportRegistry private constructor() : LanguageServerSupportRegistry {
    private val supports = CopyOnWriteArraySet<LanguageServerSupport>()

    val registered: Set<LanguageServerSupport> get() = supports

    /** Keeps [support] until it is removed or [scope] ends. */
    fun register(support: LanguageServerSupport, scope: CoroutineScope) {
        supports += support
        scope.coroutineContext.job.invokeOnCompletion { remove(support) }
    }

    override fun remove(support: LanguageServerSupport) {
        supports -= support
    }

    companion object {
        private val instance = DefaultLanguageServerSupportRegistry()

        fun getInstance(): DefaultLanguageServerSupportRegistry = instance
    }
}
