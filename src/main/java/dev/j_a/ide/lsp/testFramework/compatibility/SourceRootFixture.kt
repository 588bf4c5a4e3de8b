package dev.j_a.ide.lsp.testFramework.compatibility

import com.intellij.openapi.module.Module
import com.intellij.psi.PsiDirectory
import com.intellij.testFramework.junit5.fixture.TestFixture
import java.nio.file.Path
import com.intellij.testFramework.junit5.fixture.sourceRootFixture as platformSourceRootFixture

/** The platform's source root fixture of the module, inside [tempPathFixture]. */
fun TestFixture<Module>.sourceRootFixture(tempPathFixture: TestFixture<Path>): TestFixture<PsiDirectory> =
    platformSourceRootFixture(pathFixture = tempPathFixture)
