// Stand-in for the IntelliJ Platform: only what the framework and the LSP-library replacement call.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager private constructor() {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()

    /** The file's one cached document; null where the file is no regular file. */
    fun getDocument(file: VirtualFile): Document? = if (!Files.isRegularFile(file.toNioPath())) null
        else documents.computeIfAbsent(file) { Document(Files.readString(file.toNioPath())) }

    fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

    internal fun reload(file: VirtualFile) {
        documents[file]?.setText(Files.readString(file.toNioPath()))
    }

    companion object {
        private val instance = FileDocumentManager()

        fun getInstance(): FileDocumentManager = instance
    }
}
