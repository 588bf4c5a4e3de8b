package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.testFramework.junit5.fixture.TestFixture
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockLanguageServerSupport
import dev.j_a.ide.lsp.testFramework.conditions.TestWaitForResult
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Waits in [scope] until a server of this descriptor's type runs and returns its configuration. Where the support is
 * a [MockLanguageServerSupport], the descriptor is first started through the starter of an opened file it supports.
 *
 * @throws java.util.concurrent.TimeoutException if no server ran in time.
 */
fun <R : LanguageServer> LanguageServerDescriptor<R>.waitForLanguageServerStart(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
): LanguageServerConfiguration<R> {
    (serverSupport as? MockLanguageServerSupport)?.let { support ->
        support.waitForFileOpened(timeout, this::isSupported).first().ensureServerStarted(this)
    }
    val result = TestWaitForResult.create<LanguageServerConfiguration<R>>(timeout)
    val job = scope.launch {
        while (true) {
            LanguageServerManager.getInstance(project).getConfiguration(this@waitForLanguageServerStart)?.let(result::complete)
            delay(20)
        }
    }
    return result.withOnComplete { job.cancel() }.await()
}

/** [waitForLanguageServerStart] for the descriptor of this fixture. */
fun TestFixture<out LanguageServerDescriptor<*>>.waitForLanguageServerTypeStart(
    scope: CoroutineScope,
): LanguageServerConfiguration<out LanguageServer> = get().waitForLanguageServerStart(scope)
