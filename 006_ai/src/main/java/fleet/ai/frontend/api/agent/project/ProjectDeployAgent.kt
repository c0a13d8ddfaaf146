/*
 * run first applies DevcontainerGenerationState, then DevcontainerFilesMerge built from
 * initialState, then DeployRunStep, and returns the state that results. tryBuildDevContainerInLoop
 * makes one model request per round, offering three tools: deploy, fix-and-redeploy and fatal
 * error. After each round it reads the state to decide whether to stop or count a retry. deploy
 * writes the project, runs docker build, and stores the result with finished set in Deploy; its
 * answer to the model carries the build output when the build fails.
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
import fleet.ai.frontend.api.agent.common.AiAgentLocalBase
import fleet.ai.frontend.api.cloud.GrazieCloudConfiguration
import fleet.ai.frontend.functions.AiFunctionTool
import fleet.ai.frontend.functions.FunctionResponse
import fleet.ai.frontend.functions.required
import fleet.api.FileAddress
import fleet.api.localPath
import fleet.api.name
import fleet.common.ai.AiProject
import fleet.common.ai.AiProjectFile
import fleet.common.ai.addFile
import fleet.common.topology.Filesystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.JsonObject

/**
 * Writes the project into [projectDir] and builds its container with `docker build`; the model deploys it, and on a
 * failure fixes a file and deploys again, up to [MAX_RETRIES] more times. A project without container files gets plain
 * ones.
 */
