/*
 * Renders the chat input of an AI assistant tab: a bordered, focus-aware box holding any attached
 * code snippets above a text input whose trailing buttons send the message or open the attachments
 * popup. The text lives in the cell returned by textInputState, which is keyed per tab while the
 * AI license is active and local otherwise. Every edit flows through onValueChange, which turns
 * custom links into inlays via updateInlays and opens or hides the mention and command popup via
 * togglePopupOnMention. Big snippets are shown in an embedded editor that is requested
 * asynchronously when no suitable one exists; small ones are shown as a single row.
 */
package fleet.ai.frontend.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.entity

import fleet.ai.frontend.AiActionIds
import fleet.ai.frontend.actions.copySnippetAction
import fleet.ai.frontend.actions.createFileFromSnippetAction
import fleet.ai.frontend.actions.mentionAction
import fleet.ai.frontend.actions.removeCodeSnippetAction
import fleet.ai.frontend.actions.sendMessageToChat
import fleet.ai.frontend.api.cloud.isAiLicenseActive
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.ChatSnippetAttachmentEntity
import fleet.ai.frontend.api.internal.attachedSnippets
import fleet.ai.frontend.attachments.AiAttachment
import fleet.ai.frontend.attachments.AiAttachmentCommit
import fleet.ai.frontend.attachments.AiAttachmentFile
import fleet.ai.frontend.attachments.AiAttachmentLastChanges
import fleet.ai.frontend.attachments.AiAttachmentLocalChanges
import fleet.ai.frontend.attachments.AiAttachmentsPopup
import fleet.ai.frontend.attachments.attachmentsPopup
import fleet.ai.frontend.attachments.insertInlays
import andel.editor.linesLayout
import elnovia.read
import fleet.compose.theme.patchCompose
import fleet.compose.theme.text.textSpec
import fleet.frontend.editor.createEditor
import fleet.ai.frontend.editor.InputHistory
import fleet.ai.frontend.markdown.InlineLinkInfo
import fleet.ai.frontend.terminal.pasteSnippetToTerminalAction
import fleet.common.document.editors
import fleet.compose.foundation.contextActions
import fleet.compose.foundation.nonFocusable
import fleet.compose.theme.LocalFontRasterizationSettings
import fleet.compose.theme.LocalFontResources
import fleet.compose.theme.LocalTheme
import fleet.compose.theme.surface
import fleet.compose.theme.theme
import fleet.compose.theme.ai.AiThemeKeys
import fleet.compose.theme.ai.aiTextInputColors
import fleet.compose.theme.components.GhostButton
import fleet.compose.theme.components.Thickness
import fleet.compose.theme.components.focusRing
import fleet.compose.theme.components.ghostButtonStyle
import fleet.compose.theme.components.withTooltip
import fleet.compose.theme.components.modifiers.tooltip
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.frontend.LocalPluginScope
import fleet.frontend.editor.layout
import fleet.frontend.editor.ownerViewEntity
import fleet.frontend.fsd.fileIcon
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.tab
import fleet.frontend.layout.tabGroup
import fleet.frontend.ui.components.ActionGhostButton
import fleet.frontend.ui.db.durableState
import fleet.frontend.user.currentUser
import fleet.git.protocol.Oid
import fleet.git.protocol.VcsAuthor
import fleet.git.protocol.VcsCommit
import fleet.git.protocol.VcsCommitMeta
import fleet.kernel.plugins.PluginScope

import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.memo
import elnovia.state
import elnovia.model.CommonTrigger
import elnovia.model.components.TextInputData
import elnovia.ui.components.ParagraphSoftWrapBuilder
import elnovia.ui.components.TextInputMode
import elnovia.ui.components.TextInputModel
import elnovia.ui.components.TextInputStyle
import elnovia.ui.components.TextInputTextStyle
import elnovia.ui.components.createTextInputData
import elnovia.ui.components.innerTextInputStyle
import elnovia.ui.components.textInputModel
import elnovia.ui.components.editor.editorHeight
import elnovia.ui.components.editor.editorLineHeight
import elnovia.ui.events.HandlerScope

