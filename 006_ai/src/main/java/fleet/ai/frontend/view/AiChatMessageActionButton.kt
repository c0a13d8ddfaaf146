/*
 * Renders a chat message's action chunk as a clickable button that runs the named action in the
 * current window's context. The action context is taken from the current tab's window layout, or
 * else the last focused one, and is extended with any optional tool arguments the chunk carries.
 * The action is looked up by id among all registered actions and counts as available only if the
 * context meets its requirements. Unavailable or unknown actions get a tooltip explaining that.
 */
package fleet.ai.frontend.view

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.ai.frontend.actions.AiDataKeys
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.functions.AiCreateActionButton
import fleet.ai.frontend.functions.optional
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.withTooltip
import fleet.frontend.actions.allActions
import fleet.frontend.layout.WindowRootLayoutEntity
import fleet.frontend.layout.lastFocusedWindowLayoutOrNull
import fleet.frontend.layout.windowLayout
import fleet.frontend.ui.tabs.getCurrentTabEntity
import fleet.util.logging.KLoggers

import elnovia.model.ActionContext
import elnovia.model.CommonDataKeys
import elnovia.model.meetsRequirements
import elnovia.model.performAction
import elnovia.model.presentation
import elnovia.ui.components.triggerToShortcut

/**
 * Keyed on the action chunk class; used only for debug output when context collection fails.
 */
private val logger = KLoggers.logger(ChatMessageChunk.Function.Action::class)

@Composable
internal fun ColumnScope.renderAction(
  actionChunk: ChatMessageChunk.Function.Action,
) {
  val args = actionChunk.args

  // If there is neither a current tab layout nor a last focused one, this is null, and so is the
  // action context.
  val windowLayoutEntity = getCurrentTabEntity()?.let { windowLayout(it) } ?: lastFocusedWindowLayoutOrNull()

  // Enrich the collected context with whichever optional tool arguments are present
  val actionContext = windowLayoutEntity?.let { windowLayoutEntity ->
    collectAvailableActionContext(windowLayoutEntity)?.let { context ->
      context
        .let { actionContext ->
          AiCreateActionButton.FileSearchQueryArg.optional(args)?.let { actionContext.put(AiDataKeys.fileSearchQuery, it) } ?: actionContext
        }
        .let { actionContext ->
          AiCreateActionButton.TypedTextArg.optional(args)?.let { actionContext.put(CommonDataKeys.typedText, it) } ?: actionContext
        }.let { actionContext ->
          AiCreateActionButton.RunConfigByNameArg.optional(args)?.let { actionContext.put(AiDataKeys.runConfigName, it) } ?: actionContext
        }.let { actionContext ->
          AiCreateActionButton.DebugModeArg.optional(args)?.let { actionContext.put(AiDataKeys.debugRunConfig, it) } ?: actionContext
        }
    }
  }

  // remember without keys computes the action list once and keeps it across recompositions.
  val allAvailableActions = remember { allActions() }
  // With a null context the comparison to true fails, so no action passes and every button shows
  // the tooltip.
  val allActionsFiltered = allAvailableActions.filter { actionContext?.meetsRequirements(it.requirements) == true }

  val buttonModifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
  val notFoundValue = "The action is unavailable in the current context"

  // The action whose id is actionId.
  val action = allAvailableActions.firstOrNull { it.identifier.id == actionChunk.actionId }
  // An unknown id leaves action null, and the list never contains null, so it is unavailable too.
  val isAvailable = allActionsFiltered.contains(action)
  withTooltip(tooltipText = if (isAvailable) null else notFoundValue) {
    if (action == null) {
      // An unknown id is shown as its raw text with a click that does nothing.
      Button(text = actionChunk.actionId, onClick = {})
    }
    else {
      Button(
        text = actionContext?.let { action.presentation(it)?.name } ?: action.defaultPresentation.name,
        shortcut = triggerToShortcut(trigger = action.identifier),
        onClick = {
          if (actionContext != null) actionContext.performAction(action)
        }
      )
    }
  }
}

fun collectAvailableActionContext(windowLayoutEntity: WindowRootLayoutEntity): ActionContext? {
  // Only the first visible panel's collector is used; no visible panel or no collector yields
  // null.
  val panel = windowLayoutEntity.allPanels().firstOrNull { it.visible }
  return try {
    panel?.actionCollector?.collectActionContext(strict = true)
  }
  catch (ise: IllegalStateException) {
    // The check skips building the message string when debug logging is off.
    if (logger.isDebugEnabled)
      logger.debug("Failed to collect action context for the window layout: ${ise.message}")
    null
  }
}
