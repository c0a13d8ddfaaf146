/*
 * Renders the AI assistant tool for a chat tab inside a Compose UI test and checks what it shows.
 * One message comes through the normal send path. Two more are written straight into the database
 * in one shared change: an assistant message holding a question with choices, and one with error
 * meta. The rendered root is saved as a PNG under target, and then nodes are looked up by their
 * text.
 */
package fleet.ai.frontend

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.runComposeUiTest
import elnovia.ElnoviaContext
import fleet.ai.common.ChatMessageMeta
import fleet.ai.frontend.AiTestHost.send
import fleet.ai.frontend.api.internal.AiChatAssistantMessage
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.api.internal.ChatMessageEntity
import fleet.ai.frontend.view.aiAssistantTool
import fleet.frontend.LocalPluginScope
import fleet.kernel.changeBlocking
import fleet.kernel.shared
import fleet.util.UID
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class ChatViewTest {
  @Test
  fun `the chat shows its messages, snippets, a question and an error`() = runComposeUiTest {
    AiTestHost.licensed()
    val tab = AiTestHost.openChat()
    tab.send("Use this:\n```kotlin\nfun twice(x: Int) = 2 * x\n```")
    changeBlocking {
      shared {
        // The chat argument ties each message to the tab's chat, and UID.random gives each its own
        // id.
        ChatMessageEntity(AiChatAssistantMessage(""), listOf(ChatMessageChunk.Function.Question("Which build tool?", listOf("Gradle", "Maven"), false)), tab.chat, UID.random())
        ChatMessageEntity(AiChatAssistantMessage(""), emptyList(), tab.chat, UID.random(), ChatMessageMeta.Error("Too many requests", "Try again later"))
      }
    }
    // The tool reads the plugin scope from LocalPluginScope, so the scope must be provided around
    // it.
    setContent { CompositionLocalProvider(LocalPluginScope provides AiTestHost.pluginScope) { ElnoviaContext().aiAssistantTool(tab) } }
    waitForIdle()
    ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", File("target/chat-view.png"))
    // The sent text is expected twice, so it must show in two nodes of the chat.
    onAllNodesWithText("Use this:", substring = true).assertCountEquals(2)
    onAllNodesWithText("fun twice(x: Int) = 2 * x", substring = true).assertCountEquals(2)
    onNodeWithText("Which build tool?").assertExists()
    onNodeWithText("Maven").assertExists()
    onNodeWithText("Too many requests", substring = true).assertExists()
  }
}
