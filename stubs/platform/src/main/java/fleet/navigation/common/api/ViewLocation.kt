// Stand-in for the host's view locations: a view type and a place in it.
package fleet.navigation.common.api

data class ViewTypeId<L>(val id: String)

data class ViewLocation<L>(val viewTypeId: ViewTypeId<L>, val location: L)
