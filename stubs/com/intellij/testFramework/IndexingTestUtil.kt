// Stand-in for the IntelliJ Platform: only what the framework and the LSP-library replacement call.
package com.intellij.testFramework

import com.intellij.openapi.project.Project

object IndexingTestUtil {
    /** Returns at once: the stand-in keeps no indexes. */
    suspend fun suspendUntilIndexesAreReady(project: Project) {}
}
