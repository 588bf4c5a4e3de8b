/*
 * Records every JSON-RPC request, response and notification reported on the project's
 * LanguageServerMessageListener topic, whatever the descriptor or direction, and lets tests wait
 * for matching messages. Each message is appended to a thread-safe list and then handed to every
 * registered Listener. Each wait method adds a listener that completes a TestWaitForResult or
 * TestWaitFor, and removes that listener once the wait completes. Listeners see only messages that
 * arrive after they register, so a wait must be started before the traffic is triggered. The
 * inline block overloads handle this by registering first, then running the block, then awaiting.
 */
package dev.j_a.ide.lsp.testFramework.client.mockServer

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerMessageListener
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequest
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import dev.j_a.ide.lsp.testFramework.conditions.TestWaitFor
import dev.j_a.ide.lsp.testFramework.conditions.TestWaitForResult
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage

class MessageRecorder(project: Project, listenerScope: CoroutineScope) {
    /**
     * Copy-on-write lists let message bus callbacks append from launcher threads while a test
     * iterates a stable snapshot.
     */
    private val _requests = CopyOnWriteArrayList<RequestMessage>()
    private val _responses = CopyOnWriteArrayList<ResponseMessage>()
    private val _notifications = CopyOnWriteArrayList<NotificationMessage>()
    private val listeners = CopyOnWriteArrayList<Listener>()

    init {
        project.messageBus.connect(listenerScope).subscribe(
            LanguageServerMessageListener.TOPIC,
            object : LanguageServerMessageListener {
                override fun notification(
                    descriptor: LanguageServerDescriptor<*>,
                    message: NotificationMessage,
                    direction: LanguageServerMessageListener.MessageDirection,
                ) {
                    // The message is stored before listeners run, so a listener can already find
                    // it in the recorded lists.
                    _notifications.add(message)
                    listeners.forEach { it.onNotification(message) }
                }

                override fun request(
                    descriptor: LanguageServerDescriptor<*>,
                    message: RequestMessage,
                    direction: LanguageServerMessageListener.MessageDirection,
                ) {
                    _requests.add(message)
                    listeners.forEach { it.onRequest(message) }
                }

                override fun response(
                    descriptor: LanguageServerDescriptor<*>,
                    message: ResponseMessage,
                    direction: LanguageServerMessageListener.MessageDirection,
                ) {
                    // Storing the response first matters less than the requests list:
                    // waitForResponse pairs this response with a request recorded earlier.
                    _responses.add(message)
                    listeners.forEach { it.onResponse(message) }
                }
            },
        )
    }

    /**
     * Returns the live list, not a copy, so later messages appear in it and close() empties it.
     */
    val requests: List<RequestMessage>
        get() = _requests

    val responses: List<ResponseMessage>
        get() = _responses

    val notifications: List<NotificationMessage>
        get() = _notifications

    /**
     * No-op base so that each wait overrides only the callback it needs.
     */
    internal open class Listener {
        open fun onRequest(request: RequestMessage) {}

        open fun onResponse(response: ResponseMessage) {}

        open fun onNotification(notification: NotificationMessage) {}
    }

    /**
     * Clearing listeners stops pending waits from being signalled. The message bus subscription is
     * untouched, so recording continues into the emptied lists.
     */
    fun close() {
        listeners.clear()
        _requests.clear()
        _responses.clear()
        _notifications.clear()
    }

    fun waitForRequest(
        request: ServerRequest<*>,
        timeout: Duration = TestTimeouts.DEFAULT,
    ): TestWaitForResult<RequestMessage> = waitForRequest(request.method, timeout)

    /**
     * Registering before block runs means a request sent by block cannot be missed. Because await
     * sits in finally, an exception it throws replaces any exception thrown by block.
     */
    inline fun <T> waitForRequest(
        timeout: Duration = TestTimeouts.DEFAULT,
        request: ServerRequest<*>,
        block: () -> T,
    ): T {
        val result = waitForRequest(request.method, timeout)
        try {
            return block()
        } finally {
            result.await()
        }
    }

    fun waitForRequest(
        method: String,
        timeout: Duration = TestTimeouts.DEFAULT,
    ): TestWaitForResult<RequestMessage> = waitForRequest(timeout) { it.method == method }

    /**
     * The callback given to withOnComplete removes the listener, so a finished wait no longer
     * receives messages.
     */
    fun waitForRequest(
        timeout: Duration = TestTimeouts.DEFAULT,
        condition: (RequestMessage) -> Boolean,
    ): TestWaitForResult<RequestMessage> {
        val result = TestWaitForResult.create<RequestMessage>(timeout)
        val listener = MessageRecorderWaitForRequestListenerClosure(condition, result)
        listeners.add(listener)

        return result.withOnComplete {
            listeners.remove(listener)
        }
    }

    fun waitForNotification(
        notification: ServerRequest<*>,
        timeout: Duration = TestTimeouts.DEFAULT,
    ): TestWaitForResult<NotificationMessage> = waitForNotification(notification.method, timeout)

    /**
     * Same register-run-await order as the request variant, but here the notification comes before
     * the timeout in the parameter list.
     */
    inline fun <T> waitForNotification(
        notification: ServerRequest<*>,
        timeout: Duration = TestTimeouts.DEFAULT,
        block: () -> T,
    ): T {
        val result = waitForNotification(notification.method, timeout)
        try {
            return block()
        } finally {
            result.await()
        }
    }

    fun waitForNotification(
        method: String,
        timeout: Duration = TestTimeouts.DEFAULT,
    ): TestWaitForResult<NotificationMessage> = waitForNotification(timeout) { it.method == method }

    fun waitForNotification(
        timeout: Duration = TestTimeouts.DEFAULT,
        condition: (NotificationMessage) -> Boolean,
    ): TestWaitForResult<NotificationMessage> {
        val result = TestWaitForResult.create<NotificationMessage>(timeout)
        val listener = MessageRecorderWaitForNotificationListenerClosure(condition, result)
        listeners.add(listener)

        return result.withOnComplete {
            listeners.remove(listener)
        }
    }

    /**
     * The condition receives each response together with the recorded request that has the same
     * id.
     */
    fun waitForResponse(
        timeout: Duration = TestTimeouts.DEFAULT,
        condition: (ResponseMessage, RequestMessage) -> Boolean,
    ): TestWaitFor {
        val waitFor = TestWaitFor.create(timeout)
        val listener = object : Listener() {
            override fun onResponse(response: ResponseMessage) {
                // The lookup throws inside the message callback when no recorded request has this
                // id, for example when close() cleared the request before its response arrived.
                val request = requireNotNull(requests.firstOrNull { it.id == response.id }) {
                    "No matching request found for response: $response"
                }

                // A response that fails the condition is ignored, and the listener keeps waiting
                // until the wait completes or times out.
                if (condition(response, request)) {
                    waitFor.proceed()
                }
            }
        }
        listeners.add(listener)

        return waitFor.withOnComplete {
            listeners.remove(listener)
        }
    }
}
