/*
 * Creates one short-message notification payload from a caption, a message, a type and a project
 * root. It does this inside a single change block, under shared, so the new entity is written to
 * shared state.
 */
@file:JvmName("MercuryShortMessageNotificationPayloadEntityKt")

package fleet.mercury.common.entities

import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.change
import fleet.kernel.shared

suspend fun createMercuryShortMessageNotificationEntity(caption: String,
                                                        message: String,
                                                        type: MercuryNotificationType,
                                                        root: SharedProjectRootEntity) : Unit {
  // TODO: do we need to check if this notification already exists? By type/root for instance?
  change {
    shared {
      // All four attributes are declared required on the payload type, so every one of them is set
      // in this builder.
      MercuryShortMessageNotificationPayloadEntity.new{
        it[MercuryShortMessageNotificationPayloadEntity.CaptionAttr] = caption
        it[MercuryShortMessageNotificationPayloadEntity.MessageAttr] = message
        it[MercuryShortMessageNotificationPayloadEntity.TypeAttr] = type
        it[MercuryShortMessageNotificationPayloadEntity.RootAttr] = root
      }
    }
  }
}
