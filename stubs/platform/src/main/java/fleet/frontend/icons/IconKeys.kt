// Stand-in for the host's icons: named keys.
package fleet.frontend.icons

data class IconKey(val name: String)

object IconKeys {
  object FileTypes {
    val image = IconKey("fileTypes/image")
    val text = IconKey("fileTypes/text")
  }
}
