/*
 * Drives a mock server built through TokenDescriptor. Opening a.txt in an editor gives the mock
 * support a file-opened event, and the server is then awaited. The tests cover the server's
 * capabilities, its warnings on document misuse, the launcher's shutdown, the recorder's waits in
 * both directions, and waitForFileOpened. One setup is stored in the companion so that the
 * @AfterAll method can check it after the class teardown has shut it down.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequest
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests
import dev.j_a.ide.lsp.impl.registry.DefaultLanguageServerSupportRegistry
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.testFramework.client.fixtures.psiFileFixture
import dev.j_a.ide.lsp.testFramework.client.mockServer.BaseMockLanguageServer
import dev.j_a.ide.lsp.testFramework.client.mockServer.CustomMockServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockLanguageServerSupport
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockServerLauncher
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockServerSetup
import java.util.concurrent.CompletableFuture
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.PositionEncodingKind
import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MockServerTest : MockLanguageServerTest<MockServerTest.TokenServer>(TokenDescriptor::class.java) {
    /**
     * Creates a.txt in the source root with the content "text".
     */
    private val fileFixture = sourceRootFixture.psiFileFixture("a.txt", "text")

    /**
     * The editor is opened before waiting, so the mock support has already recorded a file-opened
     * event with its server starter when the wait begins.
     */
    private fun start(): MockServerSetup<out LanguageServer, out TokenServer> {
        fileFixture.openTextEditor()
        return waitForMockServer()
    }

    @Test
    fun `the mock server starts with its customized capabilities and the client's legend`() {
        val setup = start()
        // Only this test fills the companion field, so the @AfterAll check needs this test to have
        // run.
        stopped = setup
        // The configuration in the setup must be the same instance the start wait returns.
        assertSame(setup.configuration, languageServerDescriptorFixture.waitForLanguageServerStart())
        // Utf8 comes from TokenDescriptor.customize, which sets the UTF8 position encoding.
        assertEquals(PositionEncoding.Utf8, setup.localMockServer.positionEncoding)
        // customize only sets the encoding, so the "keyword" token type is expected to come from
        // the client's legend.
        assertTrue("keyword" in setup.localMockServer.serverCapabilities.semanticTokensProvider.legend.tokenTypes)
    }

    @Test
    fun `the mock server warns on a repeated open and on a change or close of an unknown document`() {
        // The calls below go straight to the local mock and bypass the client.
        val server = start().localMockServer
        val warnings = mutableListOf<String>()
        // Collects the message of every record published to the "dev.j_a.ide.lsp" logger. Under
        // java.util.logging, records from its child loggers also reach this handler.
        val handler = object : Handler() {
            override fun publish(record: LogRecord) {
                warnings += record.message
            }

            override fun flush() {}

            override fun close() {}
        }
        Logger.getLogger("dev.j_a.ide.lsp").addHandler(handler)
        repeat(2) { server.didOpen(DidOpenTextDocumentParams(TextDocumentItem("file:///x", "plaintext", 1, ""))) }
        server.didChange(DidChangeTextDocumentParams(VersionedTextDocumentIdentifier("file:///y", 2), emptyList()))
        server.didClose(DidCloseTextDocumentParams(TextDocumentIdentifier("file:///y")))
        Logger.getLogger("dev.j_a.ide.lsp").removeHandler(handler)
        assertEquals(
            listOf("Document is already managed: file:///x", "Document is not managed: file:///y", "Document is not managed: file:///y"),
            warnings,
        )
    }

    @Test
    fun `the launcher's shutdown closes the pipes and executors and runs the client shutdown`() {
        // The cast also checks that the running server was launched by a MockServerLauncher.
        val launcher = start().configuration.serverLauncher as MockServerLauncher<*, *>
        launcher.shutdown()
        val pipes = listOf(launcher.clientToServerPipe, launcher.serverToClientPipe)
        // Both ends of both pipes must be closed after shutdown.
        assertFalse(pipes.any { it.sink().isOpen || it.source().isOpen })
        assertTrue(launcher.clientExecutor.isTerminated && launcher.serverExecutor.isTerminated)
        // A null configuration means the manager no longer lists a running server for this
        // descriptor.
        assertNull(LanguageServerManager.getInstance(project).getConfiguration(languageServerDescriptor))
    }

    @Test
    fun `the recorder waits for requests, notifications and responses in both directions`() {
        // The wait is registered before the server starts, so the initialize request sent during
        // startup is recorded. The block form runs start() while it waits for didOpen, and its
        // value is used below as the setup.
        val initialize = messageRecorder.waitForRequest(ServerRequest<Any>("initialize"))
        val setup = messageRecorder.waitForNotification(ServerRequests.TextSync.didOpen) { start() }
        assertEquals("initialize", initialize.await().method)

        // The listener exists before logMessage is sent, so the notification cannot slip past it.
        val logged = messageRecorder.waitForNotification { it.method == "window/logMessage" }
        // remoteClient is the server's proxy of the client, so this notification travels from the
        // server to the client.
        setup.remoteClient.logMessage(MessageParams(MessageType.Info, "logged"))
        logged.await()

        // The variable is lateinit because it is assigned inside the block that the response wait
        // runs.
        lateinit var tokens: CompletableFuture<SemanticTokens>
        waitForResponse(ServerRequest<SemanticTokensParams>("textDocument/semanticTokens/full")) {
            tokens = setup.remoteMockServer.textDocumentService.semanticTokensFull(SemanticTokensParams(TextDocumentIdentifier("file:///abc")))
        }
        assertEquals(listOf(11), tokens.get().data)

        // No notification is called "none", so the wait ends after 100 ms with the
        // TimeoutException that assertTimeout requires.
        assertTimeout { messageRecorder.waitForNotification("none", 100.milliseconds).await() }
        messageRecorder.close()
        // Closing the recorder is expected to leave both of its lists empty.
        assertTrue(messageRecorder.requests.isEmpty() && messageRecorder.notifications.isEmpty())
    }

    @Test
    fun `waitForFileOpened gives the starters of opened files that match, and times out on none`() {
        val support = languageServerDescriptor.serverSupport as MockLanguageServerSupport
        // No editor is open yet, so no event matches and the 100 ms wait times out.
        assertTimeout { support.waitForFileOpened(100.milliseconds) }
        fileFixture.openTextEditor()
        // The default timeout of 10 seconds applies, and only a.txt was opened, so exactly one
        // starter is returned.
        assertEquals(1, support.waitForFileOpened { it.name == "a.txt" }.size)
        // An event exists, but none is for b.txt, so this wait also times out.
        assertTimeout { support.waitForFileOpened(100.milliseconds) { it.name == "b.txt" } }
    }

    /** Built with its no-arg constructor; answers semantic tokens in its scope. */
    class TokenServer : BaseMockLanguageServer(CoroutineScope(SupervisorJob())) {
        @Volatile
        var shutdownReceived = false

        /**
         * super.shutdown() runs first. The flag is set when the call returns, not when its future
         * completes.
         */
        override fun shutdown(): CompletableFuture<Any> = super.shutdown().also { shutdownReceived = true }

        /**
         * The single token value is the length of the document URI. The test uses this to check
         * which request was answered.
         */
        override fun semanticTokensFull(params: SemanticTokensParams): CompletableFuture<SemanticTokens> =
            cancellableResponse { SemanticTokens(listOf(params.textDocument.uri.length)) }
    }

    class TokenDescriptor(project: Project, serverSupport: LanguageServerSupport, scope: CoroutineScope) :
        CustomMockServerDescriptor<LanguageServer, TokenServer>(project, serverSupport, scope, LanguageServer::class.java, TokenServer::class.java) {
        /**
         * This changes only the position encoding and leaves the other default capabilities as
         * they are.
         */
        override fun customize(capabilities: ServerCapabilities) {
            capabilities.positionEncoding = PositionEncodingKind.UTF8
        }
    }

    companion object {
        private var stopped: MockServerSetup<out LanguageServer, out TokenServer>? = null

        @JvmStatic
        @AfterAll
        fun `at teardown the server is shut down and its support removed`() {
            // The !! fails if the capabilities test did not run before this check.
            val setup = stopped!!
            assertTrue(setup.localMockServer.shutdownReceived)
            // The launcher's server executor must have stopped at class teardown, even though this
            // test never called shutdown itself.
            assertTrue((setup.configuration.serverLauncher as MockServerLauncher<*, *>).serverExecutor.isTerminated)
            // The support must have been removed from the registry when the tests of the class
            // were torn down.
            assertFalse(setup.configuration.descriptor.serverSupport in DefaultLanguageServerSupportRegistry.getInstance().registered)
        }
    }
}
