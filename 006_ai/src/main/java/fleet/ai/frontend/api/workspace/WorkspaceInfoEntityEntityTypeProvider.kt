/*
 * Registers WorkspaceInfoEntity as the single entity type supplied by this provider.
 */
package fleet.ai.frontend.api.workspace

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object WorkspaceInfoEntityEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> {
    return listOf(WorkspaceInfoEntity)
  }
}
