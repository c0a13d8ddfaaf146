// Stand-in for the host's code daemon protocol: highlights of document ranges.
package fleet.protocol.code.daemon

import andel.text.TextRange

object DaemonApi {
  /** A range drawn in a way, valid for the document version of [modificationStamp]. */
  data class Highlight(val modificationStamp: Long, val range: TextRange, val attributes: String, val tooltip: String?)
}
