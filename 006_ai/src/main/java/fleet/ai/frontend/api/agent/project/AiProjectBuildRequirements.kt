package fleet.ai.frontend.api.agent.project

import ai.grazie.code.agents.AiAgentState
import fleet.api.FileAddress
import fleet.api.FileEntry
import fleet.api.ProtocolPath
import fleet.common.ai.AiProject
import fleet.common.ai.AiProjectFile
import fleet.common.ai.addFiles
import fleet.common.ai.addPath

/**
 * What the requirements agent found in [projectDir]: the files it saw as [project], the requirements and commands
 * that it was told, and the flags of the current round: whether a tool was called and whether to go on.
 */
data class AiProjectBuildRequirements(
  val project: AiProject,
  val projectDir: FileAddress,
  val response: String = "",
  val functionCalled: Boolean = false,
  val shouldContinue: Boolean = false,
  val analysed: Set<FileAddress> = emptySet(),
  val devcontainer: AiProjectFile? = null,
  val dockerfile: AiProjectFile? = null,
  val requirementsJson: String = "",
  val buildCommand: String? = null,
  val runCommand: String? = null,
) {
  /** The requirements as the model wrote them out in its last answer. */
  val requirementsFull: String get() = response
}

internal fun listDirMarkCalled(fileAddress: FileAddress): (AiProjectBuildRequirements) -> AiProjectBuildRequirements =
  { it.copy(functionCalled = true) }

/** Adds the listed entries of [path] to the project's tree. */
internal fun listDirAddEntries(files: List<FileEntry>, path: ProtocolPath): (AiProjectBuildRequirements) -> AiProjectBuildRequirements =
  { data -> data.copy(project = files.fold(data.project) { project, file -> project.addPath(path.resolveChild(file.name).joinToString(), !file.isDirectory) }) }

internal fun listDirByName(): (FileEntry) -> String = { it.name }

/** Directories first. */
internal fun listDirDirectoriesFirst(): (FileEntry) -> Boolean = { !it.isDirectory }

internal fun FileEntry.listDirLine(): String = "${if (isDirectory) "d" else "f"} $name"

internal val continueUpdate: (AiProjectBuildRequirements) -> AiProjectBuildRequirements =
  { it.copy(functionCalled = true, shouldContinue = true) }

/** The result the model quit with: the files it pointed at join the project, and the analysis stops. */
internal fun quitUpdate(
  newFiles: Map<String, String>,
  requirementsJson: String,
  devcontainer: AiProjectFile?,
  dockerfile: AiProjectFile?,
  buildCommand: String,
  runCommand: String,
): (AiProjectBuildRequirements) -> AiAgentState<AiProjectBuildRequirements> = {
  AiAgentState.InProgress(
    it.copy(project = it.project.addFiles(newFiles), requirementsJson = requirementsJson, devcontainer = devcontainer, dockerfile = dockerfile,
            buildCommand = buildCommand, runCommand = runCommand, functionCalled = true, shouldContinue = false),
    "Analyse completed",
  )
}
