// Stand-in for the host's document media types.
package fleet.api.workspace.document

data class MediaType(val mainType: String, val subType: String)
