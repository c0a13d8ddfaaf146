/*
 * Builds text context for AI prompts from workspace files. A query-driven path searches the
 * workspace, counts hits per relative path under each root, asks a cheap model through rankFiles
 * to choose the most relevant paths, and loads them through a FileContextStrategy before
 * getContext renders the result. Other entry points render symbol outlines from
 * getSubclassesAndFunctions, taken from recent navigations or from an explicit path list, or pass
 * README contents to a model for extraction. Filesystem access starts with Host.lookup on the host
 * id, and ranking and collection run inside withEntities on that filesystem's provider.
 */
package fleet.ai.frontend.api

import fleet.ai.common.prompt
import fleet.ai.common.prompts.cheapActionModelId
import fleet.ai.common.promptContextBuild
import fleet.ai.common.promptFileContext
import fleet.ai.common.system
import fleet.ai.common.user
import fleet.api.FileAddress
import fleet.api.exists
import fleet.api.readFile
import fleet.api.relativePath
import fleet.api.resolveChild
import fleet.common.document.DocumentEntity
import fleet.common.document.languageId
import fleet.common.document.locationFileAddress
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.getSeparator
import fleet.common.topology.Host
import fleet.frontend.lang.initSyntax
import fleet.frontend.navigation.RecentNavigationKey
import fleet.frontend.navigation.openTextDocument
import fleet.frontend.navigation.recentNavigations
import fleet.frontend.ui.gotoPanel.fileAddress
import fleet.frontend.ui.gotoPanel.getWorkspaceFiles
import fleet.kernel.byUidOrNull
import fleet.kernel.change
import fleet.kernel.withEntities

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun getTextOfFile(file: FileAddress?): String {
  // Failures come back as message strings, not exceptions. A null file or an unknown host gives
  // the filesystem message, and a failed read gives the "empty" message, while a truly empty file
  // decodes to an empty string.
  val fs = file?.hostId?.let { Host.lookup(it)?.fs } ?: return "Error: Filesystem is not available"
  return fs.readFile(file.path).getOrNull()?.decodeToString() ?: "Error: File is empty"
}

internal suspend fun getRecentFilesContext(): String {
  return buildString {
    // Uses the 20 newest navigations. Keys that do not resolve to a document are skipped.
    recentNavigations.sortedByDescending { it.timestamp }.take(20).forEach { navigationItem ->
      val document: DocumentEntity = when (val key = navigationItem.key) {
        is RecentNavigationKey.Document -> byUidOrNull(key.documentId) as DocumentEntity?
        is RecentNavigationKey.Address -> openTextDocument(key.fileAddress) { documentEntity ->
          if (documentEntity.languageId == null) {
            // A document with no language id yet gets its syntax initialized inside a change,
            // before its syntax tree is read below.
            change {
              initSyntax(documentEntity)
            }
          }
          documentEntity
        }
      } ?: return@forEach

      // The label is the path segments joined with the default ", " separator.
      val file = getSyntaxTreeContext(document, document.locationFileAddress?.path?.joinToString() ?: "unknown")
      file?.let {
        this@buildString.promptFileContext(document.locationFileAddress ?: FileAddress.INVALID, FileContentType.Symbols, file.getSubclassesAndFunctions())
        append('\n')
      }
    }
  }
}

internal suspend fun getFilesByQueryVariants(
  queries: List<String>,
  motivation: String,
  queryLimit: Int = 200,
  resultLimit: Int = 10,
): String {
  // Each query is searched concurrently. Because toMap is keyed by query, duplicate queries keep
  // only their last result.
  val searches = coroutineScope {
    queries.map { query ->
      async {
        query to getFilesContextByQueryWithRanking(query, motivation, queryLimit, resultLimit, FileContextStrategy.Full)
      }
    }.awaitAll()
  }.toMap()
  val probablyRelevant = searches.values.flatten().filterIsInstance<FileContext.WithContent>().map { it.address.path.joinToString() }
  if (probablyRelevant.isEmpty()) {
    return "No relevant files found"
  }
  // This second ranking runs across all queries, so at most resultLimit distinct paths survive. A
  // file found by several queries can still appear more than once.
  val ranked = rankFiles(motivation, probablyRelevant, resultLimit).toSet()
  return getContext(
    searches.entries.flatMap { it.value.filterIsInstance<FileContext.WithContent>() }.filter { it.address.path.joinToString() in ranked },
    motivation
  )
}

