// Stand-in for the LLM gateway's streamed task answer pieces.
package ai.grazie.model.task.data

sealed class TaskStreamData
data class TaskStreamText(val content: String) : TaskStreamData()
data class TaskStreamFunctionCall(val name: String?, val content: String) : TaskStreamData()
