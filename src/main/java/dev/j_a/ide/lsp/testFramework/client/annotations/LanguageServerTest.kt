package dev.j_a.ide.lsp.testFramework.client.annotations

import com.intellij.testFramework.junit5.TestApplication
import dev.j_a.ide.lsp.testFramework.fixtures.TestCoroutineScopeExtension
import org.junit.jupiter.api.extension.ExtendWith

/**
 * Initializes the test class's fixture fields before each test and tears them down after it, and fills its
 * [dev.j_a.ide.lsp.testFramework.fixtures.TestCoroutineScope] field.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@TestApplication
@ExtendWith(TestCoroutineScopeExtension::class)
annotation class LanguageServerTest
