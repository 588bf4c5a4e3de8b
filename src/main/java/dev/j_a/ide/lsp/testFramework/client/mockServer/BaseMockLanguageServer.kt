/*
 * A mock language server for tests that plays the server, text document service and workspace
 * service at once, and answers most requests with an already completed future holding null, or
 * does nothing. A test connects a client first. The client's initialize call fills the semantic
 * tokens legend from the client's capabilities and returns the current capabilities; initialized
 * and shutdown then release latches that tests can block on. Open, change and close notifications
 * are checked against a concurrent set of open URIs, and a mismatch is logged as a warning with a
 * stack trace. Subclasses answer requests in the test's coroutine scope through
 * cancellableResponse.
 */
package dev.j_a.ide.lsp.testFramework.client.mockServer

import dev.j_a.ide.lsp.lspCoreLogger
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.future.asCompletableFuture
import org.eclipse.lsp4j.CompletionItemOptions
import org.eclipse.lsp4j.CompletionOptions
import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.DefinitionOptions
import org.eclipse.lsp4j.DeleteFilesParams
import org.eclipse.lsp4j.DiagnosticRegistrationOptions
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.DocumentDiagnosticParams
import org.eclipse.lsp4j.DocumentDiagnosticReport
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.PositionEncodingKind
import org.eclipse.lsp4j.RenameFilesParams
import org.eclipse.lsp4j.SaveOptions
import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensDelta
import org.eclipse.lsp4j.SemanticTokensDeltaParams
import org.eclipse.lsp4j.SemanticTokensLegend
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.SemanticTokensServerFull
import org.eclipse.lsp4j.SemanticTokensWithRegistrationOptions
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.SignatureHelpOptions
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.TextDocumentSyncOptions
import org.eclipse.lsp4j.WorkspaceDiagnosticParams
import org.eclipse.lsp4j.WorkspaceDiagnosticReport
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.WorkspaceServerCapabilities
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.time.Duration

/**
 * Basic implementation of a [LanguageServer].
 *
 * @param testScope Coroutine scope of a test.
 */
