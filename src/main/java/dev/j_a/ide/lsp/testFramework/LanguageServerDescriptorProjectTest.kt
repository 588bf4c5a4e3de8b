/*
 * Sets up a project test around one language server descriptor as three fixtures, each built from
 * the ones declared before it: a coroutine scope, the descriptor made from the project fixture,
 * that scope, descriptorType and serverSupport, and a message recorder on the descriptor and the
 * scope. Tests reach the descriptor and the recorder through getters over those fixtures.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.testFramework.junit5.fixture.TestFixture
import com.intellij.testFramework.junit5.fixture.testFixture
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.fixtures.languageServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.fixtures.messageRecorder
import dev.j_a.ide.lsp.testFramework.client.mockServer.MessageRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.eclipse.lsp4j.services.LanguageServer

/**
 * A project test with a language server descriptor of [descriptorType], whose [serverSupport] is registered for the
 * test, and a [MessageRecorder] of the messages between the client and its servers.
 */
abstract class LanguageServerDescriptorProjectTest<R : LanguageServer, D : LanguageServerDescriptor<R>>(
    serverSupport: LanguageServerSupport,
    descriptorType: Class<out D>,
) : LanguageServerProjectTest() {
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others, and cancelling
     * the scope at teardown stops every coroutine still running in it.
     */
    protected val coroutineScopeFixture: TestFixture<CoroutineScope> = testFixture {
        val scope = CoroutineScope(SupervisorJob())
        initialized(scope) {
            scope.cancel()
        }
    }
    protected val languageServerDescriptorFixture: TestFixture<D> =
        languageServerDescriptor(projectFixture, coroutineScopeFixture, descriptorType, serverSupport)
    protected val messageRecorderFixture: TestFixture<MessageRecorder> =
        messageRecorder(languageServerDescriptorFixture, coroutineScopeFixture)

    /**
     * Reads the fixture on each access instead of keeping its value in a field.
     */
    protected val languageServerDescriptor: D get() = languageServerDescriptorFixture.get()
    protected val messageRecorder: MessageRecorder get() = messageRecorderFixture.get()
}
