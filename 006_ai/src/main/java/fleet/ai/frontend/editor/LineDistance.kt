/*
 * Holds a line's index and text, with a distance paired to a patch line.
 */
package fleet.ai.frontend.editor

internal data class LineDistance(val lineIndex: Int, val line: CharSequence, val distance: Double, val patchLine: PatchLine)
