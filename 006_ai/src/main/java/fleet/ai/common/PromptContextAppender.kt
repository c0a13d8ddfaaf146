/*
 * Lets an implementation add its context to a shared PromptContextBuilder.
 */
package fleet.ai.common

interface PromptContextAppender {

  suspend fun appendContext(contextBuilder: PromptContextBuilder)
}
