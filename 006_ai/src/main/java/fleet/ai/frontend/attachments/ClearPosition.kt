/*
 * State update that discards the current popup position by always returning null.
 */
package fleet.ai.frontend.attachments

object ClearPosition : (AiAttachmentsPopup.Position?) -> AiAttachmentsPopup.Position? {
  override fun invoke(position: AiAttachmentsPopup.Position?) = null
}
