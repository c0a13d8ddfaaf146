// Stand-in for the host's AI project model: a generated project as its file tree and the files' contents.
package fleet.common.ai

import kotlinx.serialization.Serializable

/** A folder or file of the tree; [path] is the root's path joined with the names below it. */
@Serializable
data class AiProjectNode(val name: String, val path: String, val isFile: Boolean = false, val children: List<AiProjectNode> = emptyList()) {
  val isDirectory: Boolean get() = !isFile

  companion object {
    val ROOT = AiProjectNode("", "")
  }
}

/** The tree, the files' contents by path, and the model's whole answer. */
@Serializable
data class AiProject(val fileTree: AiProjectNode = AiProjectNode.ROOT, val content: Map<String, String> = emptyMap(), val fullResponse: String = "")

/** A file and its text. */
@Serializable
data class AiProjectFile(val path: String, val content: String)

/** Adds the folders of [path], and the path itself as a file or folder; a path under the root's path is taken from there. */
fun AiProject.addPath(path: String, isFile: Boolean): AiProject {
  val root = fileTree.path
  val relative = if (root.isNotEmpty() && path.startsWith("$root/")) path.removePrefix("$root/") else path
  val names = relative.split('/').filter { it.isNotEmpty() && it != "." }
  fun AiProjectNode.add(index: Int): AiProjectNode {
    if (index == names.size) return this
    val childPath = if (this.path.isEmpty()) names[index] else "${this.path}/${names[index]}"
    val existing = children.find { it.name == names[index] }
    val child = (existing ?: AiProjectNode(names[index], childPath, isFile && index == names.lastIndex)).add(index + 1)
    return copy(children = if (existing == null) children + child else children.map { if (it === existing) child else it })
  }
  return copy(fileTree = fileTree.add(0))
}

fun AiProject.addFile(path: String, text: String): AiProject = addPath(path, isFile = true).copy(content = content + (path to text))

fun AiProject.addFile(file: AiProjectFile?): AiProject = file?.let { addFile(it.path, it.content) } ?: this

fun AiProject.addFiles(files: Map<String, String>): AiProject = files.entries.fold(this) { project, (path, text) -> project.addFile(path, text) }

/** The tree with folders before files, each by name. */
fun AiProject.sorted(): AiProject {
  fun AiProjectNode.sorted(): AiProjectNode = copy(children = children.sortedWith(compareBy({ it.isFile }, { it.name })).map { it.sorted() })
  return copy(fileTree = fileTree.sorted())
}

/** The tree with each folder whose only child is a folder joined with it, as `a/b`. */
fun collapseFoldersWithSingleChildFolder(node: AiProjectNode): AiProjectNode {
  val only = node.children.singleOrNull()
  return if (!node.isFile && node.name.isNotEmpty() && only != null && !only.isFile)
    collapseFoldersWithSingleChildFolder(only.copy(name = "${node.name}/${only.name}"))
  else node.copy(children = node.children.map(::collapseFoldersWithSingleChildFolder))
}
