package dev.j_a.ide.lsp.testFramework.client.mockServer

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

/**
 * A started mock server: the client's proxy of it, the mock itself, the server's proxy of the client, and the
 * configuration of the running server.
 */
data class MockServerSetup<R : LanguageServer, L : BaseMockLanguageServer>(
    val remoteMockServer: R,
    val localMockServer: L,
    val remoteClient: LanguageClient,
    val configuration: LanguageServerConfiguration<R>,
)
