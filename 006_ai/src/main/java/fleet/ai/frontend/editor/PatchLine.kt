/*
 * One patch line's text, tagged with its patch type.
 */
package fleet.ai.frontend.editor

import fleet.ai.frontend.api.internal.CodeSnippetLinePatchType

internal data class PatchLine(val line: CharSequence, val type: CodeSnippetLinePatchType)
