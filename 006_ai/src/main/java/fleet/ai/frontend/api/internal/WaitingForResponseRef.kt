/*
 * Exposes a tab's waitingForResponse as a bound reference, which is read again on each call.
 */
package fleet.ai.frontend.api.internal

internal typealias WaitingForResponseRef = () -> Boolean

internal fun waitingForResponseRef(chatTabEntity: AiAssistantTabEntity): WaitingForResponseRef =
  chatTabEntity::waitingForResponse
