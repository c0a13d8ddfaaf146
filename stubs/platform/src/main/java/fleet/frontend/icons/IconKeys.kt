// Stand-in for the host's icons: named keys.
package fleet.frontend.icons

/** An icon is a theme key: the theme gives its image, named here. */
typealias IconKey = elnovia.model.ThemeKey<String>

fun IconKey(name: String): IconKey = elnovia.model.ThemeKey(name, name)

/** The icon of a name the host gives, such as a symbol's kind. */
fun icon(name: String?): IconKey? = name?.let { IconKey(it) }

object IconKeys {
  val add = IconKey("add")
  val arrowLeft = IconKey("arrowLeft")
  val checkmark = IconKey("checkmark")
  val close = IconKey("close")
  val copy = IconKey("copy")
  val error = IconKey("error")
  val infoOutline = IconKey("infoOutline")
  val newFile = IconKey("newFile")
  val notifications = IconKey("notifications")
  val openInTab = IconKey("openInTab")
  val progress = IconKey("progress")
  val reload = IconKey("reload")
  val run = IconKey("run")
  val search = IconKey("search")
  val settings = IconKey("settings")
  val stop = IconKey("stop")
  val user = IconKey("user")
  val warning = IconKey("warning")

  object Actions {
    val scrollToEnd = IconKey("actions/scrollToEnd")
  }

  object Ai {
    val assistant = IconKey("ai/assistant")
    val chat = IconKey("ai/chat")
    val code = IconKey("ai/code")
    val mention = IconKey("ai/mention")
    val send = IconKey("ai/send")
  }

  object Vcs {
    val commit = IconKey("vcs/commit")
    val diff = IconKey("vcs/diff")
    val vcs = IconKey("vcs/vcs")
  }

  object FileTypes {
    val image = IconKey("fileTypes/image")
    val text = IconKey("fileTypes/text")
  }
}
