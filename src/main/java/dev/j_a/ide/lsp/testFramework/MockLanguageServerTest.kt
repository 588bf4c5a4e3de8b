/*
 * Helpers for project tests that talk to a mock language server. Each wait helper first registers
 * an expectation with the message recorder, then runs the caller's block, which should trigger the
 * message, and then blocks until it is recorded or the timeout passes. That order matters: the
 * expectation already exists when the block sends the message. The mock server setup is looked up
 * through the descriptor inside the test scope.
 */
package dev.j_a.ide.lsp.testFramework

import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequest
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests
import dev.j_a.ide.lsp.testFramework.client.mockServer.BaseMockLanguageServer
import dev.j_a.ide.lsp.testFramework.client.mockServer.CustomMockServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockLanguageServerSupport
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockServerSetup
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage
import org.eclipse.lsp4j.services.LanguageServer
import kotlin.time.Duration

/**
 * A project language server test which uses a mock server (an implementation of [BaseMockLanguageServer]).
 */
public abstract class MockLanguageServerTest<T : BaseMockLanguageServer>(
    descriptorType: Class<out CustomMockServerDescriptor<LanguageServer, T>>,
    serverSupport: MockLanguageServerSupport = MockLanguageServerSupport("mock-server")
) : LanguageServerDescriptorProjectTest<LanguageServer, CustomMockServerDescriptor<LanguageServer, T>>(
    serverSupport = serverSupport,
    descriptorType = descriptorType,
) {
    protected fun waitForMockServer(): MockServerSetup<out LanguageServer, out T> =
        languageServerDescriptor.waitForMockServer(testScope)

    protected fun waitForDidOpenMessage(timeout: Duration = TestTimeouts.DEFAULT, block: () -> Unit): NotificationMessage =
        messageRecorder.waitForNotification(ServerRequests.TextSync.didOpen, timeout).apply {
            // The block runs inside apply, after waitForNotification has returned its waiter, so
            // the didOpen it causes comes after the wait is set up.
            block()
        }.await()

    protected fun waitForDidChangeMessage(
        timeout: Duration = TestTimeouts.DEFAULT,
        block: () -> Unit
    ): NotificationMessage =
        messageRecorder.waitForNotification(ServerRequests.TextSync.didChange, timeout).apply {
            block()
        }.await()

    protected fun waitForDidCloseMessage(
        timeout: Duration = TestTimeouts.DEFAULT,
        block: () -> Unit
    ): NotificationMessage =
        messageRecorder.waitForNotification(ServerRequests.TextSync.didClose, timeout).apply {
            block()
        }.await()

    protected fun waitForResponse(
        request: ServerRequest<*>,
        timeout: Duration = TestTimeouts.DEFAULT,
        block: () -> Unit
    ) {
        // The match uses only the method of the request that produced the response. Any response
        // to a request with the same method as the given request satisfies the wait. The response
        // content is ignored and nothing is returned.
        messageRecorder.waitForResponse(timeout) { _: ResponseMessage, req: RequestMessage ->
            req.method == request.method
        }.apply {
            block()
        }.await()
    }
}
