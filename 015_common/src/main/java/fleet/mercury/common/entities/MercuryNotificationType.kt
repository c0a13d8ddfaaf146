/*
 * A serializable severity, one of three, that a notification carries.
 */
package fleet.mercury.common.entities

import kotlinx.serialization.Serializable

@Serializable
enum class MercuryNotificationType { INFO, WARNING, ERROR }
