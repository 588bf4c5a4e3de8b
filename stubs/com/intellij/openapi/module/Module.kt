// Stand-in for the IntelliJ Platform: only what the framework and the LSP-library replacement call.
package com.intellij.openapi.module

/** A module of a project; the framework only hands it on. */
class Module internal constructor()
