/*
 * Renders AI chat message text: plain chunks become trimmed multiline text, and markdown chunks
 * become an annotated string in which inline links and "go to" buttons are swapped for
 * inline-content placeholders. While the markdown is converted, each placeholder id is recorded in
 * one of two maps together with its link or button data. After conversion the maps are turned into
 * inline content, so the text and its placeholders must come from the same pass. Buttons act in an
 * action context taken from the current window layout, or else from the chat's own collector.
 */
package fleet.ai.frontend.view

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.unit.dp

import fleet.ai.frontend.api.internal.AiReports
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.attachments.AiAttachmentLastChanges
import fleet.ai.frontend.attachments.AiAttachmentLocalChanges
import fleet.ai.frontend.markdown.GOTO_BUTTON
import fleet.ai.frontend.markdown.InlineLinkInfo
import fleet.ai.frontend.markdown.inlineLink
import fleet.ai.frontend.markdown.markdownToAnnotatedString
import fleet.common.log
import fleet.common.settings.SettingsLocation
import fleet.compose.theme.ActionContextCollector
import fleet.compose.theme.actionContextCollector
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.inlineContentElement
import fleet.compose.theme.components.withTooltip
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.frontend.LocalPluginScope
import fleet.frontend.actions.allActions
import fleet.frontend.actions.windowEntity
import fleet.frontend.fsd.fileIcon
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.layout.layout
import fleet.frontend.layout.windowLayout
import fleet.frontend.navigation.SettingsNavigationTarget
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.settingsViewType
import fleet.frontend.ui.gotoPanel.passedQuery
import fleet.frontend.ui.tabs.currentTabEntity
import fleet.git.frontend.RepositoryEntity
import fleet.git.frontend.findCommit
import fleet.git.protocol.Oid
import fleet.navigation.frontend.api.AiChatSource
import fleet.util.UID

import kotlinx.coroutines.launch

import elnovia.ElnoviaContext
import elnovia.model.FleetActionIds
import elnovia.model.performAction
import elnovia.model.presentation
import elnovia.remember
import elnovia.ui.components.triggerToShortcut
import elnovia.ui.core.boundary
import elnovia.ui.text.Link
import elnovia.ui.withModifier

import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode

/**
 * Used only to flag, in the link-click log, whether the clicked destination is a documentation
 * page.
 */
private const val DOCUMENTATION_LINK_PREFIX: String = "https://www.jetbrains.com/help/fleet"

/**
 * Dispatches on the chunk kind; Markdown chunks also need the session and chat source, because
 * link clicks are logged with them.
 */
@Composable
internal fun ElnoviaContext.renderTextChunk(chunk: ChatMessageChunk.Text, session: UID, chatSource: AiChatSource) {
    boundary {
        when (chunk) {
            is ChatMessageChunk.Text.Plain -> {
                renderPlainTextChunk(chunk)
            }

            is ChatMessageChunk.Text.Markdown -> {
                renderMarkdownTextChunk(chunk, session, chatSource)
            }
        }
    }
}

/**
 * Leading and trailing whitespace is trimmed; focusable lets the text take keyboard focus.
 */
@Composable
private fun ElnoviaContext.renderPlainTextChunk(chunk: ChatMessageChunk.Text.Plain) {
    UiText(
        text = chunk.content.trim(),
        paragraphStyle = NoriaParagraphStyle.multiline,
        modifier = Modifier.focusable()
    )
}

