// Stand-in for the IntelliJ Platform: only what the framework and the LSP-library replacement call.
package com.intellij.ide.impl

import com.intellij.openapi.project.Project

class OpenProjectTask(val project: Project? = null) {
    fun withProject(project: Project): OpenProjectTask = OpenProjectTask(project)
}
