/*
 * Defines the durable entity for a compose preview render session. It holds a session UID, the
 * target info and the combined preview state, plus an optional reference to a shared project root
 * entity. Each attribute is declared once in the companion and read back through a property
 * delegated to it. The entity type provider lists this type next to ComposeBuildOutputEntity.
 */
package fleet.mercury.common.compose.preview

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.DurableEntityType
import fleet.mercury.common.compose.ComposePreviewTargetInfo
import fleet.mercury.protocol.compose.preview.CombinedPreviewState
import fleet.util.UID

data class ComposePreviewRenderSession(override val eid: EID) : Entity {
  companion object : DurableEntityType<ComposePreviewRenderSession>(ComposePreviewRenderSession::class, ::ComposePreviewRenderSession) {
    val UIDAttr: Required<UID> = requiredValue("sessionUID", UID.serializer())

    /**
     * optionalRef stores a reference to another entity rather than a serialized value, so the
     * sharedProjectRootEntity property reads as null when it is unset.
     */
    val SharedProjectRootEntityAttr: Optional<SharedProjectRootEntity> = optionalRef("sharedProjectRootEntity")

    val TargetInfoAttr: Required<ComposePreviewTargetInfo> = requiredValue("targetInfo", ComposePreviewTargetInfo.serializer())

    /**
     * Replacing this value replaces the whole combined preview state at once, since it is stored
     * as one serialized attribute.
     */
    val StateAttr: Required<CombinedPreviewState> = requiredValue("state", CombinedPreviewState.serializer())
  }

  val uid: UID by UIDAttr

  val sharedProjectRootEntity: SharedProjectRootEntity? by SharedProjectRootEntityAttr

  val targetInfo: ComposePreviewTargetInfo by TargetInfoAttr

  val state: CombinedPreviewState by StateAttr
}
