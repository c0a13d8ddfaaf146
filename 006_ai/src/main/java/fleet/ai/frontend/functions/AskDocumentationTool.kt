/*
 * Exposes a documentation-search function to the chat model. The companion's create picks a
 * variant from the frontend QA-source setting, and each variant fixes the search profile, source
 * groups and document limit. When evaluated, the tool marks the triggering message as in progress
 * and resolves the query. It then retrieves documents through a Grazie client and returns them in
 * the form the chat's type expects.
 */
package fleet.ai.frontend.functions

import ai.grazie.llm.tools.LLMFunctionTool
import ai.grazie.llm.tools.LLMToolArgument
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import ai.grazie.model.task.library.v2.chat.toTaskMessage
import ai.grazie.model.task.library.v2.qna.QnaRespondToDocSearchTask
import ai.grazie.qa.PrioritizedSource

import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.takeIfExists

import fleet.ai.common.ChatMessageMeta
import fleet.ai.frontend.api.cloud.createGrazieClient
import fleet.ai.frontend.api.cloud.obtainGrazieCloudConfiguration
import fleet.ai.frontend.api.internal.AiChatEntity
import fleet.ai.frontend.api.internal.ChatMessageEntity
import fleet.ai.frontend.api.unwrap
import fleet.ai.frontend.processDocument
import fleet.ai.frontend.QAServiceSource
import fleet.ai.frontend.settings.AiFeature
import fleet.ai.frontend.wrapResponse
import fleet.common.plugins.currentShipPluginVersion
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.change
import fleet.kernel.shared
import fleet.navigation.frontend.api.AiChatType
import fleet.util.UID

import kotlinx.serialization.json.JsonObject

sealed class AskDocumentationTool(
  private val chat: AiChatEntity,
  private val messageUid: UID?,
) : AiFunctionTool() {
  /**
   * Both variants share this function name and differ only in description, sources and limits.
   */
  override val name: String = "ask-documentation-v2"

  abstract val profile: String
  abstract val prioritizedSources: List<List<PrioritizedSource>>
  abstract val maxDocumentCount: Int
  override fun schema(): JsonObject = schema(QuestionArg)

  /**
   * Fails with an exception if there is no usable query or no documents are found, instead of
   * returning an empty answer.
   */
  override suspend fun doEvalSafe(values: JsonObject): TasksChatMessage {
    val question = required(QuestionArg, values)

    // Update message meta
    val messageEntity = messageUid?.let { entity(ChatMessageEntity.MessageUIDAttr, it) }

    change {
      shared {
        // takeIfExists skips the update when the message entity has been removed, and a null
        // messageUid skips it too.
        messageEntity?.takeIfExists()?.meta = ChatMessageMeta.InProgress("Searching in documentation…")
      }
    }

    // A blank question falls back to the chat's last user message, and if there is none the call
    // throws IllegalArgumentException.
    val query = question.takeIf { it.isNotBlank() }
                ?: chat.getLastUserMessage()
                ?: throw IllegalArgumentException("No question was asked")

    logger.debug { "Ask QA service: $query" }

    val cloudConfiguration = obtainGrazieCloudConfiguration().unwrap()
    val grazieClient = createGrazieClient(cloudConfiguration)
    val docs = grazieClient.meta().qa().retrieveV2(
      query = query,
      count = maxDocumentCount,
      profile = profile,
      prioritizedSources = prioritizedSources
    )

    if (docs.isEmpty()) {
      // error throws IllegalStateException, so an empty result never reaches processing.
      error("Nothing was found for the query")
    }

    val processedDocs = docs.map { doc -> processDocument(doc) }

    // Tasks chats get a task-library message built from the processed documents, while other chat
    // types get a plain function response.
    return if (chat.type == AiChatType.Tasks) {
      QnaRespondToDocSearchTask.default(processedDocs).toTaskMessage()
    } else {
      FunctionResponse(this, processedDocs.wrapResponse())
    }
  }

  class Fleet(chat: AiChatEntity, messageUid: UID?) : AskDocumentationTool(chat, messageUid) {
    override val description: String = FLEET_PROMPT
    override val profile: String = DEFAULT_PROFILE
    override val prioritizedSources: List<List<PrioritizedSource>> = buildPrioritizedSources()
    override val maxDocumentCount: Int = DEFAULT_MAX_DOCUMENT_COUNT
  }

  class FleetKotlin(chat: AiChatEntity, messageUid: UID?) : AskDocumentationTool(chat, messageUid) {
    override val description: String = FLEET_KOTLIN_PROMPT
    override val profile: String = DEFAULT_PROFILE
    override val prioritizedSources: List<List<PrioritizedSource>> = buildPrioritizedSources(
      unversionedSources = listOf(
        "kotlin-init",
        "kotlin-multiplatform-development-init"
      )
    )
    override val maxDocumentCount: Int = DEFAULT_MAX_DOCUMENT_COUNT
  }

  companion object {

    /**
     * Returns null when the QA source setting is disabled, so the caller can omit the tool. The
     * when is exhaustive over the three settings values.
     */
    fun create(aiChatEntity: AiChatEntity, messageUid: UID?): LLMFunctionTool? {
      val docs = AiFeature.Chat.qaSources.queryFrontendSettings()
      return when (docs) {
        QAServiceSource.fleet -> Fleet(
          chat = aiChatEntity,
          messageUid = messageUid
        )
        QAServiceSource.fleet_kotlin -> FleetKotlin(
          chat = aiChatEntity,
          messageUid = messageUid
        )
        QAServiceSource.disabled -> null
      }
    }

    private val QuestionArg = LLMToolArgument.string(
      name = "question",
      description = "The query to be searched for in the documentation. Should be clear, precise, and self-contained."
    )

    /**
     * Builds one group holding every versioned Fleet source plus one single-entry group per
     * unversioned source. Priorities come from the reversed order, so if getRecentVersions yields
     * [a, b, c], then c gets 0, b gets 1 and a gets 2. Each unversioned source gets 0 within its
     * own group.
     */
    private fun buildPrioritizedSources(unversionedSources: List<String> = emptyList()): List<List<PrioritizedSource>> {
      val project = "jetbrains-fleet"
      val pluginVersion = currentShipPluginVersion()

      // Each pair becomes a source name such as "jetbrains-fleet-1.2" for major 1, minor 2.
      val versions = getRecentVersions(pluginVersion.major, pluginVersion.minor)
        .map { (major, minor) -> "$project-$major.$minor" }

      // All versioned sources form one group; each unversioned source gets its own group
      val documentSources = listOf(
        versions.asReversed().mapIndexed { i, source -> PrioritizedSource(source, i) },
      ) + unversionedSources.map { source -> listOf(PrioritizedSource(source, 0)) }

      return documentSources
    }
  }
}
