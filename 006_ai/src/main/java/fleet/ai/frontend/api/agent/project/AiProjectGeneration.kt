/*
 * Collects helpers the project agents share, plus a private agent that builds a new project from
 * the chat. The helpers are a fatal-error tool, file reading, a text view of a project for the
 * model, path resolution and writing files to disk. requestAgent takes the user's cloud
 * configuration, turns the chat history into model messages and runs Generation. Generation wraps
 * five project tools as model functions. Each call changes the project held in the agent's state
 * and reports a progress step, and the end of the request becomes a Completed or Error state.
 */
package fleet.ai.frontend.api.agent.project

import ai.grazie.code.agents.AgentId
import ai.grazie.code.agents.AiAgentClient
import ai.grazie.code.agents.AiAgentState
import ai.grazie.llm.tools.LLMToolArgument
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import fleet.ai.common.prompt
import fleet.ai.common.prompts.actionModelId
import fleet.ai.common.unaryPlus
import fleet.ai.frontend.api.agent.common.AiAgentLocalBase
import fleet.ai.frontend.api.cloud.GrazieCloudConfiguration
import fleet.ai.frontend.api.cloud.obtainGrazieCloudConfiguration
import fleet.ai.frontend.api.internal.AiChatMessage
import fleet.ai.frontend.api.internal.AiReports
import fleet.ai.frontend.api.internal.AiResponseUpdater
import fleet.ai.frontend.api.internal.toLLMChatMessage
import fleet.ai.frontend.api.unwrap
import fleet.ai.frontend.functions.AiAgentTool
import fleet.ai.frontend.functions.AiFunctionTool
import fleet.ai.frontend.functions.FunctionResponse
import fleet.ai.frontend.functions.required
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.readFile
import fleet.api.resolveChild
import fleet.api.writeFile
import fleet.common.ai.AiProject
import fleet.common.ai.AiProjectFile
import fleet.common.ai.sorted
import fleet.common.topology.Filesystem
import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.logger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The project agents' shared parts, and the agent that writes a new project from the chat. */
object AiProjectGeneration {
  val logger: KLogger = logger<AiProjectGeneration>()

  /** Like [Result.mapCatching], a failure of [transform] included. */
  inline fun <T, R> Result<T>.mapSuccessCatching(transform: (T) -> R): Result<R> =
    fold({ runCatching { transform(it) } }, { Result.failure(it) })

  /** The tool the model calls when it can't go on; [notify] tells the user and gives the tool's answer. */
  fun notifyUserAboutFatalErrorTool(notify: suspend (title: String, message: String) -> String): AiFunctionTool = object : AiFunctionTool() {
    private val TitleArg = LLMToolArgument.string("title", "Short title of the error")
    private val MessageArg = LLMToolArgument.string("message", "What went wrong and what the user should do")
    override val name: String = "NotifyUserAboutFatalError"
    override val description: String = "Notifies the user about an error that can't be fixed automatically and stops the work"
    override fun schema(): JsonObject = schema(TitleArg, MessageArg)
    // Both arguments go to notify, and the string notify returns is the tool's answer to the
    // model; the deploy agent's notify also sets an Error state.
    override suspend fun doEvalSafe(values: JsonObject): TasksChatFunctionResponseMessage =
      FunctionResponse(this, notify(required(TitleArg, values), required(MessageArg, values)))
  }

  /** The file at [path] with its text; null for no path or a file that can't be read. */
  fun readFile(fs: Filesystem, path: String?): AiProjectFile? =
    path?.let { fs.readFile(ProtocolPath.of(it, fs.os)).getOrNull()?.let { bytes -> AiProjectFile(path, bytes.decodeToString()) } }

  /** The project's files and their texts, as the model reads them. */
  fun description(project: AiProject): String = buildString {
    appendLine("Project files:")
    // Each file becomes its own block: a blank line, the path, then the text fenced in triple
    // backticks. For example, file a.txt with text x adds "\nFile: a.txt\n```\nx\n```\n" after the
    // header line.
    project.content.forEach { (path, text) -> append("\nFile: $path\n```\n$text\n```\n") }
  }

  /**
   * Resolves path as a child of projectDir and joins the resulting path back into one string;
   * writeToFs and the deploy agent's Dockerfile lookup both use it.
   */
  fun absPath(projectDir: FileAddress, path: String): String = projectDir.resolveChild(path).path.joinToString()

