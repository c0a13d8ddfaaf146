/*
 * When run inside a change scope, copies the test suite entity's current snippet into its
 * previous-message-snippet attribute.
 */
package fleet.ai.frontend.api.internal

import com.jetbrains.rhizomedb.ChangeScope
import fleet.ai.frontend.testspark.api.TestSuiteEntity

internal class PreviousSnippetUpdate(private val testSuiteEntity: TestSuiteEntity) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    change[testSuiteEntity, TestSuiteEntity.PreviousMessageSnippet] = testSuiteEntity.snippet
  }
}
