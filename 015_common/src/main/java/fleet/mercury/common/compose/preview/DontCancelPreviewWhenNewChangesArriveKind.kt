/*
 * Marker kind that Settings.kt attaches to the dontCancelPreviewWhenNewChangesArrive key.
 */
package fleet.mercury.common.compose.preview

import fleet.schema.protocol.ConfigSchemaKind

internal object DontCancelPreviewWhenNewChangesArriveKind : ConfigSchemaKind
