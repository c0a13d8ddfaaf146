// The example host: opens a workspace folder, loads every plug-in on the class path and runs a user's commands.
package launcher

import andel.editor.Caret
import andel.editor.CaretPosition
import andel.text.Text
import andel.text.TextRange
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerEventType
import java.awt.event.KeyEvent as AwtKeyEvent
import java.awt.event.KeyEvent.KEY_TYPED
import java.awt.event.KeyEvent.VK_UNDEFINED
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import elnovia.ElnoviaContext
import elnovia.model.ActionContext
import elnovia.model.ActionId
import elnovia.model.Actions
import elnovia.model.perform
import fleet.ai.completion.frontend.AiCompletionSuggestion
import fleet.ai.completion.frontend.debug.history.AiCompletionExecutionMetadata
import fleet.ai.completion.frontend.debug.history.AiCompletionExecutions
import fleet.ai.completion.frontend.debug.history.AiCompletionHistoryViewTypeId
import androidx.compose.runtime.mutableStateOf
import elnovia.StateCell
import elnovia.model.components.TextInputData
import elnovia.model.performAction
import elnovia.ui.components.createTextInputData
import elnovia.ui.events.HandlerScope
import fleet.ai.frontend.AiActions
import fleet.ai.frontend.actions.AiDataKeys
import fleet.ai.frontend.actions.sendMessageToChat
import fleet.ai.frontend.api.AiChatCommand
import fleet.ai.frontend.api.AiChatCommandWithInlay
import fleet.ai.frontend.api.cloud.isAiLicenseActive
import fleet.ai.frontend.api.cloud.obtainAiCloudAuthenticationStatus
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.api.internal.ChatMessageEntity
import fleet.ai.frontend.api.internal.messages
import fleet.ai.frontend.attachments.AiAttachmentCommand
import fleet.ai.frontend.attachments.insertInlays
import fleet.api.toFileAddress
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.show
import fleet.frontend.navigation.navigate
import fleet.frontend.run.impl.terminal.TerminalTabEntity
import fleet.frontend.run.impl.terminal.menuActions
import fleet.frontend.run.impl.terminal.terminalContext
import fleet.navigation.frontend.api.TerminalLocation
import fleet.navigation.frontend.api.terminalViewTypeId
import fleet.navigation.frontend.api.AiChatLocation
import fleet.navigation.frontend.api.AiChatSource
import fleet.navigation.frontend.api.AiChatType
import fleet.navigation.frontend.api.aiChatViewType
import fleet.common.document.EditorEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.git.frontend.repositories
import fleet.common.settings.Settings
import fleet.frontend.LocalPluginScope
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.EditorSettingsKeys
import fleet.frontend.editor.editorLayouts
import fleet.frontend.editor.editorconfig.CommonTypingSettingsKeys
import fleet.frontend.editor.openEditorView
import fleet.frontend.editor.typing.pressBackspace
import fleet.frontend.editor.typing.pressEnter
import fleet.frontend.editor.typing.typeChar
import fleet.frontend.navigation.EditorLocation
import fleet.frontend.navigation.RenderOptions
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.navigation.Views
import fleet.frontend.navigation.displayName
import fleet.frontend.ui.layout.window.WindowEntity
import fleet.frontend.ui.layout.window.localWindowEntity
import fleet.kernel.changeBlocking
import fleet.kernel.plugins.LoadedPlugin
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.loadPlugin
import fleet.kernel.shared
import fleet.kernel.waitForNotNull
import fleet.kernel.waitForNotNullWithTimeoutOrNull
import fleet.mercury.common.kdoctor.KdoctorLaunchEntity
import fleet.mercury.common.kdoctor.KdoctorProblemEntity
import fleet.common.run.impl.DocumentBasedRunConfigGroupEntity
import java.io.BufferedReader
import java.io.PrintStream
import java.nio.file.Path
import java.nio.file.Paths
import java.util.ServiceLoader
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import org.jetbrains.skia.EncodedImageFormat

class Launcher(val workspace: Path, private val out: PrintStream) {
  val plugins: List<LoadedPlugin> = ServiceLoader.load(Plugin::class.java).map { loadPlugin(it) }
  // The host's own settings, so that `set` knows them.
  private val hostSettings = listOf(EditorSettingsKeys.honorCamelHumps, CommonTypingSettingsKeys.autoCloseBrace, CommonTypingSettingsKeys.autoCloseQuotes)

