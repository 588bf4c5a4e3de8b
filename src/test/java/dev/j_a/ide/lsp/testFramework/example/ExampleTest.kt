/*
 * Sets up example.txt with the content "Hello" and its document as fixtures. It then opens, edits
 * and closes the document, and wraps each step in a wait for the matching message. Each wait is in
 * place before its step runs, so the message sent during that step is recorded and returned to the
 * test for checking.
 */
package dev.j_a.ide.lsp.testFramework.example

import com.intellij.openapi.application.writeAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.testFramework.junit5.fixture.testFixture
import dev.j_a.ide.lsp.testFramework.BaseMockServerDescriptorProjectTest
import dev.j_a.ide.lsp.testFramework.client.fixtures.psiFileFixture
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** A plugin's test: the default mock server follows a file as it is opened, changed and closed. */
class ExampleTest : BaseMockServerDescriptorProjectTest() {
    private val fileFixture = sourceRootFixture.psiFileFixture("example.txt", "Hello")
    private val documentFixture = testFixture {
        initialized(FileDocumentManager.getInstance().getDocument(init(fileFixture).virtualFile)!!) {}
    }

    @Test
    fun `the server follows the file`() {
        // waitForMockServer is called inside the block, so the didOpen sent once the server is
        // running falls inside the wait.
        val didOpen = waitForDidOpenMessage {
            documentFixture.openTextEditor()
            waitForMockServer()
        }
        assertEquals("Hello", (didOpen.params as DidOpenTextDocumentParams).textDocument.text)

        val didChange = waitForDidChangeMessage {
            // setText needs a write action. writeAction suspends, so it is wrapped in runBlocking.
            runBlocking { writeAction { documentFixture.get().setText("Hello, world") } }
        }
        val change = didChange.params as DidChangeTextDocumentParams
        // The first change after the document is opened is expected to carry version 2.
        assertEquals(2, change.textDocument.version)
        // The edit arrives as a single change that holds the whole new text.
        assertEquals("Hello, world", change.contentChanges.single().text)

        // The wait fails if closing the editors sends no didClose. The message it returns is not
        // checked.
        waitForDidCloseMessage {
            runBlocking { documentFixture.closeEditorsAsync() }
        }
    }
}
