/*
 * Renders one chat message into a column: each content chunk goes by type to its renderer, with
 * spacers between, then an Apply All button and a stopped notice may follow, and the message meta
 * (error, warning or progress) is drawn last. All inputs are fixed in the constructor, and
 * invoking the object with a ColumnScope draws everything. A progress indicator appears either
 * inline after an anchored chunk or at the bottom, never both for one meta.
 */
package fleet.ai.frontend.view

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.ai.common.ChatMessageMeta
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.ChatComponentEntity
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.settings.aiApplierEnabled
import fleet.ai.frontend.testspark.api.renderUnitTestGenerationChunk
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.acceptButtonStyle
import fleet.frontend.localPluginScope

import elnovia.getCurrent
import elnovia.scope

/**
 * The content list is used as a whole as well as chunk by chunk: its last index places the
 * spacers, and its count of applyable snippets decides the Apply All button.
 */
internal class ColumnContent(
    private val content: List<ChatMessageChunk>,
    private val aiTab: AiAssistantTabEntity,
    private val messageEntity: ChatComponentEntity,
    private val isLastMessage: Boolean,
    private val meta: ChatMessageMeta?,
    private val hasSingleAssistantMessage: Boolean,
) : @Composable (ColumnScope) -> Unit {
    @Composable override fun invoke(currentColumn: ColumnScope) {
        if (content.isNotEmpty()) {
            content.forEachIndexed { index, chunk ->
                // each chunk gets its own scope keyed by its position
                currentColumn.scope(index) {
                    when (chunk) {
                        is ChatMessageChunk.CodeSnippet -> {
                            renderCodeSnippetChunk(
                                chunk = chunk,
                                session = messageEntity.parentChat.uid,
                                isLastMessage = isLastMessage,
                            )
                        }
                        is ChatMessageChunk.ProjectTemplateChunk -> {
                            renderAiProjectChunk(
                                aiTab = aiTab,
                                message = messageEntity,
                                chunk = chunk,
                                isLastMessage = isLastMessage,
                            )
                        }
                        is ChatMessageChunk.ProjectInDockerChunk -> {
                            // Here this is the receiver of the per-chunk scope block, whereas
                            // Action chunks below are rendered on the outer currentColumn.
                            renderAiProjectInDockerChunk(
                                currentColumn = this,
                                aiTab = aiTab,
                                messageEntity = messageEntity,
                                chunk = chunk,
                            )
                        }
                        is ChatMessageChunk.Text -> {
                            renderTextChunk(
                                chunk = chunk,
                                session = messageEntity.parentChat.uid,
                                chatSource = messageEntity.parentChat.source,
                            )
                        }
                        is ChatMessageChunk.Function.Question -> {
                            renderQuestion(
                                question = chunk,
                                message = messageEntity,
                            )
                        }
                        is ChatMessageChunk.Function.Action -> {
                            currentColumn.renderAction(
                                actionChunk = chunk,
                            )
                        }
                        is ChatMessageChunk.Function.PersistentProgress -> {
                            renderPersistentProgress(
                                chunk = chunk,
                            )
                        }
                        is ChatMessageChunk.Commits -> {
                            renderCommitWidgetEntity(
                                currentColumn = this,
                                commits = chunk.commits,
                                repositoryRoot = chunk.repositoryRoot,
                                null,
                            )
                        }
                        is ChatMessageChunk.UnitTestGenerationChunk -> {
                            // True only on the last message when hasSingleAssistantMessage is
                            // false; an earlier message, or one where hasSingleAssistantMessage is
                            // true, gets false.
                            val mayShowDiffButton = !hasSingleAssistantMessage && isLastMessage
                            renderUnitTestGenerationChunk(
                                chunk = chunk,
                                mayShowChatDiffButton = mayShowDiffButton,
                            )
                        }
                    }
                    // Anchored progress is drawn right after its anchor chunk and before the
                    // spacer, whether or not the tab is waiting. == uses equals, so an equal chunk
                    // at another index also matches.
                    if (meta is ChatMessageMeta.InProgress && meta.anchor == chunk) {
                        renderProgress(content.isEmpty(), meta)
                    }
                    // Spacers go only between chunks: with three chunks, indices 0 and 1 each get
                    // one, and index 2, the last, gets none.
                    if (index != content.lastIndex) {
                        Spacer(Modifier.height(12.dp))
                    }
                }
            }

            val pluginScope = currentColumn.getCurrent(localPluginScope)
            val enableApplyAll = aiApplierEnabled()
            if (enableApplyAll) {
                // Only CodeSnippet chunks flagged isApplyable count, and the button needs at least
                // two; one applyable snippet beside text chunks gives a count of 1 and no button.
                val hasMoreMessages = content.count { it is ChatMessageChunk.CodeSnippet && it.isApplyable } > 1
                if (hasMoreMessages) {
                    currentColumn.Spacer(Modifier.height(8.dp))
                    // The button stays visible but is disabled while the tab waits for a response;
                    // a click runs an ApplyAllHandler bound to this message and plugin scope.
                    currentColumn.Button(
                        onClick = ApplyAllHandler(pluginScope, messageEntity),
                        style = currentColumn.acceptButtonStyle(),
                        enabled = !aiTab.waitingForResponse(),
                        text = "Apply All",
                    )
                }
            }

            // The notice needs finished to be exactly false, the tab to no longer be waiting, and
            // this to be the last message.
            if (messageEntity.finished == false && !aiTab.waitingForResponse() && isLastMessage) {
                currentColumn.Spacer(Modifier.height(8.dp))
                currentColumn.GenerationStopped("Generation stopped")
            }
        }
        // Meta is handled even for empty content; Error and Warning receive content.isNotEmpty()
        // as their small-gap flag.
        when (meta) {
            is ChatMessageMeta.Error -> {
                currentColumn.renderError(error = meta, useSmallGap = content.isNotEmpty())
            }
            is ChatMessageMeta.Warning -> {
                currentColumn.renderWarning(meta, content.isNotEmpty())
            }
            is ChatMessageMeta.InProgress -> {
                // && binds tighter than ||, so bottom progress applies when content is empty, or
                // when renderWithContent is set and there is no anchor; anchored progress was
                // already drawn in the loop.
                if (content.isEmpty()
                    || meta.renderWithContent && meta.anchor == null
                ) {
                    // Unlike the inline indicator, the bottom one also requires the tab to be
                    // waiting for a response.
                    if (aiTab.waitingForResponse()) {
                        currentColumn.renderProgress(content.isEmpty(), meta)
                    }
                }
            }
            null -> {}
        }

    }
}
