package fleet.ai.frontend.view

// Initial value of the scroll-to-the-end command: nothing pending.
internal data object NoScrollToTheEndCommand : () -> Unit? {
  /**
   * Always returns null, the same "nothing pending" value a cleared command cell holds.
   */
  override fun invoke(): Unit? = null
}
