/*
 * Marker kind that Settings.kt attaches to the instantReloadTime setting key.
 */
package fleet.mercury.common.compose.preview

import fleet.schema.protocol.ConfigSchemaKind

internal object InstantReloadTimeKind : ConfigSchemaKind
