/*
 * Checks how the descriptor fixture builds descriptors. ProjectOnlyDescriptor has only a (Project)
 * constructor, and the test expects the fixture to build it from that and register the support.
 * Two more fixtures wrap descriptor fixtures that cannot be built: each captures the exception
 * thrown by the inner fixture's init and holds it as its value, so a test can assert the error
 * messages.
 */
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
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DescriptorFixtureTest : LanguageServerDescriptorProjectTest<LanguageServer, DescriptorFixtureTest.ProjectOnlyDescriptor>(
    support,
    ProjectOnlyDescriptor::class.java,
) {
    /**
     * NoFitDescriptor's only constructor takes (Project, String), which is not a form the fixture
     * accepts. The expected message names (Project, LanguageServerSupport, CoroutineScope) as the
     * supported one.
     */
    private val noFitError = failureOf(
        languageServerDescriptor(projectFixture, coroutineScopeFixture, NoFitDescriptor::class.java, support)
    )
    /**
     * PlainSupport is not a MockLanguageServerSupport, so building a MockServerDescriptor with it
     * is expected to fail. The message uses PlainSupport's toString value, "plain".
     */
    private val notMockError = failureOf(
        languageServerDescriptor(projectFixture, coroutineScopeFixture, MockServerDescriptor::class.java, PlainSupport)
    )

    /**
     * Runs the inner fixture's init inside this fixture and keeps whatever it throws. The !! fails
     * this fixture if init succeeded. The teardown is empty because nothing was built.
     */
    private fun failureOf(fixture: TestFixture<*>) = testFixture {
        initialized(runCatching { init(fixture) }.exceptionOrNull()!!) {}
    }

    @Test
    fun `a descriptor falls back to its (Project) constructor, and its support is registered`() {
        assertSame(project, languageServerDescriptor.project)
        assertTrue(support in DefaultLanguageServerSupportRegistry.getInstance().registered)
    }

    @Test
    fun `a descriptor that can't be built is an error`() {
        assertEquals(
            "Unable to create new instance of NoFitDescriptor. Supported constructors are " +
                "NoFitDescriptor(Project, LanguageServerSupport, CoroutineScope)",
            noFitError.get().message,
        )
        // Here the expected text is on the cause of the failure, not on the exception itself.
        assertEquals("plain must be a MockLanguageServerSupport", notMockError.get().cause?.message)
    }

    /**
     * The class is open so that NoFitDescriptor can extend it. isSupported returns false, so no
     * opened file starts this descriptor. createServerLauncher throws if it is ever called.
     */
    open class ProjectOnlyDescriptor(project: Project) : LanguageServerDescriptor<LanguageServer>(project, MockLanguageServerSupport("none")) {
        override fun isSupported(file: VirtualFile): Boolean = false

        override fun createServerLauncher(client: LanguageClient, clientShutdown: Runnable, onServerProcessTermination: (Int, String?) -> Unit) =
            error("not launched")
    }

    object PlainSupport : LanguageServerSupport {
        override fun fileOpened(project: Project, file: VirtualFile, serverStarter: LanguageServerSupport.LanguageServerStarter) {}

        override fun toString(): String = "plain"
    }

    companion object {
        /**
         * The support is held in the companion because the superclass constructor call cannot read
         * instance members.
         */
        private val support = MockLanguageServerSupport("descriptor-test")
    }

    class NoFitDescriptor(project: Project, name: String) : ProjectOnlyDescriptor(project)
}
