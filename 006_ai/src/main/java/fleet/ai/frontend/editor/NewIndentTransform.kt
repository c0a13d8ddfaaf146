/*
 * Maps a patch line to its text unchanged, without re-indenting it.
 */
package fleet.ai.frontend.editor

private val NewIndentTransform: (PatchLine) -> CharSequence = {
  it.line
}