  var editor: EditorEntity? = null
  private var editorView: ViewEntity<EditorLocation>? = null
  var view: ViewEntity<*>? = null
    private set
  private val pluginScope = PluginScope()
  val window = changeBlocking { new(WindowEntity) }
  // The folder is the workspace's root; its git repository is found as the host's git plug-in finds it.
  private val root = changeBlocking { shared { new(SharedWorkspaceRootEntity) { it[SharedWorkspaceRootEntity.dirAddressAttr] = workspace.toFileAddress() } } }
    .also { it.repositories }
  // The folder is the project's root too, as soon as it opens.
  private val projectRoot = changeBlocking { shared { new(SharedProjectRootEntity) { it[SharedProjectRootEntity.addressAttr] = workspace.toFileAddress() } } }
  init {
    // Its run configurations, as the host's run plug-in reads the folder's .fleet/run.json into a group when the folder opens.
    workspace.resolve(".fleet/run.json").takeIf { java.nio.file.Files.exists(it) }
      ?.let { file -> changeBlocking { new(DocumentBasedRunConfigGroupEntity) { it[DocumentBasedRunConfigGroupEntity.fileAttr] = file.toFileAddress() } } }
  }
  private val currentEditor get() = editor?.editor ?: error("no file is open (open FILE)")

  private val commands: Map<String, (String) -> Unit> = mapOf(
    "plugins" to { _ -> printPlugins() },
    "open" to { path -> open(path); show() },
    "caret" to { at -> currentEditor.carets = listOf(Caret(CaretPosition(offsetOf(at)))); show() },
    "select" to { range ->
      val (from, to) = range.split(" ").map(::offsetOf)
      currentEditor.carets = listOf(Caret(CaretPosition(to), minOf(from, to), maxOf(from, to))); show()
    },
    "type" to { text -> currentTerminal?.sendInput(text) ?: runBlocking { text.forEach { currentEditor.typeChar(it.toString()) } }; show() },
    "enter" to { _ -> currentTerminal?.sendInput("\n") ?: runBlocking { currentEditor.pressEnter() }; settle(); show() },
    "backspace" to { _ -> runBlocking { currentEditor.pressBackspace() }; show() },
    "action" to { id ->
      val action = currentTerminal?.menuActions()?.find { it.id.id == id } ?: Actions[ActionId(id)] ?: error("no action $id")
      if (actionContext().perform(action)) { followShown(); printCurrent() } else out.println("$id is not available here")
    },
    "undo" to { _ -> currentEditor.undo(); show() },
    "show" to { _ -> show() },
    "terminal" to { _ -> openTerminal(); printCurrent() },
    "view" to { type -> openView(type); printCurrent() },
    "screenshot" to { args -> screenshot(args) },
    "kdoctor" to { flags -> kdoctor(flags.split(" ").filter { it.isNotEmpty() }) },
    "complete" to { text -> complete(text); printCurrent() },
    "click" to { at -> val (x, y) = at.split(" ").map { it.toFloat() }; click(x, y) },
    "keys" to { text -> keys(text.replace("\\n", "\n")) },
    "chat" to { _ -> openChat(); printCurrent() },
    "say" to { text -> say(text) },
    "command" to { line -> chatCommand(line) },
    "messages" to { _ -> printMessages() },
    "set" to { args ->
      val (key, value) = args.split(" ", limit = 2)
      val settingsKey = Settings.keys[key] ?: error("no setting $key")
      Settings.set(settingsKey, Json.decodeFromString(settingsKey.serializer, value))
      out.println("$key = ${Settings.get(settingsKey)}")
    },
  )

  fun open(path: String) {
    val file = workspace.resolve(path).toFileAddress()
    val language = when (path.substringAfterLast('.')) { "kt", "kts" -> "kotlin"; "java" -> "java"; else -> "text" }
    makeCurrent(runBlocking { openEditorView(file, language) })
    changeBlocking { window[WindowEntity.openedFileAttr] = file }
  }

