/*
 * Implements ChatMetaComponentEntity over a schema object. The schema acts as the entity factory
 * and creates implementations bound to itself. Each meta read or write goes through RTget or RTset
 * on the schema's attribute.
 */
package fleet.ai.frontend.api.internal

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.ai.common.ChatMessageMeta

class ChatMetaComponentEntityGeneratedImpl(
  eid: Int, initialized: Boolean, val entitySchema: ChatMetaComponentEntityGeneratedSchema,
) : BaseEntity(eid, ChatMetaComponentEntity::class, initialized), ChatMetaComponentEntity {
  override var meta: ChatMessageMeta?
    get() = RTget(entitySchema.metaAttr)
    set(value) {
      RTset(entitySchema.metaAttr, value)
    }
}

/** The generated schema of [ChatMetaComponentEntity]: its meta attribute. */
class ChatMetaComponentEntityGeneratedSchema(val metaAttr: com.jetbrains.rhizomedb.Attribute<ChatMessageMeta?>) : com.jetbrains.rhizomedb.impl.EntityFactory {
  /**
   * Each entity it creates keeps this schema, so that entity's meta accessors use this schema's
   * metaAttr.
   */
  override fun create(eid: Int, initialized: Boolean) = ChatMetaComponentEntityGeneratedImpl(eid, initialized, this)
}
