package dev.j_a.ide.lsp.testFramework.conditions

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.time.Duration

/**
 * A value that another thread hands in, awaited for at most the timeout.
 */
class TestWaitForResult<T> private constructor(private val timeout: Duration) {
    private val result = CompletableFuture<T>()
    private val onComplete = CopyOnWriteArrayList<() -> Unit>()

    /** Hands in the value; a later one is ignored. */
    fun complete(value: T) {
        result.complete(value)
    }

    /** Adds an action that [await] runs, whether the value came or not. */
    fun withOnComplete(action: () -> Unit): TestWaitForResult<T> = apply { onComplete += action }

    /**
     * Blocks until the value comes, for at most the timeout.
     *
     * @throws TimeoutException if no value came in time.
     */
    fun await(): T = try {
        result.get(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
    } finally {
        onComplete.forEach { it() }
    }

    companion object {
        fun <T> create(timeout: Duration): TestWaitForResult<T> = TestWaitForResult(timeout)
    }
}

/**
 * A signal that another thread gives with [proceed], awaited for at most the timeout.
 */
class TestWaitFor private constructor(private val result: TestWaitForResult<Unit>) {
    fun proceed() {
        result.complete(Unit)
    }

    /** Adds an action that [await] runs, whether the signal came or not. */
    fun withOnComplete(action: () -> Unit): TestWaitFor = apply { result.withOnComplete(action) }

    /** @throws TimeoutException if [proceed] was not called in time. */
    fun await() {
        result.await()
    }

    companion object {
        fun create(timeout: Duration): TestWaitFor = TestWaitFor(TestWaitForResult.create(timeout))
    }
}
