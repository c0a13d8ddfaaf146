/*
 * Reports range hover requests as supported. The answer is always true.
 */
package fleet.rust.workspace

import fleet.workspace.lsp.api.LspElementInfoMiddleware

class StableElementInfoMiddleware internal constructor() : LspElementInfoMiddleware {
  override fun supportsRangeHoverRequest(): Boolean {
    return true
  }
}
