package fleet.ai.frontend.attachments

object ReturnFalse : (Boolean) -> Boolean {
  /**
   * Resets close so later requests do nothing until it is set again.
   */
  override fun invoke(p1: Boolean) = false
}
