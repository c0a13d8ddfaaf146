/*
 * Renders one code-snippet chunk of an AI chat message. It resolves the chunk's snippet entity and
 * that entity's document, then looks for an editor of the current user that does not sit in a tab
 * group. If there is no such editor, a background transaction creates one and highlights the
 * chunk's line patches in it, and nothing is drawn yet. Once an editor exists, the function draws
 * a rounded box with a header row of action buttons above an embedded preview editor. For shell
 * languages, it can also draw a run button. The snippet entity, the session and the chunk reach
 * the actions through focusData.
 */
package fleet.ai.frontend.view

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.exists

import fleet.ai.common.ext.presentableLanguageName
import fleet.ai.frontend.AiActionIds
import fleet.ai.frontend.actions.AiDataKeys
import fleet.ai.frontend.actions.OpenFileFromSnippetAction
import andel.editor.linesLayout
import fleet.ai.frontend.api.internal.AiChatSnippetEntity
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.api.internal.CodeSnippetLinePatches
import fleet.ai.frontend.api.internal.CodeSnippetType
import fleet.ai.frontend.editor.highlightPatch
import fleet.ai.frontend.settings.aiShellScriptRunnerEnabled
import fleet.api.name
import fleet.common.document.editors
import fleet.compose.foundation.contextActions
import fleet.compose.foundation.focusData
import fleet.compose.theme.LaunchedBackgroundEffect
import fleet.compose.theme.LocalTheme
import fleet.compose.theme.ai.AiThemeKeys
import fleet.compose.theme.ai.aiButtonStyle
import fleet.compose.theme.components.Thickness
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.surface
import fleet.compose.theme.theme
import fleet.frontend.LocalPluginScope
import fleet.frontend.editor.EditorRenderingSettingsKeys
import fleet.frontend.editor.createEditor
import fleet.frontend.editor.layout
import fleet.frontend.editor.ownerViewEntity
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.tab
import fleet.frontend.layout.tabGroup
import fleet.frontend.ui.components.ActionGhostButton
import fleet.frontend.ui.editor.editorEntityView
import fleet.frontend.ui.editor.previewEditorSettings
import fleet.frontend.ui.editor.toEditorSettingsKey
import fleet.frontend.user.currentUser
import fleet.kernel.byUidOrNull
import fleet.kernel.change
import fleet.util.UID

import kotlin.time.Duration.Companion.hours

import elnovia.ElnoviaContext
import elnovia.memo
import elnovia.model.Theme
import elnovia.model.editorScheme
import elnovia.model.components.editor.RenderLineNumbers
import elnovia.ui.components.editor.editorHeight
import elnovia.ui.components.editor.editorLineHeight
import elnovia.ui.core.boundary
import elnovia.ui.withModifier

