// Small working replacement of the LSP client library that the framework tests: only what the framework calls.
package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import org.eclipse.lsp4j.services.LanguageServer

/** A plugin's language support: told of each opened file, it may start servers for it. */
interface LanguageServerSupport {
    fun fileOpened(project: Project, file: VirtualFile, serverStarter: LanguageServerStarter)

    interface LanguageServerStarter {
        /** Starts a server of [descriptor] unless one of its type runs. */
        fun ensureServerStarted(descriptor: LanguageServerDescriptor<*>)
    }
}

class LanguageServerConfiguration<R : LanguageServer>(
    val descriptor: LanguageServerDescriptor<R>,
    val serverLauncher: ShutdownAwareLauncher<R>,
)
