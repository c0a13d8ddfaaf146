package fleet.mercury.common.compose.preview

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

/**
 * Registers the compose preview entity types: render sessions and build outputs.
 */
internal object ComposePreviewRenderSessionEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> = listOf(ComposePreviewRenderSession, ComposeBuildOutputEntity)
}
