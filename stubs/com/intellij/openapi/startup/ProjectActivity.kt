// Stand-in for the IntelliJ Platform: only what the framework and the LSP-library replacement call.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

/** Runs when a project opens; implementations are registered in META-INF/services. */
interface ProjectActivity {
    suspend fun execute(project: Project)
}
