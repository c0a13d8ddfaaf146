// Stand-in for the host's document locations and media types.
package fleet.api.workspace

data class DocumentLocation(val path: String)

fun DocumentLocation.getFilename(): String = path.substringAfterLast('/')
