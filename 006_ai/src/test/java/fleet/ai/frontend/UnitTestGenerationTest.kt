/*
 * Sends a GenerateUnitTests command straight into the send channel of a unit-test-generation chat,
 * then waits for a test-suite document to hold the generated code. The command carries a prompt,
 * its Markdown presentation and the open document of the source file. The request embeds a Kotlin
 * code block, and the test expects that block alone, without the prose or the fence, as the
 * suite's text.
 */
package fleet.ai.frontend

import fleet.ai.frontend.AiTestHost.await
import fleet.ai.common.MessagePresentation
import fleet.ai.common.prompt
import fleet.ai.common.user
import fleet.ai.common.prompts.actionModelId
import fleet.ai.frontend.api.AiChatCommand
import fleet.ai.frontend.testspark.api.TestSuiteDocumentEntity
import fleet.api.toFileAddress
import fleet.common.document.openTextDocument
import fleet.navigation.frontend.api.AiChatType
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertTrue

class UnitTestGenerationTest {
  @Test
  fun `the GenerateUnitTests command fills the test-suite document`() {
    AiTestHost.licensed()
    val dir = AiTestHost.workspace("src/Calc.kt" to "fun add(a: Int, b: Int) = a + b\n")
    // Opens the source file as a text document; the { it } block hands the document itself back,
    // and the command below refers to it.
    val document = runBlocking { openTextDocument(dir.resolve("src/Calc.kt").toFileAddress()) { it } }
    val tab = AiTestHost.openChat(AiChatType.UnitTestGeneration)
    val request = "Write tests for add.\n```kotlin\nclass CalcTest { fun adds() = check(add(1, 2) == 3) }\n```"
    val command = runBlocking {
      // The prompt uses actionModelId with the request as its user message, and the presentation
      // shows the same request as Markdown.
      AiChatCommand.GenerateUnitTests(prompt(actionModelId, "unit tests") { user(request) }, listOf(MessagePresentation.Text.Markdown(request)), document)
    }
    runBlocking { tab.sendChannel.send(command) }
    // The model stand-in answers with the request, whose code block is the suite.
    val suite = await(30_000) { TestSuiteDocumentEntity.all().firstOrNull { "check(add(1, 2) == 3) }" in it.document.text.toString() } }
    // The trimmed text must start with the class, so neither the request's prose nor the code
    // fence may end up in the suite.
    assertTrue(suite.document.text.toString().trim().startsWith("class CalcTest"), suite.document.text.toString())
  }
}
