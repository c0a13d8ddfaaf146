/*
 * Cancels the progress held by the provider each time a value is emitted; the editor and action
 * pair itself is never read.
 */
package fleet.ai.frontend.editor

import andel.editor.EditorCommandType

import fleet.common.SimpleProgressProvider
import fleet.common.document.EditorEntity

import kotlinx.coroutines.flow.FlowCollector

internal class CancelProgressCollector(private val progressProvider: SimpleProgressProvider) :
  FlowCollector<Pair<EditorEntity, Pair<Long, EditorCommandType>?>> {
  override suspend fun emit(value: Pair<EditorEntity, Pair<Long, EditorCommandType>?>) {
    progressProvider.cancelProgress()
  }
}
