/*
 * Extension helpers on the IntelliJ code-insight fixture that read the editor's text and finish
 * the active completion lookup.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.openapi.application.EDT
import com.intellij.testFramework.fixtures.CodeInsightTestFixture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public fun CodeInsightTestFixture.documentText(): String =
    editor.document.immutableCharSequence.toString()

public suspend fun CodeInsightTestFixture.finishLookupWithInsert() {
    // finishLookup changes the editor, so it runs on the event dispatch thread.
    withContext(Dispatchers.EDT) {
        finishLookup(Lookup.NORMAL_SELECT_CHAR)
    }
}

public suspend fun CodeInsightTestFixture.finishLookupWithReplace() {
    withContext(Dispatchers.EDT) {
        finishLookup(Lookup.REPLACE_SELECT_CHAR)
    }
}
