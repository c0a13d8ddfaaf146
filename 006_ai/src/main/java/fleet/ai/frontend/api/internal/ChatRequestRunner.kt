package fleet.ai.frontend.api.internal

import fleet.ai.frontend.api.cloud.GrazieCloudConfiguration
import fleet.kernel.plugins.PluginScope

import kotlinx.coroutines.CoroutineScope

/**
 * Both arguments are ignored, because the configuration is fixed when the runner is built, not
 * when it runs.
 */
internal typealias ChatRequestRunner = suspend (CoroutineScope, GrazieCloudConfiguration) -> Unit

// Updates the messages first, then sends the chat request with the captured configuration.
internal fun chatRequestRunner(
  messagesUpdateBeforeRequest: suspend () -> Unit,
  pluginScope: PluginScope,
  chatTabEntity: AiAssistantTabEntity,
  configuration: GrazieCloudConfiguration,
): ChatRequestRunner = { _, _ ->
  messagesUpdateBeforeRequest()
  requestAndCollect(pluginScope, chatTabEntity, configuration, "chat user request")
}
