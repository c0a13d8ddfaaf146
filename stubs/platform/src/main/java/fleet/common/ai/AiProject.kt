// Stand-in for the host's AI project model: a generated project as its file tree and the files' contents.
package fleet.common.ai

import kotlinx.serialization.Serializable

@Serializable
data class AiProjectNode(val name: String, val path: String, val isFile: Boolean = false, val children: List<AiProjectNode> = emptyList()) {
  companion object {
    val ROOT = AiProjectNode("", "")
  }
}

@Serializable
data class AiProject(val fileTree: AiProjectNode = AiProjectNode.ROOT, val files: Map<String, String> = emptyMap(), val fullResponse: String = "")
