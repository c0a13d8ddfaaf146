/*
 * Serializable enum of QA service source choices, including a disabled option.
 */
package fleet.ai.frontend

import kotlinx.serialization.Serializable

@Serializable
enum class QAServiceSource {
  disabled,
  fleet,
  fleet_kotlin
}
