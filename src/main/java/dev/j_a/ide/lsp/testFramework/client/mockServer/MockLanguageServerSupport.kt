package dev.j_a.ide.lsp.testFramework.client.mockServer

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeoutException
import kotlin.time.Duration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking

/**
 * A language server support that starts nothing by itself: it records each opened file with its server starter.
 */
class MockLanguageServerSupport(private val name: String) : LanguageServerSupport {
    data class FileOpenedEvent(val file: VirtualFile, val serverStarter: LanguageServerSupport.LanguageServerStarter)

    val fileOpenedEvents: MutableList<FileOpenedEvent> = CopyOnWriteArrayList()

    override fun fileOpened(project: Project, file: VirtualFile, serverStarter: LanguageServerSupport.LanguageServerStarter) {
        fileOpenedEvents += FileOpenedEvent(file, serverStarter)
    }

    /**
     * Waits until a file that meets [filter] was opened and returns the server starters of all such files.
     *
     * @throws TimeoutException if none was opened in time.
     */
    fun waitForFileOpened(
        timeout: Duration = TestTimeouts.DEFAULT,
        filter: (VirtualFile) -> Boolean = { true },
    ): List<LanguageServerSupport.LanguageServerStarter> = try {
        runBlocking(block = MockLanguageServerSupportWaitForFileOpenedClosure(timeout, this, filter))
    } catch (e: TimeoutCancellationException) {
        throw TimeoutException(e.message)
    }

    override fun toString(): String = name
}
