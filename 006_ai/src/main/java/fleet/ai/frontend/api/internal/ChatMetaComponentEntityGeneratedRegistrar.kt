/*
 * Registers the schema for ChatMetaComponentEntity: it names the superclass, links the meta
 * property to any meta attribute already found, declares that attribute, and returns it in the
 * generated schema as the factory.
 */
package fleet.ai.frontend.api.internal

import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

object ChatMetaComponentEntityGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(ChatMetaComponentEntity::class)
    // The property is linked only when a meta attribute is already found; a null lookup skips this
    // step.
    RTfindAttribute(ChatMetaComponentEntity::meta)?.let { attr ->
      RTaddPropertyToAttribute(attr, ChatMetaComponentEntity::meta)
    }
    RTdeclareAttribute(
        ChatMetaComponentEntity::meta,
        "fleet.ai.frontend.api.internal.ChatMetaComponentEntity/meta",
        RTSchemaConstructor(false, false, false, false, false, false, false, false),
    )
    // This lookup runs after the declaration above, and the !! throws if no meta attribute is
    // found.
    return ChatMetaComponentEntityGeneratedSchema(
        RTfindAttribute(ChatMetaComponentEntity::meta)!!,
    )
  }
}
