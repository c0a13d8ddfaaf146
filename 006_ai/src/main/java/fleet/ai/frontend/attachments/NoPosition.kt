/*
 * Initial value for the popup position: it starts as null.
 */
package fleet.ai.frontend.attachments

object NoPosition : () -> AiAttachmentsPopup.Position? {
  override fun invoke(): AiAttachmentsPopup.Position? = null
}
