/*
 * A MessageRecorder listener that passes each notification meeting a condition to a
 * TestWaitForResult, so a test blocked in await wakes on the first match.
 */
package dev.j_a.ide.lsp.testFramework.client.mockServer

import dev.j_a.ide.lsp.testFramework.conditions.TestWaitForResult
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage

/** Completes [result] with the first notification that meets [condition]. */
internal class MessageRecorderWaitForNotificationListenerClosure(
    private val condition: (NotificationMessage) -> Boolean,
    private val result: TestWaitForResult<NotificationMessage>,
) : MessageRecorder.Listener() {
    override fun onNotification(notification: NotificationMessage) {
        // Later matches still call complete, but the result keeps only the first value.
        if (condition(notification)) {
            result.complete(notification)
        }
    }
}
