// Stand-in for the host's view header state.
package fleet.frontend.layout

data class ViewHeaderState(val selected: Boolean = true)
