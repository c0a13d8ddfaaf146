// Stand-in for the host's older Enter handlers: a preprocess before the line break and a postprocess after it.
package fleet.frontend.lang.enterHandler

import andel.editor.TransientEditor

abstract class EnterHandlerAdapter {
  /** True when the handler prepared the document for the line break. */
  open suspend fun TransientEditor.doPreprocess(): Boolean = false

  open suspend fun TransientEditor.doPostprocess() {}
}
