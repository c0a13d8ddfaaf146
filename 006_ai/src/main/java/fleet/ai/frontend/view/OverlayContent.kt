/*
 * Builds the view for one chat message: messageEntityOverlayContent creates an OverlayContent and
 * at once invokes it on the receiving ElnoviaContext. That lays out a Column whose body is a
 * ColumnContent invoked with the column's scope.
 */
package fleet.ai.frontend.view

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable

import fleet.ai.common.ChatMessageMeta
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.ChatComponentEntity
import fleet.ai.frontend.api.internal.ChatMessageChunk

import elnovia.ElnoviaContext

/**
 * Arguments go by position in OverlayContent's constructor order, which differs from this
 * function's parameter order; isLastMessage and hasSingleAssistantMessage are both Boolean, so
 * swapping them would still compile.
 */
@Composable
internal fun ElnoviaContext.messageEntityOverlayContent(
    aiTab: AiAssistantTabEntity,
    messageEntity: ChatComponentEntity,
    content: List<ChatMessageChunk>,
    isLastMessage: Boolean,
    hasSingleAssistantMessage: Boolean,
    meta: ChatMessageMeta?,
) = OverlayContent(content, messageEntity, isLastMessage, aiTab, hasSingleAssistantMessage, meta)(this)

internal class OverlayContent(
    private val content: List<ChatMessageChunk>,
    private val messageEntity: ChatComponentEntity,
    private val isLastMessage: Boolean,
    private val aiTab: AiAssistantTabEntity,
    private val hasSingleAssistantMessage: Boolean,
    private val meta: ChatMessageMeta?,
) : @Composable (ElnoviaContext) -> Unit {
    @Composable override fun invoke(overlayHost: ElnoviaContext) {
        // Inside the content block, this is the Column's scope that ColumnContent draws into.
        overlayHost.Column(
            content = { ColumnContent(
                content = content,
                aiTab = aiTab,
                messageEntity = messageEntity,
                isLastMessage = isLastMessage,
                meta = meta,
                hasSingleAssistantMessage = hasSingleAssistantMessage,
            )(this) }
        )
    }
}
