/*
 * Builds prompt text for the editor the user acted on most recently, either its whole document or
 * only its rendered lines. Both public functions pick the editor through visibleEditor, work out a
 * display name from the document's location address, and then call promptFileContext inside the
 * builder with the matching content type.
 */
package fleet.ai.frontend.functions

import andel.text.charSequence
import fleet.ai.common.promptFileContext
import fleet.ai.frontend.api.FileContentType
import fleet.api.FileAddress
import fleet.common.document.EditorEntity
import fleet.common.document.getLocationFileAddress
import fleet.frontend.editor.VisibleEditorEntity
import fleet.frontend.editor.layout
import fleet.frontend.editor.getRenderedTextRangeFlow

internal fun getCurrentOpenedFileImpl(): String {
    val visibleEditor = visibleEditor() ?: return "There are not opened files"
    val locationFileAddress = getLocationFileAddress(visibleEditor.document)
    // Path segments are joined with the default ", " separator, and a document without a location
    // address gets a placeholder name.
    val fileName = locationFileAddress?.path?.joinToString() ?: "<temporary file>"
    return buildString {
        append("current opened file $fileName")
        promptFileContext(
            fileAddress = locationFileAddress ?: FileAddress.INVALID,
            fileContentType = FileContentType.Full,
            rawContent = visibleEditor.document.text.view().charSequence().toString()
        )
    }
}

internal fun getVisibleCode(): String {
    val activeVisibleEditor = visibleEditor() ?: return "There are not opened files"

    // A missing rendered-range flow or an empty value gives the same message as having no editor.
    val visibleRange = activeVisibleEditor.getRenderedTextRangeFlow()?.value ?: run { return "There are not opened files" }
    val locationFileAddress = getLocationFileAddress(activeVisibleEditor.document)
    val fileName = locationFileAddress?.path?.joinToString() ?: "<temporary file>"
    return buildString {
        append("visible code of $fileName")
        // Only the text inside the rendered range is passed, so off-screen lines are left out.
        promptFileContext(
            fileAddress = getLocationFileAddress(activeVisibleEditor.document) ?: FileAddress.INVALID,
            fileContentType = FileContentType.Lines,
            rawContent = activeVisibleEditor.document.text.view().charSequence(visibleRange).toString()
        )
    }
}

// The visible editor the user acted on most recently
private fun visibleEditor(): EditorEntity? {
    // compareValues treats a null timestamp as smallest, so editors with no layout or no recorded
    // action sort last, and an empty list gives null.
    val activeVisibleEditor = VisibleEditorEntity.all()
        .filter { it.editor.visible }
        .map { it.editor }
        .sortedByDescending { it.layout?.userActionTimestamp?.first }
        .firstOrNull() ?: return null
    return activeVisibleEditor
}
