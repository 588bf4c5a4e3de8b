// Stand-in for the IntelliJ Platform: only what the framework and the LSP-library replacement call.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/** The one UI thread, the AWT event dispatch thread. */
val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Swing

/** Runs [action] to read the model; the stand-in keeps no read lock. */
suspend fun <T> readAction(action: () -> T): T = action()

/** Runs [action] on the EDT, where the model is written. */
suspend fun <T> writeAction(action: () -> T): T = withContext(Dispatchers.EDT) { action() }
