// Stand-in for the LLM gateway's task ids.
package ai.grazie.model.task.id

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class TaskID(val id: String) {
  override fun toString(): String = id
}
