// Stand-in for the host's file icons: an icon named by the file's extension.
package fleet.frontend.fsd

import fleet.api.FileAddress
import fleet.frontend.icons.IconKey

fun fileIcon(name: String, mediaType: Any?): IconKey = IconKey("fileTypes/" + name.substringAfterLast('.', "file"))

fun fileIcon(file: FileAddress): IconKey = fileIcon(file.path.name, null)

@JvmName("fileIconOf")
fun FileAddress.fileIcon(): IconKey = fileIcon(this)
