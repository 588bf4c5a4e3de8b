/*
 * Moves the caret of an editor that is already open to a fixed offset, as a suspending step that
 * takes a coroutine scope.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.editor.Editor
import kotlinx.coroutines.CoroutineScope

internal class LanguageServerProjectTestOpenTextEditorAsyncClosure(
    private val editor: Editor,
    private val appliedCaretOffset: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        editor.caretModel.moveToOffset(appliedCaretOffset)
    }
}
