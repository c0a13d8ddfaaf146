// Stand-in for the host's clipboard: this host has no system clipboard, so the window manager keeps what is copied.
package fleet.frontend.clipboard

import elnovia.windowManagement.extensions.WindowManager

fun putToClipboard(windowManager: WindowManager, text: String) {
  windowManager.clipboard = text
}

@JvmName("putToClipboardOf")
fun WindowManager.putToClipboard(text: String) = putToClipboard(this, text)
