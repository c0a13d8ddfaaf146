/*
 * Gets an enterprise auth token by running an external program and receiving its answer on a
 * short-lived local HTTP callback. getAuthToken starts an embedded server on a system-chosen port
 * and hands its address and a random callback token to the program. It then waits up to
 * tokenSupplyTimeout on a deferred that is shared with tbaAuthRoutes, and stops the server however
 * the wait ends. registerTbaAuthProvider creates an entity whose token flow starts as null and
 * runs a worker with tbaTokenUpdater.
 */
package fleet.ai.frontend.auth.enterprise

import fleet.api.exec.processOutput
import fleet.frontend.localHost
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.waitForNotNull
import fleet.kernel.withEntities
import fleet.util.async.catching
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeoutOrNull

private val logger by lazy { tbaAuthLogger() }

private val serviceName = "tba-auth"

fun ContributionScope.registerTbaAuthProvider() {
  val entity = new(TbaAuthProviderEntity) { builder ->
    builder.set(TbaAuthProviderEntity.token, MutableStateFlow(null))
  }
  worker("tba auth token updater") {
    withEntities(entity) {
      tbaTokenUpdater(entity)
    }
  }
}

internal suspend fun getAuthToken(toolboxAppPath: String): TbaTokenResult {
  val tokenDeferred = CompletableDeferred<TbaTokenResult>()
  // The same random value goes both to the routes and to the program as the callback token.
  val validationCallbackToken = UUID.randomUUID().toString()
  if (logger.isDebugEnabled) {
    logger.debug { "Generated callback token" }
  }

  // A failed server start is logged and rethrown, so the program is never launched without a
  // listener.
  val server = catching { startServer(validationCallbackToken, tokenDeferred) }
    .getOrElse { e ->
      logger.error(e)
      throw e
    }

  try {
    // The real port is known only after start, so it is read from the first resolved connector.
    val connector = server.resolvedConnectors().first()
    runTbaProcess(toolboxAppPath, connector.host, connector.port, validationCallbackToken)

    // An uncompleted deferred turns into a Timeout failure rather than an exception.
    val result = withTimeoutOrNull(tokenSupplyTimeout) { tokenDeferred.await() }
                 ?: TbaTokenResult.Failure.Timeout("Timed out ($tokenSupplyTimeout) waiting for token")
    return result
  }
  finally {
    if (logger.isDebugEnabled) {
      logger.debug { "Shutdown embedded server for TBA authentication" }
    }
    // This runs on success, timeout or exception; zero grace and timeout stop the server at once.
    server.stop(0, 0)
  }
}

// Port 0 lets the system pick a free port; the actual one is read from the resolved connectors.
private fun startServer(callbackToken: String, tokenDeferred: CompletableDeferred<TbaTokenResult>): ApplicationEngine =
  embeddedServer(CIO, port = 0, host = "localhost") {
    routing {
      tbaAuthRoutes(callbackToken, tokenDeferred)
    }
  }.start(wait = false).engine

private suspend fun runTbaProcess(toolboxAppPath: String, host: String, port: Int, callbackToken: String) {
  val localHost = waitForNotNull { localHost() }
  val callbackUrl = "http://${host}:${port}/api/tba-auth"
  val arguments = listOf(
    "--enterprise-auth-token", "<enterprise-auth-token>",
    "--enterprise-auth-callback", callbackUrl,
    "--enterprise-auth-callback-token", callbackToken
  )

  // Failures are logged, then rethrown, so getAuthToken's finally still stops the server.
  catching {
    processOutput(localHost.exec, toolboxAppPath) {
      args(arguments)
    }
  }
    .onFailure { throwable ->
      if (logger.isErrorEnabled) {
        logger.error(throwable) { "Failed to execute process $toolboxAppPath" }
      }
    }
    .getOrThrow()
}