@Composable
public fun ColumnScope.aiChatInput(
    assistantTabEntity: AiAssistantTabEntity,
    inputFocusRequester: FocusRequester,
) {
    // Read once during composition and handed to the send handler and the context actions, which
    // are plain lambdas and cannot read composition locals themselves.
    val pluginScope = LocalPluginScope.current

    // The license state decides both whether typing is allowed and which state cell backs the text
    // (see textInputState).
    val textInputEnabled = isAiLicenseActive()

    val textInputState = textInputState(textInputEnabled, assistantTabEntity)

    val attachmentsPopup = attachmentsPopup(assistantTabEntity, textInputState)

    val attachedSnippets = assistantTabEntity.chat.attachedSnippets()

    // onValueChange receives the full text and caret offset after each edit. Inlays are rebuilt
    // only when the text has custom links, but the popup check runs on every edit so that it can
    // also hide the popup.
    val textInputModel = textInputModel(
        data = textInputState,
        onValueChange = { text, offset ->
            if (InlineLinkInfo.hasCustomLinks(text)) {
                updateInlays(textInputState, text)
            }
            togglePopupOnMention(textInputState, attachmentsPopup, text, offset)
        },
        onConfirm = { _ ->
            sendMessageToChat(pluginScope, textInputState, assistantTabEntity)
        },
    )
    // History is looked up by a fixed key, so all assistant tabs share it; when no such entity
    // exists the input gets an empty history.
    val inputHistory = entity(InputHistory.keyAttr, "ai-assistant-input")?.history ?: emptyList()

    // Local focus flag, set by onFocusChanged below and read both for the border colors and for
    // the focus ring.
    val hasFocus = state { false }

    // Disabled wins over focus: an unlicensed input keeps its disabled colors even while focused.
    val colors = when {
        !textInputEnabled -> aiTextInputColors().disabled
        read(hasFocus) -> aiTextInputColors().focused
        else -> aiTextInputColors().default
    }

    // The focus requester sits on the whole group, so requests through inputFocusRequester, which
    // the mention action also receives, land here. onFocusChanged reports hasFocus when the box or
    // any child holds focus, such as a snippet editor or the text input.
    Box(
        modifier = Modifier
            .padding(start = 12.dp, end = 12.dp, bottom = 6.dp)
            .contextActions(
                copySnippetAction(pluginScope, assistantTabEntity),
                createFileFromSnippetAction(pluginScope),
                mentionAction(textInputState, attachmentsPopup, inputFocusRequester),
                pasteSnippetToTerminalAction(pluginScope)
            )
            .focusRequester(inputFocusRequester)
            .focusGroup()
            .border(1.dp, colors.border, RoundedCornerShape(4.dp))
            .focusRing(read(hasFocus), RoundedCornerShape(4.dp), theme[AiThemeKeys.aiInputFieldFocusOutlineDefault])
            .background(theme[ThemeKeys.inputFieldBackgroundDefault])
            .onFocusChanged { focus ->
                hasFocus.update { focus.hasFocus }
            },
        propagateMinConstraints = true,
    ) {
        // Snippets are stacked above the text input in the order they are attached.
        Column {
            for (attachedSnippet in attachedSnippets) {
                // Only the snippet's isBig flag chooses between the embedded editor and the
                // one-line row.
                if (attachedSnippet.snippet.isBig) {
                    renderCodeSnippetEditor(pluginScope, attachedSnippet)
                } else {
                    renderCodeSnippetSimple(pluginScope, attachedSnippet)
                }
            }

            // The send and mention buttons go in as a suffix, so they sit inside the same bordered
            // box as the text.
            aiTextInput(
                state = textInputModel,
                style = inputStyleNoBorder(),
                enabled = textInputEnabled,
                history = inputHistory,
                attachmentsPopup = attachmentsPopup,
                suffix = {
                    SendAndAttachmentButtons(assistantTabEntity, textInputEnabled, textInputModel)
                },
            )
        }
    }
}

