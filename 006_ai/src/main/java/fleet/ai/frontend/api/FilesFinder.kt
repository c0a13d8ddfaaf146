package fleet.ai.frontend.api

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.relativePath
import fleet.api.resolveChild
import fleet.common.fs.RelativePath
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.topology.Filesystem
import java.nio.file.Path

/**
 * Finds a [FileAddress] relative for a specified path.
 * Requires a file system host to be available.
 *
 * @param path could be relative to workspace root, or just simple absolute file path
 *
 * @return found [FileAddress] or null if no matching host was found
 */
public fun findFileByPath(path: String): FileAddress? {
    // Absolute lookup runs first; any failure or null falls through to the relative lookup, and a
    // failure there gives null.
    return findByAbsolutePath(path)
        .getOrNull() ?: findByRelativePath(path)
        .getOrNull()
}

/**
 * Assume that [path] is an absolute path.
 */
public fun findByAbsolutePath(path: String): kotlin.Result<FileAddress?> = kotlin.runCatching {
    // Path.of throws on malformed paths, which fails the result early
    validatePathOrThrow(path)

    val rootAddress = SharedWorkspaceRootEntity.all()

    rootAddress.forEach { address ->
        if (path.contains(address.dirAddress.path.joinToString())) {
            // A missing filesystem throws, so runCatching returns a failure, not null.
            val root = checkNotNull(Filesystem.lookup(address.dirAddress.hostId)) {
                "Filesystem is not available for path '$path'"
            }

            return@runCatching FileAddress(
                hostId = address.dirAddress.hostId,
                path = ProtocolPath.parsePath(root.os, path).getOrThrow()
            )
        }
    }

    // No root matched: success holding null.
    null
}

/**
 * Assume that [path] is a relative path.
 */
public fun findByRelativePath(path: String): kotlin.Result<FileAddress?> = kotlin.runCatching {
    validatePathOrThrow(path)

    // TODO: how to resolve paths when there are multiple absolute paths available?
    val root = checkNotNull(SharedWorkspaceRootEntity.singleOrNull()) {
        "Multiple workspace roots detected. Can't find relative path"
    }

    root.dirAddress.resolveChild(path).takeIf { Filesystem.lookup(it.hostId)?.exists(it) == true }
}

public fun FileAddress.relativeToRoot(): RelativePath? {
    val roots = SharedWorkspaceRootEntity.all().map {
        it.dirAddress
    }

    // Null when this address lies under none of the workspace roots.
    val (rootAddress, relative) = relativePath(roots) ?: return null
    return RelativePath(rootAddress, relative)
}

private fun validatePathOrThrow(path: String) {
    Path.of(path)
}
