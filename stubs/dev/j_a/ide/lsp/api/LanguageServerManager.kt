// Small working replacement of the LSP client library that the framework tests: only what the framework calls.
package dev.j_a.ide.lsp.api

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.impl.registry.DefaultLanguageServerSupportRegistry
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.SemanticTokenModifiers
import org.eclipse.lsp4j.SemanticTokenTypes
import org.eclipse.lsp4j.SemanticTokensCapabilities
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequests
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.TextDocumentClientCapabilities
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.TokenFormat
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Runs a project's language servers, one a descriptor type, and keeps them in step with the files open in its
 * editors: opened, changed (whole text, next version) and closed.
 */
class LanguageServerManager(private val project: Project) : LanguageServerSupport.LanguageServerStarter {
    private class RunningServer(val configuration: LanguageServerConfiguration<*>) {
        val server: LanguageServer get() = configuration.serverLauncher.remoteProxy
        val versions = ConcurrentHashMap<VirtualFile, Int>()
    }

    private val servers = ConcurrentHashMap<Class<*>, RunningServer>()
    private val listenedDocuments = HashSet<Document>()

    init {
        project.messageBus.connect(CoroutineScope(SupervisorJob())).subscribe(
            FileEditorManagerListener.FILE_EDITOR_MANAGER,
            object : FileEditorManagerListener {
                override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
                    DefaultLanguageServerSupportRegistry.getInstance().registered.forEach {
                        it.fileOpened(project, file, this@LanguageServerManager)
                    }
                    synchronized(this@LanguageServerManager) {
                        servers.values.filter { it.configuration.descriptor.isSupported(file) }.forEach { didOpen(it, file) }
                    }
                }

                override fun fileClosed(source: FileEditorManager, file: VirtualFile) = synchronized(this@LanguageServerManager) {
                    servers.values.filter { it.versions.remove(file) != null }.forEach {
                        it.server.textDocumentService.didClose(DidCloseTextDocumentParams(TextDocumentIdentifier(uri(file))))
                    }
                }
            },
        )
    }

    /** The configuration of the running server of [descriptor]'s type, or null. */
    @Suppress("UNCHECKED_CAST")
    fun <R : LanguageServer> getConfiguration(descriptor: LanguageServerDescriptor<R>): LanguageServerConfiguration<R>? =
        servers[descriptor.javaClass]?.configuration as LanguageServerConfiguration<R>?

    @Synchronized
    override fun ensureServerStarted(descriptor: LanguageServerDescriptor<*>) {
        if (!servers.containsKey(descriptor.javaClass)) start(descriptor)
    }

    private fun <R : LanguageServer> start(descriptor: LanguageServerDescriptor<R>) {
        val launcher = descriptor.createServerLauncher(Client, { servers.remove(descriptor.javaClass) }) { _, _ -> }
        launcher.startListening()
        val params = InitializeParams().apply {
            rootUri = project.basePath.toUri().toString()
            // Only semantic-token support is advertised, far fewer client capabilities than a full
            // LSP client sends.
            capabilities = ClientCapabilities().apply {
                textDocument = TextDocumentClientCapabilities().apply {
                    semanticTokens = SemanticTokensCapabilities(
                        SemanticTokensClientCapabilitiesRequests(true),
                        SemanticTokenTypes::class.java.fields.map { it.get(null) as String },
                        SemanticTokenModifiers::class.java.fields.map { it.get(null) as String },
                        listOf(TokenFormat.Relative),
                    )
                }
            }
        }
        launcher.remoteProxy.initialize(params).get(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        launcher.remoteProxy.initialized(InitializedParams())
        val running = RunningServer(LanguageServerConfiguration(descriptor, launcher))
        servers[descriptor.javaClass] = running
        FileEditorManager.getInstance(project).openFiles.filter(descriptor::isSupported).forEach { didOpen(running, it) }
    }

    /** Sends `shutdown` and `exit` to the servers of [support], then shuts their launchers down. */
    @Synchronized
    fun stopServers(support: LanguageServerSupport) {
        servers.values.filter { it.configuration.descriptor.serverSupport == support }.forEach {
            servers.remove(it.configuration.descriptor.javaClass)
            it.server.shutdown().get(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            it.server.exit()
            it.configuration.serverLauncher.shutdown()
        }
    }

    private fun didOpen(running: RunningServer, file: VirtualFile) {
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return
        if (running.versions.putIfAbsent(file, 1) != null) return
        // Every file opens with the fixed language id plaintext, where a full client sends each
        // file's own language.
        running.server.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri(file), "plaintext", 1, document.text)))
        if (listenedDocuments.add(document)) document.addDocumentListener(::documentChanged)
    }

    @Synchronized
    private fun documentChanged(document: Document) {
        val file = FileDocumentManager.getInstance().getFile(document) ?: return
        for (running in servers.values) {
            val version = running.versions.computeIfPresent(file) { _, version -> version + 1 } ?: continue
            // The whole text always goes as one change, even where the server asked for
            // incremental sync.
            running.server.textDocumentService.didChange(
                DidChangeTextDocumentParams(VersionedTextDocumentIdentifier(uri(file), version), listOf(TextDocumentContentChangeEvent(document.text)))
            )
        }
    }

    private fun uri(file: VirtualFile): String = file.toNioPath().toUri().toString()

    /** The client side of every server: it takes what servers send and asks nothing back. */
    private object Client : LanguageClient {
        // Diagnostics, messages, log lines and telemetry are dropped, and message requests get
        // null, where a full client shows them to the user.
        override fun telemetryEvent(event: Any?) {}

        override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {}

        override fun showMessage(messageParams: MessageParams) {}

        override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem> =
            CompletableFuture.completedFuture(null)

        override fun logMessage(message: MessageParams) {}
    }

    companion object {
        private const val TIMEOUT_SECONDS = 10L

        fun getInstance(project: Project): LanguageServerManager = project.service()
    }
}
