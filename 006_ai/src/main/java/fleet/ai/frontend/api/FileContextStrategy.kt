/*
 * Turns a path under a workspace root into a FileContext using one of two strategies. Both
 * strategies resolve the path on the root's host and return null when the file does not exist.
 * Both return an Irrelevant context when nothing usable can be read. Full sends the whole decoded
 * text. Definitions opens the file as a text document, builds a syntax tree context and keeps only
 * its subclasses and functions.
 */
package fleet.ai.frontend.api

import andel.text.charSequence
import fleet.api.FileAddress
import fleet.api.exists
import fleet.api.readFile
import fleet.common.document.languageId
import fleet.common.document.mediaType
import fleet.common.topology.Filesystem
import fleet.frontend.lang.initSyntax
import fleet.frontend.navigation.openTextDocument
import fleet.kernel.change

public interface FileContextStrategy {
    public suspend fun collect(fs: Filesystem, root: FileAddress, path: String): FileContext?

    public companion object {
        public val Full: FileContextStrategy = object : FileContextStrategy {
            override suspend fun collect(fs: Filesystem, root: FileAddress, path: String): FileContext? {
                val fileAddress = FileAddress(root.hostId, root.path.resolveChild(path))
                return if (fs.exists(fileAddress.path)) {
                    // A failed read becomes null through getOrNull, so it ends as Irrelevant
                    // rather than throwing.
                    val content = fs.readFile(fileAddress.path).getOrNull()?.decodeToString()

                    if (content == null) return FileContext.Irrelevant(fileAddress)

                    FileContext.WithContent(
                        address = fileAddress,
                        type = FileContentType.Full,
                        content = content,
                    )
                }
                else null
            }
        }

        public val Definitions: FileContextStrategy = object : FileContextStrategy {
            override suspend fun collect(fs: Filesystem, root: FileAddress, path: String): FileContext? {
                val fileAddress = FileAddress(root.hostId, root.path.resolveChild(path))
                return if (fs.exists(fileAddress.path)) {
                    val text = fileAddress.openTextDocument { doc ->
                        if (doc.languageId == null) {
                            // A document with no language id gets its syntax initialised inside a
                            // change before the syntax tree context is taken from it.
                            change { initSyntax(doc) }
                        }
                        val textValue = doc.text.view().charSequence()
                        // An empty document yields null, and the caller maps that null to
                        // Irrelevant.
                        if (textValue.isEmpty()) return@openTextDocument null

                        // A null media type also fails this check, so only documents known to be
                        // text reach the syntax tree step.
                        if (doc.mediaType?.mainType != "text") return@openTextDocument null

                        getSyntaxTreeContext(
                            document = doc,
                            docName = fileAddress.path.joinToString(),
                        )
                    }

                    if (text == null) {
                        FileContext.Irrelevant(fileAddress)
                    } else FileContext.WithContent(
                        address = fileAddress,
                        type = FileContentType.Symbols,
                        content = text.getSubclassesAndFunctions(),
                    )
                }
                else null
            }
        }
    }
}
