// Stand-in for the IntelliJ Platform: only what the framework and the LSP-library replacement call.
package com.intellij.openapi.project.ex

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import java.nio.file.Path
import java.util.ServiceLoader

class ProjectManagerEx private constructor() {
    suspend fun newProjectAsync(file: Path, options: OpenProjectTask): Project = Project(file)

    /** Opens the task's project (or a new one) and runs the project activities registered through ServiceLoader. */
    suspend fun openProject(projectStoreBaseDir: Path, options: OpenProjectTask): Project? {
        val project = options.project ?: newProjectAsync(projectStoreBaseDir, options)
        project.isOpen = true
        ServiceLoader.load(ProjectActivity::class.java, ProjectActivity::class.java.classLoader).forEach { it.execute(project) }
        return project
    }

    suspend fun forceCloseProjectAsync(project: Project, save: Boolean): Boolean {
        project.isOpen = false
        project.isDisposed = true
        return true
    }

    companion object {
        private val instance = ProjectManagerEx()

        fun getInstanceEx(): ProjectManagerEx = instance
    }
}
