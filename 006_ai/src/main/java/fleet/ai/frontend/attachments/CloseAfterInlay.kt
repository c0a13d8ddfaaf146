/*
 * Close-flag update applied after a plain attachment inlay is inserted; it always yields true.
 */
package fleet.ai.frontend.attachments

object CloseAfterInlay : (Boolean) -> Boolean {
  override fun invoke(close: Boolean) = true
}
