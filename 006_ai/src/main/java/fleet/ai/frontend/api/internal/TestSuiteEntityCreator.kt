/*
 * Returns a deferred creator that, given a shared change scope, makes a new test suite stored in
 * the workspace database. The suite is linked to the chat by its uid, has empty snippet and
 * directory fields, and gets a filename built from the extension.
 */
package fleet.ai.frontend.api.internal

import fleet.ai.frontend.api.AiChatCommand
import fleet.ai.frontend.testspark.api.TestSuiteEntity
import fleet.common.document.languageId
import fleet.common.document.mediaType
import fleet.common.workspaceDbStorageKey
import fleet.kernel.Durable
import fleet.kernel.SharedChangeScope

internal typealias TestSuiteEntityCreator = (SharedChangeScope) -> TestSuiteEntity

// Creates an empty test suite bound to the chat, typed after the document under test.
internal fun testSuiteEntityCreator(chat: AiChatEntity, extension: String, command: AiChatCommand): TestSuiteEntityCreator = { shared ->
  shared.new(TestSuiteEntity) {
    it.set(Durable.StorageKeyAttr, workspaceDbStorageKey)
    it.set(TestSuiteEntity.AiChatIdAttr, chat.uid)
    it.set(TestSuiteEntity.SnippetAttr, "")
    it.set(TestSuiteEntity.PreviousMessageSnippet, "")
    // Example: extension "kt" gives "TestSuite.kt".
    it.set(TestSuiteEntity.FilenameAttr, "TestSuite." + extension)
    // The command must be GenerateUnitTests; otherwise this cast throws ClassCastException when
    // the creator runs.
    it.set(TestSuiteEntity.LanguageIdAttr, (command as AiChatCommand.GenerateUnitTests).documentUnderTest.languageId)
    it.set(TestSuiteEntity.MediaTypeAttr, (command as AiChatCommand.GenerateUnitTests).documentUnderTest.mediaType)
    it.set(TestSuiteEntity.TestDirectoryAttr, "")
  }
}
