/*
 * Converts each task stream chunk to AiStreamData and forwards it to a downstream that also
 * accepts null results.
 */
package fleet.ai.frontend.api.internal

import ai.grazie.model.task.data.TaskStreamData
import kotlinx.coroutines.flow.FlowCollector

internal class TaskStreamMapCollector(private val downstream: FlowCollector<AiStreamData?>) : FlowCollector<TaskStreamData> {
  override suspend fun emit(value: TaskStreamData) {
    val data = value.toAiStreamData()
    downstream.emit(data)
  }
}
