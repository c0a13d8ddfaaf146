package fleet.mercury.common.compose.preview

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

/**
 * Registers only the ComposePreviewRenderSession entity type through this provider.
 */
internal object ComposePreviewRenderSessionEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> = listOf(ComposePreviewRenderSession, ComposeBuildOutputEntity)
}
