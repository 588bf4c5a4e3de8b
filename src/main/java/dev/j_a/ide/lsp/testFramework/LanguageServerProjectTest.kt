/*
 * Provides a JUnit 5 base class for language server tests that run against a real, opened project.
 * A temp path fixture feeds the project fixture, which feeds the module fixture, which feeds the
 * source root fixture, so each fixture builds on the one before it. Tests use the accessor
 * properties, wait for a server of a given descriptor through the test coroutine scope, and open
 * editors on the EDT. They can first rewrite a document's file using a caret marker. After each
 * test, every open editor is closed and dropped from editor history.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.impl.EditorHistoryManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.testFramework.IndexingTestUtil
import com.intellij.testFramework.junit5.fixture.TestFixture
import com.intellij.testFramework.junit5.fixture.moduleFixture
import com.intellij.testFramework.utils.editor.findVirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.annotations.LanguageServerTest
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerTypeStart
import dev.j_a.ide.lsp.testFramework.client.fixtures.projectFixture
import dev.j_a.ide.lsp.testFramework.compatibility.sourceRootFixture
import dev.j_a.ide.lsp.testFramework.fixtures.TestCoroutineScope
import dev.j_a.ide.lsp.testFramework.fixtures.tempPathFixture
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.fail
import org.junit.jupiter.api.parallel.Execution
import org.junit.jupiter.api.parallel.ExecutionMode

@LanguageServerTest
@Timeout(value = 1, unit = TimeUnit.MINUTES)
@Execution(ExecutionMode.SAME_THREAD)
abstract class LanguageServerProjectTest {
    /**
     * Being lateinit, reading this before it is assigned throws; waitForLanguageServerStart passes
     * it on as the scope to wait in.
     */
    @TestCoroutineScope
    protected lateinit var testScope: CoroutineScope

    protected val tempPathFixture: TestFixture<Path> = tempPathFixture()
    protected val projectFixture: TestFixture<Project> = projectFixture(tempPathFixture, openAfterCreation = true)
    protected val moduleFixture: TestFixture<Module> = projectFixture.moduleFixture(tempPathFixture)

    protected val sourceRootFixture: TestFixture<PsiDirectory> = moduleFixture.sourceRootFixture(tempPathFixture = tempPathFixture)

    /**
     * Every access re-reads the fixture and asserts that the project is still alive, so use after
     * teardown fails with a readable message.
     */
    val project: Project get() = projectFixture.get().also { project ->
        Assertions.assertFalse(project.isDisposed, "Project must not be disposed when it's accessed: $project")
    }
    protected val module: Module get() = moduleFixture.get()
    protected val sourceRoot: PsiDirectory get() = sourceRootFixture.get()

    fun TestFixture<out LanguageServerDescriptor<*>>.waitForLanguageServerStart(): LanguageServerConfiguration<out LanguageServer> =
        waitForLanguageServerTypeStart(testScope)

    /**
     * Both openTextEditor extensions take a TestFixture and erase to the same JVM signature, so
     * distinct JVM names are required.
     */
    @JvmName("openFileTextEditor")
    fun TestFixture<out PsiFile>.openTextEditor(): Editor {
        val file = get().virtualFile
        return runBlocking {
            withContext(Dispatchers.EDT) {
                // The `!!` turns a null result, a file with no text editor, into a
                // NullPointerException.
                FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file), /* focusEditor = */ true)!!
            }
        }
    }

    @JvmOverloads
    @JvmName("openDocumentTextEditor")
    fun TestFixture<out Document>.openTextEditor(
        updatedContentWithCaret: String? = null,
        caretOffset: Int? = null,
    ): Editor = runBlocking {
        openTextEditorAsync(updatedContentWithCaret, caretOffset)
    }

    @JvmName("openDocumentTextEditor")
    suspend fun TestFixture<out Document>.openTextEditorAsync(
        updatedContentWithCaret: String? = null,
        caretOffset: Int? = null,
    ): Editor {
        val document = get()
        // An explicit caretOffset wins. Otherwise the marker index is used: "ab<caret>c" gives 2,
        // which is still the right spot once the marker is stripped. A missing marker yields -1,
        // which becomes null, and the caret is left alone.
        val offset = caretOffset ?: updatedContentWithCaret?.indexOf("<caret>")?.takeUnless { it == -1 }
        if (updatedContentWithCaret != null) {
            val file = FileDocumentManager.getInstance().getFile(document)
            writeAction {
                // The marker is stripped before saving, so "ab<caret>c" is written as "abc". The
                // `!!` fails if the document has no backing file.
                VfsUtil.saveText(file!!, updatedContentWithCaret.replace("<caret>", ""))
            }
            // Waits for indexing of the new content before the editor is opened.
            IndexingTestUtil.suspendUntilIndexesAreReady(project)
        }

        val file = readAction { FileDocumentManager.getInstance().getFile(document)!! }
        return withContext(Dispatchers.EDT) {
            project.service<FileEditorManager>().openTextEditor(OpenFileDescriptor(project, file), /* focusEditor = */ true)!!
        }.also { editor ->
            if (offset != null) {
                // The caret moves only after the editor exists, and on the EDT as editor models
                // require.
                withContext(Dispatchers.EDT) {
                    editor.caretModel.moveToOffset(offset)
                }
            }
        }
    }

    /**
     * Does nothing if the document has no virtual file.
     */
    suspend fun TestFixture<out Document>.closeEditorsAsync() {
        get().findVirtualFile()?.let { file ->
            withContext(Dispatchers.EDT) {
                FileEditorManager.getInstance(project).closeFile(file)
            }
        }
    }

    @AfterEach
    fun closeAllEditors() {
        runBlocking {
            val closedFiles = withContext(Dispatchers.EDT) {
                val fileEditorManager = FileEditorManager.getInstance(project)
                // The open files are returned as well as closed, so the history cleanup below
                // knows which files to drop.
                fileEditorManager.openFiles.also { files ->
                    files.forEach { fileEditorManager.closeFile(it) }
                }
            }
            // drop the closed files from the editor history as well
            val editorHistoryManager = project.service<EditorHistoryManager>()
            readAction {
                for (file in closedFiles) {
                    editorHistoryManager.removeFile(file)
                }
            }
        }
    }

    /**
     * Passes only if block throws TimeoutException. Normal completion fails the test, and any
     * other exception propagates. Being inline, it lets block call suspend functions when used
     * from suspend code.
     */
    inline fun assertTimeout(block: () -> Unit) {
        try {
            block()
            fail("The operation did not cause a timeout")
        } catch (e: TimeoutException) {
            // expected
        }
    }
}
