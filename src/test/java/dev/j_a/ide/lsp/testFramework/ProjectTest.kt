/*
 * Checks what LanguageServerProjectTest gives a test: an open project in the temp directory, a
 * module and a source root, a UTF-8 file fixture and its document, opening and closing editors,
 * closeAllEditors, assertTimeout, and code insight helpers. The fileDeleted fixture checks at
 * teardown that the file is gone. A registered exception handler accepts the disposed-project
 * failure that the first test causes in the after-each step.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.EditorHistoryManager
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.testFramework.fixtures.CodeInsightTestFixture
import com.intellij.testFramework.junit5.fixture.testFixture
import dev.j_a.ide.lsp.testFramework.client.fixtures.psiFileFixture
import java.nio.file.Files
import java.util.concurrent.TimeoutException
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.extension.ExtensionContext
import org.junit.jupiter.api.extension.LifecycleMethodExecutionExceptionHandler
import org.junit.jupiter.api.extension.RegisterExtension
import org.opentest4j.AssertionFailedError

class ProjectTest : LanguageServerProjectTest() {
    // Torn down after the file fixture, which must have deleted its file by then.
    private val fileDeleted = testFixture {
        // Using init(sourceRootFixture) makes this fixture depend on the source root. The file's
        // path is resolved at setup and checked only at teardown.
        val path = init(sourceRootFixture).virtualFile.toNioPath().resolve("a.txt")
        initialized(Unit) { assertFalse(Files.exists(path)) }
    }
    /**
     * The é makes the file's encoding matter; the test at 671 reads it back.
     */
    private val fileFixture = sourceRootFixture.psiFileFixture("a.txt", "héllo")
    private val documentFixture = testFixture {
        // The !! fails setup when no document is available for the file. The teardown is empty
        // because the file fixture owns the file.
        initialized(FileDocumentManager.getInstance().getDocument(init(fileFixture).virtualFile)!!) {}
    }

    // closeAllEditors reads the project, which the first test disposes.
    @JvmField
    @RegisterExtension
    val disposedProjectReported = object : LifecycleMethodExecutionExceptionHandler {
        // Any other after-each failure is rethrown, and so is one with a null message, because the
        // check is != true.
        override fun handleAfterEachMethodExecutionException(context: ExtensionContext, throwable: Throwable) {
            if (throwable.message?.startsWith("Project must not be disposed") != true) throw throwable
        }
    }

    @Test
    fun `a test gets an open project in its temp dir, a module and a source root, and a disposed project is reported`() {
        assertTrue(project.isOpen)
        // The project's base path must be the temp directory, and the next line expects the source
        // root to sit directly under it.
        assertEquals(tempPathFixture.get(), project.basePath)
        assertEquals(project.basePath, sourceRoot.virtualFile.toNioPath().parent)
        // module is only read here. The test passes as long as reading it does not throw.
        module
        runBlocking { ProjectManagerEx.getInstanceEx().forceCloseProjectAsync(project, false) }
        // After the project is closed, reading project throws an AssertionFailedError whose
        // message begins with the text that the handler above accepts.
        assertTrue(assertThrows<AssertionFailedError> { project }.message!!.startsWith("Project must not be disposed"))
    }

    @Test
    fun `a file fixture is a UTF-8 file in the source root`() {
        val path = fileFixture.get().virtualFile.toNioPath()
        assertEquals(sourceRoot.virtualFile.toNioPath(), path.parent)
        // Files.readString decodes UTF-8, so "héllo" matches only if the file was written in
        // UTF-8.
        assertEquals("héllo", Files.readString(path))
    }

    @Test
    fun `an editor opens on a file fixture`() {
        assertEquals("héllo", fileFixture.openTextEditor().document.text)
        // Exactly one file is expected to be open: the one just opened.
        assertEquals(listOf(fileFixture.get().virtualFile), FileEditorManager.getInstance(project).openFiles.toList())
    }

    @Test
    fun `an editor opens on a document fixture, saving new content whose caret marker sets the caret`() {
        // The "<caret>" marker is removed from the text, and the caret goes to its index, 2. The
        // new content is also expected to be saved to disk, as checked below.
        val editor = documentFixture.openTextEditor("ab<caret>c")
        assertEquals("abc", editor.document.text)
        assertEquals("abc", Files.readString(fileFixture.get().virtualFile.toNioPath()))
        assertEquals(2, editor.caretModel.offset)
        // When an explicit caretOffset of 1 is given together with a marker, the expected caret is
        // 1.
        assertEquals(1, documentFixture.openTextEditor("ab<caret>c", caretOffset = 1).caretModel.offset)
        // With no marker and no offset, the test expects offset 1, the same offset the previous
        // call set.
        assertEquals(1, documentFixture.openTextEditor("no marker").caretModel.offset)
    }

    @Test
    fun `editors close, and closeAllEditors drops them from the history`() {
        val editorManager = FileEditorManager.getInstance(project)
        // The async variants suspend, so they run here inside runBlocking.
        runBlocking {
            documentFixture.openTextEditorAsync()
            documentFixture.closeEditorsAsync()
        }
        assertTrue(editorManager.openFiles.isEmpty())
        fileFixture.openTextEditor()
        closeAllEditors()
        assertTrue(editorManager.openFiles.isEmpty())
        // closeAllEditors is expected to clear the editor history as well as the open files.
        assertTrue(project.service<EditorHistoryManager>().fileList.isEmpty())
    }

    @Test
    fun `assertTimeout passes only on a TimeoutException`() {
        // Only a TimeoutException counts as a pass. A block that returns normally fails with
        // AssertionFailedError, and any other exception passes through unchanged.
        assertTimeout { throw TimeoutException() }
        assertThrows<AssertionFailedError> { assertTimeout {} }
        assertThrows<IllegalStateException> { assertTimeout { error("no timeout") } }
    }

    @Test
    fun `code insight helpers read the document and finish lookups on the EDT`() {
        val chars = mutableListOf<Char>()
        // The stub records each completion character and asserts that finishLookup runs on the
        // event dispatch thread.
        val fixture = object : CodeInsightTestFixture {
            override val editor: Editor = fileFixture.openTextEditor()

            override fun finishLookup(completionChar: Char) {
                assertTrue(SwingUtilities.isEventDispatchThread())
                chars += completionChar
            }
        }
        assertEquals("héllo", fixture.documentText())
        runBlocking {
            fixture.finishLookupWithInsert()
            fixture.finishLookupWithReplace()
        }
        // Insert is expected to finish the lookup with '\n' and replace with '\t', in the order
        // they were called.
        assertEquals(listOf('\n', '\t'), chars)
    }
}
