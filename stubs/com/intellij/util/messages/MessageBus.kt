// Stand-in for the IntelliJ Platform: only what the framework and the LSP-library replacement call.
package com.intellij.util.messages

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

class Topic<L : Any>(val listenerClass: Class<L>)

/**
 * One flat bus per project: unlike IntelliJ, there are no parent or child buses and no
 * broadcasting between them.
 */
class MessageBus internal constructor() {
    private val connections = CopyOnWriteArrayList<MessageBusConnection>()

    /** A connection that ends with [scope]. */
    fun connect(scope: CoroutineScope): MessageBusConnection = MessageBusConnection().also { connection ->
        connections += connection
        scope.coroutineContext.job.invokeOnCompletion { connections -= connection }
    }

    /** Calls every subscriber of [topic], on the calling thread. */
    fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            try {
                connections.flatMap { it.handlers(topic) }.forEach { method.invoke(it, *args.orEmpty()) }
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
            null
        }
    )
}

class MessageBusConnection internal constructor() {
    private val handlers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        handlers += topic to handler
    }

    internal fun handlers(topic: Topic<*>): List<Any> = handlers.filter { it.first === topic }.map { it.second }
}
