/*
 * Declares a mixin that gives any entity an optional ChatMessageMeta attribute, stored under the
 * name "meta".
 */
package fleet.ai.frontend.api.internal

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import fleet.ai.common.ChatMessageMeta

interface ChatMetaComponentEntity : Entity {
  var meta: ChatMessageMeta?

  companion object : Mixin<ChatMetaComponentEntity>(ChatMetaComponentEntity::class) {
    val MetaAttr = optionalValue("meta", ChatMessageMeta.serializer())
  }
}
