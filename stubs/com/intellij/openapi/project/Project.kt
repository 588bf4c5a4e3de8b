// Stand-in for the IntelliJ Platform: only what the framework and the LSP-library replacement call.
package com.intellij.openapi.project

import com.intellij.util.messages.MessageBus
import java.nio.file.Path

class Project internal constructor(val basePath: Path) {
    @Volatile
    var isOpen: Boolean = false
        internal set

    @Volatile
    var isDisposed: Boolean = false
        internal set

    val messageBus: MessageBus = MessageBus()

    private val services = HashMap<Class<*>, Any>()

    /** The one instance of [serviceClass], built with a (Project) or a no-arg constructor on first use. */
    fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(synchronized(services) {
        services.getOrPut(serviceClass) {
            try {
                serviceClass.getConstructor(Project::class.java).newInstance(this)
            } catch (e: NoSuchMethodException) {
                serviceClass.getConstructor().newInstance()
            }
        }
    })

    override fun toString(): String = "Project($basePath)"
}
