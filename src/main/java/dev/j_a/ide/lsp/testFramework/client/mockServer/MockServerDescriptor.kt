package dev.j_a.ide.lsp.testFramework.client.mockServer

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerSupport
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.services.LanguageServer

/** The default mock server descriptor: a [BaseMockLanguageServer] with the default capabilities. */
class MockServerDescriptor(
    project: Project,
    serverSupport: LanguageServerSupport,
    scope: CoroutineScope,
) : CustomMockServerDescriptor<LanguageServer, BaseMockLanguageServer>(
    project,
    serverSupport,
    scope,
    LanguageServer::class.java,
    BaseMockLanguageServer::class.java,
)
