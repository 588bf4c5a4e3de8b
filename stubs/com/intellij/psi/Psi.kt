// Stand-in for the IntelliJ Platform: only what the framework and the LSP-library replacement call.
package com.intellij.psi

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files

class PsiDirectory(val virtualFile: VirtualFile) {
    fun createFile(name: String): PsiFile = PsiFile(VirtualFile(Files.createFile(virtualFile.toNioPath().resolve(name))))
}

class PsiFile internal constructor(val virtualFile: VirtualFile) {
    fun delete() = Files.delete(virtualFile.toNioPath())
}
