// Stand-in for the IntelliJ Platform: only what the framework and the LSP-library replacement call.
package com.intellij.openapi.vfs

import com.intellij.openapi.fileEditor.FileDocumentManager
import java.nio.file.Files
import java.nio.file.Path

/** A file on the local disk. */
data class VirtualFile(private val path: Path) {
    val name: String get() = path.fileName.toString()

    fun toNioPath(): Path = path

    /** Writes [content] to the file and reloads its cached document. */
    fun setBinaryContent(content: ByteArray) {
        Files.write(path, content)
        FileDocumentManager.getInstance().reload(this)
    }
}

object VfsUtil {
    fun saveText(file: VirtualFile, text: String) = file.setBinaryContent(text.toByteArray())
}