class ProjectDeployAgent(
  private val fs: Filesystem,
  private val projectDir: FileAddress,
  configuration: GrazieCloudConfiguration,
  project: AiProject,
  devcontainer: AiProjectFile? = null,
  dockerfile: AiProjectFile? = null,
) : AiAgentLocalBase<ProjectDeployAgent.Deploy>(
  AgentId.ProjectDeploy,
  configuration,
  ProjectDeployAgent.Deploy(
    project,
    devcontainer ?: AiProjectFile(".devcontainer/devcontainer.json", """{ "name": "${projectDir.name}", "build": { "dockerfile": "../Dockerfile", "context": ".." } }"""),
    dockerfile ?: AiProjectFile("Dockerfile", "FROM debian:stable-slim\nCOPY . /workspace\nWORKDIR /workspace\n"),
  ),
) {
  /** A deploy of [project] into a container built from [dockerfile]: its last [result], whether it ended, and the attempt. */
  data class Deploy(
    val project: AiProject,
    val devcontainer: AiProjectFile?,
    val dockerfile: AiProjectFile?,
    val result: Result<Unit>? = null,
    val finished: Boolean = false,
    val retry: Int = 0,
  )

  override suspend fun run(history: List<LLMChatMessage>, callback: AiAgentClient.Callback<Deploy>): AiAgentState<Deploy> {
    update(callback, DevcontainerGenerationState(this))
    updateData(callback, DevcontainerFilesMerge(initialState))
    DeployRunStep(this, callback)()
    return state.value
  }

  /** Asks the model to deploy until a deploy succeeds, the model gives up, or the retries are used. */
  suspend fun tryBuildDevContainerInLoop(callback: AiAgentClient.Callback<Deploy>) {
    // Leaves only through a return; each pass is one model request.
    while (true) {
      updateData(callback, ResetDeployFinished)
      // This tool sets an Error state, which the check after the request sees, so the loop ends.
      val fatalError = AiProjectGeneration.notifyUserAboutFatalErrorTool { title, message ->
        update(callback) { AiAgentState.Error(title, message, it) }
        "Successfully notified"
      }
      val prompt = prompt(actionModelId, "deploy project", functions = listOf(DeployTool(callback), FixFileTool(callback), fatalError), temperature = 0.0, maxFunctionCalls = 10) {
        DeployPromptBuilder(this@ProjectDeployAgent).buildPrompt(this)
      }
      // A failed request ends the loop at once and counts no retry.
      requestLLM(prompt).onFailure {
        update(callback, DeployErrorState(it))
        return
      }
      val data = state.value.data
      when {
        // Checked first, so an error the model reported wins over a deploy that succeeded in the
        // same round.
        state.value is AiAgentState.Error -> return
        // A finished deploy alone is not enough, because its result must also be a success; any
        // other round falls through to the retry check.
        data.finished && data.result?.isSuccess == true -> {
          update(callback) { AiAgentState.Completed(it) }
          return
        }
        // With MAX_RETRIES 3, rounds run with retry 0, 1, 2 and 3, so at most four requests. The
        // error message is the last failure's, or a default when no failure is recorded.
        data.retry >= MAX_RETRIES -> {
          update(callback) { AiAgentState.Error("Deploy failed", getException(state)?.message ?: "The project was not deployed", it) }
          return
        }
      }
      updateData(callback) { it.copy(retry = it.retry + 1) }
    }
  }

  /** Why the last deploy failed; null when it did not. */
  fun getException(state: StateFlow<AiAgentState<Deploy>>): Throwable? = state.value.data.result?.exceptionOrNull()

  /** Writes the project and builds its image; the result and whether it succeeded go into the state. */
  private suspend fun deploy(callback: AiAgentClient.Callback<Deploy>): String {
    // Read once, so a fixed file must already be in state; FixFileTool updates the project before
    // it calls deploy.
    val data = state.value.data
    val result = runCatching {
      // Writes every project file. Any exception from here to the end of the block is caught and
      // becomes a failed result instead of escaping.
      AiProjectGeneration.writeToFs(fs, projectDir, data.project.content)
      // requireNotNull fails the deploy when the data has no dockerfile.
      val dockerfile = AiProjectGeneration.absPath(projectDir, requireNotNull(data.dockerfile).path)
      // Docker needs lowercase image names, so a directory MyApp is tagged myapp; the project
      // directory is the build context.
      val command = listOf("docker", "build", "-f", dockerfile, "-t", projectDir.name.lowercase(), projectDir.localPath().toString())
      // stderr is merged into stdout, so one read drains both and a failure carries all the
      // output.
      val process = ProcessBuilder(command).redirectErrorStream(true).start()
      // The output is read to its end before waitFor, on the IO dispatcher and interruptibly, so a
      // full pipe cannot stall the build.
      val output = runInterruptible(Dispatchers.IO) { process.inputStream.bufferedReader().readText().also { process.waitFor() } }
      // A non-zero exit throws IllegalStateException with the build output as its message.
      check(process.exitValue() == 0) { output }
    }
    // finished is set whatever the result, next to the success or failure that DeployResultUpdate
    // stores.
    updateData(callback) { DeployResultUpdate(result)(it).copy(finished = true) }
    // The failure text reaches the model, so it can choose a file to fix.
    return result.fold({ "Project deployed" }, { "Deploy failed:\n${it.message}" })
  }

  /**
   * Takes no arguments; every call deploys the project as it is in state.
   */
  private inner class DeployTool(private val callback: AiAgentClient.Callback<Deploy>) : AiFunctionTool() {
    override val name: String = "DeployProject"
    override val description: String = "Writes the project and builds its container"
    override suspend fun doEvalSafe(values: JsonObject): TasksChatFunctionResponseMessage = FunctionResponse(this, deploy(callback))
  }

  private inner class FixFileTool(private val callback: AiAgentClient.Callback<Deploy>) : AiFunctionTool() {
    private val PathArg = LLMToolArgument.string("path", "Path of the file to fix")
    private val ContentArg = LLMToolArgument.string("content", "Fixed content of the file")
    override val name: String = "FixFileAndRedeploy"
    override val description: String = "Replaces a file's content and deploys the project again"
    override fun schema(): JsonObject = schema(PathArg, ContentArg)
    override suspend fun doEvalSafe(values: JsonObject): TasksChatFunctionResponseMessage {
      val path = required(PathArg, values)
      val content = required(ContentArg, values)
      // The path's content is replaced in the project, and then the whole project is written and
      // built again.
      updateData(callback) { it.copy(project = it.project.addFile(path, content)) }
      return FunctionResponse(this, deploy(callback))
    }
  }

  companion object {
    const val MAX_RETRIES = 3
  }
}
