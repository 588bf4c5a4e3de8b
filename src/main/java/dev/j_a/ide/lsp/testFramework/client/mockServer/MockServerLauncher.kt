/*
 * Connects a mock language server and a client in one process over two pipes, and hands the
 * Launcher calls to the server launcher. startListening must run first: it fills the proxy fields
 * and starts both listeners. shutdown cancels whichever listeners started, closes all four pipe
 * ends, runs the client shutdown hook and then closes both executors.
 */
package dev.j_a.ide.lsp.testFramework.client.mockServer

import dev.j_a.ide.lsp4j.RunSafely
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher

import java.nio.channels.Pipe
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

class MockServerLauncher<T : LanguageServer, L : BaseMockLanguageServer> internal constructor(
    val serverLauncher: Launcher<T>,
    val serverToClientPipe: Pipe,
    val clientToServerPipe: Pipe,
    val mockServer: L,
    val clientLauncher: Launcher<LanguageClient>,
    val clientExecutor: ExecutorService,
    val serverExecutor: ExecutorService,
    val clientShutdown: Runnable,
) : Launcher<T> by serverLauncher, ShutdownAwareLauncher<T> {
    private lateinit var clientFuture: Future<Void>
    private lateinit var serverFuture: Future<Void>

    // Set in startListening(); must not be read before it is invoked.
    lateinit var localMockServer: L
    lateinit var remoteMockServer: T
    lateinit var remoteClient: LanguageClient

    override fun startListening(): Future<Void> {
        localMockServer = mockServer
        remoteMockServer = serverLauncher.remoteProxy
        remoteClient = clientLauncher.remoteProxy
        // The client listener starts before the server listener, but only the server's future is
        // returned to the caller.
        clientFuture = clientLauncher.startListening()
        serverFuture = serverLauncher.startListening()
        return serverFuture
    }

    override fun shutdown() {
        // The isInitialized checks let shutdown run even when startListening was never called,
        // skipping futures that were never assigned.
        if (::serverFuture.isInitialized) RunSafely.runSafely { serverFuture.cancel(true) }
        if (::clientFuture.isInitialized) RunSafely.runSafely { clientFuture.cancel(true) }
        RunSafely.runSafely(serverToClientPipe.sink()::close)
        RunSafely.runSafely(serverToClientPipe.source()::close)
        RunSafely.runSafely(clientToServerPipe.sink()::close)
        RunSafely.runSafely(clientToServerPipe.source()::close)
        RunSafely.runSafely(clientShutdown::run)
        // ExecutorService.close shuts the executor down and waits for its running tasks to finish.
        RunSafely.runSafely(clientExecutor::close)
        RunSafely.runSafely(serverExecutor::close)
    }

}
