// Stand-in for the IntelliJ Platform: only what the framework and the LSP-library replacement call.
package com.intellij.testFramework.junit5

import com.intellij.testFramework.junit5.fixture.TestContext
import com.intellij.testFramework.junit5.fixture.TestFixture
import com.intellij.testFramework.junit5.fixture.TestFixtureImpl
import java.lang.reflect.Modifier
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.extension.AfterEachCallback
import org.junit.jupiter.api.extension.BeforeEachCallback
import org.junit.jupiter.api.extension.ExtendWith
import org.junit.jupiter.api.extension.ExtensionContext

/** Initializes the test instance's [TestFixture] fields before each test and tears them down after it. */
@Target(AnnotationTarget.CLASS, AnnotationTarget.ANNOTATION_CLASS)
@Retention(AnnotationRetention.RUNTIME)
@ExtendWith(TestFixtureExtension::class)
annotation class TestApplication

internal class TestFixtureExtension : BeforeEachCallback, AfterEachCallback {
    private val namespace = ExtensionContext.Namespace.create(TestFixtureExtension::class.java)

    /** Superclass fields first, each fixture once, its dependencies first. */
    override fun beforeEach(context: ExtensionContext) {
        val instance = context.requiredTestInstance
        val fixtures = generateSequence<Class<*>>(instance.javaClass) { it.superclass }.toList().asReversed()
            .flatMap { it.declaredFields.toList() }
            .filter { !Modifier.isStatic(it.modifiers) && TestFixture::class.java.isAssignableFrom(it.type) }
            .map { it.isAccessible = true; it.get(instance) as TestFixtureImpl<*> }
        val initialized = mutableListOf<TestFixtureImpl<*>>()
        context.getStore(namespace).put(this, initialized)
        val testContext = TestContext(context.displayName)
        runBlocking { fixtures.forEach { it.init(testContext, initialized) } }
    }

    /** In reverse order; the first failure is thrown once all are torn down. */
    override fun afterEach(context: ExtensionContext) {
        @Suppress("UNCHECKED_CAST")
        val initialized = context.getStore(namespace).remove(this) as List<TestFixtureImpl<*>>? ?: return
        val failures = runBlocking { initialized.asReversed().mapNotNull { runCatching { it.tearDown() }.exceptionOrNull() } }
        failures.firstOrNull()?.let { first -> failures.drop(1).forEach(first::addSuppressed); throw first }
    }
}
