// Small working replacement of the LSP client library that the framework tests: only what the framework calls.
package dev.j_a.ide.lsp.api.descriptor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

/** Describes a language server of a support: the files it serves and how it is launched. */
abstract class LanguageServerDescriptor<R : LanguageServer>(val project: Project, val serverSupport: LanguageServerSupport) {
    abstract fun isSupported(file: VirtualFile): Boolean

    abstract fun createServerLauncher(
        client: LanguageClient,
        clientShutdown: Runnable,
        onServerProcessTermination: (Int, String?) -> Unit,
    ): ShutdownAwareLauncher<R>
}

/** A descriptor that builds its own launcher for a server of [serverType]. */
abstract class CustomLanguageServerDescriptor<R : LanguageServer>(
    project: Project,
    serverSupport: LanguageServerSupport,
    val serverType: Class<out R>,
) : LanguageServerDescriptor<R>(project, serverSupport)
