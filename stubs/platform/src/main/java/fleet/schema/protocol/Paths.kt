// Stand-in for the host's settings schema path types.
package fleet.schema.protocol

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class AbsoluteFilePath(val path: String)

@Serializable
@JvmInline
value class AbsoluteExistingFilePath(val path: String)

@Serializable
@JvmInline
value class RelativeFilePath(val path: String)

@Serializable
@JvmInline
value class RelativeDirectoryPath(val path: String)

/** The kind of value a setting holds, for its schema. */
interface ConfigSchemaKind
