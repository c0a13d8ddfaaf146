// The example host: opens a workspace folder, loads every plug-in on the class path and runs a user's commands.
package launcher

import andel.editor.Caret
import andel.editor.CaretPosition
import andel.editor.Document
import andel.editor.Editor
import andel.text.Text
import elnovia.model.ActionContext
import elnovia.model.ActionId
import elnovia.model.Actions
import elnovia.model.perform
import fleet.common.document.EditorEntity
import fleet.common.settings.Settings
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.EditorSettingsKeys
import fleet.frontend.editor.editorconfig.CommonTypingSettingsKeys
import fleet.frontend.editor.typing.pressBackspace
import fleet.frontend.editor.typing.pressEnter
import fleet.frontend.editor.typing.typeChar
import fleet.kernel.changeBlocking
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import fleet.kernel.plugins.LoadedPlugin
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.loadPlugin
import java.io.BufferedReader
import java.io.PrintStream
import java.nio.file.Path
import java.nio.file.Paths
import java.util.ServiceLoader

class Launcher(val workspace: Path, private val out: PrintStream) {
  val plugins: List<LoadedPlugin> = ServiceLoader.load(Plugin::class.java).map { loadPlugin(it) }
  // The host's own settings, so that `set` knows them.
  private val hostSettings = listOf(EditorSettingsKeys.honorCamelHumps, CommonTypingSettingsKeys.autoCloseBrace, CommonTypingSettingsKeys.autoCloseQuotes)

  var editor: EditorEntity? = null
  private val currentEditor get() = editor?.editor ?: error("no file is open (open FILE)")

  private val commands: Map<String, (String) -> Unit> = mapOf(
    "plugins" to { _ -> printPlugins() },
    "open" to { path -> open(path); show() },
    "caret" to { at -> currentEditor.carets = listOf(Caret(CaretPosition(offsetOf(at)))); show() },
    "select" to { range ->
      val (from, to) = range.split(" ").map(::offsetOf)
      currentEditor.carets = listOf(Caret(CaretPosition(to), minOf(from, to), maxOf(from, to))); show()
    },
    "type" to { text -> runBlocking { text.forEach { currentEditor.typeChar(it.toString()) } }; show() },
    "enter" to { _ -> runBlocking { currentEditor.pressEnter() }; show() },
    "backspace" to { _ -> runBlocking { currentEditor.pressBackspace() }; show() },
    "action" to { id ->
      val action = Actions[ActionId(id)] ?: error("no action $id")
      val done = runBlocking { ActionContext(mapOf(FleetDataKeys.editorEntity to editor)).perform(action) }
      if (done) show() else out.println("$id is not available here")
    },
    "undo" to { _ -> currentEditor.undo(); show() },
    "show" to { _ -> show() },
    "set" to { args ->
      val (key, value) = args.split(" ", limit = 2)
      val settingsKey = Settings.keys[key] ?: error("no setting $key")
      Settings.set(settingsKey, Json.decodeFromString(settingsKey.serializer, value))
      out.println("$key = ${Settings.get(settingsKey)}")
    },
  )

  fun open(path: String) {
    val file = workspace.resolve(path)
    val language = when (file.toString().substringAfterLast('.')) { "kt", "kts" -> "kotlin"; "java" -> "java"; else -> "text" }
    val text = Text.fromString(java.nio.file.Files.readString(file))
    editor = changeBlocking { new(EditorEntity) { it[EditorEntity.editorAttr] = Editor(Document(text), language) } }
  }

  /** An offset, or LINE:COLUMN counted from 1. */
  private fun offsetOf(at: String): Long {
    if (':' !in at) return at.trim().toLong()
    val (line, column) = at.trim().split(":").map { it.toInt() - 1 }
    return currentEditor.document.text.view().lineStartOffset(andel.text.Line(line)).toLong() + column
  }

  /** Prints the document with the caret as | and a selection in [ ]. */
  fun show() {
    val caret = currentEditor.currentCaret
    val text = StringBuilder(currentEditor.document.text.toString())
    if (caret.hasSelection) {
      text.insert(caret.selectionEnd.toInt(), if (caret.offset == caret.selectionEnd) "|]" else "]")
      text.insert(caret.selectionStart.toInt(), if (caret.offset == caret.selectionStart) "[|" else "[")
    } else text.insert(caret.offset.toInt(), "|")
    out.println(text)
  }

  private fun printPlugins() {
    for (loaded in plugins.sortedBy { it.plugin::class.java.name }) {
      out.println(loaded.plugin::class.java.name)
      for (c in loaded.scope.contributions) out.println("  ${c.kind}: ${c.name}")
    }
  }

  /** Runs one command line; false when the user quits. */
  fun run(line: String): Boolean {
    val name = line.trim().substringBefore(' ')
    if (name.isEmpty()) return true
    if (name == "quit") return false
    val command = commands[name] ?: run { out.println("unknown command: $name (commands: ${commands.keys.joinToString()}, quit)"); return true }
    try {
      command(line.trimStart().substringAfter(' ', ""))
    } catch (e: Exception) {
      out.println("error: ${e.message}")
    }
    return true
  }

  fun runAll(input: BufferedReader) {
    while (true) {
      out.print("> ")
      out.flush()
      val line = input.readLine() ?: return
      if (!run(line)) return
    }
  }
}

fun main(args: Array<String>) {
  val workspace = Paths.get(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
  val launcher = Launcher(workspace, System.out)
  println("workspace: $workspace, ${launcher.plugins.size} plug-ins loaded")
  launcher.runAll(System.`in`.bufferedReader())
}
