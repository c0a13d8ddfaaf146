// Stand-in for the host's navigation locations of the AI chat and the terminal.
package fleet.navigation.frontend.api

import fleet.api.FileAddress
import fleet.navigation.common.api.ViewTypeId
import fleet.util.UID
import kotlinx.serialization.Serializable

@Serializable
enum class AiChatSource { User, CommandNewChat, CommandNewProject, AiProject }

@Serializable
enum class AiChatType { LLM, Tasks, AiProject, NewProjectTemplate, UnitTestGeneration, WorkspaceInDocker }

/** A chat to show: an existing one by [uid], or a new one of [type]. */
@Serializable
data class AiChatLocation(val uid: UID?, val source: AiChatSource, val type: AiChatType)

val aiChatViewType = ViewTypeId<AiChatLocation>("aiChat")

sealed interface TerminalLocation {
  data class New(val workingDir: FileAddress?) : TerminalLocation
}

val terminalViewTypeId = ViewTypeId<TerminalLocation>("terminal")
