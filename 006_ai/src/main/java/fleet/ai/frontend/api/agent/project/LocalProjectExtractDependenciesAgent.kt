/*
 * Runs a tool-using language-model conversation that inspects a local project directory and
 * gathers its build requirements into the agent's AiProjectBuildRequirements data, then turns that
 * data into files and writes them to the same filesystem. run resolves the filesystem for the
 * project's host and chains extractRequirementsInLoop, RunRequirementsFiles and RunWriteFiles,
 * reporting the outcome through the callback. The loop seeds the chat with fixed prompts and a
 * bootstrap history of listings and README reads. The tool classes record what they see in the
 * shared agent state, and the loop reads the flags left there to decide when to stop.
 */
package fleet.ai.frontend.api.agent.project

import ai.grazie.code.agents.AgentId
import ai.grazie.code.agents.AiAgentClient
import ai.grazie.code.agents.AiAgentState
import ai.grazie.llm.tools.LLMToolArgument
import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessage
import ai.grazie.model.llm.chat.v5.LLMChatFunctionMessage
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import ai.grazie.model.task.library.v2.chat.TasksChatTaskMessage

import fleet.ai.common.prompt
import fleet.ai.common.unaryPlus
import fleet.ai.common.prompts.actionModelId
import fleet.ai.common.prompts.projectDepsSystemPrompt
import fleet.ai.frontend.api.agent.common.AiAgentLocalBase
import fleet.ai.frontend.api.agent.project.AiProjectGeneration.mapSuccessCatching
import fleet.ai.frontend.api.cloud.GrazieCloudConfiguration
import fleet.ai.frontend.api.internal.AiChatAssistantMessage
import fleet.ai.frontend.api.internal.AiChatFunctionCallMessage
import fleet.ai.frontend.api.internal.AiChatFunctionResponseMessage
import fleet.ai.frontend.api.internal.AiChatMessage
import fleet.ai.frontend.api.internal.AiChatSystemMessage
import fleet.ai.frontend.api.internal.AiChatTaskMessage
import fleet.ai.frontend.api.internal.AiChatUserMessage
import fleet.ai.frontend.api.internal.toLLMChatMessage
import fleet.ai.frontend.functions.AiFunctionTool
import fleet.ai.frontend.functions.required
import fleet.ai.frontend.functions.optional
import fleet.ai.frontend.functions.FunctionResponse
import fleet.api.FileAddress
import fleet.api.FileEntry
import fleet.api.ProtocolPath
import fleet.api.child
import fleet.api.errorOrNull
import fleet.api.name
import fleet.api.readFile
import fleet.common.ai.AiProject
import fleet.common.ai.AiProjectNode
import fleet.common.topology.Filesystem
import fleet.util.async.catching

import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * The initial data holds an AiProject whose root node is named after projectDir and carries its
 * joined path, with an empty map, plus projectDir itself; run reuses it when the filesystem is
 * missing.
 */