  /** Writes the files, a relative path below [projectDir]; the files by the absolute paths written. */
  fun writeToFs(fs: Filesystem, projectDir: FileAddress, files: Map<String, String>): Map<String, String> =
    files.mapKeys { (path, _) -> if (ProtocolPath.parsePath(fs.os, path).isSuccess) path else absPath(projectDir, path) }
      .onEach { (path, text) -> fs.writeFile(ProtocolPath.of(path, fs.os), text).getOrThrow() }

  /** Writes the project that the chat asks for, giving each state to [onChunk]. */
  internal suspend fun requestAgent(chatInstanceId: UID, reporter: AiReports.AiReporter, history: List<AiChatMessage>, onChunk: AiResponseUpdater) {
    // Messages with no LLM form are dropped by mapNotNull before the run, and each state the agent
    // reports is passed straight to onChunk.
    Generation(obtainGrazieCloudConfiguration().unwrap(), chatInstanceId, reporter)
      .run(history.mapNotNull { it.toLLMChatMessage() }) { onChunk(it) }
  }

  /**
   * The agent's data is the AiProject being built, and it starts empty; every tool call reads it
   * from state and replaces it with the tool's result.
   */
  private class Generation(configuration: GrazieCloudConfiguration, sessionId: UID, reporter: AiReports.AiReporter) :
    AiAgentLocalBase<AiProject>(AgentId.ProjectGeneration, configuration, AiProject(), sessionId, reporter) {
    override suspend fun run(history: List<LLMChatMessage>, callback: AiAgentClient.Callback<AiProject>): AiAgentState<AiProject> {
      // The Reasoning step is reported on the still-empty project before any tool can run.
      update(callback) { AiAgentState.InProgress(it, AiProjectStep.Reasoning.progress) }
      val tools = listOf(CreateFolderTool, CreateFileTool, WriteFileTool, ValidateFileTool, FixFileTool).map { it.onProject(callback) }
      // The 0.0 and 100 take the places that the deploy agent fills, by name, with temperature and
      // maxFunctionCalls.
      val prompt = prompt(actionModelId, "generate project", history, tools, 0.0, 100) {
        +"Create the project's folders and files with Create_folder, Create_file and Write_file, then check each file with Validate_file and fix it with Fix_file."
      }
      // On success the model's final text is stored as fullResponse, the project is sorted, and
      // the messages go on with Completed. On failure the current project is kept in an Error
      // along with the message and stack trace.
      return requestLLM(prompt).fold(
        { (text, messages) -> update(callback) { AiAgentState.Completed(it.copy(fullResponse = text).sorted(), messages) } },
        { error -> update(callback) { AiAgentState.Error("Unexpected error", error.message ?: "", it, error.stackTraceToString()) } },
      )
    }

    /** The tool as a function of the model that changes this agent's project. */
    private fun AiAgentTool<AiProject>.onProject(callback: AiAgentClient.Callback<AiProject>): AiFunctionTool {
      // Captured here because inside the anonymous object below, this means the new
      // AiFunctionTool, not the wrapped tool.
      val tool = this
      return object : AiFunctionTool() {
        override val name: String = tool.name
        override val description: String = tool.description
        override fun schema(): JsonObject = tool.schema()
        override suspend fun doEvalSafe(values: JsonObject): TasksChatFunctionResponseMessage {
          // A missing path argument gives an empty string; it is used only for the step label and
          // the reply.
          val path = values["path"]?.jsonPrimitive?.content.orEmpty()
          // Evaluates against the project in state at this moment, so successive calls build on
          // each other in order. A failed eval throws out of doEvalSafe instead of changing the
          // project.
          val project = tool.eval(state.value.data, values).getOrThrow()
          // The step label depends on the tool. For example, Write_file with path src/a.kt reports
          // FileContent("src/a.kt"), Validate and Fix report FileValidation, and the folder and
          // file creators report FileTree.
          val step = when (tool) {
            WriteFileTool -> AiProjectStep.FileContent(path)
            ValidateFileTool, FixFileTool -> AiProjectStep.FileValidation(path)
            else -> AiProjectStep.FileTree
          }
          update(callback) { AiAgentState.InProgress(project, step.progress) }
          return FunctionResponse(this, "Done: $name $path")
        }
      }
    }
  }
}
