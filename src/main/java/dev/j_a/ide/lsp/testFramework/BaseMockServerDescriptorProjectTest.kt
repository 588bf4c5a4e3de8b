package dev.j_a.ide.lsp.testFramework

import dev.j_a.ide.lsp.testFramework.client.mockServer.BaseMockLanguageServer
import dev.j_a.ide.lsp.testFramework.client.mockServer.CustomMockServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockServerDescriptor
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Simplified wrapper over [MockLanguageServerTest] which defines a project server type.
 * No additional utilities other than those in the super class.
 */
public abstract class BaseMockServerDescriptorProjectTest(
    descriptorType: Class<out CustomMockServerDescriptor<LanguageServer, BaseMockLanguageServer>> =
        MockServerDescriptor::class.java
) : MockLanguageServerTest<BaseMockLanguageServer>(descriptorType)
