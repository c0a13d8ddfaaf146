// Stand-in for the host's usage statistics: events are kept in memory in the order logged, and sent nowhere.
package fleet.dock.connectors.fus

/** An event of a group of usage statistics. */
data class FusEvent(val group: String, val id: String)

/** A named field of an event. */
data class FusField<T>(val name: String)

data class FieldValue(val field: FusField<*>, val value: Any?)

object FusLog {
  val events: MutableList<Pair<FusEvent, List<Any?>>> = java.util.concurrent.CopyOnWriteArrayList()
}
