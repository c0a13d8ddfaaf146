/*
 * A durable chat thread that stores a required name, a summary and a list of search tags, each
 * through a kotlinx serializer, plus a required reference to its parent chat.
 */
package fleet.ai.frontend.api.internal

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

data class ChatThreadEntity(override val eid: Int) : Entity {

  var name: String by NameAttr
  var summary: String by SummaryAttr
  var searchTags: List<String> by SearchTagsAttr

  companion object : DurableEntityType<ChatThreadEntity>(ChatThreadEntity::class, ::ChatThreadEntity) {

    /**
     * The CASCADE_DELETE_BY flag makes this thread get deleted together with the parent entity it
     * refers to.
     */
    val ParentChatAttr: Required<Entity> = requiredRef("parentChat", RefFlags.CASCADE_DELETE_BY)

    val NameAttr: Required<String> =
      requiredValue("name", String.serializer())

    val SummaryAttr: Required<String> =
      requiredValue("summary", String.serializer())

    val SearchTagsAttr: Required<List<String>> =
      requiredValue("searchTags", ListSerializer(String.serializer()))
  }
}