  /**
   * Makes the view current, shown last in the window as the host shows the focused view; an editor's view makes its editor
   * the current one, a chat's view its chat.
   */
  @Suppress("UNCHECKED_CAST")
  private fun makeCurrent(shown: ViewEntity<*>) {
    view = shown
    changeBlocking { show(shown, window) }
    if (shown.type.id == "editor") {
      editorView = shown as ViewEntity<EditorLocation>
      editor = shown.editorLayouts().single().editor
    }
    (shown.userEntity as? AiAssistantTabEntity)?.let { chatTab = it }
  }

  /**
   * Once the work that a command started settles, the view shown last becomes the current one, as the host's window shows it;
   * true when that is another view.
   */
  private fun followShown(): Boolean {
    settle()
    return Views.shown.lastOrNull { it.exists() }?.takeIf { it != view }?.also(::makeCurrent) != null
  }

  /**
   * Waits until the work that the command started settles: the jobs it started in the plug-ins' scopes have ended, and
   * the database stays unchanged for a moment (at most ten seconds).
   */
  private fun settle() {
    var seen = -1L
    repeat(100) {
      if (Db.version == seen && (jobs() - jobsBefore).none { it.isActive }) return
      seen = Db.version
      Thread.sleep(100)
    }
  }

  /** The jobs running in the plug-ins' scopes, and those that ran when the command started. */
  private fun jobs() = (plugins.map { it.scope.contributorScope } + pluginScope).flatMap { it.coroutineContext.job.children }.toSet()
  private var jobsBefore = emptySet<Job>()

  /** The action context that the host gives in the current view: the window's, with what the view puts; the editor in its view; the editor focused last. */
  private fun actionContext(): ActionContext {
    val context = window.actionContextCollector.collectActionContext()
    val editor = editor ?: return context
    return context.put(FleetDataKeys.lastEditorEntity, editor).let { if (view == editorView) it.put(FleetDataKeys.editorEntity, editor) else it }
  }

  /** Prints what is current: the document in an editor's view, the text in a terminal's, else the view. */
  private fun printCurrent() {
    if (view == editorView || currentTerminal != null) show() else out.println("view ${view!!.type.id}: ${view!!.displayName()}")
  }

  /** The terminal of the current view; null when it shows none. */
  private val currentTerminal get() = (view?.userEntity as? TerminalTabEntity)?.runTaskRequestEntity?.runNodeEntity?.terminalContext()

  /** Opens a terminal in the workspace folder as the current view. */
  fun openTerminal() {
    makeCurrent(runBlocking { navigate(terminalViewTypeId, TerminalLocation.New(workspace.toFileAddress()), ShowOpts(window = window)) }
      ?: error("no terminal view is registered"))
  }

  /** Opens the current file in a view of the type, as file navigation offers it ("editor" is the file's editor). */
  fun openView(type: String) {
    val editorView = editorView ?: error("no file is open (open FILE)")
    if (type == "editor") return makeCurrent(editorView)
    val file = editor!!.file!!
    val location = runBlocking { Views.locationFor(file, isDirectory = false) }?.takeIf { it.viewTypeId.id == type }
      ?: error("file navigation offers no $type view for $file")
    makeCurrent(runBlocking { Views.open(location, editorView) })
  }

  /** Runs a Project Preflight (kdoctor) over the workspace with the checks named: xcode, android, gradle, gradleProject. */
  fun kdoctor(checks: List<String>) {
    val launch = changeBlocking {
      shared { KdoctorLaunchEntity("xcode" in checks, "android" in checks, "gradle" in checks, "gradleProject" in checks, projectRoot, emptyMap()) }
    }
    runBlocking { waitForNotNull { launch.runNode.status.takeIf { it.terminal } } }
    launch.runNode.output.forEach(out::println)
    runBlocking { withTimeoutOrNull(5000) { waitForNotNull { entity(KdoctorProblemEntity.requestAttr, launch) } } }
    out.println("${launch.runNode.title}: ${launch.runNode.status}, problems kept: ${entity(KdoctorProblemEntity.requestAttr, launch) != null}")
  }

