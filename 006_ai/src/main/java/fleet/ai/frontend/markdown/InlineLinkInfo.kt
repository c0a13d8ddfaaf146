/*
 * Builds and reads Markdown links whose destinations use custom URI schemes for workspace files,
 * commits, local changes and the working scope, then acts on them. The encoders render a
 * FileAddress as "[text](scheme/path?hostId=…&root=…&…)" with URL-encoded path parts. The decoders
 * parse the query string back into a FileAddress, a commit id or a Type. navigate hands non-custom
 * links to openUrl and, for custom ones, launches a coroutine in which performNavigation picks a
 * file view, git history tab or git changes tab by scheme prefix. parseCustomLinks scans text for
 * Markdown links and keeps only custom-scheme ones, together with their character ranges.
 */
package fleet.ai.frontend.markdown

import fleet.api.Directory
import fleet.api.FileAddress
import fleet.api.FileDescriptor
import fleet.api.HostId
import fleet.api.Location
import fleet.api.ProtocolPath
import fleet.api.Root
import fleet.api.SourcePosition
import fleet.api.SourceRange
import fleet.api.name
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowEntity
import fleet.frontend.navigation.FileViewLocation
import fleet.frontend.navigation.NavigationCaretPosition
import fleet.frontend.navigation.fileViewId
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.navigationLocation
import fleet.frontend.ui.gotoPanel.getWorkspaceFiles
import fleet.git.frontend.GitChangesTabLocation
import fleet.git.frontend.GitHistoryTabLocation
import fleet.git.frontend.gitChangesTabViewTypeId
import fleet.git.frontend.gitHistoryTabTypeId
import fleet.git.protocol.GitRef
import fleet.git.protocol.Oid
import fleet.kernel.plugins.PluginScope
import fleet.util.UID
import io.ktor.http.encodeURLPathPart
import java.net.URI
import kotlinx.coroutines.launch
import elnovia.windowManagement.extensions.openUrl
import elnovia.windowManagement.extensions.windowManager

/**
 * One Markdown link found by parseCustomLinks, with linkTitle filled from the link text.
 */
