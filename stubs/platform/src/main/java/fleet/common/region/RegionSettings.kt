// Stand-in for the host's region settings: the account region the user chose; "All" until one is chosen.
package fleet.common.region

import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.coroutines.CoroutineContext

object RegionSettings {
  val selectedRegionId = MutableStateFlow("All")
}

val CoroutineContext.regionSettings: RegionSettings get() = RegionSettings
