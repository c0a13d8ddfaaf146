/*
 * Pairs an old line and its index with a scored patch line.
 */
package fleet.ai.frontend.editor

internal data class LineAnchor(val oldIndex: Int, val oldLine: CharSequence, val patchLine: PatchLine, val distance: Double, val quality: Double)