internal suspend fun findReadmesAndExtract(
  root: SharedWorkspaceRootEntity,
  readmeLimitForAnalyses: Int,
  readmeRankingMotivation: String,
  systemMessageToExtract: String,
): String {
  // Keeps only READMEs whose path starts with this root's directory path.
  val readmeWithProjectInfo = getReadmesFilesContent(resultLimit = readmeLimitForAnalyses,
                                                     motivation = readmeRankingMotivation).filter {
    it.address.path.startsWith(root.dirAddress.path)
  }.map { promptFileContext(it.address, FileContentType.Full, it.content) }
  // Temperature 0.0 asks for deterministic extraction. A failed request yields an empty string.
  val fromReadme = prompt(cheapActionModelId, "find readme and extract $readmeRankingMotivation", temperature = 0.0) {
    system(systemMessageToExtract)
    user(readmeWithProjectInfo)
  }
  return requestLlmSync(fromReadme).getOrNull() ?: ""
}

internal suspend fun getReadmesFilesContext(motivation: String): String {
  val readmesFilesContent = getReadmesFilesContent(motivation)
  return getContext(readmesFilesContent, motivation).toString()
}

internal suspend fun getReadmesFilesContent(
  motivation: String,
  queryLimit: Int = 200,
  resultLimit: Int = 10,
): List<FileContext.WithContent> {
  // Searching for ".md" targets markdown files. Only entries that carry content are kept.
  return getFilesContextByQueryWithRanking(".md", motivation, queryLimit, resultLimit, FileContextStrategy.Full).filterIsInstance<FileContext.WithContent>()
}

internal suspend fun getFilesContextByQueryWithRanking(query: String, motivation: String, searchLimit: Int = 200, resultLimit: Int = 10, strategy: FileContextStrategy): List<FileContext> {
  val files = getWorkspaceFiles(query, searchLimit)
  // number of search hits per relative path, grouped by workspace root
  val filesByRoots = HashMap<FileAddress, HashMap<String, Int>>()
  files.forEach { item ->
    val root = item.relativePath?.root
    val absolutePath = item.fileAddress()
    if (root != null && absolutePath != null) {
      // An address that cannot be made relative to its root becomes the empty string key.
      val file = (absolutePath.relativePath(root) ?: emptyList()).joinToString(root.getSeparator())
      val relativePaths = filesByRoots.getOrPut(root) { HashMap() }
      // Counts hits, so a path matched twice by the search ends with a count of 2.
      relativePaths[file] = (relativePaths[file] ?: 0) + 1
    }
  }

  return buildList {
    filesByRoots.entries.forEach { (root, allFilesWithMentions) ->
      val topMentionedFiles = allFilesWithMentions.toList().sortedByDescending { it.second }.map { it.first }.take(searchLimit / 2)
      val fs = Host.lookup(root.hostId)?.fs
      // A root whose host has no filesystem is reported as RootNotFound and gets no further work.
      if (fs == null) {
        add(FileContext.RootNotFound(root))
        return@forEach
      }
      withEntities(fs.provider) {
        val mostRelevantFiles = rankFiles(motivation, topMentionedFiles, resultLimit)
        // If ranking returns nothing, this root adds nothing, not even Irrelevant markers.
        if (mostRelevantFiles.isEmpty()) return@withEntities
        mostRelevantFiles.forEach { path ->
          val file = strategy.collect(fs, root, path)
          // Results from the strategy that are not WithContent are dropped.
          if (file is FileContext.WithContent) {
            add(file)
          }
        }

        (topMentionedFiles - mostRelevantFiles.toSet()).map {
          root.resolveChild(it)
        }.filter { fs.exists(it.path) }.forEach {
          add(FileContext.Irrelevant(it))
        }
      }
    }
  }
}

private suspend fun rankFiles(motivation: String, files: List<String>, limit: Int): List<String> {
  val response = prompt(cheapActionModelId, "rank files with motivation '$motivation'") {
    system(
      """
      |You are expert Software engineer. 
      |You will be provided with set of relative files paths.
      |You need to extract $limit most relevant files according motivation:
      |$motivation
      |PUT the most relevant files at the top.
      |PREFER more general files unless motivation is more specific.
      |ANSWER with only relative paths of the files with no markdown code fences like '```'!
      """.trimMargin()
    )
    user(files.joinToString(separator = "\n"))
  }.let { requestLlmSync(it).getOrNull() ?: "" }
  // Expects one path per line. A single leading slash is removed, lines still starting with "/"
  // and blank lines are dropped, and duplicates are removed in order before the list is capped.
  // For example, "/a.kt", "a.kt", "" and "//b" reduce to just "a.kt".
  return response.lineSequence().map {
    if (it.startsWith("/")) {
      it.substring(1)
    }
    else it
  }.filter {
    !it.startsWith("/") && it.isNotBlank()
  }.toSet().take(limit)
}

