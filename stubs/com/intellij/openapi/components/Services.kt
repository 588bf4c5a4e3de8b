// Stand-in for the IntelliJ Platform: only what the framework and the LSP-library replacement call.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

/** The project's one instance of [T], created on first use. */
inline fun <reified T : Any> Project.service(): T = getService(T::class.java)
