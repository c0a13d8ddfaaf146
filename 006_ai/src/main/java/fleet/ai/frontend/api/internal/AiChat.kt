package fleet.ai.frontend.api.internal

import fleet.ai.frontend.actions.registerGotoRecentChatAction
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.util.logging.logger
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.consumeAsFlow

private val logger = logger {}

const val EmptyChatName: String = "Empty Chat"

fun ContributionScope.aiChatEntrypoint(pluginScope: PluginScope) {
  registerAiChatViewType()
  registerGotoRecentChatAction()
  registerChatEventLoopWorker(pluginScope)
}

// Runs a command handler for every open AI assistant tab.
private fun ContributionScope.registerChatEventLoopWorker(pluginScope: PluginScope) {
  worker {
    each(AiAssistantTabEntity).launchOnEach { chatTabEntity ->
      handleChatCommands(pluginScope, chatTabEntity)
    }
  }
}

private suspend fun handleChatCommands(pluginScope: PluginScope, chatTabEntity: AiAssistantTabEntity) = coroutineScope {
  val chat = chatTabEntity.chat
  // collectLatest cancels the handler still running for an earlier command when a newer one
  // arrives, so a StopGeneration can interrupt a regeneration in progress.
  chatTabEntity.receiveChannel.consumeAsFlow().collectLatest { chatTabCommand ->
    when (chatTabCommand) {
      is AskAiAgain -> {
        chatTabEntity.change { share(this) isSet AiAssistantTabEntity.askAiAgain to false }
        chatTabEntity.updateChat {
          chat.reasoning = ReasoningState.Disabled.of()
        }
        chatTabEntity.regenerateLastMessageWithoutPopping()
      }
      is StopGeneration -> {
        val generationJob = transactor { chatTabEntity.generationJob }
        // The job is null when no generation is running, and then only the acknowledgement is
        // sent.
        generationJob?.cancel()
        if (chatTabCommand.ackChannel != null) {
          // getOrThrow throws if the ack channel is full or closed, so a lost acknowledgement
          // fails this loop.
          chatTabCommand.ackChannel.trySend(Unit).getOrThrow()
        }
      }
    }
  }
}