/**
 * Shows a big snippet as a header row over an embedded editor of the snippet's document. It reuses
 * the first editor of the current user that has no tab group; until such an editor exists, it asks
 * for one to be created and draws nothing.
 */
@Composable
internal fun Any.renderCodeSnippetEditor(pluginScope: PluginScope, chatSnippetAttachEntity: ChatSnippetAttachmentEntity) {
    val chatSnippetEntity = chatSnippetAttachEntity.snippet
    val document = chatSnippetEntity.document
    // only an editor of the current user that is not shown in any tab group
    val editor = document.editors
        .filter { it.user == currentUser() }
        .firstOrNull { it.layout?.ownerViewEntity()?.tab()?.tabGroup == null }
    if (editor != null) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp, 12.dp, 12.dp, 4.dp)
                .pointerHoverIcon(PointerIcon.Default)
                .surface(
                    background = theme[AiThemeKeys.aiSnippetEditorBackground],
                    border = Thickness.regular,
                    borderBrush = theme[AiThemeKeys.aiSnippetBorder],
                    shape = RoundedCornerShape(4.dp),
                ),
            propagateMinConstraints = true,
        ) {
            // Header row with a fixed 26dp height; its context action removes this attachment from
            // the chat.
            Row(
                modifier = Modifier
                    .height(26.dp)
                    .background(color = theme[AiThemeKeys.aiSnippetHeaderBackground])
                    .nonFocusable()
                    .padding(start = 12.dp, end = 4.dp)
                    .contextActions(
                        removeCodeSnippetAction(pluginScope, chatSnippetAttachEntity)
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                snippetHeaderRow(chatSnippetEntity)
            }
            // Overrides only the editor view and gutter line number text styles of the current
            // theme for the embedded editor; all other theme keys are left as they are.
            val patched = memo {
                theme.patchCompose().mutatePatch {
                    it[TextStyleKeys.editorView] = editorViewStyle
                    it[TextStyleKeys.editorGutterLineNumber] = editorGutterLineNumberStyle
                    it[TextStyleKeys.editorGutterViewportLineNumber] = editorGutterViewportLineNumberStyle
                }
            }

            // The height is computed from the editor's line layout, document text and line height.
            // With no layout or line cache, it falls back to 0dp.
            val editorHeight = editor.layout?.linesCache?.linesLayout()?.let { layout ->
                editorHeight(layout, editor.document.text, editorLineHeight())
            } ?: 0.dp

            // Adds the 26dp header and caps the total at 156dp. For example, a 60dp editor gives
            // 86dp, a 200dp editor gives 156dp, and an editor without a layout gives 26dp.
            val preferredEditorHeight = (editorHeight + 26.dp).coerceAtMost(156.dp)

            // The patched theme applies only inside the editor content, not to the header row
            // above it.
            CompositionLocalProvider(LocalTheme provides patched) {
                editorContent(editor, preferredEditorHeight)
            }

        }
    } else {
        // Keyed on Unit, the effect starts one asynchronous editor creation each time this branch
        // enters composition, and its empty onDispose cancels nothing. The editor is rendered on a
        // later composition once it appears in document.editors and passes the filter above.
        DisposableEffect(Unit) {
            pluginScope.changeAsync {
                createEditor(document)
            }
            onDispose {}
        }
    }
}

/**
 * Shows a small snippet as a single tinted row with a removal context action. The tooltip is the
 * file path segments joined with commas, or null when the attachment has no file address.
 */
