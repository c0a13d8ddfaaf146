/*
 * Reports range hover requests as supported. The answer is fixed at true.
 */
package fleet.rust.workspace

import fleet.workspace.relsp.api.LspElementInfoMiddleware

class RefactoredElementInfoMiddleware internal constructor() : LspElementInfoMiddleware {
  override fun supportsRangeHoverRequest(): Boolean {
    return true
  }
}