public open class BaseMockLanguageServer(public val testScope: CoroutineScope) :
    LanguageServer,
    TextDocumentService,
    WorkspaceService {

    /**
     * Server capabilities.
     */
    @Volatile
    public var serverCapabilities: ServerCapabilities = createDefaultMockServerCapabilities()

    /**
     * Calculates text position encoding that is used by a server.
     */
    public val positionEncoding: PositionEncoding
        get() = when (serverCapabilities.positionEncoding) {
            // Any other kind, including null, maps to UTF-16, which is also what the default
            // capabilities declare.
            PositionEncodingKind.UTF32 -> PositionEncoding.Utf32
            PositionEncodingKind.UTF8 -> PositionEncoding.Utf8
            else -> PositionEncoding.Utf16
        }

    /**
     * Set only by connect; reading it before connect is called throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var remoteClient: LanguageClient

    /**
     * Each latch has a count of one, so the first countDown opens it for good: later waits return
     * at once, and repeated signals change nothing.
     */
    private val isInitialized = CountDownLatch(1)
    private val isShutdown = CountDownLatch(1)

    /**
     * URIs of documents that are currently open. The Boolean results of add and remove let the
     * notification handlers spot a document opened twice or closed without being open.
     */
    private val managedUris = CopyOnWriteArraySet<String>()

    /**
     * Connects to client.
     */
    public fun connect(remoteClient: LanguageClient) {
        // Replaces any earlier client without checking it.
        this.remoteClient = remoteClient
    }

    /**
     * Waits that server has been [initialized].
     *
     * @param timeout Waiting timeout.
     * @throws TimeoutException if it was not initialized in time.
     */
    public fun waitForInitialized(timeout: Duration = TestTimeouts.DEFAULT) {
        // The timeout is cut to whole milliseconds, so 500 microseconds becomes 0 and the wait
        // only checks the current state. await returns false when time runs out, which is turned
        // into the exception.
        if (!isInitialized.await(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
            throw TimeoutException("Server was not initialized within $timeout")
        }
    }

    /**
     * Waits that server has been [shutdown].
     *
     * @param timeout Waiting timeout.
     * @throws TimeoutException if it was not shut down in time.
     */
    public fun waitForShutdown(timeout: Duration = TestTimeouts.DEFAULT) {
        // Same timing rules as waitForInitialized, released by the first shutdown call.
        if (!isShutdown.await(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
            throw TimeoutException("Server was not shut down within $timeout")
        }
    }

    // LanguageServer start

    override fun initialize(initializeParams: InitializeParams): CompletableFuture<InitializeResult> {
        // The current capabilities must carry a semantic tokens provider, because its legend is
        // set without a null check. If the client sends no semantic token capabilities, the legend
        // becomes null.
        serverCapabilities.semanticTokensProvider.legend =
            initializeParams.capabilities?.textDocument?.semanticTokens?.let { semanticTokens ->
                SemanticTokensLegend(
                    semanticTokens.tokenTypes,
                    semanticTokens.tokenModifiers,
                )
            }
        // The result wraps whatever capabilities are current at call time, so a test must replace
        // them before the client initializes.
        return CompletableFuture.completedFuture(
            InitializeResult(serverCapabilities)
        )
    }

    /**
     * Releases every caller blocked in waitForInitialized.
     */
    override fun initialized(params: InitializedParams?) {
        isInitialized.countDown()
    }

    override fun shutdown(): CompletableFuture<Any> {
        // The latch opens before the future is returned, so waiters can wake up before the client
        // receives the reply.
        isShutdown.countDown()
        return CompletableFuture.completedFuture("shutdown in MockLanguageServer")
    }

    /**
     * Nothing is stopped here; the server's lifetime stays with the test.
     */
    override fun exit() {
        // do nothing
    }

    /**
     * One instance serves all three roles, so a subclass override applies whichever service object
     * the client asks for.
     */
    override fun getTextDocumentService(): TextDocumentService = this

    override fun getWorkspaceService(): WorkspaceService = this

    // LanguageServer end

    // TextDocumentService start

    override fun didOpen(params: DidOpenTextDocumentParams) {
        // add returns false when the URI is already in the set, which means a second didOpen for
        // the same document.
        if (!managedUris.add(params.textDocument.uri)) {
            lspCoreLogger.warn("Document is already managed: ${params.textDocument.uri}", Throwable())
        }
    }

    override fun didChange(params: DidChangeTextDocumentParams) {
        // Only checks the URI; the set is not changed and the document text is not tracked.
        if (!managedUris.contains(params.textDocument.uri)) {
            lspCoreLogger.warn("Document is not managed: ${params.textDocument.uri}", Throwable())
        }
    }

    override fun didClose(params: DidCloseTextDocumentParams) {
        // remove returns false for a URI that was never opened or was already closed.
        if (!managedUris.remove(params.textDocument.uri)) {
            lspCoreLogger.warn("Document is not managed: ${params.textDocument.uri}", Throwable())
        }
    }

    override fun didSave(params: DidSaveTextDocumentParams) {
        // do nothing
    }
    // TextDocumentService end

    // WorkspaceService start
    override fun didChangeConfiguration(params: DidChangeConfigurationParams) {
        // do nothing
    }

    override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) {
        // do nothing
    }

    /**
     * A null edit tells the client that no changes are needed before the files are created.
     */
    override fun willCreateFiles(params: CreateFilesParams): CompletableFuture<WorkspaceEdit> =
        CompletableFuture.completedFuture(null)

    override fun didCreateFiles(params: CreateFilesParams) {
        // do nothing
    }

    override fun willRenameFiles(params: RenameFilesParams): CompletableFuture<WorkspaceEdit> =
        CompletableFuture.completedFuture(null)

    override fun didRenameFiles(params: RenameFilesParams) {
        // do nothing
    }

    override fun willDeleteFiles(params: DeleteFilesParams): CompletableFuture<WorkspaceEdit> =
        CompletableFuture.completedFuture(null)

    override fun didDeleteFiles(params: DeleteFilesParams) {
        // do nothing
    }

    /**
     * Both pull-diagnostic requests answer with a null report.
     */
    override fun diagnostic(params: DocumentDiagnosticParams): CompletableFuture<DocumentDiagnosticReport> =
        CompletableFuture.completedFuture(null)

    override fun diagnostic(params: WorkspaceDiagnosticParams): CompletableFuture<WorkspaceDiagnosticReport> =
        CompletableFuture.completedFuture(null)

    // WorkspaceService end

    override fun semanticTokensFull(params: SemanticTokensParams): CompletableFuture<SemanticTokens>? =
        CompletableFuture.completedFuture(null)

    /**
     * Delta requests reach this method because the default capabilities declare delta support.
     */
    override fun semanticTokensFullDelta(
        params: SemanticTokensDeltaParams,
    ): CompletableFuture<Either<SemanticTokens, SemanticTokensDelta>>? =
        CompletableFuture.completedFuture(null)

    /**
     * Creates a handler that should return some result.
     *
     * @param responseProvider Result provider.
     * @return [CompletableFuture] that can be canceled.
     */
    protected fun <T> cancellableResponse(responseProvider: suspend () -> T): CompletableFuture<T> =
        testScope.async { responseProvider() }.asCompletableFuture()
}

/**
 * Creates initial mock [ServerCapabilities].
 */
public fun createDefaultMockServerCapabilities(): ServerCapabilities = ServerCapabilities().apply {
    // UTF-16 matches the fallback used by positionEncoding.
    positionEncoding = PositionEncodingKind.UTF16

    // forRight selects the detailed options object instead of a bare sync kind.
    textDocumentSync = Either.forRight(
        TextDocumentSyncOptions().apply {
            // With incremental sync the client sends changed ranges rather than the whole text.
            change = TextDocumentSyncKind.Incremental

            // openClose makes the client send the didOpen and didClose notifications that the
            // managed URI set depends on.
            openClose = true
            willSave = true

            // includeText asks the client to put the full document text in didSave.
            save = Either.forRight(
                SaveOptions().apply {
                    includeText = true
                }
            )
        }
    )

    completionProvider = CompletionOptions().apply {
        // Typing any of these characters makes the client request completion.
        triggerCharacters = listOf(".", ",", "(")

        // resolveProvider tells the client it may ask for more details about a completion item.
        resolveProvider = true

        completionItem = CompletionItemOptions().apply {
            labelDetailsSupport = true
        }
    }

    signatureHelpProvider = SignatureHelpOptions().apply {
        // The same characters both start and restart signature help.
        triggerCharacters = listOf("(", ",")
        retriggerCharacters = listOf("(", ",")
    }

    // The options form declares definition support with work-done progress.
    definitionProvider = Either.forRight(
        DefinitionOptions().apply {
            workDoneProgress = true
        }
    )

    // The legend is left empty here and filled in by initialize.
    semanticTokensProvider = SemanticTokensWithRegistrationOptions().apply {
        // The flag turns on full-document delta requests, which semanticTokensFullDelta answers
        // with null.
        full = Either.forRight(SemanticTokensServerFull(true))
        // The legend is only known after the `initialize` call
    }

    // Empty workspace capabilities, with no workspace folder or file operation options set.
    workspace = WorkspaceServerCapabilities()

    // Both flags are set, which declares inter-file dependencies and workspace diagnostics, so the
    // client may send both kinds of diagnostic request handled above.
    diagnosticProvider = DiagnosticRegistrationOptions(true, true)
}
