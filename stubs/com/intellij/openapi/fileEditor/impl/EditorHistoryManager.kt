// Stand-in for the IntelliJ Platform: only what the framework and the LSP-library replacement call.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

/** The files opened in a project, the latest last. */
class EditorHistoryManager {
    private val files = CopyOnWriteArrayList<VirtualFile>()

    val fileList: List<VirtualFile> get() = files.toList()

    fun removeFile(file: VirtualFile) {
        files.remove(file)
    }

    internal fun fileOpened(file: VirtualFile) {
        files.remove(file)
        files.add(file)
    }
}
