// Stand-in for the host's current tab: the tab of the view shown last.
package fleet.frontend.ui.tabs

import fleet.frontend.layout.TabEntity
import fleet.frontend.layout.tab
import fleet.frontend.navigation.Views

fun getCurrentTabEntity(): TabEntity? = Views.shown.lastOrNull()?.tab()

@get:JvmName("currentTabEntityValue")
val currentTabEntity: TabEntity? get() = getCurrentTabEntity()
