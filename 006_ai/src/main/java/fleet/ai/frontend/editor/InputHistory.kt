/*
 * Stores, as a durable entity, a list of strings under a string key, one entity per key.
 */
package fleet.ai.frontend.editor

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/** What was sent from an input, newest first, under the input's key. */
data class InputHistory(override val eid: EID) : Entity {
  companion object : DurableEntityType<InputHistory>(InputHistory::class, ::InputHistory) {
    /**
     * The unique index allows at most one history entity for each input key.
     */
    val keyAttr = requiredValue("key", String.serializer(), Indexing.UNIQUE)
    /**
     * Serialised as a list of strings so the history persists with the entity.
     */
    val historyAttr = requiredValue("history", ListSerializer(String.serializer()))
  }

  val history: List<String> by historyAttr
}
