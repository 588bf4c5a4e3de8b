// Stand-in for the IntelliJ Platform: only what the framework and the LSP-library replacement call.
package com.intellij.openapi.editor

import java.util.concurrent.CopyOnWriteArrayList

class Document internal constructor(text: String) {
    @Volatile
    private var content = text
    private val listeners = CopyOnWriteArrayList<DocumentListener>()

    val text: String get() = content
    val immutableCharSequence: CharSequence get() = content

    /**
     * Needs no write action here, unlike IntelliJ; listeners get the document itself, not a
     * DocumentEvent.
     */
    fun setText(text: String) {
        content = text
        listeners.forEach { it.documentChanged(this) }
    }

    fun addDocumentListener(listener: DocumentListener) {
        listeners += listener
    }
}

fun interface DocumentListener {
    fun documentChanged(document: Document)
}

class Editor internal constructor(val document: Document) {
    val caretModel: CaretModel = CaretModel()
}

class CaretModel internal constructor() {
    @Volatile
    var offset: Int = 0
        private set

    fun moveToOffset(offset: Int) {
        this.offset = offset
    }
}
