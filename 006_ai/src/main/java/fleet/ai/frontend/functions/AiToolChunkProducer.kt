/*
 * Tool whose factory turns JSON arguments into a chat message chunk.
 */
package fleet.ai.frontend.functions

import fleet.ai.frontend.api.internal.ChatMessageChunk

interface AiToolChunkProducer : AiToolWithFactory<ChatMessageChunk>
