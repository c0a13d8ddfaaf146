/*
 * Collects, on a timer per workspace root, what the workspace is about. Three settings give the
 * start delay, the period and the recent commit count. collectWorkspaceInfo starts a loop on each
 * root that passes the enabled predicate; each round launches the recent-file update, runs the
 * info update, then waits one period. Both extraction functions ask a cheap model. One sends a
 * separate question about the READMEs for each aspect, in parallel, and builds a WorkspaceInfo
 * from the answers. The other shows the model the root's file list, then reads each tool's build
 * files to ask for their libraries.
 */
package fleet.ai.frontend.api.workspace

import fleet.ai.common.prompt
import fleet.ai.common.prompts.cheapActionModelId
import fleet.ai.frontend.api.findReadmesAndExtract
import fleet.ai.frontend.api.requestLlmSync
import fleet.ai.frontend.settings.AiFeature
import fleet.api.listDirectory
import fleet.api.readFile
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.settings.Settings
import fleet.common.topology.Filesystem
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * Read from the settings at each use, so a changed setting applies the next time it is read.
 */
internal val collectionStartDelay: Duration get() = Settings.get(AiFeature.Project.infoCollectionDelaySec).seconds
internal val collectionPeriod: Duration get() = Settings.get(AiFeature.Project.infoCollectionPeriodMinutes).minutes
internal val recentCommitsCount: Int get() = Settings.get(AiFeature.Project.infoCollectionRecentCommitsCount)

/**
 * While info collection is enabled, collects for each workspace root, once a collection period: what its READMEs
 * tell of the project, and the files its git user changed last.
 */
suspend fun collectWorkspaceInfo(): Unit = each(SharedWorkspaceRootEntity).filter(InfoCollectionEnabledPredicate()).launchOnEach { root ->
  while (isActive) {
    // Launched as a child, so the recent-file update runs beside the info update and does not hold
    // up the period. It is skipped when no repository is due.
    launch { filterRootDueForCollection(repositoriesWithGitUser(root))?.let { updateRecentFiles(it) } }
    WorkspaceInfoUpdate().invoke(this, root)
    // The wait starts after the info update returns, so rounds are one period plus the update's
    // own time apart.
    delay(collectionPeriod)
  }
}

/**
 * trimMargin strips everything up to each bar, so the prompt lines start flush.
 */
private fun extractionSystemPrompt(extraction: LlmExtractionRequest): String = """
  |You are Senior Software architect. ${extraction.motivation} from the provided README files.
  |You must answer in next format:
  |${extraction.fullFormat}
""".trimMargin()

internal fun CoroutineScope.findReadmesAndExtractAsync(root: SharedWorkspaceRootEntity, extraction: LlmExtractionRequest): Deferred<String> = async {
  findReadmesAndExtract(root, extraction.readmeLimitForAnalyses, extraction.motivation, extractionSystemPrompt(extraction))
}

/** What the root's READMEs tell of the project, each part extracted by its own request to the model. */
internal suspend fun extractInfoFromReadmeWithLlm(scope: CoroutineScope, root: SharedWorkspaceRootEntity): WorkspaceInfo {
  val e = WorkspaceInfoExtraction
  val extractions = listOf(e.buildTools, e.languages, e.mainLanguages, e.environment, e.frameworks, e.targetOs, e.name, e.description, e.architecture)
  // All nine requests run at once and are awaited together. toMap pairs each extraction with its
  // answer, so getSingle and getMultiple look answers up by extraction.
  val answers = extractions.map { scope.async { scope.findReadmesAndExtract(root, it) } }.awaitAll().toMap()
  val languages = answers.getMultiple(e.languages)
  val environment = answers.getMultiple(e.environment)
  return WorkspaceInfo(
    name = answers.getSingle(e.name).takeIf { it.length >= e.name.minLength }.orEmpty(),
    shortDescription = answers.getSingle(e.description, "shortDescription"),
    longDescription = answers.getSingle(e.description, "longDescription"),
    architectureDescription = answers.getMultiple(e.architecture),
    frameworks = answers.getMultiple(e.frameworks),
    targetOs = answers.getMultiple(e.targetOs),
    toolchains = answers.getMultiple(e.buildTools).associateWith {
      // Every build tool gets the same languages and environment, and no build files, because
      // these come from the READMEs.
      WorkspaceInfo.ToolchainSetup(ToolchainDescription(it, languages, emptySet(), environment))
    },
    environment = environment,
    languages = languages,
    mainLanguages = answers.getMultiple(e.mainLanguages),
  )
}

private val buildFilesByTool = mapOf(
  "maven" to listOf("pom.xml"),
  "gradle" to listOf("build.gradle", "build.gradle.kts", "settings.gradle", "settings.gradle.kts"),
  "cargo" to listOf("Cargo.toml"),
  "npm" to listOf("package.json"),
)

/**
 * The build tools the model sees in the root's file tree, each with the libraries that it reads from the tool's
 * build files.
 */
internal suspend fun findProjectInfoByBuildToolFiles(scope: CoroutineScope, root: SharedWorkspaceRootEntity): Map<String, WorkspaceInfo.ToolchainSetup> {
  // With no filesystem for the root's host, no tools are reported at all.
  val fs = Filesystem.lookup(root.dirAddress.hostId) ?: return emptyMap()
  // A failed listing gives an empty list, so the model then sees an empty tree.
  val files = fs.listDirectory(root.dirAddress.path, false).getOrNull().orEmpty()
  // One line per entry: "d " for a directory and "f " for a file, e.g. "d src" and "f pom.xml".
  val fileTree = StringBuilder().apply { files.forEach { appendLine((if (it.isDirectory) "d " else "f ") + it.name) } }
  val extraction = WorkspaceInfoExtraction.buildTools
  val tools = prompt(cheapActionModelId, "find build tools by files") { buildProjectInfoPrompt(extraction, fileTree) }
    .let { requestLlmSync(it).getOrNull().orEmpty().parseProperty(extraction.name) }
  // Blank tool names are dropped, and each remaining tool is examined in parallel.
  return tools.filter { it.isNotBlank() }.map { tool ->
    scope.async {
      // The tool name is lowercased to find its build files, so "Gradle" matches build.gradle. A
      // tool that is not in the map gets no build files, and then no libraries request is made.
      val buildFiles = files.filter { file -> buildFilesByTool[tool.lowercase()].orEmpty().contains(file.name) }
      val content = buildFiles.joinToString("\n\n") { "${it.name}:\n" + fs.readFile(it.path).getOrNull()?.decodeToString().orEmpty() }
      val libraries = if (buildFiles.isEmpty()) emptySet() else {
        val answer = prompt(cheapActionModelId, "find libraries in build files") { buildLibrariesPrompt(content) }.let { requestLlmSync(it).getOrNull().orEmpty() }
        // The libraries are the non-blank lines between a ```libraries fence and the next fence.
        // An answer without that fence, or a failed request, gives none.
        answer.substringAfter("```libraries", "").substringBefore("```").lines().filter { it.isNotBlank() }.map { it.trim() }.toSet()
      }
      // If the model names the same tool twice, toMap keeps only the last entry for it.
      tool to WorkspaceInfo.ToolchainSetup(ToolchainDescription(tool, emptySet(), buildFiles.map { it.name }.toSet(), emptySet()), libraries)
    }
  }.awaitAll().toMap()
}
