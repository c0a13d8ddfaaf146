/*
 * Loads RustWorkspacePlugin and checks the LSP client configuration it contributes: the stable
 * client by default, the refactored one when newLspSettingsKey is set. The tests go through the
 * configuration's parts one by one, from options, capabilities and the document selector to the
 * status handler, run configurations and highlights, fed with lenses shaped like rust-analyzer's.
 * The two settings the tests change are global, so both are reset after each test.
 */
package fleet.rust.workspace

import andel.text.Text
import andel.text.TextRange
import com.google.gson.JsonParser
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.MediaType
import fleet.common.settings.Settings
import fleet.kernel.plugins.loadPlugin
import fleet.protocol.run.CommandLineTask
import fleet.rust.common.RustPluginExperimentalSettings
import fleet.rust.common.RustPluginSettings
import fleet.rust.common.newLspSettingsKey
import fleet.workspace.lsp.LspLanguageClient
import fleet.workspace.lsp.ReportingOptions
import fleet.workspace.lsp.api.LspClientConfigurator
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RustWorkspacePluginTest {
  @AfterTest
  fun defaults() = listOf(newLspSettingsKey, RustPluginExperimentalSettings.linearizeWritesAndHighlighting).forEach(Settings::reset)

  /**
   * Each call loads the plugin anew; single fails unless exactly one stable client is contributed,
   * which needs newLspSettingsKey off.
   */
  private fun stableClient(): LspClientConfigurator =
    loadPlugin(RustWorkspacePlugin()).scope.contributed<LspClientConfigurator>("lsp server").single()

  @Test
  fun `the plug-in configures the stable client with rust-analyzer's options, commands and document selector`() {
    val client = stableClient()
    assertEquals(true, client.initializationOptions!!()["lens"].asJsonObject["run"].asJsonObject["enable"].asBoolean)
    // Only the commands array is compared, after reparsing, so other experimental fields and
    // formatting do not matter.
    assertEquals("""{"commands":["rust-analyzer.runSingle","rust-analyzer.showReferences"]}""", client.capabilities.experimental.toString().let {
      JsonParser.parseString(it).asJsonObject["commands"].toString()
    })
    val select = client.documentSelector!!
    // Rust sources report as rust; Cargo.toml and Cargo.lock as toml with both flags off, matched
    // even as CARGO.LOCK; other files get null.
    assertEquals(ReportingOptions("rust"), select(DocumentLocation("/p/src/main.rs"), MediaType("text", "rust")))
    assertEquals(ReportingOptions("toml", false, false), select(DocumentLocation("/p/Cargo.toml"), MediaType("text", "toml")))
    assertEquals(ReportingOptions("toml", false, false), select(DocumentLocation("/p/CARGO.LOCK"), MediaType("text", "toml")))
    assertNull(select(DocumentLocation("/p/README.md"), MediaType("text", "markdown")))
    assertTrue(client.elementInfoMiddleware!!.supportsRangeHoverRequest())
    assertEquals(mapOf("Extract into variable" to "variable", "Extract into function" to "method"), client.experimental.extractRefactoringConfiguration!!.extractKinds)
    assertEquals(setOf(RustPluginSettings.rustServerPath, RustPluginSettings.rustServerExtraEnv), client.experimental.requireServerRestartOptions)
    // The option reads the experimental setting per host when called, so setting it to true flips
    // the answer.
    assertFalse(client.experimental.linearizeWritesAndHighlighting!!(HostId.LOCAL))
    Settings.set(RustPluginExperimentalSettings.linearizeWritesAndHighlighting, true)
    assertTrue(client.experimental.linearizeWritesAndHighlighting!!(HostId.LOCAL))
  }

  @Test
  fun `the setting picks the refactored client instead`() {
    // Set before loading, since the plugin picks its client when it loads.
    Settings.set(newLspSettingsKey, true)
    val scope = loadPlugin(RustWorkspacePlugin()).scope
    val contributions = scope.contributions.map { it.kind }
    assertTrue("relsp server" in contributions && "lsp server" !in contributions)
    assertTrue("media type" in contributions)
    val select = scope.contributed<fleet.workspace.relsp.api.LspClientConfigurator>("relsp server").single().documentSelector!!
    assertEquals(fleet.workspace.relsp.ReportingOptions("toml", false, false), select(DocumentLocation("/p/Cargo.lock"), MediaType("text", "toml")))
  }

  @Test
  fun `server status messages reach the client, other messages are left`() {
    // A client that keeps the statuses and messages it is given, so the test can read them back.
    val languageClient = LspLanguageClient("rust-analyzer")
    val handler = stableClient().messageHandlers.single()(languageClient)
    // Other notifications return false, leaving them to other handlers.
    assertFalse(handler.handleNotification("window/logMessage", null))
    assertTrue(handler.handleNotification("experimental/serverStatus", JsonParser.parseString("""{"health": "warning", "quiescent": true, "message": "cargo check failed"}""")))
    val deadline = System.currentTimeMillis() + 5000
    // The handler reports asynchronously and sends the message after the status, so once a message
    // is there the status is too; polled for at most five seconds.
    while (languageClient.messages.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
    assertEquals<List<Pair<String, String?>>>(listOf("warning" to "cargo check failed"), languageClient.statuses)
    assertEquals(listOf("warning" to "cargo check failed"), languageClient.messages)
  }

  /**
   * A lens over columns 0 to 7 of the line; a null argument gives a command with no arguments.
   */
  private fun lens(line: Int, title: String, command: String, argument: String?) =
    CodeLens(Range(Position(line, 0), Position(line, 7)), Command(title, command, listOfNotNull(argument?.let { JsonParser.parseString(it) })), null)

  /**
   * Carries location, which Runnable lacks, so decoding needs ignoreUnknownKeys; its
   * executableArgs are empty, so its arguments get no --.
   */
  private val mainLens = lens(0, "▶︎ Run", RustAnalyzer.RUN_SINGLE, """{"label": "run hello", "kind": "cargo", "location": null,
    "args": {"workspaceRoot": "/p", "cwd": "/p", "cargoArgs": ["run", "--package", "hello", "--bin", "hello"], "executableArgs": []}}""")
  /**
   * No cwd, so the working folder falls back to workspaceRoot /p.
   */
  private val testLens = lens(4, "▶︎ Run Test", RustAnalyzer.RUN_SINGLE, """{"label": "test tests::adds", "kind": "cargo",
    "args": {"workspaceRoot": "/p", "cargoArgs": ["test", "--package", "hello", "--lib"], "cargoExtraArgs": ["--release"], "executableArgs": ["tests::adds", "--exact"]}}""")

  @Test
  fun `run lenses become cargo run configurations at their positions`() {
    val json = Json { ignoreUnknownKeys = true }
    // The third lens is not a run lens, so it is dropped before its missing argument is read.
    val configs = stableClient().experimental.getRunConfigsFromCodeLenses!!(json, HostId.LOCAL, listOf(mainLens, testLens, lens(2, "3 references", "rust-analyzer.showReferences", null)))
    assertEquals(setOf(Position(0, 0), Position(4, 0)), configs.keys)
    val test = configs.getValue(Position(4, 0))
    assertEquals("test tests::adds", test.id)
    assertEquals(FileAddress(HostId.LOCAL, ProtocolPath.of("/p")), test.cwd)
    // cargoArgs, then cargoExtraArgs, then -- and the executable args.
    assertEquals(CommandLineTask("cargo", listOf("test", "--package", "hello", "--lib", "--release", "--", "tests::adds", "--exact")),
                 json.decodeFromJsonElement(CommandLineTask.serializer(), test.task))
    assertEquals(listOf("run", "--package", "hello", "--bin", "hello"),
                 json.decodeFromJsonElement(CommandLineTask.serializer(), configs.getValue(Position(0, 0)).task).arguments)
  }

  @Test
  fun `lenses become highlights of their ranges`(): Unit = runBlocking {
    val text = Text.fromString("fn main() {}\n\n#[cfg(test)]\nmod tests {\n    fn adds() {}\n}\n")
    val highlight = stableClient().experimental.codeLens2Highlight!!(7, text, HostId.LOCAL, testLens)
    assertEquals(TextRange(text.view().lineStartOffset(andel.text.Line(4)), text.view().lineStartOffset(andel.text.Line(4)) + 7), highlight.range)
    // The stamp passes through, a run lens is highlighted as rust.runnable, and the lens's title
    // becomes the tooltip.
    assertEquals(listOf(7L, "rust.runnable", "▶︎ Run Test"), listOf(highlight.modificationStamp, highlight.attributes, highlight.tooltip))
  }
}
