package dev.j_a.ide.lsp.testFramework.client.mockServer

import com.intellij.openapi.vfs.VirtualFile

import dev.j_a.ide.lsp.api.LanguageServerSupport

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout

import kotlin.time.Duration

/**
 * Polls until a file matching the [filter] predicate has been opened, for at most [timeout].
 *
 * Returns the server starters of all opened files matching [filter].
 */
internal class MockLanguageServerSupportWaitForFileOpenedClosure(
    private val timeout: Duration,
    private val receiver: MockLanguageServerSupport,
    private val filter: (VirtualFile) -> Boolean,
) : suspend (CoroutineScope) -> List<LanguageServerSupport.LanguageServerStarter> {
    override suspend fun invoke(scope: CoroutineScope): List<LanguageServerSupport.LanguageServerStarter> {
        withTimeout(timeout) {
            while (isActive) {
                if (receiver.fileOpenedEvents.any { filter(it.file) }) {
                    break
                } else {
                    delay(20)
                }
            }
        }
        return receiver.fileOpenedEvents.filter { filter(it.file) }
            .map { it.serverStarter }
    }
}
