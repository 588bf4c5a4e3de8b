package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.junit5.fixture.TestFixture
import com.intellij.testFramework.junit5.fixture.testFixture
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.impl.registry.DefaultLanguageServerSupportRegistry
import dev.j_a.ide.lsp.testFramework.client.fixtures.languageServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockLanguageServerSupport
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockServerDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DescriptorFixtureTest : LanguageServerProjectTest() {
    private val support = MockLanguageServerSupport("descriptor-test")
    private val scopeFixture = testFixture {
        val scope = CoroutineScope(SupervisorJob())
        initialized(scope) { scope.cancel() }
    }
    private val descriptorFixture = languageServerDescriptor(projectFixture, scopeFixture, ProjectOnlyDescriptor::class.java, support)
    private val noFitError = failureOf(languageServerDescriptor(projectFixture, scopeFixture, NoFitDescriptor::class.java, support))
    private val notMockError = failureOf(
        languageServerDescriptor(projectFixture, scopeFixture, MockServerDescriptor::class.java, PlainSupport)
    )

    private fun failureOf(fixture: TestFixture<*>) = testFixture {
        initialized(runCatching { init(fixture) }.exceptionOrNull()!!) {}
    }

    @Test
    fun `a descriptor falls back to its (Project) constructor, and its support is registered`() {
        assertSame(project, descriptorFixture.get().project)
        assertTrue(support in DefaultLanguageServerSupportRegistry.getInstance().registered)
    }

    @Test
    fun `a descriptor that can't be built is an error`() {
        assertEquals(
            "Unable to create new instance of NoFitDescriptor. Supported constructors are " +
                "NoFitDescriptor(Project, LanguageServerSupport, CoroutineScope)",
            noFitError.get().message,
        )
        assertEquals("plain must be a MockLanguageServerSupport", notMockError.get().cause?.message)
    }

    open class ProjectOnlyDescriptor(project: Project) : LanguageServerDescriptor<LanguageServer>(project, MockLanguageServerSupport("none")) {
        override fun isSupported(file: VirtualFile): Boolean = false

        override fun createServerLauncher(client: LanguageClient, clientShutdown: Runnable, onServerProcessTermination: (Int, String?) -> Unit) =
            error("not launched")
    }

    object PlainSupport : LanguageServerSupport {
        override fun fileOpened(project: Project, file: VirtualFile, serverStarter: LanguageServerSupport.LanguageServerStarter) {}

        override fun toString(): String = "plain"
    }

    class NoFitDescriptor(project: Project, name: String) : ProjectOnlyDescriptor(project)
}
