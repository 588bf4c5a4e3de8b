package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope

/** Closes all files open in the test project's editors and returns the files which were open. */
internal class LanguageServerProjectTestCloseAllEditorsFilesClosure(
    private val test: LanguageServerProjectTest
) : suspend (CoroutineScope) -> Array<VirtualFile> {
    override suspend fun invoke(scope: CoroutineScope): Array<VirtualFile> {
        val manager = test.project.service<FileEditorManager>()
        return manager.openFiles.also { openFiles ->
            openFiles.forEach { openFile -> manager.closeFile(openFile) }
        }
    }
}