class LocalProjectExtractDependenciesAgent(
  internal val projectDir: FileAddress,
  token: GrazieCloudConfiguration,
) : AiAgentLocalBase<AiProjectBuildRequirements>(
  AgentId.ProjectGeneration,
  token,
  AiProjectBuildRequirements(
    AiProject(
      AiProjectNode(projectDir.name, projectDir.path.joinToString()),
      mapOf()
    ),
    projectDir
  )
) {

  /**
   * Returns state.value after the last update, so the caller gets the same final state the
   * callback was given. The outcome is decided by writtenFiles alone: success reports RunCompleted
   * with the written files, failure reports RunUnexpectedError.
   */
  override suspend fun run(
    history: List<LLMChatMessage>,
    callback: AiAgentClient.Callback<AiProjectBuildRequirements>
  ): AiAgentState<AiProjectBuildRequirements> {
    AiProjectGeneration.logger.info { "Extracting workspace requirements" }
    // Without a filesystem for the host nothing can be listed or read, so the run ends at once
    // with an Error state that keeps initialState as its data.
    val fs = Filesystem.lookup(projectDir.hostId) ?: return update(callback) {
      AiAgentState.Error(
        "Client Error",
        "File system is not available for ${projectDir.path.joinToString()}",
        initialState
      )
    }

    update(callback, RunInProgress)
    val requirements = extractRequirementsInLoop(fs, callback)

    // The requirements data becomes file contents here, and the next step writes them.
    val requirementsFiles = requirements.mapSuccessCatching { data ->
      RunRequirementsFiles(this)(data)
    }

    val writtenFiles = requirementsFiles.mapSuccessCatching { files ->
      RunWriteFiles(fs, this)(files)
    }

    writtenFiles.onSuccess { newFiles ->
      update(callback, RunCompleted(newFiles))
    }

    writtenFiles.onFailure { err ->
      update(callback, RunUnexpectedError(err))
    }

    return state.value
  }

  /**
   * Trace with the defaults minIterations 0 and maxIterations 2: round 1 ends with a Continue
   * call, so iterations is 1 and nothing returns; round 2 brings the count to 2, and either a when
   * branch returns or the while condition fails, so the model is asked at most twice. A failed
   * request returns its failure at once.
   */
  private suspend fun extractRequirementsInLoop(
    fs: Filesystem,
    callback: AiAgentClient.Callback<AiProjectBuildRequirements>,
    minIterations: Int = 0,
    maxIterations: Int = 2,
  ): Result<AiProjectBuildRequirements> {
    val messages = mutableListOf<AiChatMessage>(
      AiChatSystemMessage(projectDepsSystemPrompt),
      AiChatUserMessage("Help me find all project BUILD requirements for project on path '${projectDir.path.joinToString()}'"),
    )

    // Bootstrap results go in before the first request, so the model starts with common folders
    // and README content without spending a round on them.
    messages.addAll(bootstrapHistory(fs, callback))

    var iterations = 0

    while (iterations < maxIterations) {
      val llmMessages = messages.mapNotNull { it.toLLMChatMessage() }
      val prompt = prompt(
        actionModelId,
        "extract project environment requirements",
        llmMessages,
        listOf(
          ListDirTool(fs, callback),
          ReadFileTool(fs, callback),
          notifyUserAboutFatalErrorTool(callback),
          ContinueTool(),
          QuitWithResultTool(fs, callback),
        ),
        0.0,
        100
      ) {
        +"Don't wrap result response on quotes"
      }

      // newMessages holds what the request produced besides the final reply, which
      // newAiChatMessages converts below.
      val (llmResponse, newMessages) = requestLLM(prompt).getOrElse { return Result.failure(it) }
      // The flags set by the tools during this round are read from the previous state and reset for the next one
      val info = state.getAndUpdate {
        // Alongside the reset, the model's final reply is kept as data.response, so the returned
        // data carries it.
        it.copy(it.data.copy(response = llmResponse, functionCalled = false, shouldContinue = false))
      }.data
      iterations++
      messages.addAll(newAiChatMessages(newMessages))
      messages.add(AiChatAssistantMessage(llmResponse))

      // The order matters: a devcontainer ends the search even if no tool ran; otherwise a round
      // without a tool call gets a nudge to answer, and only then is the continue flag checked.
      // When the model continued and the count is between the bounds, no branch matches and the
      // next round starts with no extra message.
      when {
        info.devcontainer != null -> return Result.success(this@LocalProjectExtractDependenciesAgent.state.value.data)
        !info.functionCalled -> messages.add(AiChatUserMessage("Return all gathered information in required manner"))
        !info.shouldContinue -> return Result.success(this@LocalProjectExtractDependenciesAgent.state.value.data)
        iterations < minIterations -> messages.add(AiChatUserMessage("Continue"))
        iterations >= maxIterations -> return Result.success(this@LocalProjectExtractDependenciesAgent.state.value.data)
      }
    }
    // Reached when the last round only appended a nudge or "Continue", which is never sent.
    return Result.success(this@LocalProjectExtractDependenciesAgent.state.value.data)
  }

  /**
   * Function results become response messages, plain assistant text becomes an assistant message
   * with null read as empty, calls to Complete or Continue are dropped and other calls kept. For
   * example, a ContinueTool round leaves its "Will continue" response in the history but not the
   * call.
   */
  private fun newAiChatMessages(messages: List<LLMChatMessage>): List<AiChatMessage> {
    return messages.mapNotNull { msg ->
      when (msg) {
        is LLMChatFunctionMessage -> AiChatFunctionResponseMessage(msg.functionName, msg.content)
        is LLMChatAssistantMessage -> when (val f = msg.functionCall) {
          null -> AiChatAssistantMessage(msg.content ?: "")
          else -> when (f.functionName) {
            in listOf("Complete", "Continue") -> null
            else -> AiChatFunctionCallMessage(f.functionName, f.content)
          }
        }
        else -> null
      }
    }
  }

  /**
   * An existing Error state is not overwritten: the tool answers "Abort" and skips the update,
   * otherwise it reports NotifyUserAboutFatalErrorToolError.
   */
  private fun notifyUserAboutFatalErrorTool(
    callback: AiAgentClient.Callback<AiProjectBuildRequirements>,
  ): AiFunctionTool =
    AiProjectGeneration.notifyUserAboutFatalErrorTool { title, errorMessage ->
      AiProjectGeneration.logger.info { "Fatal error '${title}'" }
      if (state.value is AiAgentState.Error) return@notifyUserAboutFatalErrorTool "Abort"
      update(callback, NotifyUserAboutFatalErrorToolError(title, errorMessage))
      "Successfully notified"
    }

  /**
   * Runs, before any request, 16 directory listings (15 candidate folders and the project root),
   * reads of README.md and README.txt, and a Continue call, each through evalFunction so only
   * usable output reaches the history.
   */
  private suspend fun bootstrapHistory(
    fs: Filesystem,
    callback: AiAgentClient.Callback<AiProjectBuildRequirements>,
  ): List<AiChatMessage> {
    val result = mutableListOf<AiChatMessage>()
    val listDirTool = ListDirTool(fs, callback)

    val probableSubDirs = listOf(
      "docs",
      "documentation",
      "manual",
      "guides",
      "info",
      "reference",
      "development",
      "dependencies",
      "deps",
      "readme",
      "requirements",
      ".fleet",
      ".devcontainer",
      ".codecanvas",
      ".vscode"
    )

    val probablePaths = probableSubDirs.map { projectDir.child(it) } + projectDir

    probablePaths.forEach { path ->
      val args = mapOf("path" to path.path.joinToString()).toJson()
      listDirTool.evalFunction(args, result)
    }

    val readFileTool = ReadFileTool(fs, callback)

    val probableReadmeFiles = listOf("README.md", "README.txt").map { projectDir.child(it) }

    probableReadmeFiles.forEach { path ->
      val args = mapOf("path" to path.path.joinToString()).toJson()
      readFileTool.evalFunction(args, result)
    }

    val continueTool = ContinueTool()
    continueTool.evalFunction(JsonObject(emptyMap()), result)
    return result
  }

  /**
   * Records one tool run in result as a call message with its JSON arguments, followed by either a
   * plain response or, for a task message, the task's id and parameters, which skip the error
   * check.
   */
  private suspend fun AiFunctionTool.evalFunction(
    args: JsonObject,
    result: MutableList<AiChatMessage>
  ) {
    when (val modalInstance = this.eval(args).getOrNull()) {
      is TasksChatFunctionResponseMessage, null -> {
        // A null eval result counts as "Error". The tools' failures start with "Error", so a
        // listing or README that only mentions an error is kept.
        val content = (modalInstance as TasksChatFunctionResponseMessage?)?.result ?: "Error"
        // Failed calls are left out of the history
        if (!content.startsWith("error", true)) {
          result += AiChatFunctionCallMessage(name, args.toString())
          result += AiChatFunctionResponseMessage(name, content)
        }
      }
      is TasksChatTaskMessage -> {
        result += AiChatFunctionCallMessage(name, args.toString())
        result += AiChatTaskMessage(modalInstance.id, modalInstance.parameters)
      }
    }
  }

  /**
   * Turns a map such as path → "src" into {"path":"src"}, the argument form the tools read.
   */
  private fun Map<String, String>.toJson(): JsonObject = Json.encodeToJsonElement(this).jsonObject

  /**
   * Compares whole segments, not string prefixes: with projectDir [home, p], the paths [home, p,
   * src] and [home, p] pass, [home, proj] fails despite sharing the text prefix, and [home, p, ..,
   * x] fails because any ".." segment is refused.
   */
  private fun isInsideProjectDir(path: ProtocolPath): Boolean {
    val base = projectDir.path.toList()
    val segments = path.toList()
    return segments.size >= base.size &&
           segments.subList(0, base.size) == base &&
           segments.none { it == ".." }
  }

  /**
   * validate only checks that the path is an existing directory; doEvalSafe also refuses paths
   * outside the project, then marks the call, lists, records the entries and answers with one line
   * per entry under a "path:" header.
   */
  private inner class ListDirTool(
    private val fs: Filesystem,
    private val callback: AiAgentClient.Callback<AiProjectBuildRequirements>,
  ) : AiFunctionTool() {
    override val name: String = "ListDirectory"

    override val description: String = "List directory contents: '[d|f] file_name'. (f – file, d – directory)"

    private val PathArg = LLMToolArgument.string("path", "Path of the directory to list")
    private val RuleArg =
      LLMToolArgument.string(
        "rule",
        "Citation of the rule from the system prompt that explains why you are calling this tool"
      )

    override fun schema() = schema(PathArg, RuleArg)

    override suspend fun validate(values: JsonObject) = catching { values.listDirValidate() }

    private fun JsonObject.listDirValidate() {
      check(fs.isDirectory(ProtocolPath.of(required(PathArg, this), fs.os))) { "Error: directory does not exist" }
    }
    override suspend fun doEvalSafe(values: JsonObject): TasksChatFunctionResponseMessage {
      val path = ProtocolPath.of(required(PathArg, values), fs.os)
      val rule = required(RuleArg, values)
      if (!isInsideProjectDir(path)) {
        return FunctionResponse(this, "Error: '$path' is outside of the project directory")
      }
      val fileAddress = FileAddress(projectDir.hostId, path)
      AiProjectGeneration.logger.info { "Listing directory '${path}': ${rule}" }

      // The mark is applied before listing, so it stays even when the listing below fails.
      this@LocalProjectExtractDependenciesAgent.updateData(callback, listDirMarkCalled(fileAddress))
      val result = fs.listDirectory(path, true)
      // sortedBy is stable, so the second sort's keys decide the order and the first sort only
      // orders items with equal keys; a failed listing instead returns the error's text and skips
      // the entries update.
      val files = result.getOrNull()
        ?.sortedBy(listDirByName())
        ?.sortedBy(listDirDirectoriesFirst())
        ?: return FunctionResponse(this, result.errorOrNull().toString())
      this@LocalProjectExtractDependenciesAgent.updateData(callback, listDirAddEntries(files, path))
      return files
        .joinToString(separator = "\n", prefix = "$path:\n", transform = FileEntry::listDirLine)
        .let { FunctionResponse(this, it) }
    }
  }

  /**
   * Unlike the other tools it is not private and exposes fs and PathArg as internal; validation is
   * handed to ReadFileToolValidate with the tool and the agent. doEvalSafe mirrors ListDirTool:
   * refuse outside paths, mark the file, read it, store its text and return it.
   */
  inner class ReadFileTool(
    internal val fs: Filesystem,
    private val callback: AiAgentClient.Callback<AiProjectBuildRequirements>,
  ) : AiFunctionTool() {
    override val name: String = "ReadFileContent"

    override val description: String = "Reads file content"

    internal val PathArg = LLMToolArgument.string("path", "Path of the file to read")

    private val RuleArg =
      LLMToolArgument.string(
        "rule",
        "Citation of the rule from the system prompt that explains why you are calling this tool"
      )

    override fun schema() = schema(PathArg, RuleArg)

    override suspend fun validate(values: JsonObject) = catching { ReadFileToolValidate(this, values, this@LocalProjectExtractDependenciesAgent)() }

    override suspend fun doEvalSafe(values: JsonObject): TasksChatFunctionResponseMessage {
      val path = ProtocolPath.of(required(PathArg, values), fs.os)
      val rule = required(RuleArg, values)
      if (!isInsideProjectDir(path)) {
        return FunctionResponse(this, "Error: '$path' is outside of the project directory")
      }
      val fileAddress = FileAddress(projectDir.hostId, path)
      AiProjectGeneration.logger.info { "Reading file '${path}': $rule" }

      this@LocalProjectExtractDependenciesAgent.updateData(callback, ReadFileToolMarkAnalysed(fileAddress))
      val result = fs.readFile(path)
      // decodeToString reads the bytes as UTF-8; a failed read returns the error's text and stores
      // nothing.
      val content = result.getOrNull()?.decodeToString()
        ?: return FunctionResponse(this, result.errorOrNull().toString())
      this@LocalProjectExtractDependenciesAgent.updateData(callback, ReadFileToolAddFile(path, content))
      return FunctionResponse(this, content)
    }
  }

  /**
   * Its call is dropped from the history by newAiChatMessages while this response stays.
   */
  private inner class ContinueTool : AiFunctionTool() {
    override val name: String = "Continue"

    override val description: String = "Indicates that project analyse should continue"

    override suspend fun doEvalSafe(values: JsonObject): TasksChatFunctionResponseMessage {
      AiProjectGeneration.logger.info { "Continue analyse" }
      this@LocalProjectExtractDependenciesAgent.updateData(state, continueUpdate)
      return FunctionResponse(this, "Will continue")
    }
  }

  /**
   * requirements, buildCommand and runCommand are required, the devcontainer and Dockerfile paths
   * optional; validate refuses to finish while data.analysed is empty.
   */
  private inner class QuitWithResultTool(
    private val fs: Filesystem,
    private val callback: AiAgentClient.Callback<AiProjectBuildRequirements>,
  ) : AiFunctionTool() {
    override val name: String = "QuitWithResult"

    override val description: String = "Indicates that project analyse is complete"

    private val RequirementsArg =
      LLMToolArgument.string("requirements", "requirements.json for the project in requested format")

    private val DevcontainerPathArg =
      LLMToolArgument.string("devcontainerPath", "Absolute path of the devcontainer.json for the project")
        .nullable

    private val DockerfilePathArg =
      LLMToolArgument.string("dockerfilePath", "Absolute path of Dockerfile resolved from the devcontainer.json")
        .nullable

    private val BuildCommandArg =
      LLMToolArgument.string("buildCommand", "Bash command to build the project when all requirements are installed")

    private val RunCommandArg =
      LLMToolArgument.string("runCommand", "Bash command to run the project when all requirements are installed")

    override fun schema() =
      schema(
        RequirementsArg,
        DevcontainerPathArg,
        DockerfilePathArg,
        BuildCommandArg,
        RunCommandArg
      )

    override suspend fun validate(values: JsonObject) = catching { quitValidate() }

    private fun quitValidate() {
      check(state.value.data.analysed.isNotEmpty()) { "Error: no file was read yet, read the project's files first" }
    }

    override suspend fun doEvalSafe(values: JsonObject): TasksChatFunctionResponseMessage {
      val requirementsJson = required(RequirementsArg, values)
      val devcontainerPath = optional(DevcontainerPathArg, values)
      val dockerfilePath = optional(DockerfilePathArg, values)
      val buildCommand = required(BuildCommandArg, values)
      val runCommand = required(RunCommandArg, values)

      // Null paths are skipped; the first given path outside the project returns an error before
      // any file is read or state changes.
      listOfNotNull(devcontainerPath, dockerfilePath).forEach { p ->
        if (!isInsideProjectDir(ProtocolPath.of(p, fs.os))) {
          return FunctionResponse(this, "Error: '$p' is outside of the project directory")
        }
      }

      AiProjectGeneration.logger.info { "Analyse completed" }
      val devcontainer = AiProjectGeneration.readFile(fs, devcontainerPath)
      val dockerfile = AiProjectGeneration.readFile(fs, dockerfilePath)

      // Files that readFile returns as null are left out; if both paths name the same file,
      // associate keeps the later entry.
      val newFiles =
        listOfNotNull(devcontainer, dockerfile)
          .associate { it.path to it.content }
      this@LocalProjectExtractDependenciesAgent.update(
        callback,
        quitUpdate(
          newFiles,
          requirementsJson,
          devcontainer,
          dockerfile,
          buildCommand,
          runCommand
        )
      )

      return FunctionResponse(this, "Analyse completed.")
    }
  }
}