@Composable
fun ElnoviaContext.renderCodeSnippetChunk(chunk: ChatMessageChunk.CodeSnippet, session: UID, isLastMessage: Boolean) {
  // If the UID resolves to no entity, nothing is rendered for this chunk.
  when (val chatSnippetEntity = chunk.chatSnippetEntityUID.byUidOrNull() as AiChatSnippetEntity?) {
    null -> Unit
    else -> {
      // A snippet entity without a document also renders nothing.
      when (val snippetDoc = chatSnippetEntity.document) {
        null -> Unit
        else -> {
          // Only editors owned by the current user are candidates, so each user gets their own
          // snippet editor.
          val selfEditors = snippetDoc.editors.filter { it.user == currentUser() }
          // Picks the first editor whose layout's owner view has no tab, or whose tab has no tab
          // group. An editor with no layout also matches, because the chain yields null.
          when (val editor = selfEditors.firstOrNull { it.layout?.let { layout -> ownerViewEntity(layout)?.let { viewEntity -> tab(viewEntity) } }?.tabGroup == null }) {
            // No editor of the current user yet: create one and highlight the snippet's line patches in it
            null -> LaunchedBackgroundEffect {
              // Both conditions are checked again inside the transaction. This means a removed
              // document is not given an editor, and the effect does not create a second editor if
              // the current user already has one.
              change {
                if (snippetDoc.exists() && snippetDoc.editors.none { it.user == currentUser() }) {
                  val newEditor = createEditor(snippetDoc, emptyList())
                  // A chunk without line patches is highlighted with an empty
                  // CodeSnippetLinePatches.
                  highlightPatch(newEditor, chatSnippetEntity, chunk.linePatches ?: CodeSnippetLinePatches())
                }
              }
            }

            else -> {
              Column(
                modifier = Modifier
                  .focusGroup()
                  .padding(vertical = 4.dp)
                  .focusData {
                    // Actions focused anywhere inside this column can read the snippet entity and
                    // the chat session from these data keys.
                    put(AiDataKeys.snippetEntity, chatSnippetEntity)
                    put(AiDataKeys.aiSession, session)
                  },
              ) {
                // Falls back to the document's presentable language name when the chunk has no
                // file name. It may still be null, in which case no label is shown and the shell
                // checks below fail.
                val displayName = memo {
                  chunk.fileName ?: chatSnippetEntity.document.presentableLanguageName
                }
                // The same shape is used for the surface border and the clip, so the header
                // background and the editor follow the rounded corners.
                val snippetBoxShape = RoundedCornerShape(4.dp)
                Column(
                  Modifier.fillMaxWidth().surface(background = theme[AiThemeKeys.aiSnippetEditorBackground], borderColor = theme[AiThemeKeys.aiSnippetBorder], shape = snippetBoxShape, thickness = Thickness.regular).clip(snippetBoxShape),
                  propagateMinConstraints = true,
                ) {
                  Row(
                    Modifier.height(26.dp).background(theme[AiThemeKeys.aiSnippetHeaderBackground]).padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                  ) {
                    // Weight 1f makes the label take the free width, which pushes the buttons to
                    // the end of the row.
                    displayName?.let { UiText(it, color = theme[ThemeKeys.textSecondary], modifier = Modifier.weight(1f)) }
                    when {
                      // The match is on the lowercased name, so "Bash" becomes "bash" and matches.
                      // A shell snippet gets Paste to Terminal instead of Apply, even when it is
                      // applyable.
                      SHELL_SNIPPET_LANGUAGES.contains(displayName?.lowercase()) -> ActionGhostButton(AiActionIds.pasteToTerminal, IconKeys.run, "Paste to Terminal")
                      chunk.isApplyable -> {
                        // the snippet chunk is only visible to this button
                        withModifier(Modifier.focusData { put(AiDataKeys.snippetChunk, chunk) }) {
                          ActionGhostButton(AiActionIds.applyToFile, IconKeys.run, "Apply to ${chunk.fileAddress?.name}")
                        }
                      }
                    }
                    // Copy Snippet is shown for every snippet.
                    ActionGhostButton(AiActionIds.copySnippet, IconKeys.copy, "Copy Snippet")
                    when {
                      // Open File needs a file address and a snippet type other than Example.
                      // Every other case offers to create a new file instead.
                      chunk.snippetType != CodeSnippetType.Example && chunk.fileAddress != null -> {
                        val pluginScope = LocalPluginScope.current
                        // The open action is built with the plugin scope and this chunk's file
                        // address, and is attached as a context action of the button.
                        withModifier(Modifier.contextActions(OpenFileFromSnippetAction(pluginScope, chunk.fileAddress))) {
                          ActionGhostButton(AiActionIds.openFileFromSnippet, IconKeys.openInTab, "Open File")
                        }
                      }
                      else -> ActionGhostButton(AiActionIds.newFileFromSnippet, IconKeys.newFile, "Create File from Snippet")
                    }
                  }
                  // Uses the theme in which problem colours are transparent, so the embedded
                  // editor draws no error or warning highlighting.
                  val editorSchemeRamp = memo { patchedAiSnippetTheme() }
                  // Height comes from the editor's lines layout. If the layout or its lines cache
                  // is missing, the height is 0.dp.
                  val editorHeight: Dp = editor.layout?.linesCache?.linesLayout()?.let {
                    editorHeight(it, editor.document.text, editorLineHeight())
                  } ?: 0.dp
                  // Adds 4dp to the editor height; for example, a 120dp editor gives a 124dp
                  // overlay.
                  val overlayBtnHeight = editorHeight.plus(4.dp)

                  overlayBtn(chatSnippetEntity, overlayBtnHeight) {
                    // The patched theme is provided only to the editor subtree, so the header
                    // keeps the normal theme.
                    CompositionLocalProvider(LocalTheme provides editorSchemeRamp) {
                      boundary {
                        // Preview settings with active-line highlight, line numbers, breakpoints,
                        // foldings and line status turned off. The view starts scrolled to the
                        // bottom, and the hover tooltip delay is set to one hour, which is
                        // 3,600,000 ms.
                        editorEntityView(
                          editor,
                          Modifier.then(overlayBtnModifier(chatSnippetEntity, overlayBtnHeight)),
                          editorSettings = previewEditorSettings.assoc(EditorRenderingSettingsKeys.activeLineHighlightEnabled.toEditorSettingsKey(), false)
                            .assoc(EditorRenderingSettingsKeys.lineNumbers.toEditorSettingsKey(), RenderLineNumbers.Off)
                            .assoc(EditorRenderingSettingsKeys.showBreakpoints.toEditorSettingsKey(), false)
                            .assoc(EditorRenderingSettingsKeys.showFoldings.toEditorSettingsKey(), false)
                            .assoc(EditorRenderingSettingsKeys.showLineStatus.toEditorSettingsKey(), false)
                            .assoc(EditorRenderingSettingsKeys.scrollStartAtTheBottom.toEditorSettingsKey(), true)
                            .assoc(EditorRenderingSettingsKeys.hoverTooltipDelayMs.toEditorSettingsKey(), 1.hours.inWholeMilliseconds.toInt()),
                        )
                      }
                    }
                  }
                }
                // The run button needs both a shell-language name and the shell script runner
                // setting to be enabled.
                if (SHELL_SNIPPET_LANGUAGES.contains(displayName?.lowercase()) && aiShellScriptRunnerEnabled()) {
                  // Exposes the chunk to the run action through focusData.
                  Row(Modifier.focusData { put(AiDataKeys.snippetChunk, chunk) }.fillMaxSize().padding(vertical = 16.dp)) {
                    val style = aiButtonStyle()
                    // Only the last message's run button takes focus automatically.
                    ActionGhostButton(AiActionIds.runShellScriptInTerminal, style, text = "Run Command", autoFocus = isLastMessage)
                  }
                }
              }
            }
          }
        }
      }
    }
  }
}

/**
 * Patches the current theme so that the invalid, unknown-problem, error and warning editor keys
 * take the colour of the transparent key.
 */
fun ElnoviaContext.patchedAiSnippetTheme(): Theme =
  theme
    .patch(editorScheme.invalid.key    to theme[editorScheme.transparent.key])
    .patch(editorScheme.unknownProblem.key to theme[editorScheme.transparent.key])
    .patch(editorScheme.error.key      to theme[editorScheme.transparent.key])
    .patch(editorScheme.warning.key    to theme[editorScheme.transparent.key])

/**
 * All entries are lowercase because they are compared with the lowercased display name.
 */
val SHELL_SNIPPET_LANGUAGES = hashSetOf("shell", "sh", "bash", "zsh", "fish", "batch", "powershell")