@Composable
private fun ElnoviaContext.renderMarkdownTextChunk(chunk: ChatMessageChunk.Text.Markdown, session: UID, chatSource: AiChatSource) {
    // The trimmed string must be the one passed to both the converter and the node parsers,
    // because AST node offsets index into exactly this string.
    val content = chunk.content.trim()
    val pluginScope = LocalPluginScope.current
    val window = lastFocusedWindow()
    // These maps are filled as a side effect of the conversion callback below and read afterwards
    // to build inlineContent; they are rebuilt on every composition.
    val links = mutableMapOf<String, InlineLinkInfo>()
    val actions = mutableMapOf<String, GoToUiChatButton>()
    // The callback reports true only after it has appended a placeholder for the node itself;
    // links are checked before goto buttons.
    val annotatedString = markdownToAnnotatedString(content) { node ->
        val inlineLink = node.inlineLink(content)
        val bool = if (inlineLink != null) {
            // The id embeds the builder length at this moment, and appending the placeholder makes
            // the builder longer, so later ids differ. For example, 12 characters gives
            // "[message_link_12]". The different prefixes keep link ids and action ids apart.
            val id = "[message_link_${builder.length}]"
            links[id] = inlineLink
            builder.appendInlineContent(id)
            true
        } else {
            // Only reached for nodes that are not inline links; a null here means the node is left
            // to the converter.
            val uiChatButton = node.goToChatButton(content)
            if (uiChatButton != null) {
                val id = "[message_action_${builder.length}]"
                actions[id] = uiChatButton
                builder.appendInlineContent(id)
                true
            } else {
                false
            }
        }
        bool
    }

    val tabEntity = currentTabEntity
    // Actions are performed in the context of the current tab's window layout,
    // falling back to the layout of the last focused window.
    val layout = tabEntity?.windowLayout()
        ?: lastFocusedWindow().layout()
    // The same remembered collector is attached to the wrapper modifier and to the UiText, so a
    // context can be collected from this subtree when the layout offers none.
    val chatActionContextCollector = remember { ActionContextCollector() }
    withModifier(Modifier.actionContextCollector(chatActionContextCollector)) {
        // The layout's available context is preferred; the collector is only the fallback.
        val actionContext = layout.collectAvailableActionContext()
            ?: chatActionContextCollector.collectActionContext()

        // The action list is remembered once; first throws if no action carries the goto panel id,
        // so that action must be registered.
        val allActions = remember { allActions() }
        // GoToAction buttons never run their target directly; they perform this goto panel action
        // with the target's name as the query.
        val gotoAction = remember { allActions.first { it.identifier == FleetActionIds.ShowGotoActionPanel.id } }
        UiText(
            text = annotatedString,
            paragraphStyle = NoriaParagraphStyle.multiline,
            textStyle = TextStyleKeys.defaultMultiline,
            modifier = Modifier
                .focusable()
                .actionContextCollector(chatActionContextCollector),
            inlineContent = links.mapValues { (id, link) ->
                renderLink(id, link) {
                    // A destination counts as documentation only when it starts with the prefix
                    // above.
                    val isDocumentationLink = link.linkDest.startsWith(DOCUMENTATION_LINK_PREFIX)
                    log(AiReports.navigateToLink, session.id, chatSource, isDocumentationLink)
                    // Navigation uses the plugin scope and the window captured at composition, not
                    // the window focused at click time.
                    InlineLinkInfo.navigate(link.linkDest, pluginScope, window)
                }
            } + actions.mapValues { (id, button) ->
                val inlineElement = inlineContentElement(
                    id = id,
                    alignment = PlaceholderVerticalAlign.TextCenter
                ) { _ ->
                    when (button) {
                        is GoToUiChatButton.ShowSetting -> {
                            // The padding separates the button from the surrounding text line.
                            withModifier(Modifier.padding(horizontal = 4.dp, vertical = 2.dp)) {
                                // No tooltip text is given here; the wrapper is kept for the same
                                // structure as the other buttons.
                                withTooltip(text = null) {
                                    Button(
                                        text = "Go to setting: ${button.settingId}",
                                        onClick = {
                                            @Suppress("FleetActionInspection")
                                            pluginScope.launch {
                                                // navigate is launched in the plugin scope because
                                                // onClick is not a coroutine. It opens the settings
                                                // view at the local settings location with the
                                                // setting id as the query, bound to the window of
                                                // the action context.
                                                navigate(
                                                    viewType = settingsViewType,
                                                    route = SettingsNavigationTarget.LocationAndSettingsKey(
                                                        queryId = button.settingId,
                                                        settingsLocation = SettingsLocation.LOCAL
                                                    ),
                                                    opts = ShowOpts(
                                                        boundWindow = actionContext.windowEntity,
                                                    )
                                                )
                                            }
                                        }
                                    )
                                }
                            }
                        }

                        is GoToUiChatButton.GoToAction -> {
                            // The action whose id is `actionId`.
                            val action = allActions.find { it.identifier.id == button.actionId }
                            // If no registered action matches, the button shows the raw id, does
                            // nothing on click and gives the reason in its tooltip.
                            if (action == null) {
                                withTooltip(text = "The action is missing in the current context") {
                                    Button(text = button.actionId, onClick = {})
                                }
                            } else {
                                // The context-specific presentation may be null, for example when
                                // the action is not presented in this context; the default
                                // presentation name is used then.
                                val actionPresentation = action.presentation(actionContext)?.name ?: action.defaultPresentation.name
                                withModifier(Modifier.padding(horizontal = 4.dp, vertical = 2.dp)) {
                                    withTooltip(text = null) {
                                        // The shortcut shown is the target action's own, but
                                        // clicking passes the presentation name as passedQuery and
                                        // performs the goto panel action.
                                        Button(
                                            text = "Go to action: $actionPresentation",
                                            shortcut = triggerToShortcut(action.identifier),
                                            onClick = {
                                                actionContext.put(passedQuery, actionPresentation).performAction(gotoAction)
                                            },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // inlineContentElement returns a pair; only its second part, the
                // InlineTextContent, goes into the inlineContent map.
                inlineElement.second
            }
        )
    }
}

/**
 * Picks the icon, tooltip and click behaviour from the type decoded from the link destination; the
 * given id must match the placeholder appended during conversion.
 */
@Composable
private fun ElnoviaContext.renderLink(id: String, link: InlineLinkInfo, onClick: () -> Unit): InlineTextContent {
    val pair = inlineContentElement(
        id = id,
        alignment = PlaceholderVerticalAlign.TextCenter,
        content = { _ ->
            when (val type = InlineLinkInfo.decodeType(link.linkDest)) {
                is InlineLinkInfo.Type.File -> {
                    // A file address that fails to decode yields a null icon key and a null
                    // tooltip, but the link text is still shown.
                    val key = InlineLinkInfo.decodeFileAddress(link.linkDest)?.fileIcon()
                    renderInlineLink(
                        key,
                        link.linkText,
                        InlineLinkInfo.decodeFileAddress(link.linkDest)?.path?.joinToString(),
                        onClick
                    )
                }

                is InlineLinkInfo.Type.Commit -> {
                    // The tooltip comes from the first repository that finds the commit and reads
                    // "author: subject"; it is null if no repository has it.
                    val key = IconKeys.Vcs.commit
                    renderInlineLink(
                        key,
                        link.linkText,
                        RepositoryEntity.all().firstNotNullOfOrNull { it.findCommit(Oid(type.commit)) }?.meta?.let {
                            "${it.author.name}: ${it.subject}"
                        },
                        onClick
                    )
                }

                is InlineLinkInfo.Type.WorkingScope -> {
                    // Working-scope and changes links show an icon and a fixed tooltip but take no
                    // click, so onClick is never called for them.
                    renderInlineLink(
                        iconKey = IconKeys.Vcs.commit,
                        text = link.linkText,
                        tooltipText = AiAttachmentLastChanges.tooltipText,
                        onClick = null
                    )
                }

                is InlineLinkInfo.Type.Changes -> {
                    renderInlineLink(
                        iconKey = IconKeys.Vcs.diff,
                        text = link.linkText,
                        tooltipText = AiAttachmentLocalChanges.tooltipText,
                        onClick = null
                    )
                }

                // An unrecognised destination falls back to a plain link that still calls onClick.
                null -> {
                    Link(text = link.linkText, onClick = { onClick() })
                }
            }
        }
    )

    return pair.second // the element itself
}

/**
 * Parses a GOTO_BUTTON node from the text of its first TEXT child. For example, "GoToAction
 * id=Editor.Copy" yields GoToAction("Editor.Copy"), and "GoToSetting id=font.size" yields
 * ShowSetting("font.size").
 */
private fun ASTNode.goToChatButton(content: String): GoToUiChatButton? {
    if (type != GOTO_BUTTON) return null
    // Offsets of the TEXT child index into content; with no such child the node produces no
    // button.
    val textNode = children.firstOrNull { it.type == MarkdownTokenTypes.TEXT } ?: return null
    val text = content.substring(startIndex = textNode.startOffset, endIndex = textNode.endOffset)
    // The id stops at the first character that is not a word character, dot or hyphen, so "id=a.b
    // c" gives "a.b".
    val match = Regex("id=([\\w.-]+)").find(text) ?: return null
    val id = match.groups[1]?.value ?: return null
    // The kind is chosen by the text prefix, not by the id; any other prefix yields null even if
    // an id was found.
    return when {
        text.startsWith("GoToAction") -> GoToUiChatButton.GoToAction(id)
        text.startsWith("GoToSetting") -> GoToUiChatButton.ShowSetting(id)
        else -> null
    }
}

private val missingTooltipText = "The action is missing in the current context"