@Composable
internal fun Any.renderCodeSnippetSimple(pluginScope: PluginScope, entity: ChatSnippetAttachmentEntity) {
    val attachment = entity.attachment
    withTooltip(attachment.fileAddress?.path?.joinToString()) {
        Row(
            modifier = Modifier
                .background(
                    theme[AiThemeKeys.aiAttachmentBackgroundDefault],
                    RoundedCornerShape(4.dp),
                )
                .padding(2.dp)
                .contextActions(removeCodeSnippetAction(pluginScope, entity)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            simpleSnippetRow(entity, attachment)
        }
    }
}

@Composable
internal fun Any.SendAndAttachmentButtons(assistantTabEntity: AiAssistantTabEntity, textInputEnabled: Boolean, textInputModel: TextInputModel) {
    val pluginScope = LocalPluginScope.current
    val customSend = assistantTabEntity.customSend
    if (customSend != null) {
        Row(
            modifier = Modifier
                .pointerHoverIcon(PointerIcon.Default),
        ) {
            // This send button ignores the license flag and is enabled as soon as the text content
            // is not empty.
            GhostButton(
                icon = IconKeys.Ai.send,
                modifier = Modifier.tooltip("Send", CommonTrigger.Confirm),
                enabled = read(textInputModel.state).content.isNotEmpty(),
                onClick = {
                    pluginScope.sendFromCustom(customSend, textInputModel)
                },
            )
        }
    } else if (assistantTabEntity.waitingForResponse() && textInputEnabled) {
        // If the tab is waiting but input is disabled, this branch is skipped and the last branch
        // renders both buttons disabled.
        chatInputAnimatedIcon()
    } else {
        Row(
            modifier = Modifier
                .pointerHoverIcon(PointerIcon.Default),
        ) {
            ActionGhostButton(
                actionId = AiActionIds.toggleAttachmentsPopup,
                style = ghostButtonStyle(),
                icon = IconKeys.Ai.mention,
                tooltip = "Mention file or symbol",
                enabled = textInputEnabled,
                keys = listOf(assistantTabEntity.waitingForResponse()),
            )
            Spacer(Modifier.width(8.dp))
            // Enabled only with an active license and non-empty content; clicks go through
            // sendFromMessage with this tab.
            GhostButton(
                icon = IconKeys.Ai.send,
                modifier = Modifier.tooltip("Send", CommonTrigger.Confirm),
                enabled = textInputEnabled && read(textInputModel.state).content.isNotEmpty(),
                onClick = {
                    pluginScope.sendFromMessage(textInputModel, assistantTabEntity)
                },
            )
        }
    }
}

/**
 * Opens the mention popup when the caret ends a word that starts with '@', and the command popup
 * when that word starts with a '/' at the very start of the text. Otherwise it hides the popup,
 * including when the selection is not empty or the caret is at offset 0.
 */
private fun HandlerScope.togglePopupOnMention(
    textInputState: StateCell<TextInputData>,
    attachmentsPopup: AiAttachmentsPopup,
    text: String,
    offset: Long,
) {
    // Example: in "fix @Foo" with the caret at 8, the loop reads o, o and F, then finds '@' at
    // index 4, so it shows mentions at 4 with the query "Foo". A caret right after an '@' gives an
    // empty query.
    if (offset.toInt() > 0 && read(textInputState).editor.multiCaret.primaryCaret.selection.isEmpty()) {
        // walk back from the caret to the start of the current word
        var i = offset.toInt()
        while (i > 0) {
            i--
            val c = text[i]
            if (c == '@') {
                attachmentsPopup.showMentions(i, text.substring(i + 1, offset.toInt()))
                return
            }
            // A slash counts only at index 0. So "/help" with the caret at 5 shows commands with
            // "help", while in "a /x" the slash at index 2 is passed over and the space at index 1
            // ends the search.
            if (c == '/' && i == 0) {
                attachmentsPopup.showCommands(i, text.substring(i + 1, offset.toInt()))
                return
            }
            // Whitespace ends the word. No boundary is needed before '@', so "a@b" with the caret
            // at 3 still opens mentions with the query "b".
            if (c.isWhitespace()) {
                break
            }
        }
    }
    // Reached when the loop breaks on whitespace, when it runs past index 0 without finding a
    // trigger, or when the initial check fails.
    attachmentsPopup.hide()
}

/**
 * Rebuilds inlays from the custom links in the text. Each parsed link whose destination decodes to
 * a known type becomes an attachment paired with its text range. Links that decode to null are
 * dropped, and all remaining pairs go to insertInlays in one call.
 */
public fun updateInlays(
    textInputState: StateCell<TextInputData>,
    text: String,
) {
    val links = InlineLinkInfo.parseCustomLinks(text)
    val inlays = links
        .mapNotNull { (range, link): Pair<LongRange, InlineLinkInfo> ->
            val attachment: AiAttachment? = when (val type = InlineLinkInfo.decodeType(link.linkDest)) {
                is InlineLinkInfo.Type.File -> {
                    // File links keep their link text and get the icon for their address; the
                    // second argument is left null.
                    AiAttachmentFile(type.address, null, fileIcon(type.address), link.linkText)
                }
                is InlineLinkInfo.Type.Changes -> {
                    // Local changes and working scope links map to shared attachment objects that
                    // carry no data from the link.
                    AiAttachmentLocalChanges
                }
                is InlineLinkInfo.Type.WorkingScope -> {
                    AiAttachmentLastChanges
                }
                is InlineLinkInfo.Type.Commit -> {
                    // Commit links carry only an address and a commit id, so the commit object is
                    // built by the local VcsCommit helper below.
                    AiAttachmentCommit(type.address, VcsCommit(Oid(type.commit)))
                }
                null -> {
                    null
                }
            }
            attachment?.let { attach -> range to attach }
        }
    insertInlays(textInputState, *inlays.toTypedArray())
}

/**
 * Builds a VcsCommit from an Oid alone. It uses the first eight characters of the oid string as
 * the second field, an empty list, and metadata with empty strings, an author with empty fields
 * and zero for both numeric fields.
 */
private fun VcsCommit(oid: Oid): VcsCommit = VcsCommit(oid,
    oid.oid.take(8),
    emptyList(),
    VcsCommitMeta("",
        "",
        VcsAuthor("", ""),
        0L,
        0L))

@Composable
internal fun Any.inputStyleNoBorder(): TextInputStyle {
    val inner = innerTextInputStyle()
    val padding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
    // All four color states get a transparent border and background, because the surrounding box
    // in aiChatInput draws both in colors that follow the license and focus state. Padding, a 32dp
    // minimum height and the multiline text style are set on top of that.
    return inner.copy(colors = aiTextInputColors().run {
        copy(
            default = default.copy(border = Color.Transparent, background = Color.Transparent),
            focused = focused.copy(border = Color.Transparent, background = Color.Transparent),
            disabled = disabled.copy(border = Color.Transparent, background = Color.Transparent),
            hovered = hovered.copy(border = Color.Transparent, background = Color.Transparent),
        )
    },
        padding = padding, minHeight = 32.dp, textStyle = TextInputTextStyle.DefaultMultiline,
    )
}

/**
 * Returns the cell that holds the input text and editor state that the text input model reads and
 * writes.
 */
@Composable
private fun Any.textInputState(textInputEnabled: Boolean, assistantTabEntity: AiAssistantTabEntity): StateCell<TextInputData> {
    return if (textInputEnabled) {
        // The key includes the tab's eid, so each assistant tab keeps its input under its own key.
        durableState(assistantTabEntity, "ai assistant tab input ${assistantTabEntity.eid}") {
            val mode = TextInputMode.MultiLine(1, 7)
            val textSpec = theme.textSpec(TextStyleKeys.default)
            val fontResources = LocalFontResources.current
            val fontRasterizationSettings = LocalFontRasterizationSettings.current
            val density = LocalDensity.current
            val fontFamilyResolver = LocalFontFamilyResolver.current
            // Soft wrapping is built from the default theme text style together with the current
            // font family resolver, font resources, rasterization settings and density.
            createTextInputData(
                multiline = true,
                softWrapBuilder = ParagraphSoftWrapBuilder(
                    Float.POSITIVE_INFINITY,
                    textSpec,
                    fontFamilyResolver,
                    fontResources,
                    fontRasterizationSettings,
                    density,
                ),
                mode = mode,
            )
        }
    }
    else {
        // Without a license, the input uses a separate local cell with default data, so nothing
        // typed there reaches the tab's keyed state.
        state {
            createTextInputData()
        }
    }
}
