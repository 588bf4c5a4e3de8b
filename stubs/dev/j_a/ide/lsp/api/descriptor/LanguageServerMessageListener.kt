// Small working replacement of the LSP client library that the framework tests: only what the framework calls.
package dev.j_a.ide.lsp.api.descriptor

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.jsonrpc.json.StreamMessageConsumer
import org.eclipse.lsp4j.jsonrpc.messages.Message
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage

/** Hears every message between the client and a server, published on the project's bus. */
interface LanguageServerMessageListener {
    fun request(descriptor: LanguageServerDescriptor<*>, message: RequestMessage, direction: MessageDirection)

    fun response(descriptor: LanguageServerDescriptor<*>, message: ResponseMessage, direction: MessageDirection)

    fun notification(descriptor: LanguageServerDescriptor<*>, message: NotificationMessage, direction: MessageDirection)

    enum class MessageDirection { ToServer, ToClient }

    companion object {
        val TOPIC: Topic<LanguageServerMessageListener> = Topic(LanguageServerMessageListener::class.java)
    }
}

/** Publishes each message that [consumer] takes, then passes it on; the outgoing stream is the one to the server. */
class LanguageServerMessageListenerAdapter(
    private val project: Project,
    private val descriptor: LanguageServerDescriptor<*>,
    private val consumer: MessageConsumer,
) : MessageConsumer {
    private val direction = if (consumer is StreamMessageConsumer) {
        LanguageServerMessageListener.MessageDirection.ToServer
    } else {
        LanguageServerMessageListener.MessageDirection.ToClient
    }

    override fun consume(message: Message) {
        val publisher = project.messageBus.syncPublisher(LanguageServerMessageListener.TOPIC)
        when (message) {
            is RequestMessage -> publisher.request(descriptor, message, direction)
            is ResponseMessage -> publisher.response(descriptor, message, direction)
            is NotificationMessage -> publisher.notification(descriptor, message, direction)
        }
        consumer.consume(message)
    }
}
