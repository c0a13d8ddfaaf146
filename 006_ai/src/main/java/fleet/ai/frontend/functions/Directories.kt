package fleet.ai.frontend.functions

/**
 * Internal class for managing a list of directories and root status.
 */
internal data class Directories(
    val paths: List<String> = emptyList(),
    val isRoot: Boolean = false,
)
