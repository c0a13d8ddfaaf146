package fleet.ai.frontend.view

import elnovia.ui.core.OverlayHostKey

/**
 * A single object, so every use refers to the same overlay host key.
 */
object AiChatOverlayHostKey : OverlayHostKey

/** The overlay host of the whole assistant tool. */
object AiAssistantOverlayHostKey : OverlayHostKey
