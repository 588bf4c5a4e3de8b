// Stand-in for the IntelliJ Platform: only what the framework and the LSP-library replacement call.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.impl.EditorHistoryManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.Collections

class FileEditorManager(private val project: Project) {
    private val editors = Collections.synchronizedMap(LinkedHashMap<VirtualFile, Editor>())
    private val publisher get() = project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)

    val openFiles: Array<VirtualFile> get() = synchronized(editors) { editors.keys.toTypedArray() }

    /** The file's editor, opened if need be; null where the file has no text document. */
    fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
        // focusEditor is ignored, unlike IntelliJ, where true moves focus to the opened editor.
        editors[descriptor.file]?.let { return it }
        val document = FileDocumentManager.getInstance().getDocument(descriptor.file) ?: return null
        return Editor(document).also { editor ->
            editors[descriptor.file] = editor
            project.service<EditorHistoryManager>().fileOpened(descriptor.file)
            publisher.fileOpened(this, descriptor.file)
        }
    }

    fun closeFile(file: VirtualFile) {
        if (editors.remove(file) != null) publisher.fileClosed(this, file)
    }

    companion object {
        fun getInstance(project: Project): FileEditorManager = project.service()
    }
}

/**
 * The project argument is dropped and no offset is kept, unlike IntelliJ's descriptor, which keeps
 * both.
 */
class OpenFileDescriptor(project: Project, val file: VirtualFile)

interface FileEditorManagerListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile) {}

    fun fileClosed(source: FileEditorManager, file: VirtualFile) {}

    companion object {
        val FILE_EDITOR_MANAGER: Topic<FileEditorManagerListener> = Topic(FileEditorManagerListener::class.java)
    }
}
