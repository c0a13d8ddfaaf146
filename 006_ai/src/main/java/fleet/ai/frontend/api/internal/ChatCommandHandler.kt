/*
 * Binds a chat tab, chat and plugin scope to handleChatCommand, giving a suspend function that
 * needs only the command.
 */
package fleet.ai.frontend.api.internal

import fleet.ai.frontend.api.AiChatCommand
import fleet.kernel.plugins.PluginScope

internal typealias ChatCommandHandler = suspend (AiChatCommand) -> Unit

internal fun chatCommandHandler(chatTabEntity: AiAssistantTabEntity, chat: AiChatEntity, pluginScope: PluginScope): ChatCommandHandler = { command ->
  handleChatCommand(command, chatTabEntity, chat, pluginScope)
}