  /**
   * Stands in for the completion engine: the text completes at the caret, then two filters check it
   * (it is not blank; its brackets are balanced, else the first unbalanced one is a problem).
   */
  fun complete(text: String) {
    val caret = currentEditor.currentCaret.offset
    val withSuggestion = Text.fromString(currentEditor.document.text.toString().let { it.substring(0, caret.toInt()) + text + it.substring(caret.toInt()) })
    val suggestion = AiCompletionSuggestion(listOf(caret to text))
    var depth = 0
    val unbalanced = text.indices.firstOrNull { i -> depth += mapOf('(' to 1, ')' to -1)[text[i]] ?: 0; depth < 0 } ?: text.indexOf('(').takeIf { depth > 0 }
    val steps = listOf(
      AiCompletionExecutionMetadata.Filtration.Step("Not blank", if (text.isBlank()) listOf(TextRange(caret, caret + text.length)) else emptyList()),
      AiCompletionExecutionMetadata.Filtration.Step("Balanced brackets", listOfNotNull(unbalanced?.let { TextRange(caret + it, caret + it + 1) })),
    )
    val accepted = steps.all { it.problematicRanges.isEmpty() }
    val metadata = AiCompletionExecutionMetadata(
      sessionId = "session-${System.nanoTime() % 100000}",
      initialSuggestion = AiCompletionExecutionMetadata.Suggestion(suggestion, withSuggestion),
      finalSuggestion = if (accepted) AiCompletionExecutionMetadata.Suggestion(suggestion, withSuggestion) else null,
      filtration = AiCompletionExecutionMetadata.Filtration(suggestion, withSuggestion, steps),
      rawRequest = "complete at $caret in ${editor?.file}",
    )
    AiCompletionExecutions.record(metadata)
    makeCurrent(runBlocking { Views.open(fleet.navigation.common.api.ViewLocation(AiCompletionHistoryViewTypeId, metadata.sessionId), editorView!!) })
  }

  private var chatTab: AiAssistantTabEntity? = null
  private val currentChat get() = chatTab ?: error("no chat is open (chat)")

  /** Opens a new AI chat as the current view. */
  fun openChat() {
    makeCurrent(runBlocking { navigate(aiChatViewType, AiChatLocation(null, AiChatSource.User, AiChatType.LLM), ShowOpts(window = window)) }
      ?: error("no AI chat view is registered"))
  }

  private fun chatContext(command: AiChatCommand? = null) =
    ActionContext(mapOf(FleetDataKeys.window to window, AiDataKeys.aiChatTab to currentChat, AiDataKeys.aiChatCommand to command))

  /** Sends the text as the chat's input does, waits for the answer and prints the chat. */
  fun say(text: String) = send(StateCell(mutableStateOf(createTextInputData(text))))

  private fun send(input: StateCell<TextInputData>) {
    val before = shownMessages().size
    HandlerScope(chatContext()).sendMessageToChat(pluginScope, input, currentChat)
    if (!isAiLicenseActive()) return out.println("nothing sent: ${obtainAiCloudAuthenticationStatus()}")
    awaitChat { shownMessages().size > before + 1 }
  }

  /** The chat's messages that its view shows. */
  private fun shownMessages() = currentChat.chat.messages().filterNot { it.hidden }

  /** Runs a slash command of the input: `/NAME [TEXT]`; one that goes with a message sends TEXT with it. */
  fun chatCommand(line: String) {
    val name = line.substringBefore(' ')
    val command = AiChatCommand.inlineCommands.find { it.command == name }
      ?: error("no command $name (commands: ${AiChatCommand.inlineCommands.joinToString { it.command }})")
    if (command is AiChatCommandWithInlay) {
      val input = StateCell(mutableStateOf(createTextInputData("$name ${line.substringAfter(' ', "")}")))
      insertInlays(input, 0L until name.length.toLong() to AiAttachmentCommand(command))
      return send(input)
    }
    if (!chatContext(command).performAction(AiActions.ChatCommand.trigger)) return out.println("$name is not available here")
    if (followShown()) printCurrent()
    awaitChat { true }
  }

  /**
   * Waits until the chat has [done] and has answered: no request runs and the last message shown is finished; or the chat
   * waits on the user, for the answer to a question. Then prints its messages.
   */
  private fun awaitChat(done: () -> Boolean) {
    runBlocking {
      withTimeoutOrNull(60_000) {
        while (!(done() && (shownMessages().lastOrNull()?.finished != false && !currentChat.waitingForResponse() || asksUser()))) delay(50)
      }
    }
    printMessages()
  }

  /** Whether the last message shown asks the user a question that has no answer yet. */
  private fun asksUser() = (shownMessages().lastOrNull() as? ChatMessageEntity)?.chunkedContent.orEmpty()
    .any { it is ChatMessageChunk.Function.Question && it.answer == null }

