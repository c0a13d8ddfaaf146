// Stand-in for the host's description of what a compose preview renders.
package fleet.mercury.common.compose

import kotlinx.serialization.Serializable

@Serializable
data class ComposePreviewTargetInfo(val module: String, val file: String, val function: String)
