// Stand-in for the host's window manager: it has no browser, so URLs to open are kept in the order asked.
package elnovia.windowManagement.extensions

class WindowManager {
  val openedUrls: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

  /** What was copied last. */
  @Volatile
  var clipboard: String? = null

  fun openUrl(url: String) {
    openedUrls += url
  }
}

private val windowManager = WindowManager()

fun windowManager(): WindowManager = windowManager

fun openUrl(windowManager: WindowManager, url: String) = windowManager.openUrl(url)

fun openUrl(url: String) = openUrl(windowManager, url)
