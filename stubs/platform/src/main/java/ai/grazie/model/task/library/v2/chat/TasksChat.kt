// Stand-in for the LLM gateway's task-chat messages: what a tool gives back to the model.
package ai.grazie.model.task.library.v2.chat

import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskID

sealed class TasksChatMessage

/** A tool's answer to the model's call of [name]. */
data class TasksChatFunctionResponseMessage(val name: String, val content: String) : TasksChatMessage() {
  val result: String get() = content
}

/** A tool's answer that is a task for the gateway to run. */
data class TasksChatTaskMessage(val id: TaskID, val parameters: TaskParameters) : TasksChatMessage()

fun TaskCall.toTaskMessage(): TasksChatTaskMessage = TasksChatTaskMessage(id, parameters)
