package fleet.ai.frontend.api.internal

import fleet.ai.frontend.settings.AiFeature
import fleet.ai.frontend.testspark.api.TestGenerationState
import fleet.api.FileAddress
import fleet.api.workspace.document.LanguageId
import fleet.common.document.DocumentEntity
import fleet.common.ai.AiProject
import fleet.common.language.MediaType
import fleet.kernel.byUidOrNull
import fleet.util.UID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A null receiver becomes a new empty CodeSnippetLinePatches, so callers never get null.
 */
fun CodeSnippetLinePatches?.orEmpty(): CodeSnippetLinePatches = this ?: CodeSnippetLinePatches()

/** A piece of a chat message as the chat shows it. */
@Serializable
sealed class ChatMessageChunk {
  @Serializable
  sealed class Text : ChatMessageChunk() {
    abstract val content: String

    @Serializable
    data class Plain(override val content: String) : Text()

    @Serializable
    data class Markdown(override val content: String) : Text()
  }

  /** A code block of the answer, kept in the document of the snippet entity [snippetEntity]. */
  @Serializable
  data class CodeSnippet(
    val snippetEntity: UID,
    val language: String?,
    val location: FileAddress?,
    val type: CodeSnippetType?,
    val linePatches: CodeSnippetLinePatches,
  ) : ChatMessageChunk() {
    val chatSnippetEntityUID: UID get() = snippetEntity
    val fileAddress: FileAddress? get() = location
    val snippetType: CodeSnippetType? get() = type
    val fileName: String? get() = location?.name

    /** The snippet's text as its document holds it now; empty when the snippet is gone. */
    fun content(): String = document()?.text?.toString().orEmpty()

    /** The document the snippet is kept in; null when the snippet is gone. */
    fun document(): DocumentEntity? = (snippetEntity.byUidOrNull() as AiChatSnippetEntity?)?.document

    /** Whether the snippet can be applied to its file: it names one and is not an example. */
    val isApplyable: Boolean get() = location != null && type != CodeSnippetType.Example
  }

  @Serializable
  data class Commits(val commits: List<String>, val repositoryRoot: FileAddress) : ChatMessageChunk()

  @Serializable
  data class UnitTestGenerationChunk(
    val generationState: TestGenerationState,
    val testSuiteEntityId: UID,
    val unitTestTestFileName: String,
    val messageTail: String,
    val languageId: LanguageId?,
    val mediaType: MediaType?,
  ) : ChatMessageChunk()

  @Serializable
  data class ProjectTemplateChunk(val value: AiProject, val options: Options) : ChatMessageChunk() {
    @Serializable
    data class Options(
      val useAction: Boolean,
      val projectLoading: Boolean,
      val addToChat: Boolean,
      val allowRegenerate: Boolean,
      val saveToLocal: Boolean,
      val saveToGlobal: Boolean,
      val text: String,
    ) {
      val allowCreateButton: Boolean get() = useAction
      val allowRegenerateButton: Boolean get() = allowRegenerate
      val allowHintText: Boolean get() = addToChat
      val allowCreateInDockerButton: Boolean get() = saveToGlobal && AiFeature.Project.dockerSuggest.isEnabled()
      val infoText: String get() = text
    }
  }

  /** A generated project deployed to run in a container. */
  @Serializable
  data class ProjectInDockerChunk(val projectDir: FileAddress) : ChatMessageChunk()

  /** What a tool call adds to the message. */
  @Serializable
  sealed class Function : ChatMessageChunk() {
    /** A tool's progress; once the message goes on, it stays as a finished step. */
    @Serializable
    data class PersistentProgress(val text: String, val persistOnMessageUpdate: Boolean = false) : Function() {
      val finished: Boolean get() = persistOnMessageUpdate
    }

    @Serializable
    data class Question(val question: String, val answers: List<String>, val confirmationQuestion: Boolean?, val answer: String? = null) : Function()

    @Serializable
    data class Action(val actionId: String, val args: JsonObject) : Function()
  }
}
