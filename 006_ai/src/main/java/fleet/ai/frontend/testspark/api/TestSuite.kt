/*
 * Stores test suites generated in an AI chat, and the documents that show them, as entities. A
 * suite's UID keys its document, and getOrCreateTestSuiteDocument reuses that document or creates
 * it together with a new DocumentEntity in one change. generateUnitTestsRequest sends a chat
 * history to the model and wraps each streamed event with a TestGenerationState. Every state of
 * one call shares a generation UID and carries the latest error, and one last state with a null
 * event and `completed` set marks the end.
 */
package fleet.ai.frontend.testspark.api

import ai.grazie.llm.tools.LLMFunctionTool
import andel.editor.Document
import andel.text.Text
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.entity
import fleet.ai.common.prompt
import fleet.ai.common.prompts.actionModelId
import fleet.ai.frontend.api.cloud.obtainGrazieCloudConfiguration
import fleet.ai.frontend.api.cloud.withGrazieClient
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.AiChatMessage
import fleet.ai.frontend.api.internal.AiReports
import fleet.ai.frontend.api.internal.AiStreamEvent
import fleet.ai.frontend.api.internal.callLLMWithFunctions
import fleet.ai.frontend.api.internal.toLLMChatMessage
import fleet.ai.frontend.api.unwrap
import fleet.api.workspace.document.LanguageId
import fleet.common.document.DocumentEntity
import fleet.common.language.MediaType
import fleet.kernel.DurableEntityType
import fleet.kernel.change
import fleet.kernel.deprecatedUid
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/** A test suite that a chat generates for a document under test. */
data class TestSuiteEntity(override val eid: EID) : Entity {
  /**
   * The required attributes are set when the entity is created. The optional ones may be absent,
   * and their properties then read as null.
   */
  companion object : DurableEntityType<TestSuiteEntity>(TestSuiteEntity::class, ::TestSuiteEntity) {
    val AiChatIdAttr = requiredValue("aiChatId", UID.serializer())
    val SnippetAttr = requiredValue("snippet", String.serializer())
    val PreviousMessageSnippet = requiredValue("previousMessageSnippet", String.serializer())
    val FilenameAttr = requiredValue("filename", String.serializer())
    val LanguageIdAttr = optionalValue("languageId", LanguageId.serializer())
    val MediaTypeAttr = optionalValue("mediaType", MediaType.serializer())
    val TestDirectoryAttr = requiredValue("testDirectory", String.serializer())
    val UserResponseInFlightAttr = optionalValue("userResponseInFlight", Boolean.serializer())
  }

  /**
   * The UID comes from deprecatedUid(), not from an attribute of this type.
   */
  val uid: UID get() = deprecatedUid()
  /**
   * Only snippet and userResponseInFlight are delegated as var, so these two can be reassigned
   * after creation.
   */
  var snippet: String by SnippetAttr
  val previousMessageSnippet: String by PreviousMessageSnippet
  val filename: String by FilenameAttr
  val languageId: LanguageId? by LanguageIdAttr
  val mediaType: MediaType? by MediaTypeAttr
  /**
   * When this attribute is absent it reads as null, which is a separate state from false.
   */
  var userResponseInFlight: Boolean?  by UserResponseInFlightAttr
}

/** The document that shows a test suite while it is generated. */
data class TestSuiteDocumentEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<TestSuiteDocumentEntity>(TestSuiteDocumentEntity::class, ::TestSuiteDocumentEntity) {
    /**
     * Holds the suite's UID rather than an entity reference, and getOrCreateTestSuiteDocument
     * looks documents up by this value.
     */
    val TestSuiteEntityIdAttr = requiredValue("testSuiteEntityId", UID.serializer())
    /**
     * A required reference to the DocumentEntity that holds the suite's text.
     */
    val DocumentAttr = requiredRef<DocumentEntity>("document")
    val FilenameAttr = requiredValue("filename", String.serializer())
  }

  val testSuiteEntityId: UID by TestSuiteEntityIdAttr
  val document: DocumentEntity by DocumentAttr
  val filename: String by FilenameAttr
}

/** The document of the test suite of [uid]; a new one holding [snippet] when it has none. */
suspend fun getOrCreateTestSuiteDocument(uid: UID, snippet: String, filename: String, languageId: LanguageId?, mediaType: MediaType?): TestSuiteDocumentEntity =
  entity(TestSuiteDocumentEntity.TestSuiteEntityIdAttr, uid) ?: change {
    // The new document starts with the snippet's text, and its language and media type may be
    // null.
    val document = new(DocumentEntity) {
      it[DocumentEntity.documentAttr] = Document(Text.fromString(snippet))
      it[DocumentEntity.languageIdAttr] = languageId
      it[DocumentEntity.mediaTypeAttr] = mediaType
    }
    // Created in the same change as the document, so the lookup never finds a suite whose document
    // has not been set.
    new(TestSuiteDocumentEntity) {
      it[TestSuiteDocumentEntity.TestSuiteEntityIdAttr] = uid
      it[TestSuiteDocumentEntity.DocumentAttr] = document
      it[TestSuiteDocumentEntity.FilenameAttr] = filename
    }
  }

/** Where a generation stands: the text it added last, its error, and whether it ended. */
@Serializable
data class TestGenerationState(val delta: String, val error: String? = null, val generationUID: UID? = null, val completed: Boolean = false)

/**
 * Only the last state emitted by generateUnitTestsRequest sets completed to true.
 */
fun isGenerationCompleted(state: TestGenerationState): Boolean = state.completed

/** An event of the model's answer, with the generation's state after it; a null event ends the generation. */
internal data class UnitTestGenerationEvent(val event: AiStreamEvent?, val state: TestGenerationState)

/** The model's answer to the chat [history] with [functions] offered, as generation events. */
internal fun generateUnitTestsRequest(
  chatTabEntity: AiAssistantTabEntity,
  history: List<AiChatMessage>,
  functions: List<LLMFunctionTool>,
  reporter: AiReports.TestGeneration,
): Flow<UnitTestGenerationEvent> = flow {
  /**
   * Every state emitted by one call carries this UID, which tells one generation's events from
   * another's.
   */
  val generationUID = UID.random()
  /**
   * History messages that toLLMChatMessage maps to null are dropped, and the empty block adds no
   * messages.
   */
  val prompt = prompt(actionModelId, "generate unit tests", history.mapNotNull { it.toLLMChatMessage() }, functions) {}
  /**
   * Once an AiError has arrived, every later state, the last one included, carries its message.
   */
  var error: String? = null
  withGrazieClient(obtainGrazieCloudConfiguration().unwrap()) { client ->
    callLLMWithFunctions(client, prompt, chatTabEntity.chat.uid, reporter).collect { event ->
      if (event is AiStreamEvent.AiError) error = event.message()
      // Only AiMessage events give a delta, and every other event's state has an empty one.
      emit(UnitTestGenerationEvent(event, TestGenerationState((event as? AiStreamEvent.AiMessage)?.message.orEmpty(), error, generationUID)))
    }
  }
  /**
   * After the stream ends, a null event with an empty delta and completed set closes the
   * generation, keeping the last error seen.
   */
  emit(UnitTestGenerationEvent(null, TestGenerationState("", error, generationUID, completed = true)))
}
