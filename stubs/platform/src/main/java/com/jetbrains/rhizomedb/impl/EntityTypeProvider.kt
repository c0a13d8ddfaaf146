// Stand-in for the host's entity type registration: a provider lists the types of one part.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.EntityType

interface EntityTypeProvider {
  fun getEntityTypes(): List<EntityType<*>>
}

/** Makes a part's entity types known to the host. */
fun fleet.kernel.plugins.ContributionScope.entityTypes(provider: EntityTypeProvider) {
  provider.getEntityTypes().forEach { register("entity type", it.toString(), it) }
}