data class InlineLinkInfo(
    val linkText: String,
    val linkDest: String,
    val linkTitle: String?,
) {
    /**
     * scheme is the link prefix and param is the query fragment appended last by
     * encodeFileAddress; for Commit, that fragment carries the full id that decodeType and
     * navigateToCommit read back as "commit".
     */
    sealed class Type private constructor(val scheme: String, val param: String) {
        data class File(val address: FileAddress) : Type(WorkspaceFileScheme, "type=file")

        data class Commit(val address: FileAddress, val commit: String) : Type(WorkspaceCommitScheme, "commit=$commit")

        data object Changes : Type(WorkspaceChangesScheme, "type=changes")

        data object WorkingScope: Type(WorkingScopeScheme, "type=scope")
    }

    companion object {
        private const val WorkspaceFileScheme = "fleet-file://"
        private const val WorkspaceCommitScheme = "fleet-commit://"
        private const val WorkspaceChangesScheme = "fleet-changes://"
        private const val WorkingScopeScheme = "fleet-working-scope://"

        /**
         * isCustom tests these as prefixes of a link, while hasCustomLinks tests them as
         * substrings anywhere in a text.
         */
        private val CustomFileSchemes = setOf(
          WorkspaceFileScheme,
          WorkspaceCommitScheme,
          WorkspaceChangesScheme,
          WorkingScopeScheme,
        )

        fun encodeToMarkdown(fileAddress: FileAddress, text: String = fileAddress.name, offset: Long? = null) : String {
            return encodeToMarkdownImpl(fileAddress, text, offset, Type.File(fileAddress))
        }

        /**
         * SourcePosition and SourceRange supply their own offset (the range start), so the offset
         * argument is ignored for them, and Directory drops it. Any other Location kind yields
         * null.
         */
        fun encodeToMarkdown(location: Location, offset: Long? = null): String? = when (location) {
            is FileDescriptor.Address -> encodeToMarkdown(location.fileAddress, offset = offset)
            is SourcePosition -> encodeToMarkdown(location.file, offset = location.offset)
            is SourceRange -> encodeToMarkdown(location.file, offset = location.range.start)
            is Directory -> encodeToMarkdown(location.fileAddress)
            else -> null
        }

        /**
         * File and Commit need a decodable hostId and root, and Commit also needs a "commit"
         * parameter, otherwise the result is null. Changes and WorkingScope are returned from the
         * prefix alone.
         */
        fun decodeType(link: String): Type? = when {
          link.startsWith(WorkspaceFileScheme) -> decodeFileAddress(link)?.let { Type.File(it) }
          link.startsWith(WorkspaceCommitScheme) -> decodeFileAddress(link)?.let { address ->
            urlParams(link)["commit"]?.let { commit -> Type.Commit(address, commit) }
          }
          link.startsWith(WorkspaceChangesScheme) -> Type.Changes
          link.startsWith(WorkingScopeScheme) -> Type.WorkingScope
          else -> null
        }
        fun encodeToMarkdown(workTree: FileAddress, commit: Oid): String {
            // The visible link text is only the first 8 characters of the oid, while the full oid
            // goes into the commit parameter.
            return encodeToMarkdownImpl(workTree, commit.oid.take(8), null, Type.Commit(workTree, commit.oid))
        }

        fun encodeLocalChanges(workTree: FileAddress, name: String): String {
            return encodeToMarkdownImpl(workTree, name, null, Type.Changes)
        }

        fun encodeWorkingScope(workTree: FileAddress, name: String): String {
            return encodeToMarkdownImpl(workTree, name, null, Type.WorkingScope)
        }

        /**
         * Non-custom links open as URLs at once. Custom links are handled asynchronously in
         * pluginScope, so this returns before navigation finishes.
         */
        fun navigate(link: String, pluginScope: PluginScope, windowEntity: WindowEntity) {
            if (!isCustom(link)) {
                openUrl(windowManager(), link)
                return
            }
            pluginScope.launch {
                performNavigation(link, windowEntity)
            }
        }

        internal suspend fun performNavigation(link: String, windowEntity: WindowEntity) {
            // A WorkingScope link matches no branch here, so nothing happens for it.
            when {
                link.startsWith(WorkspaceFileScheme) -> navigateToFile(link, windowEntity)
                link.startsWith(WorkspaceCommitScheme) -> navigateToCommit(link, windowEntity)
                link.startsWith(WorkspaceChangesScheme) -> navigateToChanges(link, windowEntity)
            }
        }

        private suspend fun navigateToFile(link: String, windowEntity: WindowEntity) {
            val address = findFileAddress(link) ?: return
            // The "offset" parameter is used as a line number. For example, offset=12 gives
            // LineColumn(12), while zero, negative or non-numeric values open the file with no
            // caret position.
            val line = urlParams(link)["offset"]?.toLongOrNull()
            val location = navigationLocation(FileDescriptor.Address(address))
            val positions = if (line != null && line > 0) listOf(NavigationCaretPosition.LineColumn(line)) else null
            val fileViewLocation = FileViewLocation(location, positions)
            val opts = ShowOpts(preview = true, requestFocus = false, windowEntity = windowEntity)
            navigate(fileViewId, fileViewLocation, opts)
        }

        private suspend fun navigateToCommit(link: String, windowEntity: WindowEntity) {
            val address = findFileAddress(link) ?: return
            val commit = urlParams(link)["commit"] ?: return
            val historyLocation = GitHistoryTabLocation.Repository(
              address,
              currentRef = GitRef.Commit(Oid(commit), commit.take(8))
            )
            // Changes and history tabs open docked and floating on top, unlike files, which open
            // as previews without focus.
            val opts = ShowOpts(dock = true, floatOnTop = true, windowEntity = windowEntity)
            navigate(gitHistoryTabTypeId, historyLocation, opts)
        }

        private suspend fun navigateToChanges(link: String, windowEntity: WindowEntity) {
            val address = findFileAddress(link) ?: return
            val location = GitChangesTabLocation.Repository(address)
            val opts = ShowOpts(dock = true, floatOnTop = true, windowEntity = windowEntity)
            navigate(gitChangesTabViewTypeId, location, opts)
        }

        private fun encodeToMarkdownImpl(address: FileAddress, name: String, offset: Long?, type: Type): String {
            val link = encodeFileAddress(address, offset, type)
            return "[${name}]($link)"
        }

        fun isCustom(tag: String) : Boolean {
            return CustomFileSchemes.any { tag.startsWith(it) }
        }

        fun hasCustomLinks(text: String): Boolean {
            return CustomFileSchemes.any { text.contains(it) }
        }

        private fun encodeFileAddress(address: FileAddress, line: Long?, type: Type): String {
            // Each path component is encoded separately so the "/" separators stay literal;
            // decodeFileAddress later splits the path on them.
            val path = address.path.components.joinToString(separator = "/") { it.encodeURLPathPart() }
            val root = "${address.path.root}".encodeURLPathPart()
            val hostId = address.hostId.uid
            val offset = line?.let { "&offset=$it" } ?: ""
            // The URI constructor throws URISyntaxException if the assembled string is not valid
            // URI syntax.
            return URI("${type.scheme}/${path}?hostId=${hostId}&root=${root}${offset}&${type.param}").toString()
        }


        fun decodeOid(encoded: String): Oid? {
            return urlParams(encoded)["commit"]?.let { Oid(it) }
        }

        fun decodeFileAddress(encoded: String): FileAddress? {
            val uri = parseUriOrNull(encoded) ?: return null
            // The three slashes after the scheme leave an empty authority, so uri.path is
            // "/src/A.kt". Trimming the slashes leaves the components to split.
            val path = uri.path.trim('/')
            val params = urlParams(encoded)
            // Both hostId and root are required; if either is missing, the result is null.
            val hostId = params["hostId"]?.let { UID.fromString(it) } ?: return null
            val root = params["root"]?.let {
                // A root string equal to Root.Unix's text maps to Unix; any other value is taken
                // as a Windows root name.
                when (it) {
                    Root.Unix.toString() -> Root.Unix
                    else -> Root.Windows(it)
                }
            } ?: return null
            return FileAddress(HostId(hostId), ProtocolPath(root, path.split("/")))
        }

        /**
         * Falls back to a workspace file search on the last path segment when the link cannot be
         * decoded directly. Only the single best match is asked for, and null is returned if there
         * is none.
         */
        private suspend fun findFileAddress(link:String): FileAddress? {
            decodeFileAddress(link)?.let {
                return it
            }

            val filename = parseUriOrNull(link)?.run {
                path.trim('/').split("/").last()
            } ?: return null

            val addresses = getWorkspaceFiles(filename, limit = 1)

            return addresses.firstOrNull()?.fileAddress
        }

        /**
         * Pairs that "=" does not split into exactly two parts, such as "flag" or "a=b=c", are
         * dropped. A repeated key keeps its last value through toMap, and an unparseable link or
         * one with no query gives an empty map.
         */
        private fun urlParams(link: String) = parseUriOrNull(link)?.run {
            query?.split("&")?.mapNotNull {
                val pair = it.split("=")
                if (pair.size == 2) pair[0] to pair[1]
                else null
            }?.toMap()
        } ?: emptyMap()

        /**
         * Turns any exception thrown while parsing into null, so callers just check for null.
         */
        private fun parseUriOrNull(path: String): URI? {
            return runCatching {
                URI(path)
            }.getOrNull()
        }

        fun parseCustomLinks(content: String): List<Pair<LongRange, InlineLinkInfo>> {
            // Both groups are non-greedy: the text runs to the first "]", and the destination must
            // contain "://" and ends at the first ")".
            val linkRegex = Regex("\\[(.*?)\\]\\((.*?://.*?)\\)")
            val matches = linkRegex.findAll(content)
            val result: MutableList<Pair<LongRange, InlineLinkInfo>> = ArrayList()
            for (m in matches) {
                val linkText: String = (if ((m.groups[1]?.value) != null) m.groups[1]?.value else "") ?: ""
                val linkDest: String = (if ((m.groups[2]?.value) != null) m.groups[2]?.value else "") ?: ""
                // Links with ordinary schemes such as https match the regex but are skipped here.
                if (!isCustom(linkDest)) {
                    continue
                }
                val linkInfo = InlineLinkInfo(linkText = linkText, linkDest = linkDest, linkTitle = linkText)
                // m.range is inclusive, so the LongRange spans from the "[" through the closing
                // ")".
                result.add(LongRange(m.range.first.toLong(), m.range.last.toLong()) to linkInfo)
            }
            return result
        }
    }
}
