// Stand-in for the host's document media types.
package fleet.api.workspace.document

data class MediaType(val mainType: String, val subType: String)

/** A language's id, as documents and syntax trees name it. */
@kotlinx.serialization.Serializable
@JvmInline
value class LanguageId(val id: String) {
  override fun toString(): String = id
}