/**
 * Content entries become file sections. RootNotFound entries are deduplicated into one "No
 * filesystem available" section.
 */
private fun getContext(files: List<FileContext>, motivation: String): String {
  return promptContextBuild("Relevant files according motivation: '$motivation':") {
    files.filterIsInstance<FileContext.WithContent>().let { chunks ->
      if (chunks.isNotEmpty()) {
        chunks.forEach {
          file(it.address, it.type, it.content)
        }
      }
    }

    files.filterIsInstance<FileContext.RootNotFound>().toSet().let { fails ->
      if (fails.isNotEmpty()) {
        context("No filesystem available", fails.joinToString("\n") {
          "Root " + it.workspaceRoot.name + " is not managed by Fleet"
        })
      }
    }
  }
}

/**
 * Each path is resolved against the root. Missing files are skipped, and each existing file is
 * rendered as its symbol outline, not its full text.
 */
internal suspend fun collectFilesContext(root: fleet.api.FileAddress, paths: List<String>): String {
  val fs = Host.lookup(root.hostId)?.fs ?: return "Filesystem is not available"
  val result = mutableListOf<FileContext.WithContent>()
  withEntities(fs.provider) {
    paths.forEach {
      val fileAddress = FileAddress(hostId = root.hostId, path = root.path.resolveChild(it))
      if (fs.exists(fileAddress.path)) {
        openTextDocument(fileAddress) { document ->
          getSyntaxTreeContext(document, fileAddress.path.toString())?.let { syntaxTreeContext ->
            result.add(FileContext.WithContent(fileAddress, FileContentType.Symbols, syntaxTreeContext.getSubclassesAndFunctions()))
          }
        }
      }
    }
  }
  return buildString {
    result.forEach { this@buildString.promptFileContext(it.address, it.type, it.content) }
  }
}

/**
 * For a File node, writes a heading and the top-level functions, then the classes, each indented
 * two spaces deeper than the prefix. For a Class node, writes its trimmed declaration and then its
 * nested classes. Any other node yields only the prefix.
 */
internal fun SyntaxTreeNode.getSubclassesAndFunctions(prefix: String = ""): String = buildString {
  append(prefix)
  if (this@getSubclassesAndFunctions is SyntaxTreeNode.File) {
    val children = nodes.filterIsInstance<SyntaxTreeNode.Function>()
    if (children.isNotEmpty()) {
      append("## Top level functions definitions:")
      appendLine()
      appendFunctions(children, "  $prefix")
    }
    val classes = nodes.filterIsInstance<SyntaxTreeNode.Class>()
    if (classes.isNotEmpty()) {
      appendClasses(classes, "  $prefix")
    }
  }
  else if (this@getSubclassesAndFunctions is SyntaxTreeNode.Class) {
    append(this@getSubclassesAndFunctions.declaration.trimIndent())
    appendClasses(nodes.filterIsInstance<SyntaxTreeNode.Class>(), "  $prefix")
  }
}

/**
 * Every declaration line gets the prefix, and nested classes recurse with two more spaces, so a
 * class inside a class inside a file is indented by six spaces. A leaf class ends with a newline,
 * and an empty list writes a single newline.
 */
private fun StringBuilder.appendClasses(children: List<SyntaxTreeNode.Class>, prefix: String) {
  if (children.isNotEmpty()) {
    appendLine()
  }
  children.forEach { child ->
    append(child.declaration.lines().joinToString("\n") { "$prefix$it" })
    child.nodes.filterIsInstance<SyntaxTreeNode.Class>().let { subnodes ->
      if (subnodes.isEmpty()) {
        appendLine()
      }
      else {
        appendClasses(subnodes, "  $prefix")
      }
    }
  }
  if (children.isEmpty()) {
    appendLine()
  }
}

/**
 * Functions are not recursed into. Each multi-line declaration is prefixed line by line and
 * followed by a newline.
 */
private fun StringBuilder.appendFunctions(children: List<SyntaxTreeNode.Function>, prefix: String) {
  if (children.isNotEmpty()) {
    appendLine()
  }
  children.forEach { child ->
    append(child.declaration.lines().joinToString("\n") { "$prefix$it" })
    appendLine()
  }
  if (children.isEmpty()) {
    appendLine()
  }
}
