package fleet.ai.frontend.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.exists
import fleet.ai.common.ChatMessageMeta
import fleet.ai.frontend.AiActions
import fleet.ai.frontend.actions.AiDataKeys
import fleet.ai.frontend.api.AiChatCommand
import fleet.ai.frontend.api.cloud.AiAuthenticationError
import fleet.ai.frontend.api.cloud.obtainAiCloudAuthenticationStatus
import fleet.ai.frontend.api.cloud.toError
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.ChatComponentEntity
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.auth.AI_SUPPORT_URL
import fleet.ai.frontend.markdown.InlineLinkInfo
import fleet.api.FileAddress
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.ItemCellOptions
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.progressIndicators.ProgressSpinner
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.LocalPluginScope
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.lastFocusedWindow
import fleet.git.frontend.RepositoryEntity
import fleet.git.frontend.findCommit
import fleet.git.protocol.Oid
import elnovia.ElnoviaContext
import elnovia.model.performAction
import elnovia.ui.text.Link
import elnovia.windowManagement.extensions.openUrl

/** Who wrote a message, as the chat shows it. */
enum class ChatMessageOwner { User, Assistant }

/** A button that an answer's markdown asks for: one that goes to an action, or one that shows a setting. */
sealed class GoToUiChatButton {
  data class GoToAction(val actionId: String) : GoToUiChatButton()
  data class ShowSetting(val settingId: String) : GoToUiChatButton()
}

/** Item cells in the highlighted colours while [isSelected], whatever the list's own state. */
internal data class FixedColors(override val isSelected: Boolean) : ItemCellOptions

internal object Strings {
  const val aiSubscriptionExpired = "The AI subscription has expired."
}

internal object LocalizedText {
  fun aiReactivateSubscription() = "Reactivate subscription"
}

/** The text styles of the editor of a snippet attached to the input: a size smaller than the chat's editors. */
internal val editorViewStyle = TextStyleKeys.editorView.copy(fontSize = 12.sp)
internal val editorGutterLineNumberStyle = TextStyleKeys.editorGutterLineNumber.copy(fontSize = 12.sp)
internal val editorGutterViewportLineNumberStyle = TextStyleKeys.editorGutterViewportLineNumber.copy(fontSize = 12.sp)

/** Whether the entity is still in the database. */
internal fun entityExists(entity: Entity): Boolean = entity.exists()

/** The link that sends feedback on the chat. */
@Composable
internal fun Any.aiChatSendFeedback() = Row(Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
  Link("Send feedback", onClick = { openUrl(AI_SUPPORT_URL) })
}

/** The icon that the input shows while an answer is awaited. */
@Composable
internal fun Any.chatInputAnimatedIcon() = ProgressSpinner()

/** Content of [height] at least, kept apart for each [entity], that the buttons over its bottom edge leave room in. */
@Composable
internal fun Any.overlayBtn(entity: Entity, height: Dp, content: @Composable ElnoviaContext.() -> Unit) = key(entity.eid) {
  Box(Modifier.heightIn(min = height)) { ElnoviaContext().content() }
}

/** The least size of the content under the overlay buttons of [entity]. */
internal fun overlayBtnModifier(entity: Entity, height: Dp): Modifier = Modifier.heightIn(min = height)

/** The status area of the chat: why AI can't be used, or a button that stops the answer being written. */
@Composable
internal fun BoxScope.chatStatusButton(tab: AiAssistantTabEntity) {
  val error = obtainAiCloudAuthenticationStatus().toError()
  if (error != null) {
    notificationPlaque(error)
  } else if (tab.waitingForResponse()) {
    Button("Stop", onClick = { actionContext.put(AiDataKeys.aiChatCommand, AiChatCommand.Stop).performAction(AiActions.ChatCommand.trigger) })
  }
}

/** Why AI can't be used now, with the link that mends it. */
@Composable
internal fun BoxScope.notificationPlaque(authenticationError: AiAuthenticationError) {
  Row {
    UiText(
      when (authenticationError) {
        is AiAuthenticationError.SubscriptionExpired -> Strings.aiSubscriptionExpired
      }, color = theme[ThemeKeys.textSecondary],
    )
    Link(LocalizedText.aiReactivateSubscription(), onClick = {
      if (authenticationError is AiAuthenticationError.SubscriptionExpired) {
        authenticationError.reactivateSubscription()
      }
    })
  }
}

/** The commits a message names, each a link to it in the repository's history, then how the message stands. */
@Composable
internal fun renderCommitWidgetEntity(currentColumn: ElnoviaContext, commits: List<String>, repositoryRoot: FileAddress, meta: ChatMessageMeta?) = with(currentColumn) {
  val pluginScope = LocalPluginScope.current
  val window = lastFocusedWindow()
  Column {
    for (oid in commits) {
      val link = InlineLinkInfo.parseCustomLinks(InlineLinkInfo.encodeToMarkdown(repositoryRoot, Oid(oid))).single().second
      val subject = RepositoryEntity.all().firstNotNullOfOrNull { it.findCommit(Oid(oid)) }?.meta?.subject
      renderInlineLink(IconKeys.Vcs.commit, listOfNotNull(link.linkText, subject).joinToString(" "), null) {
        InlineLinkInfo.navigate(link.linkDest, pluginScope, window)
      }
    }
    when (meta) {
      is ChatMessageMeta.Error -> renderError(meta, true)
      is ChatMessageMeta.Warning -> renderWarning(meta, true)
      is ChatMessageMeta.InProgress -> renderProgress(commits.isEmpty(), meta)
      null -> {}
    }
  }
}

/** A project built in a container: where its files are, and a button that has the chat find what it needs to build. */
@Composable
internal fun renderAiProjectInDockerChunk(currentColumn: ElnoviaContext, aiTab: AiAssistantTabEntity, messageEntity: ChatComponentEntity, chunk: ChatMessageChunk.ProjectInDockerChunk) = with(currentColumn) {
  Column {
    InfoText("The workspace was built in a container from ${chunk.projectDir.path}")
    Button(text = "Find Build Requirements", enabled = !aiTab.waitingForResponse() && messageEntity.finished != false, onClick = {
      actionContext.put(AiDataKeys.aiChatCommand, AiChatCommand.DeployProjectRequest(chunk.projectDir)).performAction(AiActions.ChatCommand.trigger)
    })
  }
}
