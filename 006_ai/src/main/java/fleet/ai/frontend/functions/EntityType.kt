/*
 * Serializable entity kinds: field, function, class, or any.
 */
package fleet.ai.frontend.functions

import kotlinx.serialization.Serializable

@Serializable
enum class EntityType {
    FIELD, FUNCTION, CLASS, ANY
}
