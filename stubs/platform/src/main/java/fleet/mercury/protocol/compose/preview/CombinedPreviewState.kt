// Stand-in for the host's state of a compose preview session.
package fleet.mercury.protocol.compose.preview

import kotlinx.serialization.Serializable

@Serializable
enum class CombinedPreviewState { Idle, Building, Rendering, Ready, Failed }
