/*
 * The request side of the recorder's waits: each recorded request that meets the condition is
 * offered to a TestWaitForResult, which keeps only the first one.
 */
package dev.j_a.ide.lsp.testFramework.client.mockServer

import dev.j_a.ide.lsp.testFramework.conditions.TestWaitForResult
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage

/** Completes [result] with the first request that meets [condition]. */
internal class MessageRecorderWaitForRequestListenerClosure(
    private val condition: (RequestMessage) -> Boolean,
    private val result: TestWaitForResult<RequestMessage>,
) : MessageRecorder.Listener() {
    override fun onRequest(request: RequestMessage) {
        if (condition(request)) {
            result.complete(request)
        }
    }
}
