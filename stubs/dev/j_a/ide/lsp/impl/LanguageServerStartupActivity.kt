// Small working replacement of the LSP client library that the framework tests: only what the framework calls.
package dev.j_a.ide.lsp.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import dev.j_a.ide.lsp.api.LanguageServerManager

/** Starts the project's [LanguageServerManager]; registered in META-INF/services, as plugin.xml would. */
class LanguageServerStartupActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        LanguageServerManager.getInstance(project)
    }
}
