package fleet.dock.api

/** Names a ship: a workspace process that the frontend connects to. */
data class ShipId(val id: String)

/** What kind of ship to launch. */
data class ShipDescriptor(val name: String)

/** A connection to a running ship. */
class ShipHandle(val shipId: ShipId, val greeting: String)
