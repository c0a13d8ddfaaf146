/*
 * Adapts handleChatCommands to a worker signature that takes a coroutine scope and a tab; the
 * scope argument is ignored.
 */
package fleet.ai.frontend.api.internal

import fleet.kernel.plugins.PluginScope

import kotlinx.coroutines.CoroutineScope

internal typealias ChatEventLoopWorker = suspend (CoroutineScope, AiAssistantTabEntity) -> Unit

internal fun chatEventLoopWorker(pluginScope: PluginScope): ChatEventLoopWorker = { _, chatTabEntity ->
  handleChatCommands(pluginScope, chatTabEntity)
}
