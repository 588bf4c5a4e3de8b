/*
 * Connects a mock language server to the IDE's language client entirely in memory, with no
 * separate process. Two NIO pipes carry JSON-RPC in each direction, and one LSP launcher serves
 * the mock implementation while a second serves the client, each on its own two-thread pool. The
 * descriptor accepts every file. The launcher it returns bundles the pipes, pools, both launchers
 * and the mock instance. After the server has started, tests call waitForMockServer to get the
 * mock, the remote proxies and the running configuration.
 */
package dev.j_a.ide.lsp.testFramework.client.mockServer

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ConcurrencyUtil
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.CustomLanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerMessageListenerAdapter
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerStart
import dev.j_a.ide.lsp.testFramework.client.fixtures.tryNewInstance
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import java.nio.channels.Channels
import java.nio.channels.Pipe
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

abstract class CustomMockServerDescriptor<R : LanguageServer, L : BaseMockLanguageServer>(
    project: Project,
    serverSupport: LanguageServerSupport,
    private val scope: CoroutineScope,
    serverType: Class<out R>,
    private val mockServerImplementation: Class<out L>,
) : CustomLanguageServerDescriptor<R>(project, serverSupport, serverType) {
    init {
        // Construction fails with IllegalArgumentException unless the support object is a
        // MockLanguageServerSupport.
        require(serverSupport is MockLanguageServerSupport) {
            "$serverSupport must be a MockLanguageServerSupport"
        }
    }

    /**
     * Every file is accepted, so any file a test opens can trigger the mock server.
     */
    override fun isSupported(file: VirtualFile): Boolean = true

    /**
     * The cast checks only the raw MockServerLauncher class, so an error is raised only when the
     * configuration was started by some other launcher type.
     */
    fun waitForMockServer(testScope: CoroutineScope): MockServerSetup<R, L> {
        val configuration = waitForLanguageServerStart(testScope)
        val launcher = configuration.serverLauncher as? MockServerLauncher<R, L>
            ?: error("Expected a MockServerLauncher for $configuration")

        return MockServerSetup(
            remoteMockServer = launcher.remoteMockServer,
            localMockServer = launcher.localMockServer,
            remoteClient = launcher.remoteClient,
            configuration = configuration,
        )
    }

    /**
     * Hook for subclasses to mutate the default capabilities in place; it runs before they are
     * assigned to the mock, and its result is ignored by also.
     */
    open fun customize(capabilities: ServerCapabilities) {}

    override fun createServerLauncher(
        client: LanguageClient,
        clientShutdown: Runnable,
        onServerProcessTermination: (Int, String?) -> Unit,
    ): ShutdownAwareLauncher<R> {
        // The client writes to clientToServer's sink and the server reads its source;
        // serverToClient carries traffic the other way.
        val clientToServer = Pipe.open()
        val serverToClient = Pipe.open()

        // Prefer a constructor taking the coroutine scope, fall back to the no-arg constructor
        val server = requireNotNull(
            mockServerImplementation.tryNewInstance(arrayOf(CoroutineScope::class.java), arrayOf(scope))
                ?: mockServerImplementation.tryNewInstance(emptyArray(), emptyArray())
        )

        // Capabilities are assigned before either launcher is built, so the mock already holds
        // them when the client's first request arrives.
        server.serverCapabilities = createDefaultMockServerCapabilities().also(::customize)

        val serverThreadPool =
            Executors.newFixedThreadPool(2, ConcurrencyUtil.newNamedThreadFactory("LSP Mock server for $this"))
        // Server side: the mock is the local service, and the client is reached through a
        // LanguageClient proxy; it reads clientToServer and writes serverToClient.
        val launcher = LSPLauncher.Builder<LanguageClient>()
            .setClassLoader(this::class.java.classLoader)
            .setLocalService(server)
            .setRemoteInterface(LanguageClient::class.java)
            .setInput(Channels.newInputStream(clientToServer.source()))
            .setOutput(Channels.newOutputStream(serverToClient.sink()))
            .setExecutorService(serverThreadPool)
            .create()

        val clientThreadPool =
            Executors.newFixedThreadPool(2, ConcurrencyUtil.newNamedThreadFactory("LSP Mock client for $this"))
        // Client side: the IDE's client is the local service, and the remote proxy typed as
        // serverType stands in for the server; every message is wrapped with
        // LanguageServerMessageListenerAdapter for this project and descriptor.
        val mockClientLauncher = LSPLauncher.Builder<R>()
            .setClassLoader(this::class.java.classLoader)
            .setLocalService(client)
            .setRemoteInterface(serverType)
            .setInput(Channels.newInputStream(serverToClient.source()))
            .setOutput(Channels.newOutputStream(clientToServer.sink()))
            .setExecutorService(clientThreadPool)
            .wrapMessages { LanguageServerMessageListenerAdapter(project, this, it) }
            .create()

        // Gives the mock a proxy to the client so it can send its own requests and notifications.
        server.connect(launcher.remoteProxy)

        // The launcher whose remote proxy is the server becomes serverLauncher, while the mock's
        // own launcher is passed as clientLauncher.
        return MockServerLauncher(
            serverLauncher = mockClientLauncher,
            clientToServerPipe = clientToServer,
            serverToClientPipe = serverToClient,
            mockServer = server,
            clientLauncher = launcher,
            serverExecutor = serverThreadPool,
            clientExecutor = clientThreadPool,
            clientShutdown = clientShutdown,
        )
    }
}
