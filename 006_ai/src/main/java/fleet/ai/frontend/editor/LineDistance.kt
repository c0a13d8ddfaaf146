package fleet.ai.frontend.editor

/**
 * Old line at lineIndex with its distance to patchLine.
 */
private data class LineDistance(val lineIndex: Int, val line: CharSequence, val distance: Double, val patchLine: PatchLine)
