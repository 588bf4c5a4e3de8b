// Stand-in for the IntelliJ Platform: only what the framework and the LSP-library replacement call.
package com.intellij.testFramework.utils.editor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile

fun Document.findVirtualFile(): VirtualFile? = FileDocumentManager.getInstance().getFile(this)
