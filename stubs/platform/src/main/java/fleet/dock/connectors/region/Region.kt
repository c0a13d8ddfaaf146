// Stand-in for the host's account regions.
package fleet.dock.connectors.region

data class Region(val externalId: String)

object Regions {
  fun fromExternalId(id: String?): Region = Region(id ?: "All")
  fun from(id: String): Region = Region(id)
}