  /** Prints the open chat's messages that the view shows, each with who wrote it. */
  fun printMessages() {
    for (message in shownMessages()) {
      val content = (message as? ChatMessageEntity)?.visibleContent() ?: message.rawContent()
      out.println("${if (message.isUserMsg) "you" else "assistant"}: $content" + ((message as? ChatMessageEntity)?.meta?.let { "\n  [$it]" } ?: ""))
    }
  }

  private var scene: Triple<ViewEntity<*>, Pair<Int, Int>, ImageComposeScene>? = null

  /** The scene that draws the current view, kept while the view stays, so that clicks change it. */
  private fun scene(width: Int, height: Int): ImageComposeScene {
    val current = view ?: error("no view is open (open FILE, view TYPE)")
    scene?.takeIf { it.first == current && it.second == width to height }?.let { return it.third }
    scene?.third?.close()
    val renderer = current.view.renderer!!
    return ImageComposeScene(width, height) {
      CompositionLocalProvider(LocalPluginScope provides pluginScope, localWindowEntity provides window) {
        Box(Modifier.fillMaxSize().background(Color.White)) { ElnoviaContext().apply { renderer(this, RenderOptions()) }.Emitted() }
      }
    }.also { scene = Triple(current, width to height, it) }
  }

  private var lastSize = 800 to 500

  /** Clicks the current view at a point of its last screenshot; a view that the click opens becomes the current one. */
  fun click(x: Float, y: Float) {
    val scene = scene(lastSize.first, lastSize.second)
    scene.render()
    scene.sendPointerEvent(PointerEventType.Press, Offset(x, y))
    scene.sendPointerEvent(PointerEventType.Release, Offset(x, y))
    out.println("clicked $x,$y")
    if (followShown()) printCurrent()
  }

  /** Types into the focused field of the current view, as the keyboard does; a new line is Enter. */
  @OptIn(InternalComposeUiApi::class)
  fun keys(text: String) {
    val chatBefore = chatTab?.takeIf { view?.userEntity == it }?.let { shownMessages().size }
    val scene = scene(lastSize.first, lastSize.second)
    scene.render()
    val source = java.awt.Container()
    for (c in text) {
      val events = if (c == '\n') listOf(KeyEventType.KeyDown, KeyEventType.KeyUp).map { KeyEvent(Key.Enter, it, c.code) }
                   else listOf(KeyEvent(Key.Unknown, KeyEventType.Unknown, c.code, nativeEvent = AwtKeyEvent(source, KEY_TYPED, 0, 0, VK_UNDEFINED, c)))
      events.forEach { scene.sendKeyEvent(it) }
      scene.render()
    }
    settle()
    out.println("typed ${text.length} keys")
    // Enter in a chat's input sends it as say does: once the message shows, the chat is printed when the answer is in.
    if (chatBefore != null && '\n' in text && runBlocking { waitForNotNullWithTimeoutOrNull(5000) { true.takeIf { shownMessages().size != chatBefore } } } != null) {
      awaitChat { shownMessages().size > chatBefore + 1 }
    }
  }

  /** Saves a picture of the current view: screenshot FILE.png [WIDTH HEIGHT]. */
  fun screenshot(args: String) {
    val words = args.split(" ").filter { it.isNotEmpty() }
    val (width, height) = words.drop(1).map { it.toInt() }.ifEmpty { listOf(lastSize.first, lastSize.second) }
    lastSize = width to height
    val scene = scene(width, height)
    // Two frames, so that state set while composing shows.
    scene.render()
    val image = scene.render(500_000_000)
    val file = workspace.resolve(words.first())
    java.nio.file.Files.write(file, image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
    out.println("saved $file (${width}x$height)")
  }

  /** An offset, or LINE:COLUMN counted from 1. */
  private fun offsetOf(at: String): Long {
    if (':' !in at) return at.trim().toLong()
    val (line, column) = at.trim().split(":").map { it.toInt() - 1 }
    return currentEditor.document.text.view().lineStartOffset(andel.text.Line(line)).toLong() + column
  }

  /** Prints the document with the caret as | and a selection in [ ]; in a terminal's view, the terminal's text. */
  fun show() {
    currentTerminal?.let { return out.println("view ${view!!.type.id}:\n${it.screen.value.first}") }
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
      jobsBefore = jobs()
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
