/*
 * Opens a text editor on one file of the test's project, asking FileEditorManager to focus it, and
 * returns that editor as a suspending step.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope

/** Open a text editor for a [VirtualFile]. Get a handle/reference to the editor. */
internal class LanguageServerProjectTestOpenTextEditorClosure(
    private val test: LanguageServerProjectTest,
    private val file: VirtualFile
) : suspend (CoroutineScope) -> Editor {
    /**
     * requireNotNull throws IllegalArgumentException when no text editor opens for the file, so
     * callers never get null back.
     */
    override suspend fun invoke(scope: CoroutineScope): Editor =
        requireNotNull(
            test.project.service<FileEditorManager>().openTextEditor(
                OpenFileDescriptor(test.project, file), /*focusEditor=*/
                true
            )
        )
}
